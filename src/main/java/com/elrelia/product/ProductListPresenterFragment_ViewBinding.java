/*
 * Binds the fragment's list and empty-placeholder views from the inflated layout, and clears them
 * again on unbind. The constructor looks both views up by id and fails if either is missing.
 * unbind sets both fields back to null.
 */
package com.elrelia.product;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelia.R;
import com.elrelia.product.views.product.ProductRecyclerView;

public class ProductListPresenterFragment_ViewBinding implements Unbinder {
  private ProductListPresenterFragment target;

  @UiThread
  public ProductListPresenterFragment_ViewBinding(ProductListPresenterFragment target,
      View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", ProductRecyclerView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.empty, "field 'emptyView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ProductListPresenterFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.emptyView = null;
  }
}
