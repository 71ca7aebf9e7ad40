/*
 * Copies the pager and tab layout views from the fragment's inflated layout into its fields, and
 * unbind clears them again. The binding must therefore be built after inflation and unbound at
 * most once.
 */
package com.elrelia.category.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elrelia.R;

/**
 * Assigns the fragment's pager and tabs from the inflated layout, and clears them again on unbind.
 */
public class CategoryListPresenterFragment_ViewBinding implements Unbinder {
  private CategoryListPresenterFragment target;

  @UiThread
  public CategoryListPresenterFragment_ViewBinding(CategoryListPresenterFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, naming the
    // field in its message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", ViewPager.class);
    target.categoryTabs = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'categoryTabs'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CategoryListPresenterFragment target = this.target;
    // A second unbind fails here, since the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.categoryTabs = null;
  }
}
