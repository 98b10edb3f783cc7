/*
 * Adds position tracking to the action-bar base screen. An anonymous LocationUpdates bound to this
 * activity starts after the base resume work, stops before the base pause work, and forwards each
 * fix to this class's overridable onLocationChanged. Permission answers are passed through, so a
 * grant starts updates at once. Subclasses also get a Denmark check and the dialog for a position
 * outside it.
 */
package com.obnefen.naturbasen.base;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.helper.AreaHelper;
import com.obnefen.naturbasen.ui.NeedsToBeInDkDialog;

/**
 * NaturBaseActionBarActivity for the screens that follow the user's position: fixes arrive in
 * onLocationChanged while the activity is resumed (see LocationUpdates).
 */
public class NaturLocationActionBarActivity extends NaturBaseActionBarActivity {

    /**
     * The qualified this is needed: inside the anonymous class a plain onLocationChanged call
     * would call itself.
     */
    private final LocationUpdates locationUpdates = new LocationUpdates(this) {
        @Override
        public void onLocationChanged(Location location) {
            NaturLocationActionBarActivity.this.onLocationChanged(location);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        locationUpdates.start();
    }

    @Override
    protected void onPause() {
        // Listeners are removed before the base class reports the pause.
        locationUpdates.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is passed on; only LOCATION_PERMISSION_REQUEST with a grant in the first
        // slot starts updates.
        locationUpdates.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Empty by default, so screens that ignore position need not override it.
     */
    public void onLocationChanged(Location location) {
    }

    /**
     * location must not be null.
     */
    public boolean isLocationInDk(Location location) {
        return AreaHelper.getInstance().isLocationInDk(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    public void showNeedsToBeInDkDialog() {
        new NeedsToBeInDkDialog().show(getSupportFragmentManager(), NeedsToBeInDkDialog.TAG);
    }
}
