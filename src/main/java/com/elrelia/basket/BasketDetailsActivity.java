/*
 * Hosts the basket screen as a CardBasketDetailsFragment and handles location permission for it.
 * On create it hides the soft keyboard and, above API 22, requests fine location if it has not
 * been granted. If the user refuses and the system still allows a rationale, a dialog built from
 * the fragment's presenter texts offers to ask again. Results under FRAGMENT_PERMISSION_REQUEST
 * are passed on to the fragment instead.
 */
package com.elrelia.basket;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.wellavan.presenter.DetailsFragment;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.utils.AppLog;

public class BasketDetailsActivity extends ElreliaDetailsActivity {

    private static final int ACCESS_FINE_LOCATION_PERMISSION = 101;
    // Permission requests with this code are handled by the fragment
    private static final int FRAGMENT_PERMISSION_REQUEST = 103;

    public static Intent newInstance(final Context context) {
        Intent i = new Intent(context, BasketDetailsActivity.class);
        // With CLEAR_TOP, if a basket activity is already in the task, every activity above it is
        // closed when this intent starts.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d("Started Activity " + getClass().getSimpleName());
        this.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Runtime permissions exist only above API 22, so older devices skip the check entirely.
        boolean shouldCheckPermission = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
        if (!shouldCheckPermission) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    ACCESS_FINE_LOCATION_PERMISSION);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The requested layout id is ignored in favour of the generic layout without the basket
        // bar.
        super.setContentView(R.layout.activity_generic_without_basketbar);
    }

    @Override
    protected void onToolbarBackPressed() {
        onBackPressed();
    }

    @Override
    public DetailsFragment getFragment() {
        return new CardBasketDetailsFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard is hidden on every resume, in addition to the hidden soft input mode set in
        // onCreate.
        hideKeyboard();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case ACCESS_FINE_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                boolean permissionDenied = grantResults.length == 1 &&
                        grantResults[0] != PackageManager.PERMISSION_GRANTED;

                // A cancelled request yields an empty array, so permissionDenied stays false and
                // nothing is shown, just as when the permission was granted.
                if (!permissionDenied) {
                    return;
                }

                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

                // This is false once the user has chosen not to be asked again, so no dialog
                // appears in that case.
                if (!shouldShowRationale) {
                    return;
                }

                // The dialog texts come from the fragment, which must therefore be the
                // CardBasketDetailsFragment that getFragment returns.
                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setTitle(((CardBasketDetailsFragment) fragment).getMissingPermissionText())
                        .setMessage(((CardBasketDetailsFragment) fragment).getMissingLocationPermissionText())
                        .setPositiveButton(((CardBasketDetailsFragment) fragment).getEnableText(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing enable repeats the request with the same code, so its
                                // result comes back through this case again.
                                ActivityCompat.requestPermissions(BasketDetailsActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        ACCESS_FINE_LOCATION_PERMISSION);
                            }
                        })
                        .setNegativeButton(((CardBasketDetailsFragment) fragment).getDismissText(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing to do, the dialog is just dismissed
                            }

                        })
                        .create()
                        .show();

                break;
            }

            case FRAGMENT_PERMISSION_REQUEST: {
                // Results with this code reach the fragment only on API 23 or later; on older
                // versions they stop here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

                break;
            }
        }
    }
}
