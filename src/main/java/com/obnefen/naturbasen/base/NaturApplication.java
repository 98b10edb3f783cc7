/*
 * Sets up app-wide state once at process start and hands it out through a static instance.
 * onCreate stores the instance and starts a task that recreates the bundled SQLite database when
 * the stored load flag is missing or the stored version is below 16. It then builds two Retrofit
 * services on the same server URL that differ only in their converter, and both attach the
 * logged-in user's authorization header to each request. Listeners registered before the database
 * task finishes are called once when it ends. Resume and pause calls from activities track the
 * foreground activity, so notification dialogs can be shown on it or deferred through shared
 * preference entries.
 */
package com.obnefen.naturbasen.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.helper.VersionHelper;
import com.obnefen.naturbasen.network.NatureDatabaseParser;
import com.obnefen.naturbasen.network.NatureDatabaseService;
import com.obnefen.naturbasen.network.NatureService;
import com.obnefen.naturbasen.ui.ObservationListActivity;

import java.util.LinkedList;
import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class NaturApplication extends Application {

    /**
     * Keys in the private OVERALL_PREF preference file that keep, across launches, whether the
     * database has been created and at which version.
     */
    private static final String OVERALL_PREF = "NaturbasenOverallPref";
    private static final String DATABASE_LOADED = "NaturbasenAppDatabaseLoaded";
    private static final String DATABASE_VERSION = "NaturbasenAPpDatabaseVersion";

    /**
     * Assigned at the start of onCreate, so getInstance returns null only before the application
     * object is created.
     */
    private static NaturApplication instance;
    private DatabaseHelper dbHelper;
    private static final String TAG = NaturApplication.class.getName();

    public static final String PARSE_DATA_PREF = "taggedObservationPref";
    public static final String TAGGED_UNTAGGED_OBSERVATION_ID = "taggedUntaggedObservationId";
    public static final String NEED_TO_OPEN_REJECT_OBSERVATION = "rejectObservationShouldBeDisplayed";

    private Activity foregroundActivity = null;
    private NatureService natureService;
    private NatureDatabaseService natureDatabaseService;

    /**
     * Becomes null once the database task finishes, so a listener registered after that is dropped
     * without being called. Callers should check isDatabaseNotLoaded before registering.
     */
    private List<DatabaseLoadedListener> databaseLoadedListeners = new LinkedList<>();
    private boolean databaseLoaded = false;
    private int databaseVersion = 0;

    public static NaturApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        final SharedPreferences sharedPreferences = getSharedPreferences(OVERALL_PREF, Context.MODE_PRIVATE);

        // onPreExecute runs on the thread that calls execute, which here is the main thread inside
        // onCreate. The flag read, helper creation and file deletion therefore finish before
        // onCreate continues, and only createDataBase runs in the background.
        new AsyncTask<Context, Void, Void>() {
            private boolean shouldReloadDatabase;

            @Override
            protected void onPreExecute() {
                databaseLoaded = sharedPreferences.getBoolean(DATABASE_LOADED, false);
                databaseVersion = sharedPreferences.getInt(DATABASE_VERSION, 0);
                // Example: a stored flag of true with version 15 triggers a reload, while true
                // with version 16 skips it. A fresh install reads false and 0 and reloads.
                shouldReloadDatabase = !databaseLoaded || databaseVersion < 16;

                dbHelper = new DatabaseHelper(NaturApplication.this);

                if (shouldReloadDatabase) {
                    // Deleting the old file and resetting both fields here means
                    // isDatabaseNotLoaded reports true until onPostExecute runs.
                    NaturApplication.this.deleteDatabase("naturbasen.sqlite");
                    databaseLoaded = false;
                    databaseVersion = 0;
                }
            }

            @Override
            protected Void doInBackground(Context... params) {
                if (shouldReloadDatabase) {
                    dbHelper.createDataBase();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the background step, whether or not a reload
                // happened. It records version 16, so the next launch skips the reload.
                databaseLoaded = true;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(DATABASE_LOADED, true);
                editor.putInt(DATABASE_VERSION, 16);
                editor.apply();

                notifyDatabaseIsLoadedListeners();
            }
        }.execute(this);

        FormatHelper.init();

        // One builder serves both adapters. create() is called separately for each, so each
        // converter gets its own Gson instance.
        GsonBuilder builder = new GsonBuilder();
        natureService = new RestAdapter.Builder().
           setEndpoint(getString(R.string.server_url)).
           setLogLevel(VersionHelper.isDebugBuild() ? RestAdapter.LogLevel.HEADERS : RestAdapter.LogLevel.BASIC).
           setConverter(new GsonConverter(builder.create())).
           setRequestInterceptor(new RequestInterceptor() { //Generic request interceptor to add the auth header if a user is logged in
               @Override
               public void intercept(RequestFacade request) {
                   // Checked on every request rather than once at build time, so logging in or out
                   // changes the header without rebuilding the service.
                   if (UserHelper.getInstance().isLoggedIn()) {
                       request.addHeader("Authorization", UserHelper.getInstance().getUserLogin());
                   }
               }
           }).
           build().
           create(NatureService.class);

        // Uses the same endpoint and header rule as natureService. Only the converter differs:
        // NatureDatabaseParser reads the responses.
        natureDatabaseService = new RestAdapter.Builder().
           setEndpoint(getString(R.string.server_url)).
           setLogLevel(VersionHelper.isDebugBuild() ? RestAdapter.LogLevel.HEADERS : RestAdapter.LogLevel.BASIC).
           setConverter(new NatureDatabaseParser(builder.create())).
           setRequestInterceptor(new RequestInterceptor() { //Generic request interceptor to add the auth header if a user is logged in
               @Override
               public void intercept(RequestFacade request) {
                   if (UserHelper.getInstance().isLoggedIn()) {
                       request.addHeader("Authorization", UserHelper.getInstance().getUserLogin());
                   }
               }
           }).
           build().
           create(NatureDatabaseService.class);

        UserHelper.getInstance().checkLoginState();
    }

    /**
     * Counterpart of displayNotificationPopupIfRunning that reads the id from preferences instead
     * of taking it as an argument. If no id is stored, nothing is shown.
     */
    public void displayNotificationPopupIfNeeded(Context context) {
        SharedPreferences untaggedObservationPref = getSharedPreferences(PARSE_DATA_PREF, Context.MODE_PRIVATE);
        String id = untaggedObservationPref.getString(TAGGED_UNTAGGED_OBSERVATION_ID, null);
        if (id != null) {
            untaggedObservationPref.edit().remove(TAGGED_UNTAGGED_OBSERVATION_ID).apply(); // Remove id so we do not get it again
            displayUntaggedPopup(context, id);
        }
    }

    /**
     * Follows the same pattern with a boolean flag. A missing key reads as false, and nothing is
     * shown.
     */
    public void displayRejectPopupIfNeeded(Context context) {
        SharedPreferences untaggedObservationPref = getSharedPreferences(PARSE_DATA_PREF, Context.MODE_PRIVATE);
        boolean needToOpenRejectObservation = untaggedObservationPref.getBoolean(NEED_TO_OPEN_REJECT_OBSERVATION, false);
        if (needToOpenRejectObservation) {
            untaggedObservationPref.edit().remove(NEED_TO_OPEN_REJECT_OBSERVATION).apply(); // Remove flag so we do not get it again

            displayRejectObservationPopup(context);
        }
    }

    /**
     * Does nothing when no activity is resumed, because the dialog needs an activity context to be
     * shown.
     */
    public void displayNotificationPopupIfRunning(String id) {
        if (foregroundActivity != null) {
            displayUntaggedPopup(foregroundActivity, id);
        }
    }

    public void displayRejectedNotificationPopupIfRunning() {
        if (foregroundActivity != null) {
            displayRejectObservationPopup(foregroundActivity);
        }
    }

    private void displayRejectObservationPopup(final Context context) {
        new AlertDialog.Builder(context, R.style.LightDialogTheme)
                .setMessage(R.string.observation_popup_text)
                .setTitle(R.string.observation_popup_title)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The id string is parsed with Integer.valueOf only when OK is tapped. A non-numeric id
     * therefore throws NumberFormatException at that point, not when the dialog is built. The list
     * activity receives the value under the extra key observationToOpenId.
     */
    private void displayUntaggedPopup(final Context context, final String id) {
        new AlertDialog.Builder(context, R.style.LightDialogTheme)
                .setMessage(R.string.what_is_that_popup_text)
                .setTitle(R.string.what_is_that_popup_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, ObservationListActivity.class);
                        intent.putExtra("observationToOpenId", Integer.valueOf(id));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void registerDatabaseIsLoadedListener(DatabaseLoadedListener listener) {
        if (databaseLoadedListeners != null) {
            databaseLoadedListeners.add(listener);
        }
    }

    /**
     * Calls listeners on the main thread in registration order. The list is then emptied and set
     * to null.
     */
    private void notifyDatabaseIsLoadedListeners() {
        for (DatabaseLoadedListener listener : databaseLoadedListeners) {
            listener.databaseIsLoaded();
        }
        databaseLoadedListeners.clear();
        databaseLoadedListeners = null;
    }

    public void activityResume(Activity activity) {
        foregroundActivity = activity;
    }

    /**
     * Clears the reference no matter which activity pauses. A brief gap between one activity
     * pausing and the next one resuming therefore reads as not in the foreground.
     */
    public void activityPause() {
        foregroundActivity = null;
    }

    public boolean appInForeground() {
        return foregroundActivity != null;
    }

    public boolean isDatabaseNotLoaded() {
        return !databaseLoaded;
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public NatureService getNatureService() {
        return natureService;
    }

    public NatureDatabaseService getNatureDatabaseService(){
        return natureDatabaseService;
    }


    public interface DatabaseLoadedListener {
        void databaseIsLoaded();
    }

}
