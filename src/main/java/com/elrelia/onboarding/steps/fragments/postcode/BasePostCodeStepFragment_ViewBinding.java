/*
 * ButterKnife binding that looks up the fragment's eight views by resource id when it is
 * constructed and sets them to null again on unbind. Each lookup uses findRequiredViewAsType, so a
 * missing id or a view of the wrong type fails at bind time, and the message names the field.
 */
package com.elrelia.onboarding.steps.fragments.postcode;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelia.R;
import com.elrelia.onboarding.steps.views.AvailabilityButton;
import com.elrelia.onboarding.steps.views.postcode.PostCodeLayout;

public class BasePostCodeStepFragment_ViewBinding implements Unbinder {
  private BasePostCodeStepFragment target;

  @UiThread
  public BasePostCodeStepFragment_ViewBinding(BasePostCodeStepFragment target, View source) {
    this.target = target;

    // postCodeView is bound as a PostCodeLayout; the subclass's type parameter is not checked
    // here.
    target.postCodeView = Utils.findRequiredViewAsType(source, R.id.postcode, "field 'postCodeView'", PostCodeLayout.class);
    target.postCodeTextView = Utils.findRequiredViewAsType(source, R.id.postcode_field, "field 'postCodeTextView'", EditText.class);
    target.availabilityButton = Utils.findRequiredViewAsType(source, R.id.check_availability, "field 'availabilityButton'", AvailabilityButton.class);
    target.progressCheck = Utils.findRequiredViewAsType(source, R.id.progresscheck, "field 'progressCheck'", ProgressBar.class);
    target.signIn = Utils.findRequiredViewAsType(source, R.id.sign_in, "field 'signIn'", TextView.class);
    target.already_have_account = Utils.findRequiredViewAsType(source, R.id.already_have_account, "field 'already_have_account'", TextView.class);
    target.titleContainer = Utils.findRequiredViewAsType(source, R.id.titlecontainer, "field 'titleContainer'", LinearLayout.class);
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.postcode_constraint_layout, "field 'constraintLayout'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BasePostCodeStepFragment target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point, fragment code that touches these fields must check for null, as the click
    // filter and the presenter callbacks do.
    target.postCodeView = null;
    target.postCodeTextView = null;
    target.availabilityButton = null;
    target.progressCheck = null;
    target.signIn = null;
    target.already_have_account = null;
    target.titleContainer = null;
    target.constraintLayout = null;
  }
}
