/*
 * Binds an image path and a photographer name to the keys ImagePath and FotografNavn.
 */
package com.obnefen.naturbasen.model

import com.google.gson.annotations.SerializedName

data class ImageInfo(
    @SerializedName("ImagePath")
    val imagePath: String,
    @SerializedName("FotografNavn")
    val photographerName: String
)
