/*
 * Binds Area items to two-line rows. The top line is the area's name, which DescriptionParser's
 * handler picks by area type; the bottom line is a fixed label for that type. Each bound row
 * passes its own Area to the OnItemClicked callback, and rows can have their left padding removed.
 */
package com.obnefen.naturbasen.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.kml.DescriptionParser;
import com.obnefen.naturbasen.model.kml.Area;

public class AreaAdapter extends ArrayAdapter<Area> {

    private LayoutInflater inflater;
    private OnItemClicked<Area> onItemClicked;
    private boolean leftPaddingEnabled;

    public AreaAdapter(Context context, OnItemClicked<Area> onItemClicked) {
        super(context, R.layout.row_default_two_text_with_arrow);
        this.onItemClicked = onItemClicked;
        inflater = LayoutInflater.from(context);
        // Left padding is kept by default; the flag is read in getView, so a change only shows on
        // rows bound after it.
        this.setLeftPaddingEnabled(true);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row passed in as convertView is reused, so every field below is set again on
        // each bind.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.row_default_two_text_with_arrow, parent, false);
        }

        final Area area = getItem(position);

        // Fill the view
        TextView top = v.findViewById(R.id.row_default_arrow_top_text);

        top.setText(new DescriptionParser().parseDescription(area, new DescriptionParser.DescriptionHandler() {
            @Override
            public String handleDescription(String efName, String nationalParkName, String reservatName, String areaNumber,
                                            String protectedAreaName, String protectedAreaType, String reservatType) {
                // Only the name that matches the type is returned; EF_FUGLE and EF_HABITAT share
                // efName, and any type not listed gives an empty title.
                switch (area.getAreaType()) {
                    case NATIONALPARK:
                        return nationalParkName;
                    case EF_FUGLE:
                    case EF_HABITAT:
                        return efName;
                    case RESERVAT:
                        return reservatName;
                    case FREDET:
                        return protectedAreaName;

                }
                return "";
            }
        }));

        TextView bottom = v.findViewById(R.id.row_default_arrow_bottom_text);

        switch (area.getAreaType()) {
            case RESERVAT:
                bottom.setText(R.string.where_am_i_reservat);
                break;
            case NATIONALPARK:
                bottom.setText(R.string.where_am_i_nationalpark);
                break;
            case EF_FUGLE:
                bottom.setText(R.string.where_am_i_ef_fugle);
                break;
            case EF_HABITAT:
                bottom.setText(R.string.where_am_i_ef_habitat);
                break;
            case FREDET:
                bottom.setText(R.string.where_am_i_fredet);
                break;
        }
        // The typeface is reset on every bind, so a recycled row always shows the default face.
        bottom.setTypeface(Typeface.DEFAULT);

        // Set outside padding
        if (!this.isLeftPaddingEnabled()) {
            v.setPadding(0, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
        }

        // Set onClickListener
        if (onItemClicked != null) {
            // A new listener on each bind captures this position's area, so a recycled row never
            // reports the area it showed before.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onItemClicked.itemClicked(area);
                }
            });
        }

        return v;
    }

    boolean isLeftPaddingEnabled() {
        return leftPaddingEnabled;
    }

    public void setLeftPaddingEnabled(boolean leftPaddingEnabled) {
        this.leftPaddingEnabled = leftPaddingEnabled;
    }

    public interface OnItemClicked<T> {
        void itemClicked(T item);
    }

}
