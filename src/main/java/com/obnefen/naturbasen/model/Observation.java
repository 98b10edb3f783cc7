/*
 * Carries one observation record between JSON and the app through Gson. Each field's
 * SerializedName gives its JSON key, so a Java field can be renamed without touching the wire
 * format, but editing an annotation changes it. Objects are filled either by Gson or by the
 * all-argument constructor and are then only read through getters, since the class has no setters.
 * The observation date stays as the server's string and is converted to milliseconds only when
 * getObsDateLong is called.
 */
package com.obnefen.naturbasen.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obnefen.naturbasen.helper.FormatHelper;

public class Observation {

    @SerializedName("Id")
    private int id;

    @SerializedName("AktivitetKode")
    private String speciesActivityCode;

    @SerializedName("KoenKode")
    private String speciesGenderCode;

    @SerializedName("AlderKode")
    private String speciesAgeCode;

    /**
     * The count is held as a String, so anyone needing it as a number has to parse it first.
     */
    @SerializedName("Antal")
    private String speciesCount;

    @SerializedName("ArtID")
    private int speciesId;

    @SerializedName("BelaegsEksemplar")
    private boolean belaegsEksemplar;

    @SerializedName("BilledeUrl")
    private String imageUrl;

    @SerializedName("BrugerFuldeNavn")
    private String userFullName;

    @SerializedName("Brugernavn")
    private String userName;

    @SerializedName("Kommentar")
    private String comment;

    @SerializedName("LokalitetID")
    private int observationLocationId;

    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    /**
     * Precision is kept as text rather than as a number.
     */
    @SerializedName("Praecision")
    private String accuracy;

    @SerializedName("Sloering")
    private boolean concealment;

    @SerializedName("Offline")
    private boolean offline;

    /**
     * The server-format date string, which getObsDateLong hands to
     * FormatHelper.parseServerDateToMillis.
     */
    @SerializedName("ObsDato")
    private String obsDate;

    @SerializedName("IndtastTime")
    private String addedDate;

    @SerializedName("lastUpdate")
    private String lastUpdate;

    @SerializedName("TaggedUserName")
    private String taggedUserName;

    /**
     * These three fields are boxed Integers, so they can be null when no value is set, unlike the
     * int fields, which fall back to 0. Unboxing them without a null check throws
     * NullPointerException.
     */
    @SerializedName("Kvalitetssikret")
    private Integer qualityValidated;

    @SerializedName("TaggedUserId")
    private Integer taggingUser;

    @SerializedName("UntaggedObsId")
    private Integer untaggedObservationId;

    /**
     * This field has no SerializedName, so its JSON key is the field name "deleted". Expose only
     * has an effect when Gson is built to exclude fields that lack it.
     */
    @Expose
    private boolean deleted;

	/**
	 * Parameters follow field declaration order. Many neighbouring parameters share a type
	 * (String, int, boolean, Integer), so swapped arguments still compile.
	 */
	public Observation(int id, String speciesActivityCode, String speciesGenderCode, String speciesAgeCode, String speciesCount,
                       int speciesId, boolean belaegsEksemplar, String imageUrl, String userFullName, String userName, String comment,
                       int observationLocationId, double latitude, double longitude, String accuracy, boolean concealment, boolean offline,
                       String obsDate, String addedDate, String lastUpdate, String taggedUserName, Integer qualityValidated, Integer taggingUser,
                       Integer untaggedObservationId, boolean deleted) {
        this.id = id;
        this.speciesActivityCode = speciesActivityCode;
        this.speciesGenderCode = speciesGenderCode;
        this.speciesAgeCode = speciesAgeCode;
        this.speciesCount = speciesCount;
        this.speciesId = speciesId;
        this.belaegsEksemplar = belaegsEksemplar;
        this.imageUrl = imageUrl;
        this.userFullName = userFullName;
        this.userName = userName;
        this.comment = comment;
        this.observationLocationId = observationLocationId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.concealment = concealment;
        this.offline = offline;
        this.obsDate = obsDate;
        this.addedDate = addedDate;
        this.lastUpdate = lastUpdate;
        this.taggedUserName = taggedUserName;
        this.qualityValidated = qualityValidated;
        this.taggingUser = taggingUser;
        this.untaggedObservationId = untaggedObservationId;
        this.deleted = deleted;

    }

    public int getId() {
        return id;
    }

    public String getSpeciesActivityCode() {
        return speciesActivityCode;
    }

    public String getSpeciesGenderCode() {
        return speciesGenderCode;
    }

    public String getSpeciesAgeCode() {
        return speciesAgeCode;
    }

    public String getSpeciesCount() {
        return speciesCount;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public boolean isBelaegsEksemplar() {
        return belaegsEksemplar;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getUserName() {
        return userName;
    }

    public String getComment() {
        return comment;
    }

    public int getObservationLocationId() {
        return observationLocationId;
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

    public boolean isConcealment() {
        return concealment;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * Returns the same stored string as getObsDate.
     */
    public String getObsDateAsString() {
        return obsDate;
    }

    public String getObsDate() {
        return obsDate;
    }

    /**
     * Parses the stored string again on every call; nothing is cached.
     */
    public long getObsDateLong() {
        return FormatHelper.parseServerDateToMillis(obsDate);
    }

    public String getAddedDate() {
        return addedDate;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Integer getTaggingUser() {
        return taggingUser;
    }

    public Integer getUntaggedObservationId() {
        return untaggedObservationId;
    }

    public String getTaggedUserName() {
        return taggedUserName;
    }

    /**
     * Despite the "is" prefix, this returns the raw Integer, which may be null.
     */
    public Integer isQualityValidated() {
        return qualityValidated;
    }

    @Override
    public String toString() {
        // Leaves out taggedUserName, qualityValidated, taggingUser, untaggedObservationId and
        // deleted.
        return "Observation{" +
                "id=" + id +
                ", speciesActivityCode='" + speciesActivityCode + '\'' +
                ", speciesGenderCode='" + speciesGenderCode + '\'' +
                ", speciesAgeCode='" + speciesAgeCode + '\'' +
                ", speciesCount='" + speciesCount + '\'' +
                ", speciesId=" + speciesId +
                ", belaegsEksemplar=" + belaegsEksemplar +
                ", imageUrl='" + imageUrl + '\'' +
                ", userFullName='" + userFullName + '\'' +
                ", userName='" + userName + '\'' +
                ", comment='" + comment + '\'' +
                ", observationLocationId=" + observationLocationId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy='" + accuracy + '\'' +
                ", concealment=" + concealment +
                ", offline=" + offline +
                ", obsDate='" + obsDate + '\'' +
                " addedDate='" + addedDate + '\'' +
                ", lastUpdate='" + lastUpdate + '\'' +
                '}';
    }
}
