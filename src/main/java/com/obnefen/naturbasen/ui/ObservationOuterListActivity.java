package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnefen.naturbasen.base.NaturBaseActionBarActivity;

/**
 * Hosts the outer observation menu behind a login verification dialog, which covers it until
 * VerifyLoginDialogFragment reports a result.
 */
public class ObservationOuterListActivity extends NaturBaseActionBarActivity implements VerifyLoginDialogFragment.OnLoginVerifiedListener
{
    public static final String TAG = com.obnefen.naturbasen.ui.ObservationOuterListActivity.class.getName();
    
    private DialogFragment dialog;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMainFragment(ObservationOuterListFragment.newInstance(), ObservationOuterListFragment.TAG);
        
        // Show dialog screen while the login is verified. A recreated activity keeps its restored
        // dialog, or none once the login was verified.
		if (savedInstanceState == null) {
			dialog = new VerifyLoginDialogFragment();
			dialog.show(getSupportFragmentManager(), "verifyLoginDialog");
		} else dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("verifyLoginDialog");
	}

	@Override
	public void onLoginVerified(boolean success)
	{
		if (success)
		{
			// Remove the dialog
		    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    transaction.remove(dialog);
		    // Allowing state loss lets the callback remove the dialog even after the activity has
		    // saved its state.
		    transaction.commitAllowingStateLoss();
		}
		else
		{
			// Take us back to main activity
			Intent intent = new Intent(this, MainActivity.class);
		    // On failure this returns to MainActivity, clearing any activities above it in the
		    // back stack.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		}
	}
}
