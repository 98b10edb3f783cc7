/*
 * Hosts ObservationDetailsFragment as the main fragment, handing it the launching intent's extras
 * as its arguments.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

public class ObservationDetailsActivity extends NaturBaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ObservationDetailsFragment mainFragment = ObservationDetailsFragment.newInstance(getIntent().getExtras());
		setMainFragment(mainFragment, ObservationDetailsFragment.TAG);
	}

}
