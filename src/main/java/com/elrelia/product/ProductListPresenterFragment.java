/*
 * Shows a product list driven by a presenter, either for a category or for a keyword search. The
 * newInstance factories put the category or keyword into the arguments; onViewCreated reads them
 * back and picks the matching presenter. updatePresenter rebuilds the adapter whenever the
 * presenter object changes. Keyword updates are posted to the list's queue and retried every 100
 * ms while the list is laying out or animating. The adapter's size callbacks toggle an empty
 * placeholder, and onDestroyView drops every reference before unbinding the views.
 */
package com.elrelia.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.wellavan.dialogs.MessageDialog;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.dialog.Alert;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.AppFacade;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.presenter.OfferListPresenterListener;
import com.elrelia.presenter.ProductListPresenter;
import com.elrelia.presenter.ProductSearchPresenter;
import com.elrelia.product.views.product.ProductRecyclerAdapter;
import com.elrelia.product.views.product.ProductRecyclerView;
import com.elrelia.product.views.product.SizeChangeListener;
import com.elrelia.referral.ShareActivity;

public class ProductListPresenterFragment extends Fragment implements OfferListPresenterListener, SizeChangeListener {
    /**
     * Argument keys. Each factory stores only one of them, and onViewCreated checks the category
     * key first.
     */
    private static final String CATEGORY_KEY = "category";
    private static final String KEYWORD_KEY = "keyword";
    private ProductRecyclerAdapter adapter;
    @BindView(R.id.list)
    ProductRecyclerView recyclerView;
    @BindView(R.id.empty)
    View emptyView;
    private Unbinder unbinder;
    private ProductListPresenter presenter;
    private ProductSearchPresenter searchPresenter;

    /**
     * Only the category goes into the arguments. The search presenter is kept in a field, not in
     * the bundle.
     */
    private static ProductListPresenterFragment newInstance(Category category, ProductSearchPresenter searchPresenter) {
        Fragment fragment = new ProductListPresenterFragment();
        ((ProductListPresenterFragment) fragment).setProductSearchPresenter(searchPresenter);
        Bundle bundle = new Bundle();
        bundle.putSerializable(CATEGORY_KEY, category);
        fragment.setArguments(bundle);
        return (ProductListPresenterFragment) fragment;
    }

    public static Fragment newInstance(Category category) {
        return newInstance(category, null);
    }

    /**
     * A null search presenter here makes updateInternal fall back to the facade's search
     * presenter.
     */
    public static Fragment newInstance(String keyword, ProductSearchPresenter searchPresenter) {
        Fragment fragment = new ProductListPresenterFragment();
        ((ProductListPresenterFragment) fragment).setProductSearchPresenter(searchPresenter);
        Bundle bundle = new Bundle();
        bundle.putString(KEYWORD_KEY, keyword);
        fragment.setArguments(bundle);
        return (ProductListPresenterFragment) fragment;
    }

    public static Fragment newInstance(String keyword) {
        return newInstance(keyword, null);
    }

