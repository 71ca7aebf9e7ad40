// Stand-in for Play services' (old) PlaceBufferResponse: places found by id (the stand-in never finds any).
package com.google.android.gms.location.places;

public abstract class PlaceBufferResponse {

    public abstract Place get(int index);

    public void release() {
    }
}
