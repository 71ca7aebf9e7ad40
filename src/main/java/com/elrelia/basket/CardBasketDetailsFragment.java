/*
 * Card variant of the basket fragment that swaps in CardBasketAdapter and its own layout. It also
 * exposes the presenter's permission-dialog texts so BasketDetailsActivity can build its location
 * rationale dialog.
 */
package com.elrelia.basket;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.wellavan.views.recycler.RecyclerDetailsAdapter;
import com.elrelia.R;
import com.elrelia.common.utils.AppLog;
import com.elrelia.presenter.BasketDetailsPresenterListener;
import com.elrelia.presenter.OrderDetailsPresenter;

public class CardBasketDetailsFragment extends BasketDetailsFragment implements BasketDetailsPresenterListener {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppLog.d("Fragment Created " + getClass().getSimpleName());
    }

    @Override
    public RecyclerDetailsAdapter getAdapter(OrderDetailsPresenter presenter) {
        // Overrides the parent's choice, so the add_item_button hiding done by BasketAdapter does
        // not apply on this screen.
        if (adapter == null) {
            adapter = new CardBasketAdapter(presenter, containerView);
        }

        return adapter;
    }

    /**
     * Each text getter reads the presenter, so onCreate must have run before the activity asks for
     * these texts.
     */
    protected String getMissingPermissionText() {
        return presenter.getMissingPermissionTitle();
    }

    protected String getMissingLocationPermissionText() {
        return presenter.getMissingLocationPermissionText();
    }

    protected String getEnableText() {
        return presenter.getEnableText();
    }

    protected String getDismissText() {
        return presenter.getDismissText();
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_card_basket_recycler;
    }
}
