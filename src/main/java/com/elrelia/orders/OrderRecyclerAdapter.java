/*
 * Extends the customer section adapter with two order row types, one for in-progress orders and
 * one for order history, each wrapped in a plain holder that exposes its item view. Row types are
 * identified by the hash codes of fixed type names, and the parent adapter creates and binds every
 * other type. Binding attaches the order and click handlers that report a selection back through
 * selectItem, then marks the first and last rows.
 */
package com.elrelia.orders;

import android.view.View;
import android.view.ViewGroup;

import com.wellavan.presenter.Presenter;
import com.wellavan.views.PositionAwareView;
import com.wellavan.views.recycler.adapters.SectionRecyclerAdapter;
import com.elrelia.common.recycler.CustomerSectionRecyclerAdapter;
import com.elrelia.model.Order;
import com.elrelia.orders.views.ActiveOrderListItemLayout;
import com.elrelia.orders.views.HistoryOrderListItemLayout;

public class OrderRecyclerAdapter extends CustomerSectionRecyclerAdapter<SectionRecyclerAdapter.BaseViewHolder> {

    public OrderRecyclerAdapter( Presenter presenter ) {
        super( presenter );
    }

    @Override
    public SectionRecyclerAdapter.BaseViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        SectionRecyclerAdapter.BaseViewHolder holder;

        // View types are compared with string hash codes, so the getItemViewType this adapter
        // inherits must report these same hashes for order rows.
        if ( viewType == "InProgressCell".hashCode() ) {
            holder = new OrderViewHolder( ActiveOrderListItemLayout.inflate( parent ) );
        } else if ( viewType == "OrderHistoryCell".hashCode() ) {
            holder = new OrderViewHolder( HistoryOrderListItemLayout.inflate( parent ) );
        } else {
            holder = super.onCreateViewHolder( parent, viewType );
        }
        return holder;
    }

    @Override
    public void onBindViewHolder( final SectionRecyclerAdapter.BaseViewHolder viewHolder, int position ) {
        int viewType = getItemViewType( position );
        final PositionAwareView item;
        if ( viewType == "InProgressCell".hashCode() ) {
            item = (ActiveOrderListItemLayout) viewHolder.getView();
            ( (ActiveOrderListItemLayout) item ).setOrder( ( (Order) getItem( position ) ) );
            ( (ActiveOrderListItemLayout) item ).setOnMapClickListener( new ActiveOrderListItemLayout.OnMapClickListener() {
                @Override
                public void onMapClicked() {
                    // Uses the holder's current layout position instead of the bound position, so
                    // a row that has moved since binding still selects the right item.
                    selectItem( viewHolder.getLayoutPosition() );
                }
            } );
            ( (ActiveOrderListItemLayout) item ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    selectItem( viewHolder.getLayoutPosition() );
                }
            } );
        } else if ( viewType == "OrderHistoryCell".hashCode() ) {
            item = (HistoryOrderListItemLayout) viewHolder.getView();
            ( (HistoryOrderListItemLayout) item ).setOrder( ( (Order) getItem( position ) ) );
            ( (HistoryOrderListItemLayout) item ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    selectItem( viewHolder.getLayoutPosition() );
                }
            } );
        } else {
            // Rows bound by the parent are cast as well, so every view type this adapter shows
            // must be a PositionAwareView.
            item = (PositionAwareView) viewHolder.getView();
            super.onBindViewHolder( viewHolder, position );
        }
        // With five rows, position 0 is marked first and position 4 is marked last; a single row
        // is both.
        item.setFirst( position == 0 );
        item.setLast( position == getItemCount() - 1 );
    }

    public class OrderViewHolder extends SectionRecyclerAdapter.BaseViewHolder {

        public OrderViewHolder( View view ) {
            super( view );
        }

        @Override
        public View getView() {
            return itemView;
        }
    }
}
