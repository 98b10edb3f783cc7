/*
 * Holds one nearby-species entry as read from JSON by Gson: its id, a count, and an optional photo
 * id and photographer name.
 */
package com.obnefen.naturbasen.model

import com.google.gson.annotations.SerializedName

data class SpeciesNearbyDTO(
        @SerializedName("Id") val id: String,
        @SerializedName("Antal") val count: Int,
        @SerializedName("DisplayPhoto") val photoId: String?,
        @SerializedName("DisplayPhotoUserFullName") val photographerName: String?) {

        companion object {
            @JvmStatic
            fun listToIdAndCount(species: List<SpeciesNearbyDTO>) =
                    species.map { speciesNearby -> IdAndCount(speciesNearby.id, speciesNearby.count) }
        }
}
