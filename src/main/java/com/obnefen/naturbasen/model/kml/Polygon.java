/*
 * Holds one polygon as coordinate text: an outer ring and a list of inner rings (holes), each a
 * space-separated list of "lon,lat" entries. Only the outer ring is parsed at construction, to
 * compute the bounding box. Full point arrays are parsed the first time they are requested or a
 * containment test runs, and are then cached. contains checks the bounding box first, then runs a
 * crossing test on the outer ring, and finally rejects points that fall in any hole.
 */
package com.obnefen.naturbasen.model.kml;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Polygon {


    public static final String TAG = Polygon.class.getName();
    private List<String> innerBoundaries;
    private String outerBoundary;
    private Bounds bounds;

    /**
     * Parsed point arrays, both null until calculateBoundariesCoordinates fills them together.
     */
    private List<LatLng[]> innerBoundariesCoordinates;
    private LatLng[] outerBoundaryCoordinates;


    public Polygon(List<String> innerBoundaries, String outerBoundary) {
        this.innerBoundaries = innerBoundaries;
        this.outerBoundary = outerBoundary; // store string, parse on demand.
        // Parses the outer string at once, so a malformed ring or one with fewer than two entries
        // fails in the constructor.
        calculateBounds();
    }

    public List<String> getInnerBoundaries() {
        return innerBoundaries;
    }


    public String getOuterBoundary() {
        return outerBoundary;
    }

    public Bounds getBounds() {
        return bounds;
    }

    private void calculateBounds() {
        bounds = getBoundsForCoordinateString(outerBoundary);
    }

    private Bounds getBoundsForCoordinateString(String coordinateString ) {
        // Seeds the box from the first two entries, then widens it with every entry. Entries
        // without a comma are skipped, but an unparsable number throws, unlike
        // makeOutlineFromString, which logs and skips it.
        String coordinates[] = coordinateString.split(" ");
        String coordinate[] = coordinates[0].split(",");

        LatLng point1 = new LatLng(Double.parseDouble(coordinate[1]), Double.parseDouble(coordinate[0]));

        coordinate = coordinates[1].split(",");
        LatLng point2 = new LatLng(Double.parseDouble(coordinate[1]), Double.parseDouble(coordinate[0]));

        Bounds bounds = new Bounds(point1, point2);

        // Update bounds with coordinates.
        for(String cord : coordinates ) {
            String point[] = cord.split(",");
            if( point.length >= 2 ) {
                LatLng newPoint = new LatLng(Double.parseDouble(point[1]), Double.parseDouble(point[0]));
                bounds.update( newPoint );
            }
        }
        return bounds;
    }

    public List<LatLng[]> getInnerBoundariesCoordinates() {
        if( innerBoundariesCoordinates == null ) {
            calculateBoundariesCoordinates();
        }
        return innerBoundariesCoordinates;
    }
    public LatLng [] getOuterBoundaryCoordinates() {
        if(outerBoundaryCoordinates == null ){
            calculateBoundariesCoordinates();
        }
        return outerBoundaryCoordinates;
    }

    public void calculateBoundariesCoordinates() {
        // Parses only while both caches are empty, so repeated calls parse at most once;
        // innerBoundaries must be non-null.
        if( innerBoundariesCoordinates == null && outerBoundaryCoordinates == null) {
            innerBoundariesCoordinates = new LinkedList<>();
            for (String coordinateString : innerBoundaries) {
                LatLng[] innerBoundaryPoints = makeOutlineFromString(coordinateString);
                innerBoundariesCoordinates.add(innerBoundaryPoints);
            }
            outerBoundaryCoordinates = makeOutlineFromString(outerBoundary);
        }
    }

    /**
     * Fills an array that starts with 4 slots and doubles when full, then trims it to the points
     * kept. Bad entries are logged and dropped, so the result can hold fewer points than the
     * string has entries.
     */
    private LatLng[] makeOutlineFromString(String coordinateString) {
        int initialCapacity = 4;
        LatLng[] outline = new LatLng[initialCapacity];
        String coordinates[] = coordinateString.split(" ");
        int size = 0;
        for(String coordinate : coordinates ) {
            String latLon[] = coordinate.split(",");
            if( latLon.length >= 2 ) {
                try {
                    Double lat = Double.parseDouble(latLon[1]);
                    Double lon = Double.parseDouble(latLon[0]);

                    LatLng outlinePoint = new LatLng(lat, lon);

                    /* enlarge array by a factor of two if needed */
                    if (size >= outline.length) {
                        // Since the array starts at 4 and doubles, lengths go 4, 8, 16 and so on,
                        // and the power-of-two rounding leaves them unchanged.
                        int newLength = size * 2;
                        if (newLength < initialCapacity) {
                            newLength = initialCapacity;
                        } else if ((newLength - 1 & newLength) != 0) {
                            newLength = Integer.highestOneBit(newLength);
                        }
                        outline = Arrays.copyOf(outline, newLength);
                    }
                    outline[size++] = outlinePoint;
                } catch( NumberFormatException e ){
                    Log.e(TAG, "Number format error: "+ coordinateString );
                }
            }
            else {
                Log.e(TAG, "Values length wasn't 2!!!");
            }
        }

        /* trim array to be of correct size */
        return Arrays.copyOf(outline, size);
    }

    /**
     * Even-odd ray test: counts the ring edges crossed by a ray running north from the point and
     * flips result at each crossing, so an odd count means inside. j trails i, so the closing edge
     * from the last point back to the first is covered. Rings of two or fewer points give false.
     */
    private boolean doesBoundaryContainCoordinate(LatLng[] boundary, LatLng point) {
        int i, j;
        boolean result = false;
        double lat, lon;
        lat = point.latitude;
        lon = point.longitude;
        int length = boundary.length;
        if( length > 2 ) {
            if( bounds.contains(point)) { // Check if it's within the bounding box before calculating the polygon intersection.
                for (i = 0, j = length - 1; i < length; j = i++) {
                    // Edges with equal end longitudes run parallel to the ray and are never
                    // counted, which also keeps the divisions below from dividing by zero.
                    if ((boundary[i].longitude == boundary[j].longitude)) {
                        continue;
                    }
                    // This check and the next skip edges whose northern end is at or south of the
                    // point, since a northward ray cannot reach them.
                    if ((boundary[i].latitude < boundary[j].latitude) && (lat >= boundary[j].latitude)) {
                        continue;
                    }
                    if ((boundary[i].latitude >= boundary[j].latitude) && (lat >= boundary[i].latitude)) {
                        continue;
                    }
                    // Points below the lower end of the edge always cross it.
                    double minLat = (boundary[i].latitude < boundary[j].latitude) ? boundary[i].latitude : boundary[j].latitude;
                    // The half-open longitude interval counts a shared vertex for only one edge.
                    // Example: for an edge from (lat 0, lon 0) to (lat 2, lon 2) at lon 1, the
                    // edge sits at lat 1, so a point at lat 0.5 crosses it.
                    if ((boundary[i].longitude < boundary[j].longitude) && (boundary[i].longitude <= lon) && (lon < boundary[j].longitude)) {
                        if (lat < minLat || lat - boundary[i].latitude < (lon - boundary[i].longitude) / (boundary[j].longitude - boundary[i].longitude) * (boundary[j].latitude - boundary[i].latitude)) {
                            result = !result;
                        }
                    } else if ((boundary[i].longitude >= boundary[j].longitude) && (boundary[j].longitude <= lon) && (lon < boundary[i].longitude)) {
                        if (lat < minLat || lat - boundary[j].latitude < (lon - boundary[j].longitude) / (boundary[j].longitude - boundary[i].longitude) * (boundary[j].latitude - boundary[i].latitude)) {
                            result = !result;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fills the caches first, so point tests work without any earlier call.
     */
    public boolean contains(LatLng point)
    {
        if( outerBoundaryCoordinates == null || innerBoundariesCoordinates == null )
            calculateBoundariesCoordinates();

        boolean contains = false;
        if( bounds.contains(point) ) {
            if(doesBoundaryContainCoordinate(outerBoundaryCoordinates, point)) {
                boolean isInsideHole = false;
                // A point inside any hole is excluded, even when it lies inside the outer ring.
                for (LatLng[] innerBoundaryPoints : innerBoundariesCoordinates) {
                    if (doesBoundaryContainCoordinate(innerBoundaryPoints, point)) {
                        isInsideHole = true;
                    }
                }
                contains = !isInsideHole;
            }
        }
        return contains;
    }

    @Override
    public String toString() {
        return "Polygon{" +
                "innerBoundaries=" + innerBoundaries.size() +
                ", outerBoundary=" + outerBoundary.length() +
                ", bounds=" + bounds +
                '}';
    }
}
