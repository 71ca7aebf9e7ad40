/*
 * Hosts the registration details screen and decides where Up navigation leads. The launching
 * intent may carry a PATH extra; when it equals REFERRAL_DETAILS, Up targets ShareActivity,
 * otherwise the parent declared in this activity's manifest entry is resolved at run time. The
 * content layout is fixed whatever id is requested.
 */
package com.elrelia.account.registration;

import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;

import com.wellavan.presenter.DetailsFragment;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.referral.ShareActivity;

/**
 * Activity containing the presentation of registration Details
 */
public class RegistrationPresenterActivity extends ElreliaDetailsActivity {

    public static final int REFERRAL_DETAILS = 1;
    public static final String PATH = "PATH";

    /**
     * Stays -1 unless the PATH extra is supplied, so a launch without it falls back to the
     * manifest parent.
     */
    private int upAction = -1;


    public static Intent newInstance(final Context context) {
        return new Intent(context, RegistrationPresenterActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d("Starting " + "Activity " + getClass().getSimpleName());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(PATH)) {
                upAction = extras.getInt(PATH);
            }

        }
    }

    @Override
    public Intent getParentActivityIntent() {
        if (upAction != REFERRAL_DETAILS) {
            return getMyParentActivityIntent();
        } else {
            return  new Intent(this, ShareActivity.class);
        }
    }

    /**
     * Reads parentActivityName from this activity's manifest metadata and builds an explicit
     * intent in the same package; returns null if the package manager cannot find this component.
     */
    private Intent getMyParentActivityIntent() {
        Intent upIntent = null;
        try {
            String parentActivity = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).parentActivityName;

            ComponentName cn = new ComponentName(getComponentName().getPackageName(), parentActivity);
            upIntent = new Intent().setComponent(cn);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PARENT", "Error", e);
        }
        return upIntent;
    }

    @Override
    public void onCreateNavigateUpTaskStack(final TaskStackBuilder builder) {
        if (upAction == REFERRAL_DETAILS) {
            NavUtils.navigateUpTo(this, new Intent(this, ShareActivity.class));
        }
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public DetailsFragment getFragment() {
        return new RegistrationPresenterFragment();
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(R.layout.activity_generic_without_basketbar);

    }


}
