// Stand-in for Google Maps' UiSettings (play-services-maps): the map's control and gesture switches.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * These flags are only stored and read back; unlike Google Maps, where the setters show or
     * hide controls and allow or block gestures, nothing on a map changes.
     */
    private boolean myLocationButton = true, zoomControls = true, compass = true;
    private boolean scroll = true, zoom = true, rotate = true, tilt = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }

    public void setAllGesturesEnabled(boolean enabled) {
        scroll = zoom = rotate = tilt = enabled;
    }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public boolean isTiltGesturesEnabled() { return tilt; }
}
