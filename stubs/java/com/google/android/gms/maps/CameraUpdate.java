// Stand-in for Google Maps' CameraUpdate (play-services-maps): a camera change made by CameraUpdateFactory
// and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this update; the zoom is held to the map's range 2..21. */
    CameraPosition apply(CameraPosition from) {
        float z = Float.isNaN(zoom) ? from.zoom : Math.max(2f, Math.min(21f, zoom));
        return new CameraPosition(target != null ? target : from.target, z, from.tilt, from.bearing);
    }
}
