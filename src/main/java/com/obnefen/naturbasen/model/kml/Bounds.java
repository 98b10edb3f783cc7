/*
 * Represents a latitude/longitude box in degrees with north, south, east and west edges. It can be
 * built from two corner points in any order, from explicit edges, or as the box around a circle of
 * a given radius in kilometres. update and union grow the box in place, and contains and overlap
 * test points and other boxes against it. Because boxes change in place, holders of a shared
 * instance see each other's changes.
 */
package com.obnefen.naturbasen.model.kml;

import com.google.android.gms.maps.model.LatLng;

public class Bounds {
    private double north;
    private double south;
    private double east;
    private double west;

    /**
     * Orders the two points so that south <= north and west <= east; for example, (lat 10, lon 20)
     * and (lat 5, lon 30) give south 5, north 10, west 20, east 30.
     */
    public Bounds(LatLng point1, LatLng point2) {
        if (point1.latitude < point2.latitude) {
            this.south = point1.latitude;
            this.north = point2.latitude;
        } else {
            this.south = point2.latitude;
            this.north = point1.latitude;
        }

        if (point1.longitude < point2.longitude) {
            this.west = point1.longitude;
            this.east = point2.longitude;
        } else {
            this.west = point2.longitude;
            this.east = point1.longitude;
        }
    }

    /**
     * Edges are stored as given, with no ordering check; note the argument order north, south,
     * west, east.
     */
    public Bounds(double north, double south, double west, double east) {
        this.north = north;
        this.south = south;
        this.west = west;
        this.east = east;
    }

    /**
     * Calculates the bounding box of a circle with the given center and radius.
     * @param center LatLng
     * @param radius Distance in kilometers
     */
    public Bounds(LatLng center, double radius) {
        final double EARTH_RADIUS = 6371.01; // Earth's radius in kilometers
        final double MIN_LAT = Math.toRadians(-90d);
        final double MAX_LAT = Math.toRadians(90d);
        final double MIN_LON = Math.toRadians(-180d);
        final double MAX_LON = Math.toRadians(180d);
        final double centerLatRad = Math.toRadians(center.latitude);
        final double centerLonRad = Math.toRadians(center.longitude);

        if (radius < 0d) throw new IllegalArgumentException(); // off-limits

        // Angular distance in radians on a great circle
        final double radDist = radius / EARTH_RADIUS;

        // The latitude range is the centre latitude plus or minus the angular distance; a 111.2 km
        // radius gives about 0.01745 rad, roughly one degree each way.
        double minLat = centerLatRad - radDist;
        double maxLat = centerLatRad + radDist;

        final double minLon;
        final double maxLon;
        // When neither pole lies within the circle, the longitude half-width is asin(sin d / cos
        // lat), which widens the box toward the poles. Results past ±180 degrees are wrapped, so
        // west can end up greater than east across the antimeridian.
        if (minLat > MIN_LAT && maxLat < MAX_LAT)
        {
            final double deltaLon = Math.asin(Math.sin(radDist) / Math.cos(centerLatRad));
            final double tempMin = centerLonRad - deltaLon;
            minLon = ((tempMin < MIN_LON) ? tempMin + 2d * Math.PI : tempMin);
            final double tempMax = centerLonRad + deltaLon;
            maxLon = ((tempMax > MAX_LON) ? tempMax - 2d * Math.PI : tempMax);
        }
        else
            // a pole is within the distance
        {
            // With a pole inside the circle, latitudes are clamped to ±90 degrees and the box
            // spans every longitude.
            minLat = Math.max(minLat, MIN_LAT);
            maxLat = Math.min(maxLat, MAX_LAT);
            minLon = MIN_LON;
            maxLon = MAX_LON;
        }
        this.south = Math.toDegrees(minLat);
        this.north = Math.toDegrees(maxLat);
        this.east = Math.toDegrees(maxLon);
        this.west = Math.toDegrees(minLon);
    }

    /**
     * Moves each edge just far enough to take in the point; a point already inside leaves the box
     * unchanged.
     */
    public void update(LatLng point) {
        if (point.latitude < this.south) {
            this.south = point.latitude;
        }

        if (this.north < point.latitude) {
            this.north = point.latitude;
        }

        if (point.longitude < this.west) {
            this.west = point.longitude;
        }

        if (this.east < point.longitude) {
            this.east = point.longitude;
        }
    }

    /**
     * Uses strict comparisons, so a point lying exactly on an edge counts as outside.
     */
    public boolean contains(LatLng point) {
        return this.south < point.latitude && point.latitude < this.north
                && this.west < point.longitude && point.longitude < this.east;
    }

    /**
     * Uses inclusive comparisons, unlike the point test, so a box equal to this one counts as
     * contained.
     */
    public boolean contains(Bounds bounds) {
        return this.south <= bounds.south && bounds.north <= this.north
                && this.west <= bounds.west && bounds.east <= this.east;
    }

    /**
     * Widens this box in place to the smallest box covering both; the argument is left unchanged.
     */
    public void union(Bounds bounds) {
        if (bounds.south < this.south) {
            this.south = bounds.south;
        }

        if (this.north < bounds.north) {
            this.north = bounds.north;
        }

        if (bounds.west < this.west) {
            this.west = bounds.west;
        }

        if (this.east < bounds.east) {
            this.east = bounds.east;
        }
    }

    /**
     * The boxes overlap unless one lies wholly north, south, east or west of the other, so boxes
     * that only share an edge still overlap.
     */
    public boolean overlap(Bounds bounds) {
        return !(this.south > bounds.north
                || bounds.south > this.north
                || this.west > bounds.east
                || bounds.west > this.east);
    }

    public double getNorth() {
        return north;
    }

    public double getSouth() {
        return south;
    }

    public double getWest() {
        return west;
    }

    public double getEast() {
        return east;
    }
}
