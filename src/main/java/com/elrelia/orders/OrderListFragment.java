/*
 * Hosts the order list. On view creation it fetches the order list presenter from the application
 * facade, attaches a private delegate as its listener, builds the recycler adapter on that
 * presenter and registers the presenter with the pull-to-refresh container. The presenter then
 * drives the screen through the delegate: load callbacks toggle the refresh spinner, placeholder
 * changes swap the list for an empty state, selection opens order details, and a rate request
 * hands a dialog presenter to the host activity. The fragment forwards pause, resume and destroy
 * to the recycler view.
 */
package com.elrelia.orders;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.presenter.ContentUpdates;
import com.wellavan.presenter.Presenter;
import com.wellavan.service.LoggingService;
import com.wellavan.utils.HPTypeface;
import com.wellavan.views.layouts.PullToRefreshLayout;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.model.Order;
import com.elrelia.orders.views.OrderRecyclerView;
import com.elrelia.presenter.OrderListPresenter;
import com.elrelia.presenter.OrderListPresenterListener;
import com.elrelia.presenter.RateOrderDialogPresenter;

public class OrderListFragment extends Fragment {

    /**
     * Created once per fragment instance and set as the listener whenever the presenter is
     * fetched, so the same delegate object serves every fetch.
     */
    private final OrderListPresenterListener orderListPresenterListener = new OrderListDelegate();
    private OrderListPresenter presenter;
    private OrderRecyclerView orderRecyclerView;
    private TextView emptyContentTitle, emptyContentSubtitle;
    private View emptyContentView;

    private PullToRefreshLayout pullToRefreshView;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_order_list, container, false );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        AppLog.d( "Created Fragment " + getClass().getSimpleName() );

        this.orderRecyclerView = (OrderRecyclerView) view.findViewById( R.id.order_list_view );
        this.emptyContentView = view.findViewById( R.id.emptyContentView );
        this.emptyContentTitle = (TextView) view.findViewById( R.id.titleLabel );
        this.emptyContentSubtitle = (TextView) view.findViewById( R.id.subtitleLabel );
        this.pullToRefreshView = (PullToRefreshLayout) view.findViewById( R.id.pull_to_refresh_container );

        HPTypeface typeface = Container.obtain( HPTypeface.class );
        typeface.setRegularFontOn( this.emptyContentSubtitle );
        typeface.setMediumFontOn( this.emptyContentTitle );

        this.presenter = ElreliaApplication.getAppFacade().getOrderListPresenter();
        this.presenter.setListener( orderListPresenterListener );

        // The adapter reads its rows from the presenter, so the presenter must be fetched and
        // given its listener before this line.
        this.orderRecyclerView.setAdapter( new OrderRecyclerAdapter( this.presenter ) );

        this.pullToRefreshView.register( presenter );

        // Applied once here so the first frame matches the presenter's current state; later
        // changes arrive through placeholderVisibilityChanged.
        updateEmptyView();
    }

    /**
     * Shows either the list or the placeholder, never both, and refreshes the placeholder texts
     * from the presenter each time the placeholder is shown.
     */
    private void updateEmptyView() {
        if ( this.presenter.isPlaceholderVisible() ) {
            this.orderRecyclerView.setVisibility( View.GONE );
            this.emptyContentView.setVisibility( View.VISIBLE );
            this.emptyContentTitle.setText( this.presenter.getPlaceholderTitle() );
            this.emptyContentSubtitle.setText( this.presenter.getPlaceholderSubtitle() );
        } else {
            this.orderRecyclerView.setVisibility( View.VISIBLE );
            this.emptyContentView.setVisibility( View.GONE );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        this.orderRecyclerView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.orderRecyclerView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before the view is torn down drops the recycler's reference to the
        // adapter and, through it, to the presenter.
        this.orderRecyclerView.setAdapter( null );
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches the presenter only when the field is still null; the pull-to-refresh
        // registration below repeats on every resume either way.
        if ( presenter == null ) {
            this.presenter = ElreliaApplication.getAppFacade().getOrderListPresenter();
            this.presenter.setListener( orderListPresenterListener );
        }

        this.orderRecyclerView.onResume();
        this.pullToRefreshView.register( presenter );
    }

    private class OrderListDelegate implements OrderListPresenterListener {

        @Override
        public void contentUpdated( ContentUpdates contentUpdates, Presenter presenter ) {
        }

        @Override
        public void presentOrderDetails( Order order ) {
            LoggingService logger = Container.obtain( LoggingService.class );
            logger.log( "DEBUG", "OrderListFragment#presentOrderDetails" );
            logger.log( "DEBUG", "OrderListFragment#presentOrderDetails - order is: " + order );
            logger.log( "DEBUG", "OrderListFragment#presentOrderDetails - launching OrderDetailsActivity" );
            ( (ElreliaActivity) getActivity() ).getIntentDispatcher().openOrderDetailsActivity( order );
        }

        @Override
        public void placeholderVisibilityChanged() {
            updateEmptyView();
        }

        @Override
        public void loadStarted( Presenter presenter ) {
            // Only refreshable presenters drive the spinner, and loadCompleted and loadFailed
            // clear it under the same check, so starts and ends stay paired.
            if ( presenter.isRefreshable() ) {
                pullToRefreshView.setRefreshing( true );
            }
        }

        @Override
        public void loadCompleted( Presenter presenter ) {
            if ( presenter.isRefreshable() ) {
                pullToRefreshView.setRefreshing( false );
            }
        }

        @Override
        public void loadFailed( Throwable e, boolean isUserCallable, Presenter presenter ) {
            // Skipped when the fragment is not attached, because getActivity is needed for the
            // banner view; the error text comes from the fragment's own presenter, not from the
            // one passed in.
            if ( isAdded() ) {
                Snackbar.make( getActivity()
                        .findViewById( R.id.error_banner_container ), OrderListFragment.this.presenter.getUnableToGetOrderList(), Snackbar.LENGTH_SHORT )
                        .show();
                if ( presenter.isRefreshable() ) {
                    pullToRefreshView.setRefreshing( false );
                }
            }
        }

        @Override
        public void presentRateOrderDialog( RateOrderDialogPresenter rateOrderPresenter ) {
            // The cast requires the host to be an OrderListActivity, which becomes the dialog's
            // listener for the review and referral actions.
            if ( getActivity() == null ) {
                return;
            }
            rateOrderPresenter.setListener( (OrderListActivity) getActivity() );
            ( (OrderListActivity) getActivity() ).presentDialog( rateOrderPresenter );
        }
    }
}
