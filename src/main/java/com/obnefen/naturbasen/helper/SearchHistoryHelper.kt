/*
 * Keeps recently picked ids with their timestamps in private shared preferences, stored as one
 * Gson JSON string. Adding an id reads the current list and drops any earlier entry for the same
 * id. It then adds the new entry, sorts newest first, trims the list to the limit and writes the
 * whole list back.
 */
package com.obnefen.naturbasen.helper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.obnefen.naturbasen.base.NaturApplication
import com.obnefen.naturbasen.model.SearchHistory

object SearchHistoryHelper {
    private const val searchHistoryLimit = 20
    private const val preferenceName = "naturbasen.search-history"
    private const val historyKey = "history"

    private val sharedPreferences: SharedPreferences =
        NaturApplication.getInstance().getSharedPreferences(
            preferenceName,
            Context.MODE_PRIVATE
        )

    @JvmStatic
    fun addItemToCurrentHistory(id: Int, timestamp: Long) {
        val history = currentHistory()
        // An earlier pick of the same species gives way to this one, so each species is kept once.
        val items = history?.items?.filter { it.id != id }?.toMutableSet() ?: mutableSetOf()

        items.add(SearchHistory.Item(id, timestamp))

        // Descending order puts the oldest entries last, so trimming from the end removes them.
        // With 20 entries stored and a new id added, overflow is 1 and the oldest entry is
        // dropped.
        val sorted = items.toSortedSet(compareByDescending(SearchHistory.Item::timestamp))

        var newest: List<SearchHistory.Item> = sorted.toList()
        val overflow = sorted.size - searchHistoryLimit
        if (overflow > 0) { // we have too many items
            newest = newest.dropLast(overflow) // remove the older ones
        }

        setHistory(SearchHistory(newest))
    }

    @JvmStatic
    fun currentHistory(): SearchHistory? = getHistory()

    private fun getHistory(): SearchHistory? {
        val json = sharedPreferences.getString(historyKey, "") ?: return null
        return Gson().fromJson(json, SearchHistory::class.java)
    }

    private fun setHistory(searchHistory: SearchHistory) {
        val editor = sharedPreferences.edit()
        // SearchHistory has no serialized-name annotations, so its property names are the stored
        // JSON keys, and renaming them changes the stored format.
        val json = Gson().toJson(searchHistory)
        editor.putString(historyKey, json)
        // apply updates memory at once and writes to disk in the background.
        editor.apply()
    }
}
