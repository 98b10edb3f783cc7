/*
 * Hosts the main menu screen and gets the local reference data ready before the menu is used. On
 * create it may forward a notification tap to the observation list, then installs the menu
 * fragment. On each resume it checks whether the application's database has loaded. If not, it
 * shows a non-cancelable loading dialog and registers for the loaded callback; if so, it calls
 * databaseIsLoaded directly. That method starts a background task that, when a network is
 * available, refreshes each reference category PreferencesHelper reports as due, paging
 * observation locations and species from a remote service into the local database. The afterSave
 * flag, set when state is saved and cleared on resume, keeps that task from starting in between.
 */
package com.obnefen.naturbasen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturLocationActivity;
import com.obnefen.naturbasen.helper.NetworkHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;

import java.util.LinkedList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Implements DatabaseLoadedListener so the application can call databaseIsLoaded once loading
 * finishes; onResume does the registration.
 */
public class MainActivity extends NaturLocationActivity implements NaturApplication.DatabaseLoadedListener {

    private static final String TAG = MainActivity.class.getName();
    /**
     * Intent extra key; when true at resume, the "what is that" dialog is shown and the extra on
     * this activity's own intent is set back to false.
     */
    public static final String DISPLAY_WHAT_IS_THAT_MESSAGE = "DisplayWhatIsThatMessage";

