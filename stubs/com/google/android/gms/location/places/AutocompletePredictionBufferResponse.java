// Stand-in for Play services' (old) AutocompletePredictionBufferResponse: always empty, as there is no Places server.
package com.google.android.gms.location.places;

import java.util.Collections;
import java.util.Iterator;

public class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {

    AutocompletePredictionBufferResponse() {
    }

    public int getCount() {
        return 0;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return Collections.emptyIterator();
    }

    public void release() {
    }
}
