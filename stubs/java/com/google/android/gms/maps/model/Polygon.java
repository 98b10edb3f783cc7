// Stand-in for Google Maps' Polygon (play-services-maps): a polygon on the GoogleMap stand-in, fixed from
// its options when added.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final Collection<Polygon> layer;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes = new ArrayList<>();
    private final int fillColor, strokeColor;
    private final float strokeWidth;

    /** Made by GoogleMap.addPolygon; layer is the map's polygon list. */
    public Polygon(Collection<Polygon> layer, PolygonOptions o) {
        this.layer = layer;
        points = new ArrayList<>(o.getPoints());
        for (List<LatLng> hole : o.getHoles()) holes.add(new ArrayList<>(hole));
        fillColor = o.getFillColor();
        strokeColor = o.getStrokeColor();
        strokeWidth = o.getStrokeWidth();
    }

    public List<LatLng> getPoints() { return points; }
    public List<List<LatLng>> getHoles() { return holes; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public void remove() { layer.remove(this); }
}
