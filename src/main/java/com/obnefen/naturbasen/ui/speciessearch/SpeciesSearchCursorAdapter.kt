/*
 * Feeds a species list from database cursors, starting with every species and swapping in a
 * name-search cursor whenever the adapter's filter runs, since CursorAdapter replaces its cursor
 * with the provider's result. Each row is inflated from a shared two-text layout and filled from
 * the cursor's current position.
 */
package com.obnefen.naturbasen.ui.speciessearch

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.FilterQueryProvider
import android.widget.TextView

import com.obnefen.naturbasen.R
import com.obnefen.naturbasen.base.NaturApplication

class SpeciesSearchCursorAdapter(context: Context) : CursorAdapter(context, NaturApplication.getInstance().dbHelper.listAllSpecies(), false) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        // An empty constraint restores the full list instead of searching for an empty name.
        filterQueryProvider = FilterQueryProvider { constraint ->
            if (constraint.isEmpty())
                NaturApplication.getInstance().dbHelper.listAllSpecies()
            else
                NaturApplication.getInstance().dbHelper.searchInSpeciesByName(constraint.toString())
        }
    }

    override fun newView(context: Context, cursor: Cursor, viewGroup: ViewGroup): View {
        return inflater.inflate(R.layout.row_default_two_text, viewGroup, false)
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val topTextView = view.findViewById<TextView>(R.id.row_default_top_text)
        val bottomTextView = view.findViewById<TextView>(R.id.row_default_bottom_text)

        // Columns are read by index, so both species queries must keep the top text at index 1 and
        // the bottom text at index 2.
        topTextView.text = cursor.getString(1)
        bottomTextView.text = cursor.getString(2)
    }
}
