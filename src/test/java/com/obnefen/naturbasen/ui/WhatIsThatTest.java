/*
 * Robolectric tests of the photo flow that sends an unknown find as an untagged observation. A
 * photo comes from a camera app writing into the offered file or from a gallery-like app, is
 * cropped, and is then sent with a precise fix in Denmark, a species group and a comment. The sent
 * observation is stored locally and synced to the stub server with its picture. send, photo and
 * submit drive the screens through shadows and feed each activity result back by hand. stored()
 * and allSent() check the server's copy and the local sync state.
 */
package com.obnefen.naturbasen.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.model.SpeciesGroup;
import com.obnefen.naturbasen.model.UntaggedObservation;
import com.obnefen.naturbasen.network.ObservationSyncer;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Bitmap encoding real, so crops and the retry test produce actual JPEG
 * bytes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhatIsThatTest extends AppTest {

    private static final String AUTH = "dGVzdGJydWdlcg==;bmF0dXIxMjM="; // base64(testbruger);base64(natur123)
    /**
     * Read once when the class loads, from a path relative to the working directory; if the file
     * is missing, read throws and every test in the class fails.
     */
    private static final byte[] PHOTO = read("stubs/server/data/images/foto.png");

    private Application app;

    @Before
    public void freshAppWithGpsAndPermissions() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Location, camera and storage permissions are granted and the GPS provider is enabled
        // before each test, ahead of any activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void twoPhotosAreSentAndReachTheServerWithTheirPictures() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        login();

        // a camera app writing into the offered file, then a gallery-like app answering with a picture
        main = Robolectric.buildActivity(MainActivity.class, send(main.get(), true, "Fugle", "Brun fugl ved søen")).setup();
        // The first return after sending shows the what-is-that message in a dialog.
        assertTrue(screen(main.get()).contains(app.getString(R.string.what_is_that_message)));
        ShadowDialog.getLatestDialog().dismiss();
        main.pause().resume(); // the message shows once
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Each observation, and its picture, must reach the server before the next one is made.
        waitFor(() -> allSent(), 20);
        // The second photo comes from the gallery-like app, with group "Ved ikke" and no comment.
        main = Robolectric.buildActivity(MainActivity.class, send(main.get(), false, "Ved ikke", "")).setup();
        waitFor(() -> allSent(), 20);

        // on the server: both observations, each with its cropped JPEG (not the placeholder PNG)
        List<UntaggedObservation> mine = NaturApplication.getInstance().getDbHelper().getAllUntaggedObservations();
        assertEquals(2, mine.size());
        for (UntaggedObservation o : mine) {
            JsonObject stored = stored(o.getId());
            assertTrue(stored.get("pictureUploaded").getAsBoolean());
            assertEquals(1, stored.get("LokalitetID").getAsInt()); // the nearest location
            // The observation with a comment was sent with group "Fugle" and has group id 1; the
            // one sent with "Ved ikke" has -1.
            assertEquals(o.getComment().isEmpty() ? -1 : 1, stored.get("ArtsGruppeId").getAsInt());
            byte[] picture = request("GET", "/untaggedImage/" + o.getImageURL(), null);
            // The first two bytes form 0xFFD8, the JPEG start-of-image marker, so the server holds
            // the cropped JPEG rather than the PNG.
            assertEquals(0xFFD8, ((picture[0] & 0xFF) << 8) | (picture[1] & 0xFF));
        }

        // my observations lists both as untagged rows
        String rows = screen(Robolectric.buildActivity(ObservationListActivity.class).setup().get());
        // Rows are matched as two spaces plus the untagged title, and exactly two must be present.
        assertEquals(2, rows.lines().filter(l -> l.equals("  " + app.getString(R.string.observation_my_list_what_it_that_title))).count());
    }

    @Test
    public void sendingNeedsAPreciseFixInDenmarkAndAGroup() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        login();
        // Started directly rather than from the menu, because only the fix and group checks are
        // under test.
        WhatIsThatActivity activity = Robolectric.buildActivity(WhatIsThatActivity.class).setup().get();
        View submit = activity.findViewById(R.id.fragment_what_is_that_submit);

        gps(52.52, 13.40, 20); // Berlin
        assertTrue(screen(activity).contains("Du er uden for Danmarks grænse"));
        // Accuracy 800 is too coarse and hides the submit button; 20 shows it again.
        gps(55.7930, 12.5690, 800); // too coarse
        assertEquals(View.GONE, submit.getVisibility());
        gps(55.7940, 12.5690, 20);
        assertEquals(View.VISIBLE, submit.getVisibility());

        submit.performClick(); // the group is still "not picked"
        assertTrue(screen(activity).contains(app.getString(R.string.what_is_that_missing_species_text)));
        // A send without a group stores nothing and starts no activity.
        assertTrue(NaturApplication.getInstance().getDbHelper().getAllUntaggedObservations().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedPictureUploadIsRetriedByTheNextSync() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        login();
        File photo = new File(app.getFilesDir(), "proev.jpeg");
        photo.createNewFile(); // empty: the server refuses it
        // A row already waiting for sync, with the empty file as its picture.
        NaturApplication.getInstance().getDbHelper().insertUntaggedObservation(new UntaggedObservation("-1", photo.getName(),
                55.79, 12.57, "20", true, FormatHelper.paresDateToServerFormat(Calendar.getInstance()), AUTH, 1, "Prøv igen", false, 1, false));

        // Resuming the main screen runs a sync.
        main.pause().resume();
        waitFor(() -> ShadowLog.getLogsForTag(ObservationSyncer.TAG).stream().anyMatch(l -> l.msg.startsWith("Error uploading picture")), 20);
        UntaggedObservation sent = NaturApplication.getInstance().getDbHelper().getAllUntaggedObservations().get(0);
        // The observation itself was sent, so it is no longer offline, but its picture is not
        // uploaded.
        assertFalse(sent.isOffline() || sent.isPictureUploaded());
        assertEquals("Prøv igen", stored(sent.getId()).get("Kommentar").getAsString());
        assertFalse(stored(sent.getId()).get("pictureUploaded").getAsBoolean());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 32 by 32 JPEG at quality 90 replaces the empty file, so the next sync can upload
        // it.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(photo.toPath(), jpeg.toByteArray());
        main.pause().resume();
        // The retry sends only the picture; the server then serves back the same bytes under a
        // name built from the observation id.
        waitFor(() -> allSent(), 20);
        assertTrue(stored(sent.getId()).get("pictureUploaded").getAsBoolean());
        assertArrayEquals(jpeg.toByteArray(), request("GET", "/untaggedImage/untaggedObs" + sent.getId() + "foto.jpg", null));
        // The local photo file is deleted once the upload succeeds.
        assertFalse(photo.exists());
    }

    @Test
    public void aPhotoIsSentBeforeTheFirstUpdateBroughtLocationsAndKeptWhenTheScreenTurns() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        login();
        // With no locations there is nothing to be nearest to.
        NaturApplication.getInstance().getDbHelper().deleteAllFromLokaliteter(); // as before the first data update
        ActivityController<WhatIsThatActivity> controller = Robolectric.buildActivity(WhatIsThatActivity.class).setup();
        // A camera answer with no Uri, delivered after the screen turned.
        photo(controller, true, new Intent(), true); // a camera app answering with an intent without a Uri
        controller.recreate();
        WhatIsThatActivity activity = controller.get();
        // After recreation the activity holds two fragments, and the what-is-that fragment is
        // visible again.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(WhatIsThatFragment.TAG).isVisible());

        submit(activity, "Fugle", "");
        UntaggedObservation saved = NaturApplication.getInstance().getDbHelper().getAllUntaggedObservations().get(0);
        // Without locations the observation is saved with location id -1, and its cropped file is
        // not empty.
        assertEquals(-1, saved.getLocationId());
        assertTrue(new File(app.getFilesDir(), saved.getImageURL()).length() > 0); // the cropped photo
    }

    /** From the main menu: photo, crop, a fix in Denmark, group, comment, send. */
    private Intent send(MainActivity main, boolean camera, String group, String comment) throws Exception {
        click(main, R.id.fragment_main_menu_what_is_that);
        ActivityController<WhatIsThatActivity> controller = Robolectric.buildActivity(WhatIsThatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        WhatIsThatActivity activity = controller.get();
        // The photo step starts only once the login check dialog has gone.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("verifyLoginDialog") == null, 10);
        photo(controller, camera, null, false);
        return submit(activity, group, comment);
    }

    /** A camera app writing into the offered file and answering cameraAnswer, or a gallery-like app; then the crop. */
    private void photo(ActivityController<WhatIsThatActivity> controller, boolean camera, Intent cameraAnswer, boolean turn) throws Exception {
        WhatIsThatActivity activity = controller.get();
        click(activity, R.id.what_is_that_take_photo_btn);
        // The camera intent is started asynchronously, so the test waits until a
        // started-for-result intent is pending.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5);
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Intent answer = cameraAnswer;
        if (camera) {
            // Like a camera app, the test writes the photo into the Uri passed as EXTRA_OUTPUT.
            write(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        } else {
            File picked = new File(app.getCacheDir(), "valgt.png");
            write(Uri.fromFile(picked));
            // Like a gallery-like app, the test answers with the picked file's Uri as the intent
            // data.
            answer = new Intent().setData(Uri.fromFile(picked));
        }
        // Pausing before delivering the result mirrors the app returning from another activity.
        controller.pause();
        if (turn) { // the screen turned while the camera app was open
            // After a turn the old instance is gone, so the result goes to the new instance's
            // registry under the original request code.
            controller.recreate().get().getActivityResultRegistry().dispatchResult(capture.requestCode, Activity.RESULT_OK, answer);
        } else {
            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, answer);
        }
        controller.resume();

        // A successful photo result starts the crop activity for result.
        IntentForResult crop = shadowOf(controller.get()).getNextStartedActivityForResult();
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        // button1 confirms the crop, and the cropper's result code and intent are passed back
        // below.
        click(cropper.get(), android.R.id.button1);
        controller.pause();
        shadowOf(controller.get()).receiveResult(crop.intent, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        controller.resume();
    }

    /** A fix in Denmark, group, comment, send. */
    private Intent submit(WhatIsThatActivity activity, String group, String comment) {
        // A precise fix in Denmark, so the submit button is shown.
        gps(55.7930, 12.5690, 20);
        Spinner groups = activity.findViewById(R.id.fragment_what_is_that_species_group_spinner);
        for (int i = 0; i < groups.getCount(); i++) {
            // Groups are matched by their app name; if two matched, the later one would stay
            // selected.
            if (((SpeciesGroup) groups.getItemAtPosition(i)).getAppName().equals(group)) groups.setSelection(i);
        }
        ((EditText) activity.findViewById(R.id.fragment_what_is_that_comment)).setText(comment);
        click(activity, R.id.fragment_what_is_that_submit);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Sending always leads back to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static boolean allSent() {
        // allMatch is true on an empty list, so this holds at once when nothing is stored.
        return NaturApplication.getInstance().getDbHelper().getAllUntaggedObservations().stream()
                .allMatch(o -> !o.isOffline() && o.isPictureUploaded());
    }

    private void write(Uri uri) throws Exception {
        // The content resolver opens both the file Uri from the camera intent and a plain file
        // Uri.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(PHOTO);
        }
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's copy of my untagged observation with this id. */
    private static JsonObject stored(String id) throws Exception {
        // The whole list is fetched on each call and compared by Id as a string; an absent id
        // fails with an AssertionError.
        for (JsonElement e : JsonParser.parseString(new String(request("GET", "/untaggedObservations/", null), "UTF-8")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("Id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError("not on the server: " + id);
    }
}
