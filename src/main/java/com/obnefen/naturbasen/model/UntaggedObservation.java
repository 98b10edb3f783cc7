/*
 * Holds a lighter observation record with a String id, a species group id and no species fields.
 * It is mapped to JSON through Gson annotations and read only through getters. Besides what the
 * JSON keys supply, it carries two flags of its own, offline and pictureUploaded, which have no
 * SerializedName.
 */
package com.obnefen.naturbasen.model;

import com.google.gson.annotations.SerializedName;

public class UntaggedObservation {

    @SerializedName("Id")
    private String id;

    @SerializedName("BilledeUrl")
    private String imageURL;

    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    @SerializedName("Praecision")
    private String accuracy;

    /**
     * With no SerializedName, Gson uses the field name "offline" as its key; the same holds for
     * pictureUploaded.
     */
    private boolean offline;

    @SerializedName("ObsDato")
    private String obsDate;

    /**
     * Despite the Java name, this field is filled from the BrugerId key.
     */
    @SerializedName("BrugerId")
    private String userName;

    @SerializedName("ArtsGruppeId")
    private int speciesGroupeId;

    @SerializedName("Kommentar")
    private String comment;

    /**
     * Unlike Observation's deleted field, this one has a JSON key of its own, Slettet.
     */
    @SerializedName("Slettet")
    private boolean deleted;

    @SerializedName("LokalitetID")
    private int locationId;

    private boolean pictureUploaded;

	/**
	 * Takes thirteen arguments in field declaration order. The two adjacent doubles and the
	 * several booleans are easy to swap without notice.
	 */
	public UntaggedObservation(String id, String imageURL, double latitude, double longitude, String accuracy, boolean offline, String obsDate, String userName, int speciesGroupeId, String comment, boolean deleted, int locationId, boolean pictureUploaded) {
        this.id = id;
        this.imageURL = imageURL;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.offline = offline;
        this.obsDate = obsDate;
        this.userName = userName;
        this.speciesGroupeId = speciesGroupeId;
        this.comment = comment;
        this.deleted = deleted;
        this.locationId = locationId;
        this.pictureUploaded = pictureUploaded;
    }

    public String getId() {
        return id;
    }

    public String getImageURL() {
        return imageURL;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public boolean isOffline() {
        return offline;
    }

    public String getObsDate() {
        return obsDate;
    }

    public int getSpeciesGroupeId() {
        return speciesGroupeId;
    }

    public String getComment() {
        return comment;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getLocationId() {
        return locationId;
    }

    public boolean isPictureUploaded() {
        return pictureUploaded;
    }

    @Override
    public String toString() {
        // Omits deleted, locationId and pictureUploaded, and wraps speciesGroupeId in quotes even
        // though it is an int.
        return "UntaggedObservation{" +
                "id='" + id + '\'' +
                ", obsDate='" + obsDate + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", userName='" + userName + '\'' +
                ", speciesGroupeId='" + speciesGroupeId + '\'' +
                ", comment='" + comment + '\'' +
                ", accuracy='" + accuracy + '\'' +
                ", offline=" + offline +
                '}';
    }
}
