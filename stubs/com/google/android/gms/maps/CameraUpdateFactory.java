// Stand-in for Google Maps' CameraUpdateFactory: builds camera moves on a Web Mercator plane.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((from, width, height) -> position(latLng, from.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((from, width, height) -> position(latLng, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((from, width, height) -> cameraPosition);
    }

    /**
     * Like the real one, this needs a laid-out map and throws IllegalStateException before.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, width, height) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0 before layout");
            }
            return fit(bounds, width, height, padding);
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((from, mapWidth, mapHeight) -> fit(bounds, width, height, padding));
    }

    private static CameraPosition position(LatLng target, float zoom) {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    /**
     * The highest zoom at which the bounds fit inside width x height less the padding on each
     * side, centred on the middle of the bounds.
     */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = GoogleMap.x(bounds.southwest);
        double east = GoogleMap.x(bounds.northeast);
        if (east < west) {
            east += 1;
        }
        double north = GoogleMap.y(bounds.northeast);
        double south = GoogleMap.y(bounds.southwest);
        double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
        float zoom = (float) (Math.log(scale / GoogleMap.worldSize(0)) / Math.log(2));
        return position(GoogleMap.latLng((west + east) / 2, (north + south) / 2), zoom);
    }
}
