/*
 * Lets the user take a photo and then submit it. Both steps are fragments added once to the same
 * container and switched by hiding one and showing the other. A login-check dialog runs on each
 * fresh start, and a failed check sends the user to MainActivity. A taken photo's URI goes
 * straight to the submit fragment, while the switch to that screen waits for onResume through
 * shouldOpenSubmit. Location fixes accepted by isLocationInDk go to the submit fragment, and
 * activity results are forwarded to the photo fragment.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnefen.naturbasen.base.NaturLocationActionBarActivity;

public class WhatIsThatActivity extends NaturLocationActionBarActivity implements VerifyLoginDialogFragment.OnLoginVerifiedListener,
        WhatIsThatTakePhotoFragment.WhatIsThatPhotoTakenListener {

        private DialogFragment dialog;
        private WhatIsThatTakePhotoFragment whatIsThatTakePhotoFragment;
        private WhatIsThatFragment whatIsThatFragment;
        /**
         * Set by photoTaken, consumed in onResume and cleared in onCreate.
         */
        private boolean shouldOpenSubmit;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                shouldOpenSubmit = false;

                // A recreated activity gets both fragments, the screen shown and a running login
                // check back with its saved state and only looks them up.
                if (savedInstanceState != null) {
                        whatIsThatTakePhotoFragment = (WhatIsThatTakePhotoFragment) getSupportFragmentManager().findFragmentByTag(WhatIsThatTakePhotoFragment.TAG);
                        whatIsThatFragment = (WhatIsThatFragment) getSupportFragmentManager().findFragmentByTag(WhatIsThatFragment.TAG);
                        dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("verifyLoginDialog");
                        return;
                }

                whatIsThatTakePhotoFragment = WhatIsThatTakePhotoFragment.newInstance();
                whatIsThatFragment = WhatIsThatFragment.newInstance();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Both fragments stay added for the activity's life and only their visibility
                // changes, so each keeps its state across switches.
                transaction.add(getFragmentContainerId(), whatIsThatTakePhotoFragment, WhatIsThatTakePhotoFragment.TAG);
                transaction.add(getFragmentContainerId(), whatIsThatFragment, WhatIsThatFragment.TAG);
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                transaction.commit();

                // Starts on the photo screen with the submit fragment hidden.
                openInitialFragment(FragmentTransaction.TRANSIT_NONE);

                dialog = new VerifyLoginDialogFragment();
                // The login check dialog is shown each time the activity starts afresh.
                dialog.show(getSupportFragmentManager(), "verifyLoginDialog");
        }

        @Override
        public void onLoginVerified(boolean isLoggedIn) {
                if (isLoggedIn) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // commitAllowingStateLoss lets the removal go through even if the result
                        // arrives after the activity has saved its state, where commit() would
                        // throw.
                        transaction.remove(dialog);
                        transaction.commitAllowingStateLoss();
                } else {
                        Intent intent = new Intent(this, MainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity in the task
                        // and finishes the activities above it, including this one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                }
        }
        public void openInitialFragment(int transition) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(whatIsThatFragment);
                transaction.show(whatIsThatTakePhotoFragment);
                transaction.setTransition(transition);
                transaction.commit();
                // Applies the transaction immediately, so checks such as isVisible in
                // onBackPressed see the new state at once.
                getSupportFragmentManager().executePendingTransactions();
        }

        public void openSubmitFragment() {

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(whatIsThatTakePhotoFragment);
                transaction.show(whatIsThatFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                getSupportFragmentManager().executePendingTransactions();

                // Called after the pending transaction has executed, so the fragment is already
                // shown when it is told it was opened.
                whatIsThatFragment.opened();
        }

        @Override
        public void photoTaken(Uri uri) {
                whatIsThatFragment.setImageURI(uri);
                // Only records the switch; onResume performs it, so the transaction is committed
                // while the activity is resumed.
                shouldOpenSubmit = true;
        }

        @Override
        protected void onResume() {
                super.onResume();
                if (shouldOpenSubmit) {
                        openSubmitFragment();
                        shouldOpenSubmit = false;
                }
        }

        @Override
        public void onBackPressed() {
                // On the submit screen, back returns to the photo screen; on the photo screen it
                // leaves the activity.
                if (whatIsThatFragment.isVisible()) {
                        openInitialFragment(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                } else {
                        super.onBackPressed();
                }
        }

        @Override
        public void onLocationChanged(Location location) {

                if (isLocationInDk(location)) {
                        whatIsThatFragment.setLastKnowLocation(location);
                } else {
                        showNeedsToBeInDkDialog();
                }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Forwarded explicitly to the photo fragment before the default handling in super.
                whatIsThatTakePhotoFragment.onActivityResult(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
        }
}