    // Request code to use when launching the resolution activity
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    /**
     * Created in onCreate, so onResume and onLocationChanged rely on onCreate having run first.
     */
    private MainMenuFragment mainMenuFragment;
    /**
     * Holds the loading dialog only while the database is loading; databaseIsLoaded dismisses it
     * and clears it.
     */
    private DialogFragment loadingDatabaseDialog;
    /**
     * True from onSaveInstanceState until the next onResume.
     */
    private boolean afterSave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the layout is set, so the detail screen is started on top of this
        // activity. A recreated activity has handled its intent already.
        if (savedInstanceState == null) HandleClickOnNotification(getIntent());
        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mainMenuFragment = new MainMenuFragment();
        // Replace rather than add: after a recreate, any menu fragment restored into the frame is
        // removed, so the field points at the one on screen.
        ft.replace(R.id.main_menu_frame, mainMenuFragment, MainMenuFragment.TAG);
        ft.commit();
    }

    /**
     * Acts only when both "type" and "obsId" extras exist. Values go through String.valueOf before
     * parsing, so they may arrive as strings or numbers; a non-numeric value throws
     * NumberFormatException. Only type 0 opens anything: type "0" with obsId "42" starts
     * ObservationListActivity with observationToOpenId 42. Other types are ignored.
     */
    private void HandleClickOnNotification(Intent intent) {
        //Ved klik fra Notification Manager - åben notifikation
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("type") && intent.getExtras().containsKey("obsId")) {
                final int type = Integer.valueOf(String.valueOf(intent.getExtras().get("type")));
                final int obsId = Integer.valueOf(String.valueOf(intent.getExtras().get("obsId")));

                if (type == 0) {
                    Intent detailIntent = new Intent(this, ObservationListActivity.class);
                    detailIntent.putExtra("observationToOpenId", Integer.valueOf(obsId));
                    startActivity(detailIntent);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // A database-loaded callback that arrives before the next resume then skips starting the
        // update task.
        afterSave = true;
    }

    @Override
    public void onLocationChanged(Location location){
        // Passes each location fix to the menu so its badges can reflect it.
        mainMenuFragment.updateBadges(location);
    }

    @Override
    protected void onResume() {
        super.onResume();
        afterSave = false; // Reset on resume

        // Both branches end in databaseIsLoaded: now, or through the listener once loading
        // finishes.
        if (NaturApplication.getInstance().isDatabaseNotLoaded()) {
            // A dialog shown at an earlier resume, or restored after a rotation, is kept.
            loadingDatabaseDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDatabaseDialog");
            if (loadingDatabaseDialog == null) {
                loadingDatabaseDialog = new LoadingDatabaseDialogFragment();
                loadingDatabaseDialog.show(getSupportFragmentManager(), "LoadingDatabaseDialog");
            }
            NaturApplication.getInstance().registerDatabaseIsLoadedListener(this);
        }
        else{
            databaseIsLoaded();
        }

        // This runs on every resume, so the error dialog or toast can return each time the screen
        // comes back while Play services is unavailable.
        mainMenuFragment.setGooglePlayServicesAvailable(checkPlayServices());

        if(this.getIntent().getBooleanExtra(DISPLAY_WHAT_IS_THAT_MESSAGE, false)){
            new AlertDialog.Builder(this, R.style.LightDialogTheme).setMessage(R.string.what_is_that_message).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setTitle(R.string.what_is_that_message_title).show();
                // Stops the message from showing again at later resumes of the same intent.
                this.getIntent().putExtra(DISPLAY_WHAT_IS_THAT_MESSAGE, false);
        }
    }

    /**
     * Returns true only for SUCCESS. Recoverable errors show the Play services resolution dialog,
     * and other errors show a toast; both cases return false.
     */
    private boolean checkPlayServices() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /* Creates a dialog for an error message */
    void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    /**
     * Reached from onResume or from the application's callback. Each call starts a new
     * UpdateDatabase task with this activity as its context.
     */
    @Override
    public void databaseIsLoaded() {
        // After a rotation the old activity's dialog is gone; the new activity dismisses the
        // restored one.
        if (loadingDatabaseDialog != null && loadingDatabaseDialog.isAdded()) {
            loadingDatabaseDialog.dismissAllowingStateLoss();
            // Cleared so a later call does not try to dismiss the same dialog again.
            loadingDatabaseDialog = null;
        }

        if(!afterSave) { // Skip the update once the instance state has been saved
            new UpdateDatabase().execute(this);
        }
    }

    /**
     * onPreExecute runs on the main thread and shows a blocking dialog only when a category is
     * due. doInBackground does all fetching off the main thread, and onPostExecute dismisses the
     * dialog. Being an inner class, it keeps a reference to the activity while it runs.
     */
    private class UpdateDatabase extends AsyncTask<Context, Void, Context> {

        /**
         * Stays null when nothing was due, so onPostExecute has nothing to dismiss.
         */
        private DialogFragment fragment;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (needsToUpdateDatabase()) {
                fragment = new UpdatingDatabaseDialogFragment();
                fragment.show(getSupportFragmentManager(), "UpdatingDatabaseDialog");
            }
        }

        // Returns true if any of the action needs to update
        private boolean needsToUpdateDatabase() {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
            return preferencesHelper.shouldUpdateSpecies()
                    || preferencesHelper.shouldUpdateSpeciesGender()
                    || preferencesHelper.shouldUpdateObservationLocations()
                    || preferencesHelper.shouldUpdateSpeciesActivity()
                    || preferencesHelper.shouldUpdateSpeciesAge();
        }

        @Override
        protected Context doInBackground(Context... params) {
            if (params.length > 0) {
                Context context = params[0];

                if (NetworkHelper.isNetworkAvailable(context)) {
                    PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
                    try {
                        // SpeciesGender
                        if (preferencesHelper.shouldUpdateSpeciesGender()) {
                            preferencesHelper.setSpeciesGender(NaturApplication.getInstance().getNatureService().getSpeciesGender());
                        }
                        // Species Age
                        if (preferencesHelper.shouldUpdateSpeciesAge()) {
                            preferencesHelper.setSpeciesAge(NaturApplication.getInstance().getNatureService().getSpeciesAge());
                        }

                        // Species Activity
                        if (preferencesHelper.shouldUpdateSpeciesActivity()) {
                            preferencesHelper.setSpeciesActivity(NaturApplication.getInstance().getNatureService().getSpeciesActivity());
                        }

                        // Species Group
                        if (preferencesHelper.shouldUpdateSpeciesGroups()) {
                            preferencesHelper.setSpeciesGroups(NaturApplication.getInstance().getNatureService().getSpeciesGroups());
                        }

                        // Observation locations
                        if (preferencesHelper.shouldUpdateObservationLocations()) {
                            List<List<ObservationLocation>> locations = new LinkedList<List<ObservationLocation>>();
                            // The updated time is set only after every page is fetched and
                            // inserted; a RetrofitError or a database error skips it, so the
                            // category is still due on the next run.
                            updateObservationLocationsHelper(0, locations);
                            preferencesHelper.setObservationLocationsUpdatedTime();
                        }
                        // Species
                        if (preferencesHelper.shouldUpdateSpecies()) {
                            List<List<Species>> species = new LinkedList<List<Species>>();
                            updateSpeciesHelper(0, species);
                            preferencesHelper.setSpeciesUpdatedTime();
                        }

                    } catch (RetrofitError | SQLException e) {
                        Log.d(TAG, "Retrofit error");
                    }
                }

                return context;
            }

            return null;
        }

        /**
         * Requests pages at offsets 0, step, 2×step and so on until an empty page arrives. With a
         * page size of 100 and 250 new rows, offsets 0, 100, 200 and 300 return 100, 100, 50 and 0
         * rows. Every page, including the final empty one, is kept in memory and inserted only
         * after fetching ends. A failed request therefore inserts nothing, and the maximum ids
         * read from the local database stay the same for every page.
         */
        private void updateSpeciesHelper(int current, List<List<Species>> result) {
            int step = Constants.DEFAULT_LIMIT; // page size

            List<Species> speciesList;

            // Fetch pages until an empty one is returned
            do {
                speciesList = NaturApplication.getInstance().getNatureDatabaseService().updateSpecies(current, step, NaturApplication.getInstance().getDbHelper().getMaxBeskrivelsesId(), NaturApplication.getInstance().getDbHelper().getMaxArtsId());
                // A null response counts as an empty page and ends the loop.
                if (speciesList == null)
                    speciesList = new java.util.ArrayList<Species>();

                result.add(speciesList);
                current += step;
            } while (!speciesList.isEmpty());

            for (List<Species> sp : result) {
                NaturApplication.getInstance().getDbHelper().insertArrayIntoSpecies(sp);
            }
        }

        /**
         * Pages work as in updateSpeciesHelper, and every request carries the local maximum
         * location id. Insertion waits until all pages have arrived.
         */
        private void updateObservationLocationsHelper(int current, List<List<ObservationLocation>> result) {
            int step = Constants.DEFAULT_LIMIT; // page size

            List<ObservationLocation> obsLocList;

            // Fetch pages until an empty one is returned
            do {
                obsLocList = NaturApplication.getInstance().getNatureDatabaseService().getLocations(current, step, NaturApplication.getInstance().getDbHelper().getMaxLokalitetsId());
                if (obsLocList == null)
                    obsLocList = new java.util.ArrayList<ObservationLocation>();

                result.add(obsLocList);
                current += step;
            } while (!obsLocList.isEmpty());

            for (List<ObservationLocation> obsLoc : result) {
                NaturApplication.getInstance().getDbHelper().insertArrayIntoObservationLocation(obsLoc);
            }
        }

        @Override
        protected void onPostExecute(Context context) {
            super.onPostExecute(context);

            if(fragment != null) {
                // Uses state-loss dismissal because the task can finish after the activity's state
                // has been saved.
                fragment.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Public and static so the framework can recreate it after a configuration change.
     * UpdateDatabase shows it while a refresh runs.
     */
    public static class UpdatingDatabaseDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);
            builder.setMessage(R.string.main_menu_updating_database_message)
                    .setTitle(R.string.main_menu_updating_database_title);

            // Create the AlertDialog object and return it
            setCancelable(false); // so user can't press back
            return builder.create();
        }
    }

    /**
     * Found again by the tag "LoadingDatabaseDialog" in onResume, so a restored instance is
     * reused. It shares the updating message and differs only in its title.
     */
    public static class LoadingDatabaseDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);
            builder.setMessage(R.string.main_menu_updating_database_message)
                    .setTitle(R.string.main_menu_loading_database_title);

            // Create the AlertDialog object and return it
            setCancelable(false); // so user can't press back
            return builder.create();
        }
    }
}
