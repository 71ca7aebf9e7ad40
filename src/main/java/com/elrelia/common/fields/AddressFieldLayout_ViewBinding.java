/*
 * Binds the five address inputs of an AddressFieldLayout to their views by id, and clears those
 * references on unbind; unbind succeeds only once per binding.
 */
package com.elrelia.common.fields;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelia.R;

public class AddressFieldLayout_ViewBinding implements Unbinder {
  private AddressFieldLayout target;

  @UiThread
  public AddressFieldLayout_ViewBinding(AddressFieldLayout target) {
    // With the layout itself as the source, the views are looked up among its own descendants.
    this(target, target);
  }

  @UiThread
  public AddressFieldLayout_ViewBinding(AddressFieldLayout target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing or the view is not an AppCompatEditText, naming
    // the field in the message.
    target.fullAddressEditText = Utils.findRequiredViewAsType(source, R.id.address_full, "field 'fullAddressEditText'", AppCompatEditText.class);
    target.firstLineEditText = Utils.findRequiredViewAsType(source, R.id.address_line_1, "field 'firstLineEditText'", AppCompatEditText.class);
    target.secondLineEditText = Utils.findRequiredViewAsType(source, R.id.address_line_2, "field 'secondLineEditText'", AppCompatEditText.class);
    target.townEditText = Utils.findRequiredViewAsType(source, R.id.address_line_town, "field 'townEditText'", AppCompatEditText.class);
    target.postCodeEditText = Utils.findRequiredViewAsType(source, R.id.address_line_postcode, "field 'postCodeEditText'", AppCompatEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddressFieldLayout target = this.target;
    // The target is cleared here, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the references so the layout no longer holds its inputs through these fields.
    target.fullAddressEditText = null;
    target.firstLineEditText = null;
    target.secondLineEditText = null;
    target.townEditText = null;
    target.postCodeEditText = null;
  }
}
