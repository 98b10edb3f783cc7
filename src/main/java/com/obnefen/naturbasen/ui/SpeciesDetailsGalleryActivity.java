/*
 * Hosts SpeciesDetailsGalleryFragment, forwarding the launching intent's extras, which
 * SpeciesDetailsFragment fills with its own arguments, so the species id arrives as a fragment
 * argument.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

/**
 * Details page for all images of a species
 */
public class SpeciesDetailsGalleryActivity extends NaturBaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SpeciesDetailsGalleryFragment frag = SpeciesDetailsGalleryFragment.newInstance(getIntent().getExtras());
        setMainFragment(frag, SpeciesDetailsGalleryFragment.TAG);
    }
}
