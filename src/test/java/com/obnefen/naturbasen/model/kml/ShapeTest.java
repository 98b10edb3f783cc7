/*
 * Checks the geometry classes on hand-made rings. Bounds cover point and box containment, overlap,
 * union and a box around a radius. Polygon is checked for parsing and hole-aware containment, and
 * Area for containment and bounds across several polygons.
 */
package com.obnefen.naturbasen.model.kml;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The geometry the area lookups rest on: boxes, and polygons with holes (KML "lon,lat,alt" rings). */
public class ShapeTest {

    // A square 10..11 E, 56..57 N with a hole 10.4..10.6 E, 56.4..56.6 N
    static final String SQUARE = "10,56,0 11,56,0 11,57,0 10,57,0 10,56,0";
    static final String HOLE = "10.4,56.4,0 10.6,56.4,0 10.6,56.6,0 10.4,56.6,0 10.4,56.4,0";
    // 12..14 E, 56..58 N with a notch cut down from the top to the point 13 E, 57 N
    static final String NOTCHED = "12,56,0 14,56,0 14,58,0 13,57,0 12,58,0 12,56,0";

    @Test
    public void boundsSortTheirCornersAndTestPointsStrictlyAndBoxesInclusively() {
        // The north-east corner is given first; the getters below show the corners sorted into
        // north, south, west and east.
        Bounds b = new Bounds(new LatLng(57, 11), new LatLng(56, 10));
        assertEquals(57, b.getNorth(), 0);
        assertEquals(56, b.getSouth(), 0);
        assertEquals(10, b.getWest(), 0);
        assertEquals(11, b.getEast(), 0);
        assertTrue(b.contains(new LatLng(56.5, 10.5)));
        // A point on the north edge is outside, because point tests are strict.
        assertFalse(b.contains(new LatLng(57, 10.5))); // on the edge
        // An identical box counts as contained, because box tests are inclusive.
        assertTrue(b.contains(new Bounds(57, 56, 10, 11)));
        assertFalse(b.contains(new Bounds(57.1, 56, 10, 11)));
        assertTrue(b.overlap(new Bounds(58, 57, 11, 12))); // touching at a corner
        // The south edge at 57.01 lies above b's north edge at 57, so there is no overlap.
        assertFalse(b.overlap(new Bounds(58, 57.01, 10, 11)));
        // The union moves south to 55 and west to 9, while north stays 57.
        b.union(new Bounds(56.5, 55, 9, 10.5));
        assertEquals(55, b.getSouth(), 0);
        assertEquals(9, b.getWest(), 0);
        assertEquals(57, b.getNorth(), 0);
    }

    @Test
    public void boundsAroundAPointSpanTheRadiusWithLongitudeWideningTowardsThePole() {
        // With a radius of 10, the latitude span is 10 / 0.0899 ≈ 111.2 per degree. Longitude
        // doubles to 0.1799 because cos 60° = 0.5.
        Bounds b = new Bounds(new LatLng(60, 10), 10.0);
        assertEquals(0.0899, b.getNorth() - 60, 0.0001);
        assertEquals(0.0899, 60 - b.getSouth(), 0.0001);
        assertEquals(0.1799, b.getEast() - 10, 0.0001);
        assertEquals(0.1799, 10 - b.getWest(), 0.0001);
    }

    @Test
    public void aPolygonContainsWhatLiesInsideItsOuterRingButOutsideItsHoles() {
        // Holes come first and the outer ring second.
        Polygon p = new Polygon(Collections.singletonList(HOLE), SQUARE);
        assertEquals(57, p.getBounds().getNorth(), 0);
        // The closing point repeats the first, so the ring keeps 5 coordinates.
        assertEquals(5, p.getOuterBoundaryCoordinates().length);
        // Text order is lon,lat, but LatLng takes lat first.
        assertEquals(new LatLng(56.4, 10.4), p.getInnerBoundariesCoordinates().get(0)[0]);
        assertTrue(p.contains(new LatLng(56.2, 10.5)));
        assertFalse(p.contains(new LatLng(56.5, 10.5))); // in the hole
        // 10.7 E lies east of the hole's 10.6 edge but inside the square.
        assertTrue(p.contains(new LatLng(56.5, 10.7)));
        assertFalse(p.contains(new LatLng(55.9, 10.5)));
    }

    @Test
    public void aRingWithoutAltitudesIsBoundedByAllItsPoints() {
        Polygon p = new Polygon(Collections.<String>emptyList(), "10,56 11,56 11,57 10,57 10,56");
        assertEquals(57, p.getBounds().getNorth(), 0);
        assertTrue(p.contains(new LatLng(56.5, 10.5)));
    }

    @Test
    public void aPolygonIsTestedByItsOutlineNotItsBoxAndARayThroughACornerCountsOnce() {
        Polygon notched = new Polygon(Collections.<String>emptyList(), NOTCHED);
        // 13 E, 57.5 N is inside the 12..14 by 56..58 box but above the notch's lowest point at 57
        // N, so it is outside.
        assertFalse(notched.contains(new LatLng(57.5, 13)));  // in the box, in the notch
        // A ray from here passes through the vertex at 13 E, 57 N; counted twice, it would wrongly
        // flip the point to outside.
        assertTrue(notched.contains(new LatLng(56.5, 13)));   // straight below the notch's corner
        assertTrue(notched.contains(new LatLng(57.5, 12.2)));

        // An Area holds a point if any of its polygons does. Its bounds are the union: north 58
        // and east 14 from the notched shape, west 10 from the square.
        Area area = new Area(1, "", Arrays.asList(new Polygon(Collections.<String>emptyList(), SQUARE), notched),
                AreaType.FREDET, "");
        assertTrue(area.contains(new LatLng(56.5, 10.5)));
        assertTrue(area.contains(new LatLng(56.5, 13)));
        // 11.5 E falls in the gap between the square and the notched shape.
        assertFalse(area.contains(new LatLng(56.5, 11.5)));
        assertEquals(58, area.getBounds().getNorth(), 0);
        assertEquals(10, area.getBounds().getWest(), 0);
        assertEquals(14, area.getBounds().getEast(), 0);
    }
}
