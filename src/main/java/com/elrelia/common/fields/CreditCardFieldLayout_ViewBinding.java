/*
 * Resolves each of the eleven views of CreditCardFieldLayout by id under a source view and stores
 * it in the layout's package-visible fields; unbind clears them again. findRequiredViewAsType
 * throws if a view is absent or of another type, so a layout lacking any of these ids fails at
 * binding time. The target is held until unbind, which may run only once.
 */
package com.elrelia.common.fields;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelia.R;

public class CreditCardFieldLayout_ViewBinding implements Unbinder {
  private CreditCardFieldLayout target;

  @UiThread
  public CreditCardFieldLayout_ViewBinding(CreditCardFieldLayout target) {
    // The layout itself is the root under which the ids are searched.
    this(target, target);
  }

  @UiThread
  public CreditCardFieldLayout_ViewBinding(CreditCardFieldLayout target, View source) {
    this.target = target;

    target.creditCardNumber = Utils.findRequiredViewAsType(source, R.id.credit_card_number, "field 'creditCardNumber'", EditText.class);
    target.expiryDate = Utils.findRequiredViewAsType(source, R.id.expiry_date, "field 'expiryDate'", EditText.class);
    target.cvc = Utils.findRequiredViewAsType(source, R.id.cvc, "field 'cvc'", EditText.class);
    target.postCodeTextView = Utils.findRequiredViewAsType(source, R.id.postCodeTextView, "field 'postCodeTextView'", EditText.class);
    target.last4 = Utils.findRequiredViewAsType(source, R.id.last4, "field 'last4'", TextView.class);
    target.cardEnding = Utils.findRequiredViewAsType(source, R.id.cardending, "field 'cardEnding'", TextView.class);
    target.last4Layout = Utils.findRequiredViewAsType(source, R.id.last_four_layout, "field 'last4Layout'", LinearLayout.class);
    target.inputFields = Utils.findRequiredViewAsType(source, R.id.input, "field 'inputFields'", LinearLayout.class);
    target.editButton = Utils.findRequiredViewAsType(source, R.id.edit_button, "field 'editButton'", Button.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.retryButton = Utils.findRequiredViewAsType(source, R.id.retry_button, "field 'retryButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreditCardFieldLayout target = this.target;
    // A second unbind throws, because the target reference is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the same eleven fields the constructor assigned; the views themselves are not touched.
    target.creditCardNumber = null;
    target.expiryDate = null;
    target.cvc = null;
    target.postCodeTextView = null;
    target.last4 = null;
    target.cardEnding = null;
    target.last4Layout = null;
    target.inputFields = null;
    target.editButton = null;
    target.progressBar = null;
    target.retryButton = null;
  }
}
