// Stand-in for Play services' (old) PlaceLikelihood: a place the device may be at, with how likely that is.
package com.google.android.gms.location.places;

public interface PlaceLikelihood {
    Place getPlace();

    float getLikelihood();
}
