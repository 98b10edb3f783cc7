/*
 * Hosts the species search step of creating an observation: its launch extras, such as the
 * location and date chosen on the map screen, are handed unchanged to a new search fragment that
 * becomes its main content.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;

public class ObservationCreateNewSearchSpeciesActivity extends NaturBaseActionBarActivity {

	private ObservationLocation selectedLocation;
	private Species selectedSpecies;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMainFragment(ObservationCreateNewSearchSpeciesFragment.newInstance(
				getIntent().getExtras()),
				ObservationCreateNewSearchSpeciesFragment.TAG);
	}
}
