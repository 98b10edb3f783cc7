/*
 * Maps an activity class from the annotated JSON keys, with a numeric id, an optional code and
 * text, and a sort order.
 */
package com.obnefen.naturbasen.model

import com.google.gson.annotations.SerializedName

data class SpeciesActivity(
    @SerializedName("AktivitetsklasseID")
    val id: Int,
    @SerializedName("Kode")
    val code: String?,
    @SerializedName("Tekst")
    val text: String?,
    @SerializedName("SortOrder")
    val sortOrder: Int
)
