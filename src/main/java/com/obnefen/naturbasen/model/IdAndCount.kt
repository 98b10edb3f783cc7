/*
 * Pairs a string id with an integer count, with no JSON key annotations.
 */
package com.obnefen.naturbasen.model

data class IdAndCount(
    val id: String,
    val count: Int
)
