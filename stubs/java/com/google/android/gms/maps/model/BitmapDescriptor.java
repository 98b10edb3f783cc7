// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): names the image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Host: the drawable resource this descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
