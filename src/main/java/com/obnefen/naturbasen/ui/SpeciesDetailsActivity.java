/*
 * Hosts SpeciesDetailsFragment as the main fragment, passing the launching intent's extras through
 * unchanged so the fragment can read INTENT_SPECIES_ID.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

/**
 * Details page for search results
 */
public class SpeciesDetailsActivity extends NaturBaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Main fragment
         */
        SpeciesDetailsFragment speciesDetailsFragment = SpeciesDetailsFragment.newInstance(getIntent().getExtras());
        setMainFragment(speciesDetailsFragment, SpeciesNearByListFragment.TAG);
    }
}
