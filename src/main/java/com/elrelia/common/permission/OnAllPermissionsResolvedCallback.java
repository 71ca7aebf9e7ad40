/*
 * Receives one combined outcome for a whole batch of permission requests.
 */
package com.elrelia.common.permission;

public interface OnAllPermissionsResolvedCallback {

    void onGrantedAll();

    void onDeniedAll();
}
