/*
 * Reads an area id and a position from the launching intent, loads that area from the database and
 * shows it in a details fragment together with the position. When no area matches the id, the
 * activity closes at once.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;
import com.obnefen.naturbasen.model.kml.Area;

/**
 * Shows the details of an area picked on the "where am I" map, together with the
 * last known location of the user.
 */
public class WhereAmINatureAreaDetailsActivity extends NaturBaseActionBarActivity {
	/**
	 * Extra keys that WhereAmIFragment.openArea uses when starting this activity.
	 */
	public static String AREA = "Area";
	public static String LATITUDE = "Latitude";
	public static String LONGITUDE  = "Longitude";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent queryIntet = getIntent();
		// Defaults to 0 when the extra is missing; the coordinates below also default to 0.
		int areaId = queryIntet.getIntExtra(AREA,0);
		
		Area area = NaturApplication.getInstance().getDbHelper().getAreaWithId(areaId);
		double longditude = queryIntet.getDoubleExtra(LONGITUDE,0);
		double latitude = queryIntet.getDoubleExtra(LATITUDE,0);
		
		
		if (area == null) {
			finish();
			return;
		}

		WhereAmINatureAreaDetailsFragment f = WhereAmINatureAreaDetailsFragment.newInstance();
		f.setArea(area);
		f.setLastKnownLocation(new LatLng(latitude,longditude));
		setMainFragment(f, WhereAmINatureAreaDetailsFragment.TAG);
	}
}
