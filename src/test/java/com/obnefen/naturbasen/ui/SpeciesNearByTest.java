/*
 * Robolectric tests of the species-near screen opened from the main menu. Each test starts
 * MainActivity, waits for loading, logs in and grants fine location before opening
 * SpeciesNearByListActivity from the intent the menu click started. Positions come from gps calls
 * and filters change by spinner index. The checks cover both the rows shown and the query strings
 * the app sent, which queries() reads back from Retrofit's log lines. Answers arrive
 * asynchronously, so every check polls with waitFor or waitForRows instead of reading the screen
 * once.
 */
package com.obnefen.naturbasen.ui;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the species reported near the user ("Observationer" on the main menu), with its filters. */
public class SpeciesNearByTest extends AppTest {

    /**
     * The message shown when a request returns no species; tests wait on it to know an empty
     * answer has arrived.
     */
    private static final String NONE_FOUND = "Der blev ikke fundet nogen observationer.";

    private MainActivity main;

    @Before
    public void startLoggedIn() throws Exception {
        // main is kept so open() can click its menu again, including a second time within one
        // test.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        login();
        // The permission is granted before any test opens the species screen, so that screen
        // already finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void speciesNearAPositionInDenmarkChangeWithTheFilters() throws Exception {
        SpeciesNearByListActivity near = open();
        gps(55.79, 12.57, 5); // Jægersborg Dyrehave
        RecyclerView list = waitForRows(near, "Solsort", "Musvåge", "Rådyr"); // the server's order, not the alphabet's
        ImageView photo = list.getChildAt(0).findViewById(R.id.row_species_nearby_image_image);
        waitTimed(() -> photo.getDrawable() != null); // Picasso hands over after a delay
        // The first row's text reads common name, Latin name and photo credit, each on its own
        // line indented by two spaces.
        assertTrue(screen(near).contains("Solsort\n  Turdus merula\n  Foto: Anne Holm\n"));

        select(near, R.id.fragment_species_list_view_select_radius, 2); // 300 m
        // At the smaller radius only one species is left, so the first row is the one that is
        // clicked.
        waitForRows(near, "Rådyr").getChildAt(0).performClick();
        // The details screen gets the species id as a string extra.
        assertEquals("105", shadow(near).getNextStartedActivity().getStringExtra("INTENT_SPECIES_ID"));

        // With a 300 m radius and the bird group there is nothing left, hence the message below.
        select(near, R.id.fragment_species_list_view_select_species, 1); // birds
        waitFor(() -> screen(near).contains(NONE_FOUND), 10);
        // The lookup of the listed ids, for no ids
        assertTrue(NaturApplication.getInstance().getDbHelper().orderedLookupInSpeciesByIds(new ArrayList<>()).isEmpty());
    }

    @Test
    public void filtersAreStoredAndSentAsTheServerReadsThem() throws Exception {
        SpeciesNearByListActivity near = open();
        gps(56.23, 10.55, 5); // Mols Bjerge
        RecyclerView list = waitForRows(near, "Pindsvin", "Citronsommerfugl");
        // With no photos the rows use the plain row layout, which is why waitForRows falls back to
        // a second text id.
        assertNull(list.findViewById(R.id.row_species_nearby_image_image)); // no photos: text rows
        // Defaults: radius is sent in metres (5000) and the day span is 14.
        assertEquals("lat=56.23&lng=10.55&radius=5000&daysDelta=14&type=0", lastQuery());

        // Day index 1 is later sent as daysDelta=3 and shown as "3 dage".
        select(near, R.id.fragment_species_list_view_select_delta_day, 1);
        waitForRows(near, "Pindsvin");
        select(near, R.id.fragment_species_list_view_select_radius, 5);
        // The row list stays the same after this change, so waitForRows alone could pass before
        // the new request; waiting for the query first makes the row check below belong to the new
        // answer.
        waitFor(() -> lastQuery().contains("radius=1000"), 10);
        waitForRows(near, "Pindsvin");
        select(near, R.id.fragment_species_list_view_select_species, 13); // sent as the group's name, not its label
        waitFor(() -> screen(near).contains(NONE_FOUND), 10);
        // The radius index 5 gave 1000 and the day index 1 gave 3, so both earlier choices are
        // still in force.
        assertEquals("lat=56.23&lng=10.55&radius=1000&daysDelta=3&type=Karplanter", lastQuery());

        // Reopened, the screen asks with the stored choices (for the last fix, still fresh)
        int sent = queries().size();
        SpeciesNearByListActivity again = open();
        waitFor(() -> screen(again).contains(NONE_FOUND), 10);
        // Exactly one new request shows that reopening asks once, without a new gps fix.
        assertEquals(sent + 1, queries().size());
        assertEquals("lat=56.23&lng=10.55&radius=1000&daysDelta=3&type=Karplanter", lastQuery());
        // The screen text is the failure message, so a mismatch shows what the spinners actually
        // display.
        assertTrue(screen(again), screen(again).contains("3 dage\n  1 km\n  Blomster, træer og buske\n"));
    }

