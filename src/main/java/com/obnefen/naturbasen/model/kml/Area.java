/*
 * Models a named area built from one or more polygons, with a type, a description, an optional
 * style and a bounding box. The first constructor derives the bounding box by merging every
 * polygon's bounds, while the second takes style and bounds already built; a style can also be
 * attached later through setStyle. Point tests are passed on to each polygon in turn.
 */
package com.obnefen.naturbasen.model.kml;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Area
{
    private int id;

    private String title;
    private AreaType areaType;
    private String description;

    private List<Polygon> polygons;

    private AreaStyle style;
    private Bounds bounds;

    public Area(int id, String title, List<Polygon> polygons, AreaType areaType, String description) {
        this.id = id;
        this.title = title;
        this.areaType = areaType;
        this.description = description;
        this.polygons = polygons;
        // determineBounds walks the list, so it must be non-null; an empty list leaves bounds
        // null.
        this.bounds = determineBounds(polygons);
    }

    public Area(int id, String title, AreaType areaType, String description, List<Polygon> polygons, AreaStyle style, Bounds bounds) {
        this.id = id;
        this.title = title;
        this.areaType = areaType;
        this.description = description;
        this.polygons = polygons;
        this.style = style;
        this.bounds = bounds;
    }


    public int getId(){
        return id;
    }

    public String getTitle() {
        return title;
    }

    public AreaType getAreaType() {
        return areaType;
    }

    public String getDescription() {
        return description;
    }

    public AreaStyle getStyle() {
        return style;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    public void setStyle(AreaStyle style) {
        this.style = style;
    }

    /**
     * Starts from the first polygon's own Bounds object and widens it with union, so that
     * polygon's bounds instance is changed in place and shared as the area's bounds.
     */
    private Bounds determineBounds(List<Polygon> polygons) {
        Bounds bounds = null;
        for (Polygon p : polygons) {
            if (bounds == null) {
                bounds = p.getBounds();
            } else {
                bounds.union(p.getBounds());
            }
        }
        return bounds;
    }

    /**
     * Stops at the first polygon that reports the point; with no polygons the answer is false.
     * Holes are handled inside Polygon.contains.
     */
    public boolean contains(LatLng point)
    {
        for (Polygon p : polygons)
        {
            if (p.contains(point))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // The description is reported only by its length, not its text.
        return "Area{" +
                "title='" + title + '\'' +
                ", areaType=" + areaType +
                ", description='" + description.length() + '\'' +
                ", polygons=" + polygons +
                ", style=" + style +
                ", bounds=" + bounds +
                ", style=" + style +
                '}';
    }
}
