/*
 * Actions the refine-location controller asks its host screen to carry out.
 */
package com.elrelia.locationdetails;

interface RefineLocationCallbacks {

    void checkForFineLocationPermission();

    void presentAlertDialog(String title, String description);

    void onDismiss();

}
