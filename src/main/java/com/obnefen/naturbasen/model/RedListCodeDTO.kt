/*
 * Carries a species id, a code and a migration code, all as strings, read from the annotated JSON
 * keys.
 */
package com.obnefen.naturbasen.model

import com.google.gson.annotations.SerializedName

data class RedListCodeDTO(
    @SerializedName("SpeciesId")
    val speciesId: String,
    @SerializedName("Code")
    val code: String,
    @SerializedName("MigrationCode")
    val migrationCode: String
)
