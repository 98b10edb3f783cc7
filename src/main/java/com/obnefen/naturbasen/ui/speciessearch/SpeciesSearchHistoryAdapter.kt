/*
 * Shows the species from a search history in the order returned by an ordered database lookup, and
 * opens another screen when a row is tapped. The history is resolved to Species objects once, at
 * construction, so later history changes only appear in a newly built adapter. The bundle passed
 * in decides where a tap leads, and on the observation path it is forwarded whole.
 */
package com.obnefen.naturbasen.ui.speciessearch

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obnefen.naturbasen.R
import com.obnefen.naturbasen.base.NaturApplication
import com.obnefen.naturbasen.helper.SearchHistoryHelper
import com.obnefen.naturbasen.model.IdAndCount
import com.obnefen.naturbasen.model.SearchHistory
import com.obnefen.naturbasen.model.Species
import com.obnefen.naturbasen.ui.ObservationCreateNewActivity
import com.obnefen.naturbasen.ui.SpeciesDetailsActivity

class SpeciesSearchHistoryAdapter(searchHistory: SearchHistory?, val bundle: Bundle)
    : RecyclerView.Adapter<SpeciesSearchHistoryAdapter.ViewHolder>() {

    /**
     * A null history or null item list yields an empty list. Each entry's millisecond timestamp is
     * cut to whole seconds as an Int, so 12345 ms becomes 12, and is paired with the id as a
     * string.
     */
    private val items: List<Species> = searchHistory?.items?.map { IdAndCount(it.id.toString(), (it.timestamp / 1000).toInt()) }
            ?.let { NaturApplication.getInstance().dbHelper.orderedLookupInSpeciesByIds(it) }.orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_default_two_text, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.setData(items[position])
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun setData(item: Species) {
            val topTextView = view.findViewById<TextView>(R.id.row_default_top_text)
            val bottomTextView = view.findViewById<TextView>(R.id.row_default_bottom_text)

            topTextView.text = item.name
            bottomTextView.text = item.latinName

            view.setOnClickListener {
                val intent: Intent
                // A missing INTENT_DIRECT_SEARCH flag reads as false, so by default a tap starts a
                // new observation carrying the species plus every extra from the incoming bundle.
                if (!bundle.getBoolean("INTENT_DIRECT_SEARCH")) {
                    intent = Intent(view.context, ObservationCreateNewActivity::class.java)
                    intent.putExtra("INTENT_SPECIES", item)
                    intent.putExtras(bundle)
                } else {
                    intent = Intent(view.context, SpeciesDetailsActivity::class.java)
                    intent.putExtra("INTENT_SPECIES_ID", item.id.toString())
                    // Only the direct-search path records the tap in the current history, stamped
                    // in milliseconds, so taps made here feed later history lists.
                    SearchHistoryHelper.addItemToCurrentHistory(item.id, System.currentTimeMillis())
                }
                view.context.startActivity(intent)
            }
        }
    }
}
