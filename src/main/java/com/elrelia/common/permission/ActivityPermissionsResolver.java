/*
 * Requests Android runtime permissions through RxPermissions bound to the given Activity and turns
 * the results into calls on a caller-supplied callback. The per-permission overload subscribes to
 * requestEach, so the callback gets one call for each emitted permission. The all-or-nothing
 * overload subscribes to request, which emits a single Boolean that is true only when every listed
 * permission was granted. The three single-permission helpers pass a PermissionResolver constant
 * to the per-permission overload.
 */
package com.elrelia.common.permission;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.elrelia.common.utils.AppLog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.Arrays;

public class ActivityPermissionsResolver implements PermissionResolver {

    @Override
    public void askForPermissions(@NonNull Activity activity, @NonNull final OnPermissionsResolvedCallback callback, @NonNull String... permissions) {
        AppLog.d("Asking for Permissions " + Arrays.toString(permissions));
        // A new RxPermissions is built for every call, and the Disposable returned by subscribe is
        // discarded.
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions
                .requestEach(permissions)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        // Exactly one of the three callbacks fires for each emitted permission,
                        // and granted is checked before the rationale flag.
                        if (permission.granted) {
                            callback.onGranted(permission.name);
                        }
                        // denied - didn't hit "never ask again" checkbox
                        else if (permission.shouldShowRequestPermissionRationale) {
                            callback.onShouldShowRationale(permission.name);
                        }
                        // denied - hit "never ask again" checkbox
                        else {
                            callback.onDenied(permission.name);
                        }
                    }
                });
    }

    @Override
    public void askForPermissions(@NonNull Activity activity, @NonNull final OnAllPermissionsResolvedCallback callback, @NonNull String... permissions) {
        AppLog.d("Asking for Permissions " + Arrays.toString(permissions));
        final RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions
                .request(permissions)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) throws Exception {
                        // One emission covers the whole set, so if any permission is denied,
                        // onDeniedAll fires and the callback cannot tell which one it was.
                        if (result) {
                            callback.onGrantedAll();
                        } else {
                            callback.onDeniedAll();
                        }

                    }
                });
    }

    @Override
    public void askForWriteCalendarPermission(@NonNull Activity activity, @NonNull OnPermissionsResolvedCallback callback) {
        askForPermissions(activity, callback, PERMISSION_CALENDAR);
    }

    @Override
    public void askForFineLocationPermission(@NonNull Activity activity, @NonNull OnPermissionsResolvedCallback callback) {
        askForPermissions(activity, callback, PERMISSION_FINE_LOCATION);
    }

    @Override
    public void askForCoarseLocationPermission(@NonNull Activity activity, @NonNull OnPermissionsResolvedCallback callback) {
        askForPermissions(activity, callback, PERMISSION_COARSE_LOCATION);
    }
}
