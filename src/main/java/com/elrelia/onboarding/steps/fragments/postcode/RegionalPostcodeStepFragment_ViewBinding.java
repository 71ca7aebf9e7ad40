/*
 * Attaches the fragment's title container to the view with id titlecontainer on top of the base
 * bindings, and detaches it on unbind.
 */
package com.elrelia.onboarding.steps.fragments.postcode;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.elrelia.R;

public class RegionalPostcodeStepFragment_ViewBinding extends BasePostCodeStepFragment_ViewBinding {
  private RegionalPostcodeStepFragment target;

  @UiThread
  public RegionalPostcodeStepFragment_ViewBinding(RegionalPostcodeStepFragment target, View source) {
    super(target, source);

    this.target = target;

    // A lookup that finds no view of this id and type fails instead of leaving the field null.
    target.titleContainer = Utils.findRequiredViewAsType(source, R.id.titlecontainer, "field 'titleContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    RegionalPostcodeStepFragment target = this.target;
    // Unbinding a second time throws, because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleContainer = null;

    super.unbind();
  }
}
