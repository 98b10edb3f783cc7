/*
 * Shows nearby species as a RecyclerView list that uses two row layouts. The constructor pairs
 * each Species with the SpeciesNearbyDTO whose id matches, keeping the order of the species list.
 * getItemViewType picks a layout by whether the entry has a photo id, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder fills it. Tapping either kind of row opens
 * SpeciesDetailsActivity with the nearby entry's id.
 */
package com.obnefen.naturbasen.ui.speciesnearby

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obnefen.naturbasen.R
import com.obnefen.naturbasen.helper.ImageHelper
import com.obnefen.naturbasen.model.Species
import com.obnefen.naturbasen.model.SpeciesNearbyDTO
import com.obnefen.naturbasen.ui.SpeciesDetailsActivity

class SpeciesNearbyAdapter(species: List<Species>, speciesNearby: List<SpeciesNearbyDTO>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Pairs each species with its nearby entry; every species must have a matching entry
    private val items: List<SpeciesNearbyItem> = species.map { species ->
        speciesNearby.first { species.id.toString() == it.id }.let { speciesNearby ->
            SpeciesNearbyItem(speciesNearby, species)
        }
    }

    /**
     * An entry whose photoId is null gets the text-only layout, and any non-null photoId gets the
     * image layout.
     */
    override fun getItemViewType(position: Int) =
        when (items[position].speciesNearby.photoId) {
            null -> NonImageViewType
            else -> ImageViewType
        }

    /**
     * viewType is one of the two constants returned by getItemViewType, and any other value
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            NonImageViewType -> {
                val view = inflater.inflate(R.layout.row_default_two_text_with_arrow, parent, false)
                NonImageViewHolder(view)
            }

            ImageViewType -> {
                val view = inflater.inflate(R.layout.row_species_nearby_image_row, parent, false)
                ImageViewHolder(view)
            }

            else -> throw Exception("Unsupported view type")
        }
    }

    override fun getItemCount(): Int = items.size


    /**
     * The holder type decides which setData runs, and it matches the item because
     * onCreateViewHolder built the holder for this position's view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is NonImageViewHolder -> holder.setData(item)
            is ImageViewHolder -> holder.setData(item)
            else -> throw Exception("Unsupported view holder type")
        }
    }

    inner class NonImageViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun setData(item: SpeciesNearbyItem) {
            val topText = view.findViewById<TextView>(R.id.row_default_arrow_top_text)
            val bottomText = view.findViewById<TextView>(R.id.row_default_arrow_bottom_text)
            topText.text = item.species.name
            bottomText.text = item.species.latinName

            // The listener is replaced on every bind, so a recycled row opens the species it shows
            // now.
            view.setOnClickListener {
                Intent(it.context, SpeciesDetailsActivity::class.java).also { intent ->
                    intent.putExtra("INTENT_SPECIES_ID", item.speciesNearby.id)
                    it.context.startActivity(intent)
                }
            }
        }
    }

    inner class ImageViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun setData(item: SpeciesNearbyItem) {
            val topText = view.findViewById<TextView>(R.id.row_species_nearby_image_top_text)
            val bottomText = view.findViewById<TextView>(R.id.row_species_nearby_image_bottom_text)
            val imageView = view.findViewById<ImageView>(R.id.row_species_nearby_image_image)
            val authorText = view.findViewById<TextView>(R.id.row_species_nearby_image_image_author)

            topText.text = item.species.name
            bottomText.text = item.species.latinName

            ImageHelper.loadImage(view.context, imageView, item.speciesNearby.photoId)

            // With no photographer the label would read "Foto: null", so the next line hides it in
            // that case.
            authorText.text = "Foto: ${item.speciesNearby.photographerName}"
            authorText.visibility = if (item.speciesNearby.photographerName != null) View.VISIBLE else View.GONE

            view.setOnClickListener {
                Intent(it.context, SpeciesDetailsActivity::class.java).also { intent ->
                    intent.putExtra("INTENT_SPECIES_ID", item.speciesNearby.id)
                    it.context.startActivity(intent)
                }
            }
        }
    }

    companion object {
        /**
         * These values link getItemViewType to onCreateViewHolder and must stay distinct.
         */
        private const val NonImageViewType = 0
        private const val ImageViewType = 1
    }
}
