/*
 * Lists the species class filters, each binding two Android string resource ids: one for the
 * filter's type and one for its display text. Most constants pass the same resource twice. ALL,
 * HEMIPTERA, GRASSHOPPERS, VASCULAR, MOLLUSCS, OTHER_INSECTS and OTHER_ANIMALS instead point their
 * type at a separate _type resource. Declaration order fixes ordinal() and the order of values(),
 * so inserting or moving a constant changes both.
 */
package com.obnefen.naturbasen.model;

import com.obnefen.naturbasen.R;

public enum SpeciesClass {

    ALL(R.string.species_list_filter_species_all_type, R.string.species_list_filter_species_all),
    BIRDS(R.string.species_list_filter_species_birds, R.string.species_list_filter_species_birds),
    MAMMALS(R.string.species_list_filter_species_mammals, R.string.species_list_filter_species_mammals),
    REPTILES(R.string.species_list_filter_species_reptiles, R.string.species_list_filter_species_reptiles),
    AMPHIBIANS(R.string.species_list_filter_species_amphibians, R.string.species_list_filter_species_amphibians),
    DAY_BUTTERFLIES(R.string.species_list_filter_species_day_butterflies, R.string.species_list_filter_species_day_butterflies),
    NIGHT_BUTTERFLIES(R.string.species_list_filter_species_night_butterflies, R.string.species_list_filter_species_night_butterflies),
	DRAGONFLIES(R.string.species_list_filter_species_dragonflies, R.string.species_list_filter_species_dragonflies),
	BEETLES(R.string.species_list_filter_species_beetles, R.string.species_list_filter_species_beetles),
	/**
	 * Like ALL, this constant has separate type and text resources, so getTypeRes and getTextRes
	 * return different ids here.
	 */
	HEMIPTERA(R.string.species_list_filter_species_hemiptera_type, R.string.species_list_filter_species_hemiptera),
	TWO_WINGS(R.string.species_list_filter_species_two_wings, R.string.species_list_filter_species_two_wings),
    HYMENOPTERA(R.string.species_list_filter_species_hymenoptera, R.string.species_list_filter_species_hymenoptera),
    GRASSHOPPERS(R.string.species_list_filter_species_grasshoppers_type, R.string.species_list_filter_species_grasshoppers),
    ARACHNIDS(R.string.species_list_filter_species_arachnids, R.string.species_list_filter_species_arachnids),
    VASCULAR(R.string.species_list_filter_species_vascular_plants_type, R.string.species_list_filter_species_vascular_plants),
    SPONGES(R.string.species_list_filter_species_sponges, R.string.species_list_filter_species_sponges),
    MOSSER(R.string.species_list_filter_species_mosser, R.string.species_list_filter_species_mosser),
    SEA_WEAD(R.string.species_list_filter_species_seaweed, R.string.species_list_filter_species_seaweed),
    MOLLUSCS(R.string.species_list_filter_species_molluscs_type, R.string.species_list_filter_species_molluscs),
    FISH(R.string.species_list_filter_species_fish, R.string.species_list_filter_species_fish),
    ALGEA(R.string.species_list_filter_species_algae, R.string.species_list_filter_species_algae),
    OTHER_INSECTS(R.string.species_list_filter_species_other_insects_type, R.string.species_list_filter_species_other_insects),
    OTHER_ANIMALS(R.string.species_list_filter_species_other_animals_type, R.string.species_list_filter_species_other_animals);

    /**
     * This is an int resource id from R, not the text itself, so it must be resolved through
     * Android resources before it is shown.
     */
    private final int typeRes;
	/**
	 * Resource id of the label shown for this class.
	 */
	private final int textRes;

	SpeciesClass(int typeRes, int textRes) {
        this.typeRes = typeRes;
		this.textRes = textRes;
	}

	/**
	 * For most constants this equals getTextRes().
	 */
	public int getTypeRes( ) {
        return this.typeRes;
    }

	public int getTextRes() {
		return this.textRes;
	}
}
