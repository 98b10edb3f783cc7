/*
 * Holds one atlas entry parsed by Gson, with each property bound to the capitalized JSON key in
 * its annotation. Only the id is declared non-null.
 */
package com.obnefen.naturbasen.model

import com.google.gson.annotations.SerializedName

data class AtlasItem(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("Image")
    val image: String?,
    @SerializedName("Url")
    val url: String?,
    @SerializedName("UrlSpecies")
    val urlSpecies: String?,
    @SerializedName("AtlasName")
    val atlasName: String?,
    @SerializedName("Name")
    val name: String?,
    @SerializedName("AtlasSite")
    val site: String?
)
