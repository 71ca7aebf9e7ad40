// Stand-in for Google Maps' MapsInitializer: readies BitmapDescriptorFactory; there is no renderer to load.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        BitmapDescriptorFactory.initialize(context);
        return ConnectionResult.SUCCESS;
    }
}