    @Test
    public void aFixAbroadAndFailedRequestsShowTheirMessages() throws Exception {
        SpeciesNearByListActivity near = open();
        gps(52.52, 13.40, 5); // Berlin
        // Outside Denmark the filters are hidden and nothing is requested, so lastQuery falls back
        // to "".
        assertTrue(screen(near).contains("Du er uden for Danmarks grænse"));
        assertEquals(View.GONE, near.findViewById(R.id.fragment_species_list_view_filter_wrapper).getVisibility());
        assertEquals("", lastQuery());

        gps(55.79, 12.57, 5);
        waitForRows(near, "Solsort", "Musvåge", "Rådyr");
        // With the server gone, the request triggered by the next filter change fails and shows
        // the generic error.
        server.stop();
        select(near, R.id.fragment_species_list_view_select_delta_day, 2);
        waitFor(() -> screen(near).contains("Der skete en fejl. Prøv igen."), 10);

        // A null active network stands for no connection; the error button retries and now hits
        // that check.
        shadowOf((ConnectivityManager) near.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(near, R.id.view_status_error_button);
        waitFor(() -> screen(near).contains("Det kræver en netværksforbindelse."), 10);

        LocationManager locations = (LocationManager) near.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off, so the next retry cannot get a position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(near, R.id.view_status_error_button);
        waitFor(() -> screen(near).contains("Din position kan ikke findes. Slå placeringstjenester til."), 10);
    }

    private SpeciesNearByListActivity open() {
        click(main, R.id.fragment_main_menu_observations);
        // The activity is built from the intent the menu started, so any extras the menu set reach
        // it.
        return Robolectric.buildActivity(SpeciesNearByListActivity.class, shadow(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Positions follow each spinner's entry order, not the values sent to the server.
     */
    private static void select(SpeciesNearByListActivity near, int spinner, int position) {
        ((Spinner) near.findViewById(spinner)).setSelection(position);
    }

    /** Waits until the list shows these species, in this order. */
    private static RecyclerView waitForRows(SpeciesNearByListActivity near, String... names) throws Exception {
        RecyclerView list = near.findViewById(R.id.fragment_species_recycler_view);
        waitFor(() -> {
            List<String> shown = new ArrayList<>();
            // A hidden list counts as showing no rows; only children currently laid out are read.
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                // Photo rows and plain rows keep the name in different views, and one of the two
                // is always present here.
                TextView name = list.getChildAt(i).findViewById(R.id.row_species_nearby_image_top_text);
                if (name == null) name = list.getChildAt(i).findViewById(R.id.row_default_arrow_top_text);
                shown.add(name.getText().toString());
            }
            // The comparison is exact, so an extra row, a missing row or a different order keeps
            // the wait going.
            return shown.equals(Arrays.asList(names));
        }, 10);
        return list;
    }

    /** The queries of the species-near requests the app sent, as its Retrofit log gives them. */
    private static List<String> queries() {
        List<String> queries = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit")) {
            if (item.msg.startsWith("---> HTTP GET") && item.msg.contains("/arterNear?")) {
                queries.add(item.msg.substring(item.msg.indexOf('?') + 1));
            }
        }
        return queries;
    }

    private static String lastQuery() {
        List<String> queries = queries();
        // An empty string, not null, when nothing was sent, which the test abroad asserts.
        return queries.isEmpty() ? "" : queries.get(queries.size() - 1);
    }
}
