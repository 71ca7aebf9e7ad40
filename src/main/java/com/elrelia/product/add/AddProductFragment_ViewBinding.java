/*
 * Copies the product list view from the fragment's inflated layout into its recyclerView field,
 * and unbind clears it again; unbind may be called only once.
 */
package com.elrelia.product.add;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelia.R;
import com.elrelia.product.views.product.ProductRecyclerView;

/**
 * Assigns the fragment's product list from the inflated layout, and clears it again on unbind.
 */
public class AddProductFragment_ViewBinding implements Unbinder {
  private AddProductFragment target;

  @UiThread
  public AddProductFragment_ViewBinding(AddProductFragment target, View source) {
    this.target = target;

    // Throws if R.id.list is missing or is not a ProductRecyclerView.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", ProductRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddProductFragment target = this.target;
    // A second unbind fails here, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
