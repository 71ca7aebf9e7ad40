/*
 * Shows the order list screen by inflating the orders layout, titling its toolbar with a localised
 * string, and routing toolbar back presses into its own back handling. An analytics session starts
 * on each resume and ends on each pause, so each session covers one stretch of the screen being in
 * the foreground. As the rate-order dialog listener, it answers dialog actions by opening the
 * store review page or the share screen.
 */
package com.elrelia.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.wellavan.ioc.Container;
import com.wellavan.provider.LocalisationProvider;
import com.wellavan.service.AnalyticsService;
import com.wellavan.utils.HPExternalIntentBuilder;
import com.wellavan.views.toolbars.GenericChildToolbar;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.presenter.RateOrderDialogPresenterListener;

public class OrderListActivity extends ElreliaActivity implements RateOrderDialogPresenterListener {

    private GenericChildToolbar toolbar;

    public static Intent newInstance( Context context ) {
        return new Intent( context, OrderListActivity.class );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        AppLog.d( "Starting Activity " + getClass().getSimpleName() );

        setContentView( R.layout.activity_orders );

        this.toolbar = (GenericChildToolbar) findViewById( R.id.toolbar );
        this.toolbar.setTitle( Container.obtain( LocalisationProvider.class ).localise( "olp_title" ) );

        this.toolbar.setToolbarListener( new GenericChildToolbar.ToolbarListener() {
            @Override
            public void onBack() {
                onBackPressed();
            }
        } );
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in the task, going back would leave the app, so the
        // category list is opened instead; finish runs in both branches.
        if ( isTaskRoot() ) {
            getIntentDispatcher().openCategoryListActivity();
        } else {
            super.onBackPressed();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        AppLog.d( "Destroying Activity " + getClass().getSimpleName() );
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Container.obtain( AnalyticsService.class ).startSession();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Container.obtain( AnalyticsService.class ).endSession();
        super.onPause();
    }

    @Override
    public void openAppReview() {
        HPExternalIntentBuilder.openAppReview( this, getPackageName(), "laundro" );
    }

    @Override
    public void presentReferralDetails() {
        getIntentDispatcher().openShareActivity();
    }
}
