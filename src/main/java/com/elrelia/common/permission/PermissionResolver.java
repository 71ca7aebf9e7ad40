/*
 * Declares the permission-request operations a resolver offers, plus constants holding the Android
 * permission strings used by the single-permission helpers. The two askForPermissions overloads
 * differ only in callback type. The static type of the callback passed in picks either one result
 * per permission or a single result for all of them. Every single-permission helper takes the
 * per-permission callback.
 */
package com.elrelia.common.permission;

import android.app.Activity;
import android.support.annotation.NonNull;

public interface PermissionResolver {

    String PERMISSION_CALENDAR = "android.permission.WRITE_CALENDAR";
    String PERMISSION_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    String PERMISSION_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";


    void askForPermissions(@NonNull Activity activity, @NonNull final OnAllPermissionsResolvedCallback callback, @NonNull String... permissions);

    void askForPermissions(@NonNull Activity activity, @NonNull final OnPermissionsResolvedCallback callback, @NonNull String... permissions);

    void askForWriteCalendarPermission(@NonNull Activity activity, @NonNull OnPermissionsResolvedCallback callback);

    void askForFineLocationPermission(@NonNull Activity activity, @NonNull OnPermissionsResolvedCallback callback);

    void askForCoarseLocationPermission(@NonNull Activity activity, @NonNull OnPermissionsResolvedCallback callback);
}
