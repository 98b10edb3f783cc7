package com.obnefen.naturbasen.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A named place observations are reported at (table lokaliteter). Serializable so it can travel in
 * intent extras. Id -1 with zero coordinates is the GPS placeholder the location spinners start
 * with.
 */
public class ObservationLocation implements Serializable {

    @SerializedName("Id")
    private final int id;

    @SerializedName("Navn")
    private final String name;

    @SerializedName("Latitude")
    private final double latitude;

    @SerializedName("Longitude")
    private final double longitude;

    public ObservationLocation(int id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
