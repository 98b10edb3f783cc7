/*
 * Holds the stored history list, in which each Item pairs an id with a timestamp.
 */
package com.obnefen.naturbasen.model

data class SearchHistory(
    val items: List<Item>
) {
    data class Item(val id: Int, val timestamp: Long)
}
