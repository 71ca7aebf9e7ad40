/*
 * Shows one order's details inside the inherited details fragment and keeps that order in its own
 * field. The order can arrive in the launch intent's extra, in saved state on re-creation, in a
 * new intent, or from presentOrderDetails, and each of these routes ends in setOrder, which passes
 * it on to the fragment. If no order is found at creation, the activity finishes straight away.
 * Leaving through the home button checks the presenter for unsaved changes and may ask the user
 * whether to amend the order.
 */
package com.elrelia.orders.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.wellavan.dialogs.MessageDialog;
import com.wellavan.ioc.Container;
import com.wellavan.presenter.DetailsFragment;
import com.wellavan.presenter.dialog.TextFieldDialogPresenter;
import com.wellavan.service.LoggingService;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.model.Order;
import com.elrelia.presenter.OrderDetailsPresenter;

public class OrderDetailsActivity extends ElreliaDetailsActivity implements OrderDetailsController {

    public static final String PAYLOAD_ORDER = "extra.order";

    private Order order;
    private LoggingService logger;

    public static Intent newInstance( Context context, Order order ) {
        Intent intent = new Intent( context, OrderDetailsActivity.class );
        // Stored as a Serializable extra to match getSerializableExtra in extractOrder.
        intent.putExtra( PAYLOAD_ORDER, order );
        return intent;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        AppLog.d( "Starting Activity " + getClass().getSimpleName() );

        // The logger must be set before extractOrder runs, because that method logs through it in
        // both of its branches.
        this.logger = Container.obtain( LoggingService.class );

        Order order;

        // A fresh start reads the order from the intent; a re-created activity reads only the
        // saved bundle and gets null if the key is absent.
        if ( savedInstanceState == null ) {
            order = extractOrder( getIntent() );
        } else if ( savedInstanceState.containsKey( PAYLOAD_ORDER ) ) {
            order = (Order) savedInstanceState.get( PAYLOAD_ORDER );
        } else {
            order = null;
        }

        setOrder( order );

        if ( this.order == null ) {
            AppLog.w( String.format( "Attempted to start %s with a null order", this.getClass().getSimpleName() ) );
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                OrderDetailsPresenter presenter = ( (OrderDetailsFragment) fragment ).getPresenter();
                // A null presenter, or one without changes, just closes the screen and reopens the
                // order list.
                if ( presenter != null && presenter.hasChanges() ) {
                    queryUserToAmendOrder();
                } else {
                    hideKeyboard();
                    finish();
                    getIntentDispatcher().openOrderListActivity();
                }
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Saved under the same key that onCreate looks for, so the order survives re-creation.
        outState.putSerializable( PAYLOAD_ORDER, this.order );
        super.onSaveInstanceState( outState );
    }

    private void queryUserToAmendOrder() {

        final OrderDetailsPresenter presenter = ( (OrderDetailsFragment) fragment ).getPresenter();

        // With invalid items there is no prompt: the edit is cancelled and this method does not
        // finish the activity.
        if ( !presenter.areAllItemsValid() ) {
            presenter.cancelSelected();
            return;
        }

        // Declining cancels the edit and closes the screen; accepting leaves the activity open
        // while the presenter amends the order.
        MessageDialog.showAlertChoiceDialog(
                this,
                presenter.getAmendedOrderUnsavedTitle(),
                presenter.getAmendedOrderUnsavedMessage(),
                presenter.getAmendedOrderUnsavedSaveButton(),
                presenter.getAmendedOrderUnsavedCancelButton(),
                new MessageDialog.AlertCallback() {
                    @Override public void positiveSelected() { presenter.amendSelected(); }

                    @Override
                    public void negativeSelected() {
                        presenter.cancelSelected();
                        hideKeyboard();
                        finish();
                    }
                }
        );
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );
        // A new intent can reach an existing instance, so the logger is checked before
        // extractOrder uses it.
        if ( this.logger == null ) {
            this.logger = Container.obtain( LoggingService.class );
        }
        setOrder( extractOrder( intent ) );
    }

    @Nullable
    private Order extractOrder( @NonNull Intent intent ) {
        // This extra is only logged; the order itself is read solely from PAYLOAD_ORDER.
        String parsePayload = intent.getStringExtra( "com.parse.Data" );

        if ( parsePayload != null && !parsePayload.isEmpty() ) {
            this.logger.log( "DEBUG", "OrderDetailsActivity#extractOrder - we have a notification intent!" );
        }

        if ( intent.hasExtra( PAYLOAD_ORDER ) ) {
            this.logger.log( "DEBUG", "OrderDetailsActivity#extractOrder - reading order from Intent#extras with key: " + PAYLOAD_ORDER );
            this.logger.log( "DEBUG", "OrderDetailsActivity#extractOrder - content of intent is: " + intent.getExtras() );
            return (Order) intent.getSerializableExtra( PAYLOAD_ORDER );
        } else {
            this.logger.log( "DEBUG", "OrderDetailsActivity#extractOrder - could not find an order in intent" );
            this.logger.log( "DEBUG", "OrderDetailsActivity#extractOrder - content of intent is: " + intent.getExtras() );
        }
        return null;
    }

    @Override
    public void presentOrderDetails( Order order ) {
        super.presentOrderDetails( order );
        setOrder( order );
    }

    private void setOrder( @Nullable Order order ) {
        this.order = order;
        ( (OrderDetailsFragment) fragment ).setOrder( order );
    }

    @Override
    public void presentVoucherDialog( TextFieldDialogPresenter presenter ) {
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String permissions[], @NonNull int[] grantResults ) {
        // Permission results are forwarded to the fragment only on API level 23 and above.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            fragment.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    @Override
    public void setContentView( int layoutResID ) {
        // The requested layout id is ignored, and every call installs the layout without the
        // basket bar.
        super.setContentView( R.layout.activity_generic_without_basketbar );
    }

    @Override
    public void detailsChange( boolean changed ) {
    }

    @Override
    public void validityChange( boolean valid ) {
    }

    @Override
    public DetailsFragment getFragment() {
        // A new fragment instance is returned on every call.
        return new OrderDetailsFragment();
    }
}
