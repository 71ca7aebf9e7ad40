/*
 * Shows categories as a pager of product list pages with a tab strip above it, where each tab's
 * icon is a bitmap drawn from the category's image text in an icon font. The shared category
 * presenter supplies items at level 0. The fragment is its listener only between onResume and
 * onPause and rebuilds the adapter and tabs when a load completes or content changes. Tab
 * selections go back to the presenter through an Rx subscription that lives from onViewCreated to
 * onDestroyView. The first resume whose activity intent carries a Category selects that category
 * once.
 */
package com.elrelia.category.fragments;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.Presenter;
import com.wellavan.utils.HPTypeface;
import com.jakewharton.rxbinding2.support.design.widget.RxTabLayout;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.category.CategoryListPresenterActivity;
import com.elrelia.model.Category;
import com.elrelia.presenter.CategoryListPresenter;
import com.elrelia.presenter.CategoryListPresenterListener;
import com.elrelia.product.ProductListPresenterFragment;

import io.reactivex.disposables.Disposable;

public class CategoryListPresenterFragment extends Fragment implements CategoryListPresenterListener {

    @BindView(R.id.pager)
    ViewPager viewPager;

    @BindView(R.id.tab_layout)
    TabLayout categoryTabs;

    private CategoryListPresenter categoryListPresenter;
    /**
     * Colour state list with the normal and selected icon colours, used as the tint for every tab
     * icon bitmap so the selected tab's icon changes colour.
     */
    private ColorStateList newColors;
    private Unbinder unbinder;
    private Disposable tabDisposable;
    /**
     * Set once the intent's category has been applied, so later resumes do not override the tab
     * the user picked.
     */
    private boolean defaultCategoryApplied;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);

        unbinder = ButterKnife.bind(this, view);
        // The icon colours are applied only so the resulting state list can be captured into
        // newColors. The old list is then restored, so the tab text itself keeps its original
        // colours.
        ColorStateList oldColors = categoryTabs.getTabTextColors();
        categoryTabs.setTabTextColors(getResources().getColor(R.color.categoryTabNormalIcon),
                getResources().getColor(R.color.categoryTabSelectedIconColor));
        newColors = categoryTabs.getTabTextColors();
        categoryTabs.setTabTextColors(oldColors);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter is kept across view recreation and is fetched from the facade only when
        // the fragment has none.
        if (categoryListPresenter == null) {
            categoryListPresenter = ElreliaApplication.getAppFacade().getCategoryListPresenter();
        }

        // Each selected tab's position is passed to the presenter as the item index at level 0.
        tabDisposable = RxTabLayout.selections(categoryTabs).subscribe(tab -> {
            categoryListPresenter.selectItem(tab.getPosition(), 0);
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered before the tabs are built so that later load and content
        // callbacks reach this fragment; onPause removes it again.
        categoryListPresenter.setListener(this);
        updateCategories();

        // Set the default category if one is provided, only the first time
        if (!defaultCategoryApplied && getActivity().getIntent().getExtras() != null) {
            Category defaultCategory = (Category) getActivity().getIntent()
                    .getExtras().get(CategoryListPresenterActivity.PAYLOAD_CATEGORY);

            if (defaultCategory != null) {
                defaultCategoryApplied = true;
                categoryListPresenter.setSelectedCategory(defaultCategory);
                viewPager.invalidate();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        categoryListPresenter.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tabDisposable != null && !tabDisposable.isDisposed()) {
            tabDisposable.dispose();
        }
        unbinder.unbind();
    }

    private void updateCategories() {
        if (!isActive()) {
            return;
        }

        // The adapter is created once; later calls only notify it. Because getItemPosition returns
        // POSITION_NONE, every page is recreated from the current categories.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(new ProductListFragmentPagerAdapter(getChildFragmentManager()));
        } else {
            viewPager.getAdapter().notifyDataSetChanged();
        }
        // Tabs are cleared first so the strip never keeps tabs for categories that are gone; with
        // zero categories it stays empty.
        categoryTabs.removeAllTabs();
        if (categoryListPresenter.getItemCount(0) > 0) {
            HPTypeface typeface = Container.obtain(HPTypeface.class);

            // setupWithViewPager creates one tab per adapter page, titled with getPageTitle, so
            // tab i lines up with category i at level 0 in the loop below.
            categoryTabs.setupWithViewPager(viewPager);
            viewPager.getAdapter().notifyDataSetChanged();

            for (int i = 0; i < categoryTabs.getTabCount(); i++) {
                TabLayout.Tab tab = categoryTabs.getTabAt(i);
                TextView tv = new TextView(getActivity());
                tv.setText(categoryListPresenter.getItem(i, 0).getCategoryImage());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.0f);
                tv.setTextColor(getResources().getColor(R.color.categoryTabNormalIcon));
                tv.setBackgroundColor(Color.TRANSPARENT);
                typeface.setIconsFontOn(tv);
                // With UNSPECIFIED the 24 is only a hint and the view measures to its text. The
                // layout call gives it those bounds so the drawing cache below has a non-empty
                // size.
                tv.measure(View.MeasureSpec.makeMeasureSpec(24, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(24, View.MeasureSpec.UNSPECIFIED));
                tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
                tv.setDrawingCacheEnabled(true);
                tv.buildDrawingCache();
                // The cache bitmap is a snapshot of the glyph. Tinting it with newColors lets the
                // icon follow the tab's selected state.
                Bitmap b = tv.getDrawingCache();

                Drawable logo = new BitmapDrawable(getResources(), b);
                DrawableCompat.setTintList(logo, newColors);
                // getTabAt can return null, in which case the rendered icon is dropped.
                if (tab != null) {
                    tab.setIcon(logo);
                }
            }
        }
    }

    @Override
    public void loadStarted(Presenter presenter) {
    }

    @Override
    public void loadCompleted(Presenter presenter) {
        // Callbacks can arrive after the activity has gone or is finishing; isActive makes them
        // no-ops then.
        if (isActive()) {
            updateCategories();
        }
    }

    @Override
    public void loadFailed(Throwable error, boolean isRetry, Presenter presenter) {
    }

    @Override
    public void contentUpdated(ContentUpdates updates, Presenter presenter) {
        if (isActive()) {
            updateCategories();
        }
    }

    @Override
    public void setSelectedIndex(int index) {
        // After onDestroyView the unbinder clears the bound views, so a late call with a null
        // pager is ignored.
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
    }

    @Override
    public void presentOfferList(Category category) {
    }

    @Override
    public void presentProductSearchResults() {

    }

    @Override
    public void presentProductList(Category category) {
        // The pager follows the tab strip's current selection; the category argument is not read.
        viewPager.setCurrentItem(categoryTabs.getSelectedTabPosition());
    }

    private boolean isActive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Reads the page count, titles and page content live from the presenter at level 0, so it
     * always reflects the presenter's current list.
     */
    public class ProductListFragmentPagerAdapter extends FragmentStatePagerAdapter {
        ProductListFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return categoryListPresenter.getItemCount(0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categoryListPresenter.getItem(position, 0).getName();
        }

        @Override
        public Fragment getItem(int position) {
            return ProductListPresenterFragment.newInstance(categoryListPresenter.getItem(position, 0));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so no page keeps showing a removed or reordered category.
            return POSITION_NONE;
        }
    }
}
