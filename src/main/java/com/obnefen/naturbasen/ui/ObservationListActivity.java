/*
 * Shows the observation list, optionally telling it which observation to open, and places a
 * login-verification dialog over it. The dialog reports back through onLoginVerified: success
 * removes the dialog and leaves the list in place, failure sends the user to the main screen.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

public class ObservationListActivity extends NaturBaseActionBarActivity implements VerifyLoginDialogFragment.OnLoginVerifiedListener {
    public static final String TAG = ObservationListActivity.class.getName();
    public static final String OBSERVATION_TO_OPEN_ID = "observationToOpenId";

    /**
     * Holds the shown or restored dialog so onLoginVerified can remove it; after recreation it is
     * whatever the fragment manager finds under the tag, possibly null.
     */
    private DialogFragment dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObservationListFragment observationListFragment = ObservationListFragment.newInstance();
        Intent intent = getIntent();
        // -1 marks a missing extra and is turned into null before it reaches the fragment.
        int observationToOpenId = intent.getIntExtra(OBSERVATION_TO_OPEN_ID, -1);
        Log.d(TAG, "Got observation id: " + observationToOpenId);

        observationListFragment.setObservationToOpen(observationToOpenId == -1 ? null : observationToOpenId);
        setMainFragment(observationListFragment, ObservationListFragment.TAG);

        // Display the VerifyLoginDialogFragment.
        // A recreated activity keeps its restored dialog, or none once the login was verified.
        if (savedInstanceState == null) {
            dialog = new VerifyLoginDialogFragment();
            dialog.show(getSupportFragmentManager(), "verifyLoginDialog");
        } else dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("verifyLoginDialog");
    }

    @Override
    public void onLoginVerified(boolean success) {
        if (success) {
            // Close the login dialog if login was verified.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(dialog);
            // commitAllowingStateLoss lets the removal go through even if the callback arrives
            // after the activity state was saved, where commit would throw.
            ft.commitAllowingStateLoss();

        } else {
            // If not, return to main activity.
            Intent intent = new Intent(this, MainActivity.class);
            // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it,
            // this list included.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
