/*
 * Age-class option for a species, filled from JSON by Gson with its code, label, sort position and
 * a required flag.
 */
package com.obnefen.naturbasen.model

import com.google.gson.annotations.SerializedName

data class SpeciesAge(
        @SerializedName("AldersklasseID") val id: Int,
        @SerializedName("Kode") val code: String?,
        @SerializedName("Tekst") val text: String?,
        @SerializedName("SortOrder") val sortOrder: Int,
        @SerializedName("Required") val isRequired: Boolean)
