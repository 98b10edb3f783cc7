/*
 * Tests of what the app does at start. The first MainActivity setup fetches reference data from
 * the stub server: ages, genders, activities and species groups go into preferences, and species
 * and locations go into the database. An update that fails because the server is down stays
 * pending and runs on a later resume. Offline observations are uploaded at start, and the database
 * import methods are checked for species without texts and for duplicate rows. requested() looks
 * for a GET of a given path and query in Retrofit's log.
 */
package com.obnefen.naturbasen.ui;

import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import naturserver.NatureServer;

import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The start: the reference data update and the sync of offline observations. */
public class StartUpdateTest extends AppTest {

    @Test
    public void firstStartStoresTheReferenceDataFromTheServer() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        // The age code "1k" resolves to its display text from the fetched data.
        assertEquals("1. kalenderår", prefs.getAgeWithCode("1k").getText());
        assertEquals(3, prefs.getSpeciesGenders(1).size());
        assertEquals(6, prefs.getSpeciesActivities(1).size());
        assertEquals("Ukendt padde", prefs.getSpeciesGroup(3).getUnknownSpeciesName());
        DatabaseHelper db = NaturApplication.getInstance().getDbHelper();
        // 17 species are in the stub data, and one of them is found by name with its Latin name.
        assertEquals(17, db.getAllSpeciesArray().size());
        assertEquals("Turdus merula", db.searchInSpeciesByNameToArray("solsort").get(0).getLatinName());
        assertEquals("Amager Fælled", db.searchInLocationsById(2).getName());
        // Both lists are read page by page until the server has no more.
        assertTrue(requested("/lokaliteter/?start=100&limit=100"));
        assertTrue(requested("/arter/?start=100&limit=100"));
    }

    @Test
    public void updateFailedForWantOfTheServerIsDoneAtTheNextStart() throws Exception {
        server.stop();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        // With the server down the update stays pending and no species are stored, so the highest
        // species id is 0.
        assertTrue(PreferencesHelper.getInstance().shouldUpdateSpecies());
        assertEquals(0, NaturApplication.getInstance().getDbHelper().getMaxArtsId());

        // Restarted on port 8090, where the app sends its requests.
        server = NatureServer.start(8090);
        // Pause and resume on the same activity trigger the pending update without building a new
        // activity.
        main.pause().resume();
        waitUntilLoaded();
        assertFalse(PreferencesHelper.getInstance().shouldUpdateSpecies());
        assertEquals(17, NaturApplication.getInstance().getDbHelper().getAllSpeciesArray().size());
        // Done now, so a further start has nothing to update and shows no update dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        main.pause().resume();
        waitUntilLoaded();
        // An unchanged dialog count shows that no update dialog opened on the third start.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void startUploadsTheOfflineObservations() throws Exception {
        // The database is awaited without an activity, so the observation can be stored before the
        // start that uploads it.
        waitFor(() -> !NaturApplication.getInstance().isDatabaseNotLoaded(), 60);
        // Logging in through UserHelper gives the upload credentials without the login screen.
        UserHelper.getInstance().login(UserHelper.getInstance().buildAuthHeader("testbruger", "natur123"), "testbruger");
        String now = FormatHelper.paresDateToServerFormat(Calendar.getInstance());
        DatabaseHelper db = NaturApplication.getInstance().getDbHelper();
        // Stored locally before MainActivity starts, so that start finds it among the offline
        // observations.
        db.insertObservation(new Observation(-1, "-", "-", "ad", "1", 103, false, null, "", null, "Ved åen", 2,
                55.66, 12.58, "10", false, true, now, now, now, null, 0, null, null, false));

        Robolectric.buildActivity(MainActivity.class).setup();
        // The offline list empties once the upload succeeds.
        waitFor(() -> db.getOfflineObservations().isEmpty(), 20);
        // After the upload the row is found under 1017, the id it now holds, with its comment and
        // no offline flag.
        Observation uploaded = db.searchInObservationsById(1017);
        assertEquals("Ved åen", uploaded.getComment());
        assertFalse(uploaded.isOffline());
    }

    @Test
    public void importsStoreSpeciesWithoutTextsAndPassOnTheirFailures() throws Exception {
        waitFor(() -> !NaturApplication.getInstance().isDatabaseNotLoaded(), 60);
        DatabaseHelper db = NaturApplication.getInstance().getDbHelper();
        Species noTexts = new Species(990, "Sort-hvid fluesnapper", 1, 1, 1); // latin name and texts null
        db.insertArrayIntoSpecies(Collections.singletonList(noTexts));
        // A species with null Latin name and texts is stored and found by part of its name.
        assertEquals("Sort-hvid fluesnapper", db.searchInSpeciesByNameToArray("fluesnapper").get(0).getName());

        Species twice = new Species(991, "Broget fluesnapper", 1, 1, 1);
        // The same species twice in one list makes the import throw; locations behave the same
        // way.
        assertThrows(RuntimeException.class, () -> db.insertArrayIntoSpecies(Arrays.asList(twice, twice)));
        ObservationLocation location = new ObservationLocation(990, "Ved åen", 55.66, 12.58);
        assertThrows(RuntimeException.class, () -> db.insertArrayIntoObservationLocation(Arrays.asList(location, location)));
        // After both failures no transaction is left open on the writable database.
        assertFalse(db.getWritableDatabase().inTransaction());
    }

    private static boolean requested(String path) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Retrofit");
        // The prefix includes host, port, path and query, so the query must match in the order the
        // app writes it.
        return logs.stream().anyMatch(item -> item.msg.startsWith("---> HTTP GET http://localhost:8090" + path));
    }
}
