// Stand-in for Google Maps' BitmapDescriptorFactory: decodes marker images from the app's resources.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {

    private static Resources resources;

    private BitmapDescriptorFactory() {
    }

    /**
     * Stand-in only: called by MapsInitializer (and so by every MapView) to reach the app's
     * resources.
     */
    public static void initialize(Context context) {
        resources = context.getApplicationContext().getResources();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(resources, resourceId));
    }
}
