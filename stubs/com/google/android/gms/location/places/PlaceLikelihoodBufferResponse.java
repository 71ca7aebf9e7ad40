// Stand-in for Play services' (old) PlaceLikelihoodBufferResponse: places the device may be at (the stand-in never has any).
package com.google.android.gms.location.places;

public abstract class PlaceLikelihoodBufferResponse implements Iterable<PlaceLikelihood> {

    public void release() {
    }
}
