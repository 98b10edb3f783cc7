/*
 * Shows the list of species observed near the user: the nearby-list fragment is installed as the
 * main content, and each location fix that isLocationInDk accepts is handed to it, while other
 * fixes bring up showNeedsToBeInDkDialog.
 */
package com.obnefen.naturbasen.ui;

import android.location.Location;
import android.os.Bundle;

import com.obnefen.naturbasen.base.NaturLocationActionBarActivity;

public class SpeciesNearByListActivity extends NaturLocationActionBarActivity {

        public static final String TAG = SpeciesNearByListActivity.class.getName();

        @Override
        protected void onCreate(Bundle savedInstanceState){
                super.onCreate(savedInstanceState);

                setMainFragment(SpeciesNearByListFragment.newInstance(), SpeciesNearByListFragment.TAG);
        }

        @Override
        public void onLocationChanged(Location location) {

                if (isLocationInDk(location)) {
                        // The fragment is found by the tag it was added under in onCreate; if none
                        // is found yet, the fix is simply dropped.
                        SpeciesNearByListFragment fragment = (SpeciesNearByListFragment) getSupportFragmentManager().findFragmentByTag(SpeciesNearByListFragment.TAG);
                        if (fragment != null) fragment.locationFound(location.getLatitude(), location.getLongitude());
                } else {
                        showNeedsToBeInDkDialog();
                }
        }
}
