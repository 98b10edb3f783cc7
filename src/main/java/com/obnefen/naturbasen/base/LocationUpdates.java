package com.obnefen.naturbasen.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * The location part shared by NaturLocationActivity and NaturLocationActionBarActivity: asks once
 * per activity for ACCESS_FINE_LOCATION and, while started, passes GPS and network fixes to
 * onLocationChanged, which the owning activity implements. A last known fix younger than
 * MAX_LAST_LOCATION_TIME is passed on at start.
 */
abstract class LocationUpdates implements LocationListener {

    static final int LOCATION_PERMISSION_REQUEST = 2230;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Activity activity;
    private boolean permissionRequested = false;
    private boolean started = false;

    LocationUpdates(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called from onResume. Without the permission it is asked for once; the answer arrives in
     * onRequestPermissionsResult.
     */
    void start() {
        if (started) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            }
            return;
        }
        started = true;
        LocationManager manager = getLocationManager();
        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, Constants.UPDATE_INTERVAL_IN_MILLISECONDS, Constants.MINIMUM_DISTANCE_CHANGE, this);
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
        }
        if (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() < Constants.MAX_LAST_LOCATION_TIME) {
            onLocationChanged(lastKnown);
        }
    }

    /**
     * Called from onPause.
     */
    void stop() {
        if (started) {
            started = false;
            getLocationManager().removeUpdates(this);
        }
    }

    /**
     * A grant starts the updates at once, even if the activity is already resumed again.
     */
    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    // Abstract in LocationListener before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
