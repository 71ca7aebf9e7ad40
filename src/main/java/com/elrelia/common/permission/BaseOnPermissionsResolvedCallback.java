/*
 * Implements OnPermissionsResolvedCallback with defaults that only log each outcome through
 * AppLog, so a subclass overrides just the cases it acts on. The class is abstract but declares no
 * abstract methods.
 */
package com.elrelia.common.permission;

import com.elrelia.common.utils.AppLog;

public abstract class BaseOnPermissionsResolvedCallback implements OnPermissionsResolvedCallback {

    @Override
    public void onGranted(String permission) {
        AppLog.d("Permission Granted: " + permission);
    }

    @Override
    public void onDenied(String permission) {
        AppLog.d("Permission Denied: " + permission);
    }

    @Override
    public void onShouldShowRationale(String permission) {
        AppLog.d("Should Show Permission Rationale: " + permission);
    }
}
