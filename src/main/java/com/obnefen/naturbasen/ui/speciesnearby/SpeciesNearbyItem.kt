/*
 * Pairs a nearby entry with its matching Species to make one adapter row.
 */
package com.obnefen.naturbasen.ui.speciesnearby

import com.obnefen.naturbasen.model.Species
import com.obnefen.naturbasen.model.SpeciesNearbyDTO

data class SpeciesNearbyItem(
        val speciesNearby: SpeciesNearbyDTO,
        val species: Species
)
