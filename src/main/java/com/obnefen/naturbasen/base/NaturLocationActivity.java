package com.obnefen.naturbasen.base;

import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the main menu activity, which sets its own layout. While it is resumed, location
 * fixes arrive in onLocationChanged (see LocationUpdates). Like
 * NaturBaseActionBarActivity it reports resume and pause to NaturApplication for the push popups.
 */
public class NaturLocationActivity extends AppCompatActivity {

    private final LocationUpdates locationUpdates = new LocationUpdates(this) {
        @Override
        public void onLocationChanged(Location location) {
            NaturLocationActivity.this.onLocationChanged(location);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        NaturApplication.getInstance().activityResume(this);
        NaturApplication.getInstance().displayNotificationPopupIfNeeded(this);
        NaturApplication.getInstance().displayRejectPopupIfNeeded(this);
        locationUpdates.start();
    }

    @Override
    protected void onPause() {
        locationUpdates.stop();
        NaturApplication.getInstance().activityPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationUpdates.onRequestPermissionsResult(requestCode, grantResults);
    }

    public void onLocationChanged(Location location) {
    }
}
