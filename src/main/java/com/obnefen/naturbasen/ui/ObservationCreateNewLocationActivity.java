/*
 * Hosts the location step of creating an observation and hands this activity's intent extras to
 * the fragment. Location updates reach the fragment only when they lie inside Denmark; otherwise a
 * dialog is shown. On first creation a login-verification dialog is shown; a verified login
 * removes it, and a failed one sends the user back to MainActivity.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnefen.naturbasen.base.NaturLocationActionBarActivity;

/**
 * Hosts the ObservationCreateNewLocationFragment, passes location updates to it
 * and asks the user to verify the login.
 */
public class ObservationCreateNewLocationActivity extends NaturLocationActionBarActivity implements VerifyLoginDialogFragment.OnLoginVerifiedListener {

    public static final String INTENT_OPENED_FROM_WHAT_IS_THAT = "INTENT_OPENED_FROM_WHAT_IS_THAT";
    private ObservationCreateNewLocationFragment observationCreateNewLocationFragment;
    private DialogFragment dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        observationCreateNewLocationFragment = ObservationCreateNewLocationFragment.newInstance(getIntent().getExtras());
        setMainFragment(observationCreateNewLocationFragment, ObservationCreateNewLocationFragment.TAG);

        // A recreated activity keeps its restored dialog, or none once the login was verified.
        if (savedInstanceState == null) {
            // The tag lets a recreated activity find the restored dialog instance again in the
            // else branch.
            dialog = new VerifyLoginDialogFragment();
            dialog.show(getSupportFragmentManager(), "verifyLoginDialog");
        } else dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("verifyLoginDialog");
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isLocationInDk(location)) {
            observationCreateNewLocationFragment.handleNewLocation(location);
        } else {
            showNeedsToBeInDkDialog();
        }
    }

    @Override
    public void onLoginVerified(boolean loggedIn) {
        if (loggedIn) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(dialog);
            // commitAllowingStateLoss lets the dialog be removed even if the activity state has
            // already been saved.
            transaction.commitAllowingStateLoss();
        } else {
            // An unverified user is sent back to MainActivity, and CLEAR_TOP finishes the
            // activities above it.
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }
}
