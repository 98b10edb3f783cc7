package com.obnefen.naturbasen.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.helper.ImageHelper;
import com.obnefen.naturbasen.model.AtlasItem;

/**
 * Adapter-class for the atlasselector.
 * <p/>
 * Adapter class for atlasselector Bind data to views, that is showed in the
 * list of entries for atlasselector
 * To click the item in the onClickListener called interface onItemClicked
 */
public class AtlasListAdapter extends ArrayAdapter<AtlasItem> {

    private LayoutInflater inflater;
    private OnItemClicked<AtlasItem> onItemClicked;

    public AtlasListAdapter(Context context, OnItemClicked<AtlasItem> onItemClicked) {
        super(context, R.layout.row_default_text_image_with_arrow);

        this.onItemClicked = onItemClicked;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Rows are reused. The click listener and image are set on every bind, so a reused row reports
     * and shows the item now at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.row_default_text_image_with_arrow, parent, false);
        }

        final AtlasItem item = getItem(position);

        // Fill view
        TextView top = v.findViewById(R.id.row_title);
        top.setText(item.getAtlasName());

        // Set onClickListener
        if (this.onItemClicked != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AtlasListAdapter.this.onItemClicked.itemClicked(item);
                }
            });
        }

        // Load image
        ImageView iw = v.findViewById(R.id.row_image);
        // Runs on every bind, so a reused row receives this item's image instead of keeping the
        // previous one.
        ImageHelper.loadAtlasImage(getContext(), iw, item.getImage());

        return v;
    }

    /**
     * Row tap callback. It is called with the item bound to the tapped row.
     */
    public interface OnItemClicked<T> {
        void itemClicked(T entity);
    }

}