    private void setProductSearchPresenter(ProductSearchPresenter searchPresenter) {
        this.searchPresenter = searchPresenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);
        // ButterKnife fills recyclerView and emptyView here. The returned Unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no bundle, the list starts with an empty search. A category key selects a category
        // list and a keyword key selects a search. A bundle holding neither key leaves the list
        // without a presenter.
        Bundle bundle = getArguments();
        if (bundle == null) {
            update("", searchPresenter);
        } else if (bundle.containsKey(CATEGORY_KEY)) {
            update((Category) bundle.getSerializable(CATEGORY_KEY));
        } else if (bundle.containsKey(KEYWORD_KEY)) {
            update(bundle.getString(KEYWORD_KEY), searchPresenter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row when the fragment returns, so the rows reflect the presenter's current
        // state.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void presentProductDetails(Displayable displayable) {
        // Opening details needs an ElreliaActivity host for its intent dispatcher. With any other
        // host, or a null displayable, the call does nothing.
        if (displayable != null && getActivity() != null && getActivity() instanceof ElreliaActivity) {
            ((ElreliaActivity) getActivity()).getIntentDispatcher().openProductDetailsActivity(null, displayable);
        }
    }

    /**
     * The presenter's load and content callbacks are ignored by this fragment.
     */
    @Override
    public void contentUpdated(ContentUpdates contentUpdates, Presenter presenter) {
    }

    @Override
    public void loadStarted(Presenter presenter) {
    }

    @Override
    public void loadCompleted(Presenter presenter) {
    }

    @Override
    public void loadFailed(Throwable throwable, boolean z, Presenter presenter) {
    }

    public void update(Category category) {
        // Category id 1 is the offers category
        ProductListPresenter productListPresenter = category.getId() == 1 ? getFacade().getOfferListPresenter() : getFacade().getProductListPresenter(category);
        // Registering the fragment routes presenter callbacks such as presentProductDetails and
        // presentAlert here. Unlike keyword updates, a category update swaps the adapter
        // immediately rather than through a post.
        productListPresenter.setListener(this);
        updatePresenter(productListPresenter);
    }

    public void update(String keyword) {
        update(keyword, null);
    }

    public void update(final String keyword, final ProductSearchPresenter productSearchPresenter) {
        // The adapter can't be swapped while the list is laying out or animating, so retry later
        if (recyclerView.isComputingLayout() || recyclerView.isAnimating()) {
            final ProductListPresenterFragment fragment = this;
            // Retries every 100 ms until the list is idle. If the views were unbound in the
            // meantime, recyclerView is null and the retry stops.
            recyclerView.postDelayed(() -> {
                if (fragment.recyclerView != null) {
                    fragment.update(keyword, productSearchPresenter);
                }
            }, 100);
            return;
        }
        final ProductListPresenterFragment fragment = this;
        // Even when the list is idle, the swap is posted, so it runs on the list's message queue
        // rather than inside the current call.
        recyclerView.post(() -> {
            if (fragment.recyclerView != null) {
                fragment.updateInternal(keyword, productSearchPresenter);
            }
        });
    }

    /**
     * The adapter is switched to the search presenter before the search text is set, so the new
     * text goes to the presenter the list is already showing.
     */
    private synchronized void updateInternal(String keyword, ProductSearchPresenter searchPresenter) {
        if (searchPresenter == null) {
            searchPresenter = getFacade().getProductSearchPresenter();
        }
        searchPresenter.setListener(this);
        updatePresenter(searchPresenter);
        if (TextUtils.isEmpty(keyword)) {
            searchPresenter.setSearchText("");
        } else {
            searchPresenter.setSearchText(keyword);
        }
    }

    protected void updatePresenter(ProductListPresenter presenter) {
        // Compares references, so the adapter is rebuilt only when a different presenter object
        // arrives or no adapter exists yet. For example, repeated searches on the same presenter
        // keep one adapter.
        boolean changed = this.presenter != presenter;
        this.presenter = presenter;
        if (adapter == null || changed) {
            adapter = new ProductRecyclerAdapter(this.presenter, getResources(), recyclerView, this);
            recyclerView.setAdapter(adapter);
        }
    }

    private AppFacade getFacade() {
        return ElreliaApplication.getAppFacade();
    }

    @Override
    public void onChange(int size) {
        // A size of 0 shows the empty placeholder; any other size hides it.
        if (size == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemsAdded() {
        // Search results keep their scroll position when items arrive, while category and offer
        // lists jump back to the top.
        if (recyclerView != null && !(presenter instanceof ProductSearchPresenter)) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void presentReferralDetails() {
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra("PARENT", 1);
        startActivity(intent);
    }

    @Override
    public void presentAlert(Alert alert) {
        MessageDialog.showAlertDialog(getActivity(), alert.getTitle(), alert.getDescription());
    }

    @Override
    public void onDestroyView() {
        // setAdapter(null) must run before unbind, because unbind sets recyclerView to null.
        presenter = null;
        searchPresenter = null;

        adapter = null;
        recyclerView.setAdapter(null);
        unbinder.unbind();
        super.onDestroyView();
    }
}
