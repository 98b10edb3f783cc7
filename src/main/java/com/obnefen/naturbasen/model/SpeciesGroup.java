/*
 * Holds one species group as read from JSON by Gson, each field keyed by its SerializedName. The
 * only constructor sets just id, appName and appSorting. A group built in code therefore has null
 * for its other String fields and 0 for its other ints.
 */
package com.obnefen.naturbasen.model;

import com.google.gson.annotations.SerializedName;

public class SpeciesGroup {

    @SerializedName("Gruppekodenavn")
    private String groupCodeName;

    @SerializedName("Gruppenavn")
    private String groupName;

    @SerializedName("GroupNameEnglish")
    private String groupNameEnglish;

    @SerializedName("GruppekodenavnKort")
    private String groupNameShort;

    @SerializedName("Linksnavne")
    private String linkName;

    @SerializedName("KlasseID")
    private int speciesClassId;

    @SerializedName("RigeID")
    private int speciesTypeId;

    @SerializedName("UnknownSpeciesId")
    private int unknownSpeciesId;

    @SerializedName("UnknownSpeciesName")
    private String unknownSpeciesName;

    @SerializedName("Id")
    private int id;

    @SerializedName("App")
    private String appName;

    @SerializedName("AppSortering")
    private int appSorting;

    /**
     * Fills only these three fields, so getGroupName, getSpeciesClassId and the other getters
     * return null or 0 on an instance built here.
     */
    public SpeciesGroup(int id, String appName, int appSorting) {
        this.id = id;
        this.appName = appName;
        this.appSorting = appSorting;
    }

    public int getId() {
        return id;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupCodeName() {
        return groupCodeName;
    }

    public String getGroupNameShort() {
        return groupNameShort;
    }

    public String getGroupNameEnglish() {
        return groupNameEnglish;
    }

    public String getLinkName() {
        return linkName;
    }

    public int getSpeciesClassId() {
        return speciesClassId;
    }

    public int getSpeciesTypeId() {
        return speciesTypeId;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppSorting() {
        return appSorting;
    }

    public int getUnknownSpeciesId() {
        return unknownSpeciesId;
    }

    public String getUnknownSpeciesName() {
        return unknownSpeciesName;
    }
}
