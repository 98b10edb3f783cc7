/*
 * Describes one species as a Gson-mapped, Serializable value: identity and class ids plus
 * free-text description fields. All fields are final and set once in a constructor. The two
 * shorter constructors delegate to the full one and fill what they do not take with defaults: 0
 * for descriptionId and atlasId, and null for the text fields. Every field is an int or a String,
 * both of which Java serialization handles directly.
 */
package com.obnefen.naturbasen.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Species implements Serializable {

    @SerializedName("Id")
    private final int id;

    @SerializedName("BeskrivelsesId")
    private final int descriptionId;

    @SerializedName("Navn")
    private final String name;

    @SerializedName("LatinskNavn")
    private final String latinName;

    @SerializedName("AldersklasseID")
    private final int ageId;

    @SerializedName("KoenklasseID")
    private final int genderId;

    @SerializedName("AktivitetsklasseID")
    private final int activityClassId;

    @SerializedName("Kendetegn")
    private final String characteristics;

    @SerializedName("Variation")
    private final String variation;

    @SerializedName("Forveksling")
    private final String mistakenIdentity;

    @SerializedName("Biologi")
    private final String biology;

    @SerializedName("Levested")
    private final String habitat;

    @SerializedName("HvornaarSesDen")
    private final String typicalTimeOfObservation;

    @SerializedName("Udbredelse")
    private final String dissemination;

    @SerializedName("AtlasId")
    private final int atlasId;

    @SerializedName("Gruppe")
    private final String groupName;

    /**
     * Arguments map one-to-one onto fields in declaration order. Several String parameters sit
     * side by side, so swapping two of them gives no compile error.
     */
    public Species(int id, int descriptionId, String name,
				   String latinName, int ageId, int genderId, int activityClassId,
				   String characteristics, String variation, String mistakenIdentity,
				   String biology, String habitat, String typicalTimeOfObservation,
				   String dissemination, int atlasId, String groupName) {
        this.id = id;
        this.descriptionId = descriptionId;
        this.name = name;
        this.latinName = latinName;
        this.ageId = ageId;
        this.genderId = genderId;
        this.activityClassId = activityClassId;
        this.characteristics = characteristics;
        this.variation = variation;
        this.mistakenIdentity = mistakenIdentity;
        this.biology = biology;
        this.habitat = habitat;
        this.typicalTimeOfObservation = typicalTimeOfObservation;
        this.dissemination = dissemination;
        this.atlasId = atlasId;
        this.groupName = groupName;
    }

	/**
	 * Covers a species known only by id, name and class ids. latinName and every description text
	 * become null.
	 */
	public Species(int id, String name, int ageId, int genderId, int activityClassId) {
		this(id, 0, name, null, ageId, genderId, activityClassId, null, null, null, null, null, null, null, 0, null);
	}

	/**
	 * Same as the constructor above but keeps latinName. For example, new Species(5, "x", "y", 1,
	 * 2, 3) still leaves descriptionId and atlasId at 0.
	 */
	public Species(int id, String name, String latinName, int ageId, int genderId, int activityClassId) {
		this(id, 0, name, latinName, ageId, genderId, activityClassId, null, null, null, null, null, null, null, 0, null);
	}

	public int getId() {
        return id;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public String getName() {
        return name;
    }

    public String getLatinName() {
        return latinName;
    }

    public int getAgeId() {
        return ageId;
    }

    public int getGenderId() {
        return genderId;
    }

    public int getActivityClassId() {
        return activityClassId;
    }

    public String getCharacteristics() {
        return characteristics;
    }

    public String getVariation() {
        return variation;
    }

    public String getMistakenIdentity() {
        return mistakenIdentity;
    }

    public String getBiology() {
        return biology;
    }

    public String getHabitat() {
        return habitat;
    }

    public String getTypicalTimeOfObservation() {
        return typicalTimeOfObservation;
    }

    public String getDissemination() {
        return dissemination;
    }

    public int getAtlasId() {
        return atlasId;
    }

    public String getGroupName() {
        return groupName;
    }
}
