/*
 * Connects the views of an OrderDetailDialogListItem by id and releases them again. The
 * constructor looks each id up in the source view: required ids fail when missing, and optional
 * ones are left null. unbind nulls the same fields and may run only once per binding.
 */
package com.elrelia.orders.dialog.items;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelia.R;

public class OrderDetailDialogListItem_ViewBinding implements Unbinder {
  private OrderDetailDialogListItem target;

  @UiThread
  public OrderDetailDialogListItem_ViewBinding(OrderDetailDialogListItem target) {
    // The item itself is the view searched for child ids.
    this(target, target);
  }

  @UiThread
  public OrderDetailDialogListItem_ViewBinding(OrderDetailDialogListItem target, View source) {
    this.target = target;

    // Optional lookups may return null, matching the @Nullable icon and subtext fields.
    target.iconView = Utils.findOptionalViewAsType(source, R.id.icon, "field 'iconView'", TextView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.text, "field 'textView'", TextView.class);
    target.subtextView = Utils.findOptionalViewAsType(source, R.id.subtext, "field 'subtextView'", TextView.class);
    target.topSeparator = Utils.findRequiredView(source, R.id.top_separator, "field 'topSeparator'");
    target.bottomSeparator = Utils.findRequiredView(source, R.id.bottom_separator, "field 'bottomSeparator'");
    target.backgroundView = Utils.findRequiredView(source, R.id.background_container, "field 'backgroundView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderDetailDialogListItem target = this.target;
    // Clearing target first makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iconView = null;
    target.textView = null;
    target.subtextView = null;
    target.topSeparator = null;
    target.bottomSeparator = null;
    target.backgroundView = null;
  }
}
