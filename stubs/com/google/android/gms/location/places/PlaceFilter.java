// Stand-in for Play services' PlaceFilter: the stand-in place detection takes no filter.
package com.google.android.gms.location.places;

public final class PlaceFilter {

    private PlaceFilter() {
    }
}
