/*
 * Backs a spinner that shows one date value. The closed spinner shows a fixed date label above the
 * current item, and setSelectedValue replaces the whole contents with that one value.
 */
package com.obnefen.naturbasen.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnefen.naturbasen.R;

import java.util.ArrayList;

public class DateAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    public DateAdapter(LayoutInflater inflater, ArrayList objects){
        super(inflater.getContext(), R.layout.view_spinner_view, objects);
        this.inflater = inflater;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_spinner_view, parent, false);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_two_text_spinner, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.view_spinner_text);
        textView.setText(inflater.getContext().getString(R.string.observation_create_new_location_date));

        TextView valueView = convertView.findViewById(R.id.view_spinner_value);
        // Items are cast to String, so the list passed to the constructor must hold Strings.
        valueView.setText((String) getItem(position));

        return convertView;
    }

    public void setSelectedValue(String value){
        // Clearing before adding leaves exactly one item, at position 0, which is what getView
        // shows.
        this.clear();
        this.add(value);
    }

}
