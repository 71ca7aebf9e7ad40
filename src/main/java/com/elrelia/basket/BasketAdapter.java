/*
 * Basket adapter that, after the usual binding, collapses the item whose identifier is
 * add_item_button so it takes no space in the list.
 */
package com.elrelia.basket;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.wellavan.presenter.Item;
import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;

public class BasketAdapter extends CardBasketAdapter {

    public BasketAdapter(@NonNull Presenter presenter, @Nullable View containerView) {
        super(presenter, containerView);
    }

    @Override
    protected void postBinding(RecyclerDetailsAdapter.FieldItemViewHolder detailsView, Object item) {
        super.postBinding(detailsView, item);
        temporaryHackToHideAddItemInTablets(detailsView.getView(), item);
    }

    private void temporaryHackToHideAddItemInTablets(BaseItemLayout baseItemLayout, Object item) {
        if (item == null || !(item instanceof Item) || !"add_item_button".equals(((Item)item).getIdentifier())) {
            return;
        }
        // The view is both hidden and given a layout height of 0; items that are not Item
        // instances or carry another identifier return early unchanged.
        baseItemLayout.setVisibility(View.GONE);
        baseItemLayout.getLayoutParams().height = 0;
    }
}
