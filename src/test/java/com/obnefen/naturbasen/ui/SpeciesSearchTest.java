/*
 * Robolectric tests of species search from the main menu. Typed text filters a ListView of matches
 * from the local species table, and picking a match starts the details screen with the species id.
 * With an empty input the screen shows earlier picks in a RecyclerView, newest first. pick()
 * types, waits for exactly one match, clicks it and returns the id extra. The last test drives
 * SearchHistoryHelper directly, with no activity.
 */
package com.obnefen.naturbasen.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.SearchHistoryHelper;
import com.obnefen.naturbasen.model.SearchHistory;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: species search from the main menu, its name matching and its history. */
public class SpeciesSearchTest extends AppTest {

    /**
     * Set by startLoggedIn and used by openSearch; it stays null in the history test, which calls
     * neither.
     */
    private MainActivity main;

    @Test
    public void findsSpeciesByNameAndLatinNameAndKeepsThePicksNewestFirst() throws Exception {
        // Login happens per test rather than in a @Before, so the history test runs without
        // starting any activity.
        startLoggedIn();
        // Lower-case "solsort" finds "Solsort", so matching ignores case.
        assertEquals("101", pick(openSearch(), "solsort", "Solsort"));
        // "Buteo" matches only by Latin name, giving Musvåge's id 102.
        assertEquals("102", pick(openSearch(), "Buteo", "Musvåge"));

        ObservationCreateNewSearchSpeciesActivity search = openSearch();
        // A freshly opened search with empty input shows the history of picks.
        String history = screen(search);
        // Musvåge, picked second, is listed above Solsort.
        assertTrue(history, history.indexOf("Musvåge") < history.indexOf("Solsort"));
        RecyclerView rows = search.findViewById(R.id.fragment_observations_create_new_search_recycler_view);
        waitFor(() -> rows.getChildCount() > 0, 10);
        rows.getChildAt(0).performClick();
        // The first history row is the newest pick, so its click opens Musvåge's details.
        assertEquals("102", shadow(search).getNextStartedActivity().getStringExtra("INTENT_SPECIES_ID"));
    }

    @Test
    public void nameMatchIgnoresHyphensAndUnmatchedTextShowsNoResult() throws Exception {
        startLoggedIn();
        // A name with a hyphen (the seed has none)
        NaturApplication.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "INSERT INTO arter (_id, Navn, LatinskNavn) VALUES (?, ?, ?)",
                new Object[]{990, "Sort-hvid fluesnapper", "Ficedula hypoleuca"});
        ObservationCreateNewSearchSpeciesActivity search = openSearch();
        // The typed "sorthvid" has no hyphen but still finds "Sort-hvid fluesnapper", so hyphens
        // are ignored when matching.
        assertEquals("990", pick(search, "sorthvid", "Sort-hvid fluesnapper"));

        EditText input = search.findViewById(R.id.fragment_observations_create_new_search_input);
        input.setText("xyz");
        waitFor(() -> screen(search).contains("Ingen arter fundet."), 10);

        input.setText("");
        // Clearing the input removes the no-result message and the history list is visible again.
        waitFor(() -> !screen(search).contains("Ingen arter fundet."), 10);
        assertEquals(View.VISIBLE, search.findViewById(R.id.fragment_observations_create_new_search_recycler_view).getVisibility());
    }

    @Test
    public void historyKeepsTheNewest20SpeciesEachOnce() {
        long now = System.currentTimeMillis(); // newer than the picks of earlier tests (the helper outlives a test)
        for (int i = 1; i <= 21; i++) {
            // Ids 2001 to 2021 with rising times: 21 picks, one more than the history keeps.
            SearchHistoryHelper.addItemToCurrentHistory(2000 + i, now + i);
        }
        // Picking 2005 again with the newest time moves it to the front instead of listing it
        // twice.
        SearchHistoryHelper.addItemToCurrentHistory(2005, now + 22);

        List<Integer> ids = new ArrayList<>();
        for (SearchHistory.Item item : SearchHistoryHelper.currentHistory().getItems()) {
            ids.add(item.getId());
        }
        List<Integer> expected = new ArrayList<>();
        expected.add(2005);
        for (int i = 21; i >= 2; i--) {
            // The expected order is 2005, then 2021 down to 2006, then 2004 down to 2002: 1 + 16 +
            // 3 = 20 entries.
            if (i != 5) expected.add(2000 + i);
        }
        assertEquals(expected, ids); // the oldest (2001) dropped, the earlier pick of 2005 too
    }

    private void startLoggedIn() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        login();
    }

    private ObservationCreateNewSearchSpeciesActivity openSearch() {
        click(main, R.id.fragment_main_menu_search);
        // Built from the started intent, so each call opens a new search screen from the same main
        // screen.
        return Robolectric.buildActivity(ObservationCreateNewSearchSpeciesActivity.class,
                shadow(main).getNextStartedActivity()).setup().get();
    }

    /** Types the text, expects the one species it finds and picks it; gives the id the details screen is opened with. */
    private static String pick(ObservationCreateNewSearchSpeciesActivity search, String text, String found) throws Exception {
        ListView list = search.findViewById(R.id.fragment_observations_create_new_search_list_view);
        ((EditText) search.findViewById(R.id.fragment_observations_create_new_search_input)).setText(text);
        // Both counts must be 1: the adapter has the single match and its row is laid out, so
        // getChildAt(0) below is not null.
        waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1, 10);
        assertTrue(screen(search).contains(found));
        // The click passes the adapter's item id, as a real tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        return shadow(search).getNextStartedActivity().getStringExtra("INTENT_SPECIES_ID");
    }
}
