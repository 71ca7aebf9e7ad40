/*
 * Implemented by a header view that can take ownership of a map field layout.
 */
package com.elrelia.common.recycler;

import com.elrelia.common.fields.MapFieldLayout;

public interface MapLayoutContainer {

    void registerMapView(MapFieldLayout mapView);

    MapFieldLayout getMapView();

    boolean hasMapView();
}
