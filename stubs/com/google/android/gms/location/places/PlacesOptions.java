// Stand-in for Play services' PlacesOptions: the stand-in clients take no options.
package com.google.android.gms.location.places;

public final class PlacesOptions {

    private PlacesOptions() {
    }
}
