// Stand-in for Google Maps' UiSettings: the stand-in map draws no toolbar or zoom controls, so settings are ignored.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
