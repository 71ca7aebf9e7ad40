/*
 * Recycler adapter for the card basket that binds sections as its base adapter does, then forces
 * every address field view into its expanded form.
 */
package com.elrelia.basket;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.wellavan.presenter.Presenter;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;
import com.elrelia.common.fields.AddressFieldLayout;
import com.elrelia.common.recycler.CustomerRecyclerDetailsAdapter;

public class CardBasketAdapter extends CustomerRecyclerDetailsAdapter {

    /**
     * Package-private, so only classes in this package, such as BasketAdapter and
     * CardBasketDetailsFragment, can call it.
     */
    CardBasketAdapter(@NonNull Presenter presenter,
                      @Nullable final View containerView) {
        super(presenter, containerView, false);
    }

    @Override
    public void onBindViewHolder(SectionRecyclerAdapter.BaseViewHolder holder, int section) {
        super.onBindViewHolder(holder, section);
        if (holder.getView() == null || !(holder.getView() instanceof AddressFieldLayout)) {
            return;
        }

        // Expand all the address items as if they had focus
        ((AddressFieldLayout) holder.getView()).setForceExpand(true);
    }
}
