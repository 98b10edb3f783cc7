/*
 * Gender-class option for a species, filled from JSON by Gson with its code, label and sort
 * position.
 */
package com.obnefen.naturbasen.model

import com.google.gson.annotations.SerializedName

data class SpeciesGender(
        @SerializedName("KoenklasseID") val id: Int,
        @SerializedName("Kode") val code: String?,
        @SerializedName("Tekst") val text: String?,
        @SerializedName("SortOrder") val sortOrder: Int)
