/*
 * Shows where the user is and, on request, a list of areas, by keeping two fragments in the same
 * container and switching between them with hide and show. A fresh start adds both fragments,
 * while a recreated activity finds them again by tag. Location fixes, from the launching intent or
 * from the base class's location updates, go to WhereAmIFragment, which calls back through
 * openAreas to fill the list fragment and bring it forward. Back from the list returns to the
 * first fragment instead of leaving.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.base.NaturLocationActionBarActivity;
import com.obnefen.naturbasen.model.kml.Area;

import java.util.List;

public class WhereAmIActivity extends NaturLocationActionBarActivity
		implements WhereAmIFragment.OpenAreasCallback
{

	public static final String TAG = WhereAmIActivity.class.getName();
	public static final String LAST_KNOWN_LOCATION = "lastKnownLocation";

	private WhereAmIFragment whereAmIFragment;
	private WhereAmIAreaListFragment whereAmIAreaListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A recreated activity gets both fragments back with its saved state and only looks them
		// up.
		if (savedInstanceState == null) {
			whereAmIFragment = WhereAmIFragment.newInstance();
			whereAmIAreaListFragment = new WhereAmIAreaListFragment();

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Both fragments go into the same container; the hide and show calls below decide
			// which one is visible.
			transaction.add(getFragmentContainerId(), whereAmIAreaListFragment, WhereAmIAreaListFragment.TAG);
			transaction.add(getFragmentContainerId(), whereAmIFragment, WhereAmIFragment.TAG);
			transaction.commit();
			// Running the transaction now attaches both fragments before the location is handed
			// over and before openInitialFragment looks them up by tag.
			fragmentManager.executePendingTransactions();
		} else {
			whereAmIFragment = (WhereAmIFragment) fragmentManager.findFragmentByTag(WhereAmIFragment.TAG);
			whereAmIAreaListFragment = (WhereAmIAreaListFragment) fragmentManager.findFragmentByTag(WhereAmIAreaListFragment.TAG);
		}


		Intent intent = getIntent();
		// An optional starting location from the launching activity, used before any update
		// arrives.
		Parcelable location = intent.getParcelableExtra(LAST_KNOWN_LOCATION);
		if (location instanceof Location)
		{
			whereAmIFragment.notifyLocationChange((Location) location);
		}

		// Transition 0 means the first fragment appears without animation on start.
		openInitialFragment(0);
	}

	/* ------------------------------------------------------------------------ *
	 * Callbacks
	 *
	 * ------------------------------------------------------------------------ */

	@Override
	public void openAreas(List<Area> areas, LatLng lastKnownLocation)
	{
		// The list fragment gets its data and position before it is shown.
		whereAmIAreaListFragment.updateAreaList(areas);
		whereAmIAreaListFragment.setLastKnownLocation(lastKnownLocation);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.hide(fm.findFragmentByTag(WhereAmIFragment.TAG));
		transaction.show(fm.findFragmentByTag(WhereAmIAreaListFragment.TAG));
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		fm.executePendingTransactions();
	}

	public void openInitialFragment(int transitionAnimation)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.hide(fm.findFragmentByTag(WhereAmIAreaListFragment.TAG));
		transaction.show(fm.findFragmentByTag(WhereAmIFragment.TAG));
		transaction.setTransition(transitionAnimation);
		transaction.commit();
		fm.executePendingTransactions();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		Log.d(TAG, "Location received:" + location);
		whereAmIFragment.notifyLocationChange(location);
	}

	@Override
	public void onBackPressed()
	{
		// Back while the area list is shown returns to the first fragment with a closing
		// transition.
		if (whereAmIAreaListFragment.isVisible()) openInitialFragment(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		else super.onBackPressed();
	}

}
