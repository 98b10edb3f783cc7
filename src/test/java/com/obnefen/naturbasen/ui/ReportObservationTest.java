/*
 * Walks the observation report flow across its screens: the main menu, login, the location screen
 * with its tutorial dialog and GPS fix, the species search and the form, then checks local rows
 * and the server's copy after sync. Each screen is built from the intent that the previous screen
 * started, read through its shadow. For that reason the helpers must run in the order the app
 * starts screens: locationScreen returns the search intent, speciesForm returns the built form,
 * and crop consumes the form's next activity started for result. Before each test the application
 * and database helper are fetched and the GPS provider is enabled. Other tests cover validation
 * messages, a camera photo registered in the media store, and saving with no accuracy extra or no
 * stored locations.
 */
package com.obnefen.naturbasen.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: report an observation, from the main menu to the server (native graphics: the form shows the cropped photo). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportObservationTest extends AppTest {

    /**
     * Used for system services, the package manager shadow, permissions and the cache directory.
     */
    private Application app;
    /**
     * Read to see offline rows, the lowest local id and rows looked up by server id.
     */
    private DatabaseHelper db;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = NaturApplication.getInstance().getDbHelper();
        // Enabled for every test so the location screens can use the fixes that gps feeds in.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void newUserReportsTwoObservationsOneWithAPhotoAndTheSyncUploadsThem() throws Exception {
        MainActivity main = startMainMenuAndGrantLocation();
        click(main, R.id.fragment_main_menu_create_new_observation);
        // Without a login, creating an observation starts the login screen first; its intent is
        // kept so the result can be sent back under the same request.
        Intent loginIntent = shadow(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.fragment_login_user_name_input)).setText("testbruger");
        ((EditText) login.findViewById(R.id.fragment_login_user_code_input)).setText("natur123");
        click(login, R.id.fragment_login_button);
        waitFor(login::isFinishing, 20);
        // The OK result lets the main menu go on to the location screen, whose intent is read
        // next.
        shadow(main).receiveResult(loginIntent, Activity.RESULT_OK, null);

        // First: two days back, satellite map, with a photo picked in the gallery app and cropped.
        ObservationCreateNewActivity form = speciesForm(locationScreen(shadow(main).getNextStartedActivity(), true));
        fill(form, "2");
        // Registering a gallery for ACTION_PICK on images gives the camera menu an app to offer
        // for picking.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app("galleri"));
        assertTrue(shadow(form).clickMenuItem(R.id.menu_camera));
        // The camera menu first asks for permissions, and the picker is only started once they are
        // granted.
        grantAsked(form);
        ShadowActivity.IntentForResult chooser = shadow(form).getNextStartedActivityForResult();
        // The answer carries the picture's file uri as its data, as a gallery app returns it.
        shadow(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture(800, 600)));
        crop(form);
        click(form, R.id.fragment_observation_create_new_button);
        // Saving goes back to the main menu.
        assertEquals(MainActivity.class.getName(), shadow(form).getNextStartedActivity().getComponent().getClassName());

        // Second: today, no photo.
        form = speciesForm(locationScreen(new Intent(app, ObservationCreateNewLocationActivity.class), false));
        fill(form, "5");
        click(form, R.id.fragment_observation_create_new_button);
        // Both rows are held offline, and local ids are negative until upload, so two saves leave
        // -2 as the lowest id.
        assertEquals(2, db.getOfflineObservations().size());
        assertEquals(-2, db.getMinObservationID());

        // Back on the main menu the sync uploads both, then the photo; the local rows take the server's ids.
        Robolectric.buildActivity(MainActivity.class, shadow(form).getNextStartedActivity()).setup();
        // The sync is done when no offline row remains and the lowest id is positive, meaning the
        // server ids have replaced the local ones.
        waitFor(() -> db.getOfflineObservations().isEmpty() && db.getMinObservationID() > 0, 30);
        // The server list may hold other observations, so only those with the comment set by fill
        // are counted.
        JsonArray own = JsonParser.parseString(new String(request("GET", "/observationer/", null), "UTF-8")).getAsJsonArray();
        int reported = 0;
        for (JsonElement element : own) {
            JsonObject o = element.getAsJsonObject();
            if (!"Set i haven".equals(o.get("Kommentar").getAsString())) continue;
            reported++;
            int id = o.get("Id").getAsInt();
            // Finding the local row under the server id proves the id was taken over.
            assertEquals(o.get("Antal").getAsString(), db.getObservationWithId(id).getSpeciesCount());
            // The age chosen in fill reaches the server as this code.
            assertEquals("ad", o.get("AlderKode").getAsString());
            Calendar day = Calendar.getInstance();
            // Dates are compared by day of year, since the time of day differs.
            day.setTimeInMillis(FormatHelper.parseServerDateToMillis(o.get("ObsDato").getAsString()));
            // A count of 2 marks the first report, the one with the photo.
            if (o.get("Antal").getAsString().equals("2")) {
                assertEquals(daysAgo(2).get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
                // The photo file name is built from the server id, for example obsfoto_57.jpg for
                // id 57.
                assertEquals("obsfoto_" + id + ".jpg", o.get("BilledeUrl").getAsString());
                byte[] photo = request("GET", "/obsgallery/obsfoto_" + id + ".jpg", null);
                Bitmap stored = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                // The 800 by 600 picture comes out of cropping and upload as 640 by 640.
                assertEquals(640, stored.getWidth());
                assertEquals(640, stored.getHeight());
            } else {
                assertEquals(daysAgo(0).get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
                assertFalse(o.has("BilledeUrl"));
            }
        }
        // Exactly two matches means neither report was lost or uploaded twice.
        assertEquals(2, reported);
    }

    @Test
    public void aCameraPhotoIsSavedToTheGalleryAndCropped() throws Exception {
        startMainMenuAndGrantLocation();
        // Granted up front, so the camera menu goes straight on without a permission request to
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ObservationCreateNewActivity form = form(55.79, 12.57);
        // Only a camera app resolves here, so the capture intent is what gets offered.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("kamera"));
        assertTrue(shadow(form).clickMenuItem(R.id.menu_camera));
        // The camera app writes its photo where the app asked (through the FileProvider) and answers without a Uri.
        Intent capture = shadow(form).getNextStartedActivityForResult().intent;
        // The started intent wraps the capture intent under EXTRA_INTENT, and its EXTRA_OUTPUT uri
        // is where the photo must be written.
        Uri output = ((Intent) capture.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The empty result intent matches a camera that answers without a Uri.
        shadow(form).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // The first insert on the content resolver registers the captured photo in the external
        // images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        Uri cropped = crop(form);
        Bitmap bitmap = BitmapFactory.decodeFile(cropped.getPath());
        // The 1200 by 900 capture is cropped to 640 by 640.
        assertEquals(640, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());
    }

    @Test
    public void theFormRefusesAMissingCountARequiredAgeAndAPositionOutsideDenmark() throws Exception {
        startMainMenuAndGrantLocation();
        ObservationCreateNewActivity form = form(55.79, 12.57);
        // With nothing filled in, the missing count is reported first.
        click(form, R.id.fragment_observation_create_new_button);
        shows(form, form.getString(R.string.observation_create_new_input_count_missing));
        ((EditText) form.findViewById(R.id.fragment_observation_create_new_input_count_input)).setText("1");
        // With a count but the age spinner untouched, the form asks for the age that this species
        // requires.
        click(form, R.id.fragment_observation_create_new_button);
        shows(form, form.getString(R.string.observation_create_new_input_age_missing));

        form = form(55.60, 13.00); // Malmö
        fill(form, "1");
        click(form, R.id.fragment_observation_create_new_button);
        shows(form, "Du er uden for Danmarks grænse");
        // A refused form stores nothing.
        assertTrue(db.getOfflineObservations().isEmpty());

        // A fix abroad on the location screen gives the same dialog and does not reach the map.
        ObservationCreateNewLocationActivity location = Robolectric.buildActivity(ObservationCreateNewLocationActivity.class).setup().get();
        // The tutorial dialog comes up before the fix is fed in.
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 5);
        gps(55.60, 13.00, 12);
        shows(location, "Du er uden for Danmarks grænse");
        // The continue button's wrapper stays hidden after a fix abroad.
        assertEquals(View.GONE, location.findViewById(R.id.fragment_observation_create_new_location_button_wrapper).getVisibility());
    }

    @Test
    public void aFormHandedNoAccuracySavesTheObservation() throws Exception {
        startMainMenuAndGrantLocation();
        // Starts from the normal form intent and drops only the accuracy.
        Intent intent = form(55.79, 12.57).getIntent();
        intent.removeExtra("INTENT_ACCURACY");
        ObservationCreateNewActivity form = Robolectric.buildActivity(ObservationCreateNewActivity.class, intent).setup().get();
        fill(form, "1");
        click(form, R.id.fragment_observation_create_new_button);
        // The missing accuracy is stored as "0".
        assertEquals("0", db.getOfflineObservations().get(0).getAccuracy());
    }

    @Test
    public void withNoLocationsStoredYetTheLocationScreenGoesOnAndTheObservationIsSaved() throws Exception {
        startMainMenuAndGrantLocation();
        login();
        db.getWritableDatabase().delete("lokaliteter", null, null); // as before the first data update
        ObservationCreateNewLocationActivity location = Robolectric.buildActivity(ObservationCreateNewLocationActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        gps(55.7930, 12.5705, 12);
        // Continue becomes available even when there is no stored location to select.
        waitFor(() -> location.findViewById(R.id.fragment_observation_create_new_location_button_wrapper).isShown(), 5);
        click(location, R.id.fragment_observation_create_new_location_button);
        // The species is added by hand, as the search would hand it on.
        Intent next = shadow(location).getNextStartedActivity().putExtra("INTENT_SPECIES", new Species(101, "Solsort", 1, 1, 1));
        ObservationCreateNewActivity form = Robolectric.buildActivity(ObservationCreateNewActivity.class, next).setup().get();
        fill(form, "1");
        click(form, R.id.fragment_observation_create_new_button);
        // With no location stored, the row keeps -1 as its location id.
        assertEquals(-1, db.getOfflineObservations().get(0).getObservationLocationId());
    }

    /** The main menu asks for the location permission at the start; the user grants it. */
    private MainActivity startMainMenuAndGrantLocation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        grantAsked(main);
        return main;
    }

    /**
     * Answers the activity's last permission request as fully granted, both in the shadow
     * application's permissions and through onRequestPermissionsResult, so later permission checks
     * and the callback both see the grant.
     */
    private static void grantAsked(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadow(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        for (int i = 0; i < granted.length; i++) granted[i] = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /**
     * The location screen: tutorial, a GPS fix, the nearest location from the camera's idle event; optionally the
     * date picker (two days back) and the map type; continue opens the species search.
     */
    private Intent locationScreen(Intent intent, boolean pickDateAndMapType) throws Exception {
        ObservationCreateNewLocationActivity location = Robolectric.buildActivity(ObservationCreateNewLocationActivity.class, intent).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 5);
        shows(location, location.getString(R.string.observation_create_new_tutorial_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        gps(55.7930, 12.5705, 12);
        Spinner places = location.findViewById(R.id.fragment_observation_create_new_location_selection);
        // Selecting id 1 shows that the nearest stored location was chosen from the fix.
        waitFor(() -> ((ObservationLocation) places.getSelectedItem()).getId() == 1, 5);
        shows(location, "Jægersborg Dyrehave");
        if (pickDateAndMapType) {
            View date = location.findViewById(R.id.fragment_observation_create_new_location_date_selection);
            // A bare ACTION_UP touch, not a click, opens the date picker.
            date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar day = daysAgo(2);
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
            // The pattern formats the same Calendar three times: zero-padded day, zero-padded
            // month and four-digit year, joined by dashes.
            shows(location, String.format("%1$td-%1$tm-%1$tY", day));
            click(location, R.id.fragment_observation_create_new_map_type);
            // Item 1 of the map type list is the satellite map.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            assertEquals(location.getString(R.string.where_am_i_map_satellit),
                    ((TextView) location.findViewById(R.id.fragment_observation_create_new_map_type)).getText().toString());
        }
        click(location, R.id.fragment_observation_create_new_location_button);
        return shadow(location).getNextStartedActivity();
    }

    /** The species search: filter "sols", pick Solsort; returns the form it opens. */
    private ObservationCreateNewActivity speciesForm(Intent intent) throws Exception {
        ObservationCreateNewSearchSpeciesActivity search = Robolectric.buildActivity(ObservationCreateNewSearchSpeciesActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.fragment_observations_create_new_search_input)).setText("sols");
        ListView hits = search.findViewById(R.id.fragment_observations_create_new_search_list_view);
        // Waits until the "sols" filter leaves a single hit.
        waitFor(() -> hits.getCount() == 1, 5);
        hits.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(ObservationCreateNewActivity.class, shadow(search).getNextStartedActivity()).setup().get();
    }

    /** The form as the location screen and species search hand it on (Solsort: age required). */
    private ObservationCreateNewActivity form(double latitude, double longitude) {
        // Mirrors the extras the location screen and search hand on, with a fixed location and
        // accuracy 12; only the coordinates vary, so a position abroad can be paired with a
        // location in Denmark.
        Intent intent = new Intent(app, ObservationCreateNewActivity.class)
                .putExtra("INTENT_SPECIES", new Species(101, "Solsort", 1, 1, 1))
                .putExtra("INTENT_OBS_LOCATION", new ObservationLocation(1, "Jægersborg Dyrehave", 55.7925, 12.57))
                .putExtra("INTENT_LATITUDE", latitude).putExtra("INTENT_LONGITUDE", longitude)
                .putExtra("INTENT_ACCURACY", 12f).putExtra("INTENT_DATE", new Date());
        return Robolectric.buildActivity(ObservationCreateNewActivity.class, intent).setup().get();
    }

    /**
     * Sets the count, the second age entry and the comment "Set i haven", which the sync test
     * later uses to find its reports on the server.
     */
    private static void fill(ObservationCreateNewActivity form, String count) throws Exception {
        // Waits until the form shows the chosen species before typing.
        shows(form, "Du har set: Solsort");
        ((EditText) form.findViewById(R.id.fragment_observation_create_new_input_count_input)).setText(count);
        ((Spinner) form.findViewById(R.id.fragment_observation_create_new_input_age)).setSelection(1);
        ((EditText) form.findViewById(R.id.fragment_observation_create_new_input_comment)).setText("Set i haven");
    }

    /** The crop screen the form opened crops; its answer (request code 203) shows the photo in the form. */
    private static Uri crop(ObservationCreateNewActivity form) throws Exception {
        ShadowActivity.IntentForResult started = shadow(form).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        // Presses the crop screen's button1 to crop and finish.
        click(crop, android.R.id.button1);
        // The crop screen's result code and intent are relayed to the form under the intent the
        // form started.
        shadow(form).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals(View.VISIBLE, form.findViewById(R.id.fragment_observation_create_new_input_image).getVisibility());
        // The crop result extra holds the uri of the cropped file.
        Uri cropped = shadowOf(crop).getResultIntent().getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
        assertNotNull(cropped);
        return cropped;
    }

    /** Waits until the activity (or its dialog) shows the text. */
    private static void shows(Activity activity, String text) throws Exception {
        waitFor(() -> screen(activity).contains(text), 5);
    }

    /**
     * Moves back in place, rolling over month and year, so two days back from the 1st lands on the
     * second-to-last day of the previous month.
     */
    private static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return day;
    }

    /**
     * A minimal ResolveInfo with package and activity names, enough for the shadow package manager
     * to resolve the intent to an app.
     */
    private static ResolveInfo app(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        return info;
    }

    /** A photo in the gallery app, handed over as a file uri. */
    private Uri picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // The file name is fixed, so each call overwrites the previous picture.
        File file = new File(app.getCacheDir(), "galleri.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

}
