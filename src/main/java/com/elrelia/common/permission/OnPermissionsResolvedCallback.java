/*
 * Receives a separate outcome for each permission named in a request.
 */
package com.elrelia.common.permission;

public interface OnPermissionsResolvedCallback {

    void onGranted(String permission);

    void onDenied(String permission);

    void onShouldShowRationale(String permission);
}
