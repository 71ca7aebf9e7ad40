// Stand-in for Google Maps' LatLngBounds: a box from its south-west to its north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * A box whose west edge is east of its east edge crosses the 180th meridian.
     */
    public boolean contains(LatLng point) {
        boolean latitudeInside = point.latitude >= southwest.latitude && point.latitude <= northeast.latitude;
        if (southwest.longitude <= northeast.longitude) {
            return latitudeInside && point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        return latitudeInside && (point.longitude >= southwest.longitude || point.longitude <= northeast.longitude);
    }

    /**
     * Unlike Google Maps, the longitude span is a plain minimum and maximum, never a box across
     * the 180th meridian, and building with no points does not throw.
     */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
