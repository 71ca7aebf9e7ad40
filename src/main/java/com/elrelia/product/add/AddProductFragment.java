/*
 * Shows a searchable product list for adding products to the controller's order. The host
 * activity, when it implements AddProductController, supplies the keyword on every resume. update
 * waits for the recycler view to be idle and then runs updateInternal. updateInternal creates the
 * presenter and adapter on first use, applies the search text and registers this fragment as
 * listener. onPause removes that listener, so results stop arriving while the fragment is paused.
 * Tapping a product opens the details activity, using stored activity options when they exist.
 */
package com.elrelia.product.add;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.Presenter;
import com.wellavan.utils.AnimationViewIDHolder;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.model.Displayable;
import com.elrelia.presenter.ProductListPresenterListener;
import com.elrelia.presenter.ProductSearchPresenter;
import com.elrelia.product.details.v2.DisplayableDetailsActivity;
import com.elrelia.product.details.v2.DisplayableDetailsFragment;
import com.elrelia.product.views.product.ProductRecyclerView;

public class AddProductFragment extends Fragment implements AddProductAdapter.SizeChangeListener, ProductListPresenterListener {

    private static final String SEARCH_KEY = "search";

    @BindView(R.id.list)
    ProductRecyclerView recyclerView;

    /**
     * Stays null when the host context does not implement AddProductController; updateInternal
     * then does nothing.
     */
    @Nullable
    private AddProductController controller;

    private Unbinder unbinder;

    private ProductSearchPresenter presenter;
    private AddProductAdapter adapter;

    /**
     * Last keyword applied by updateInternal; it is written to the saved state.
     */
    private String search;

    public static Fragment newInstance() {
        return new AddProductFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AddProductController) {
            controller = (AddProductController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Falls back to an empty string when there is no saved state or no saved keyword.
        search = savedInstanceState != null ? savedInstanceState.getString(SEARCH_KEY, "") : "";

        View parentView = inflater.inflate(R.layout.fragment_add_product, container, false);
        unbinder = ButterKnife.bind(this, parentView);
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            update(controller.getSearchKeyword());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SEARCH_KEY, search);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is added again by the next updateInternal call, which onResume triggers
        // through update.
        if (presenter != null) presenter.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.setAdapter(null);
        unbinder.unbind();
    }

    @Override
    public void onChange(int size) {

    }

    /**
     * While the recycler view is laying out or animating, this retries every 100 ms until it is
     * idle; otherwise it posts updateInternal to the view's queue. The null checks cover the view
     * being unbound in onDestroyView before a posted runnable runs, because ButterKnife clears
     * bound fields on unbind.
     */
    public void update(final String search) {
        if (recyclerView.isComputingLayout() || recyclerView.isAnimating()) {
            recyclerView.postDelayed(() -> {
                if (recyclerView != null) {
                    update(search);
                }
            }, 100);
        } else {
            recyclerView.post(() -> {
                if (recyclerView != null) {
                    updateInternal(search);
                }
            });
        }
    }

    @Override
    public void contentUpdated(ContentUpdates updates, Presenter presenter) {

    }

    @Override
    public void loadStarted(Presenter presenter) {
    }

    @Override
    public void loadCompleted(Presenter presenter) {
    }

    @Override
    public void loadFailed(Throwable e, boolean usingCache, Presenter presenter) {
    }

    @Override
    public void presentProductDetails(Displayable displayable) {
        if (displayable == null) return;

        final Intent intent = new Intent(getActivity(), DisplayableDetailsActivity.class);
        intent.putExtra(DisplayableDetailsFragment.DISPLAYABLE_KEY_ARGUMENT, displayable);

        final ActivityOptionsCompat activityOptionsCompat = AnimationViewIDHolder.useLastActivityOptionsCompat();
        // The stored options are used only when present and on API 22 or higher; otherwise a plain
        // start is used.
        if (activityOptionsCompat != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ActivityCompat.startActivity(getActivity(), intent, activityOptionsCompat.toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Returns early without a controller or a keyword. Only the first run gets a presenter for the
     * controller's order and attaches the adapter. The adapter is built only if none exists yet.
     * Later runs just change the search text. The listener is set on every run because onPause
     * removed it.
     */
    private synchronized void updateInternal(String search) {
        if (controller == null || search == null) return;
        this.search = search;
        if (presenter == null) {
            presenter = ElreliaApplication.getAppFacade().getProductAddPresenter(controller.getOrder());
            if(adapter == null){
                this.adapter = new AddProductAdapter(presenter, recyclerView, this);
            }
            recyclerView.setAdapter(adapter);
        }
        presenter.setSearchText(search);
        presenter.setListener(this);
    }
}
