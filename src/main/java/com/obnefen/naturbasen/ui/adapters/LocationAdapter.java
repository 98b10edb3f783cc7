/*
 * Adapter for a spinner of saved observation locations. The drop-down lists their names, while the
 * closed spinner shows a fixed title above the selected location's name. Locations can be appended
 * from a list and reordered by their distance from a given point.
 */
package com.obnefen.naturbasen.ui.adapters;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.model.ObservationLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocationAdapter extends ArrayAdapter<ObservationLocation> {

    private LayoutInflater inflater;

    public LocationAdapter(LayoutInflater inflater, ArrayList<ObservationLocation> objects){
        super(inflater.getContext(), R.layout.view_spinner_view, objects);
        this.inflater = inflater;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_spinner_view, parent, false);
        }

        TextView nameTextView = convertView.findViewById(R.id.textview_spinner);
        nameTextView.setText(getItem(position).getName());

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_two_text_spinner, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.view_spinner_text);
        textView.setText(inflater.getContext().getString(R.string.observation_create_new_location_title));

        TextView valueView = convertView.findViewById(R.id.view_spinner_value);
        valueView.setText(getItem(position).getName());

        return convertView;
    }

    /**
     * Sorts in place, nearest first. For each location, Location.distanceBetween writes the
     * distance in meters into results[0], and Float.compare orders those values from smallest to
     * largest. Both distances are computed again on every comparison.
     */
    public void sort(final double latitude, final double longitude) {
        super.sort(new Comparator<ObservationLocation>() {
            @Override
            public int compare(ObservationLocation o1, ObservationLocation o2) {
                float[] results1 = new float[1];
                Location.distanceBetween(latitude, longitude, o1.getLatitude(), o1.getLongitude(), results1);
                float[] results2 = new float[2];
                Location.distanceBetween(latitude, longitude, o2.getLatitude(), o2.getLongitude(), results2);

                return Float.compare(results1[0], results2[0]);
            }
        });
    }

    /**
     * Adds the locations one at a time through ArrayAdapter.add, which notifies observers after
     * each item unless notifyOnChange has been turned off.
     */
    public void add(List<ObservationLocation> locations){
        for(ObservationLocation location : locations){
            super.add(location);
        }
    }

}
