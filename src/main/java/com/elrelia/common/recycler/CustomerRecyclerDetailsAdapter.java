/*
 * Adapts RecyclerDetailsAdapter for customer and order detail screens. It builds field view
 * holders, hands any map field to a header that can host it, and wires each field layout back to
 * its holder so quantity edits reach an OrderDetailsPresenter. A quantity edit travels from a
 * FieldLayout to CustomerItemViewHolder.onOrderItemChange, then to orderItemChange. That method
 * maps the flat adapter position to a group index with getSectionedPosition and calls
 * setOrderItemQuantity. getItem uses the same mapping to return order items from the presenter.
 */
package com.elrelia.common.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.wellavan.presenter.Presenter;
import com.wellavan.presenter.item.BaseItemLayout;
import com.wellavan.views.recycler.RecyclerDetailsAdapter;
import com.elrelia.common.fields.FieldLayout;
import com.elrelia.common.fields.ItemChangeListener;
import com.elrelia.common.fields.MapFieldLayout;
import com.elrelia.presenter.OrderDetailsPresenter;

public class CustomerRecyclerDetailsAdapter extends RecyclerDetailsAdapter {

    /**
     * Set only when the header passed to the constructor implements MapLayoutContainer; otherwise
     * it stays null and map layouts are not registered.
     */
    private MapLayoutContainer mapLayoutContainer;

    public CustomerRecyclerDetailsAdapter(Presenter presenter, View header, boolean isReadOnly) {
        super(presenter, header, isReadOnly, false);

        if (header instanceof MapLayoutContainer) {
            mapLayoutContainer = (MapLayoutContainer) header;
        }
    }

    @Override
    public CustomerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemLayout layout = inflateFieldLayout(parent, viewType);
        if (isReadOnly) {
            layout.setReadOnly();
        }

        // View types are string hash codes, so a map field is recognised by comparing against the
        // hash of "MAP". The cast assumes that view type always inflates a MapFieldLayout.
        if (viewType == "MAP".hashCode() && mapLayoutContainer != null) {
            mapLayoutContainer.registerMapView((MapFieldLayout) layout);
        }

        return new CustomerItemViewHolder(layout);
    }

    @Override
    protected void postBinding(final FieldItemViewHolder holder, Object obj) {
        holder.getView().setListener(holder);

        if (!(holder.getView() instanceof FieldLayout)) {
            return;
        }
        FieldLayout fieldLayout = (FieldLayout) holder.getView();
        fieldLayout.setItemChangeListener((CustomerItemViewHolder) holder);
        // Mutability is read from the presenter on every bind, so a rebound field follows the
        // presenter's current state.
        fieldLayout.setIsMutable(hasMutableOrderItems());
    }

    protected boolean hasMutableOrderItems(){
        if (presenter == null) {
            return false;
        }
        if (presenter instanceof OrderDetailsPresenter) {
            return ((OrderDetailsPresenter) presenter).hasMutableOrderItems();
        }
        return false;
    }

    protected void orderItemChange(int newQuantity, int position) {
        int[] p = getSectionedPosition(position);
        if (p == null) {
            return;
        }
        // Index 0 is the group; -1 means the position belongs to no group, so the quantity change
        // is dropped.
        if (p[0] == -1) {
            return;
        }
        if (presenter instanceof OrderDetailsPresenter) {
            ((OrderDetailsPresenter) presenter).setOrderItemQuantity(p[0], newQuantity);
        }

    }

    @Override
    public void setCardBackgroundOnItem(View v, int groupPosition, int childPosition) {
        // no card background
    }

    @Override
    public Object getItem(int position) {
        int[] sectionedPosition = getSectionedPosition(position);
        if (sectionedPosition == null) {
            return super.getItem(position);
        }

        int childPosition = sectionedPosition[1];
        int groupPosition = sectionedPosition[0];

        if (childPosition == -1 || groupPosition == -1) {
            return super.getItem(position);
        }

        int type = getItemViewType(position);
        // The presenter is cast without an instanceof check, so this view type must appear only
        // when the presenter is an OrderDetailsPresenter.
        if (type == "OrderItem".hashCode()) {
            return ((OrderDetailsPresenter)presenter).getOrderItem(groupPosition);
        }

        return super.getItem(position);

    }

    /**
     *  View holder that forwards order item quantity changes to the adapter.
     */
    public class CustomerItemViewHolder extends FieldItemViewHolder implements ItemChangeListener{

        public CustomerItemViewHolder(View itemView) {
            super(itemView);
        }


        @Override
        public BaseItemLayout getView(){
            return (BaseItemLayout) itemView;
        }

        @Override
        public void onOrderItemChange(int newQuantity) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            orderItemChange(newQuantity, position);
        }
    }
}
