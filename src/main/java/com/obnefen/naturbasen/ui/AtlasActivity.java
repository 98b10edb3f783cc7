/*
 * Hosts the atlas map screen. On first creation it adds an AtlasFragment to the base class's
 * container; on recreation it finds the fragment again by its tag. A location passed in the
 * starting intent, and each location callback after that, is forwarded to the fragment's
 * notifyLocationChange. openAreas hides that same fragment and openInitialFragment shows it, and
 * each commits and runs its transaction at once.
 */
package com.obnefen.naturbasen.ui;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.base.NaturLocationActionBarActivity;
import com.obnefen.naturbasen.model.kml.Area;

import java.util.List;

public class AtlasActivity extends NaturLocationActionBarActivity implements
        WhereAmIFragment.OpenAreasCallback
{
    // *********************************************************************************************
    // INSTANCE
    // *********************************************************************************************


    public static final String TAG = AtlasActivity.class.getName();
    private AtlasFragment atlasFragment;

    // *********************************************************************************************
    // LIFECYCLE
    // *********************************************************************************************

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Add a fragment to host the map, unless a recreated activity got it back with its
        // saved state.
        if (savedInstanceState == null)
        {
            atlasFragment = AtlasFragment.newInstance();
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(getFragmentContainerId(), atlasFragment, AtlasFragment.TAG);
            t.commit();
        }
        else
        {
            atlasFragment = (AtlasFragment) getSupportFragmentManager().findFragmentByTag(AtlasFragment.TAG);
        }
        // Runs the add now, so the fragment is attached before the location is pushed to it below
        // and before openInitialFragment looks it up by tag.
        getSupportFragmentManager().executePendingTransactions(); // force add and make fragment available

        // An extra that is missing or is not a Location is ignored. If the fragment's map is not
        // ready yet, the fragment only stores the location and applies it in onMapReady.
        Parcelable parcelable = getIntent().getParcelableExtra("lastKnownLocation");
        if (parcelable instanceof Location)
        {
            Location lastKnownLocation = (Location) parcelable;
            atlasFragment.notifyLocationChange(lastKnownLocation);
        }

        openInitialFragment(FragmentTransaction.TRANSIT_NONE);
    }

    /**
     * Hides the atlas fragment with an opening transition and runs the transaction immediately.
     */
    @Override
    public void openAreas(List<Area> areas, LatLng currentPoint)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.hide(getSupportFragmentManager().findFragmentByTag(AtlasFragment.TAG));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Shows the atlas fragment with the given transition and runs the transaction immediately, so
     * the change is done before this method returns.
     */
    public void openInitialFragment(int transition)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.show(getSupportFragmentManager().findFragmentByTag(AtlasFragment.TAG));
        transaction.setTransition(transition);
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }


    @Override public void onLocationChanged(Location location)
    {
        atlasFragment.notifyLocationChange(location);
    }
}
