// Stand-in for Google Maps' Marker (play-services-maps): a marker on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> layer;
    private final MarkerOptions options;
    private LatLng position;

    /** Made by GoogleMap.addMarker; layer is the map's marker list. */
    public Marker(Collection<Marker> layer, MarkerOptions options) {
        this.layer = layer;
        this.options = options;
        this.position = options.getPosition();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latLng) { position = latLng; }
    public void remove() { layer.remove(this); }

    /** Host: the icon the marker was added with. */
    public BitmapDescriptor getIcon() { return options.getIcon(); }
}
