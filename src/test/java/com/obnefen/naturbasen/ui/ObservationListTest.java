/*
 * Exercises the own-observation list, its detail screens and the delete rules under Robolectric,
 * against the test server's seeded data for testbruger. Tests change server state directly with
 * post and call, as another device would. They then drive the app with a pull, the update menu, or
 * a new MainActivity whose sync sends pending deletes. rows reads each list row back with a mark
 * for its icon, and started drains the started-activity queue for one class. waitForLoad,
 * serverWaitFor and downloaded decide when a load has finished, the last by scanning Retrofit's
 * log lines.
 */
package com.obnefen.naturbasen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.model.Observation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ObservationListTest extends AppTest {

    /**
     * The L suffix makes daysAgo * DAY in date a long product. In int arithmetic, 25 days would
     * already overflow: 25 * 86,400,000 = 2,160,000,000, which is more than 2,147,483,647.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void myObservationsListsOwnServerObservationsAndPullToRefreshAddsNewOnes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        UserHelper user = UserHelper.getInstance();
        user.login(user.buildAuthHeader("testbruger", "natur123"), "testbruger"); // its 2-minute check is due
        click(main, R.id.fragment_main_menu_my_observations);
        // started drains the queue and keeps the last outer-list intent, skipping the
        // login-related starts on the way.
        ObservationOuterListActivity outer = Robolectric.buildActivity(ObservationOuterListActivity.class,
                started(ObservationOuterListActivity.class)).setup().get();
        // The dialog is still showing here because the main looper has not yet run past the
        // dialog's wait.
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the verify dialog covers the menu
        waitTimed(() -> !ShadowDialog.getLatestDialog().isShowing()); // checked with the server after 300 ms
        ListView menu = outer.findViewById(R.id.fragment_observations_outer_list_view);
        assertEquals(List.of("Mine observationer", "Seneste observationer", "Min profil"), rows(menu));
        // Rows 1 and 2 start an ACTION_VIEW intent rather than one of the app's own activities.
        for (int i = 1; i <= 2; i++) {
            clickRow(menu, i);
            assertEquals(Intent.ACTION_VIEW, shadow(outer).getNextStartedActivity().getAction());
        }
        clickRow(menu, 0);
        ObservationListActivity list = Robolectric.buildActivity(ObservationListActivity.class,
                started(ObservationListActivity.class)).setup().get();
        waitForLoad(list);
        ListView rows = list.findViewById(R.id.fragment_observations_list_view);
        // These are the seeded rows, newest first. "?" marks the untagged photo, and "Vis alle" is
        // the final row.
        assertEquals(List.of("Solsort", "Rådyr", "Dagpåfugleøje", "Solsort", "Hvad er det? ?", "Vis alle"), rows(rows));

        // An expert names the untagged photo: the server gets a tagged observation of it, the pull fetches it.
        post("{ArtID: 102, LokalitetID: 2, Antal: '1', UntaggedObsId: 2001, ObsDato: '" + date(0) + "'}");
        // A pull fetches only from the latest stored date on; the new observation is dated now, so
        // it is included.
        pull(list.findViewById(R.id.fragment_observation_list_refresh));
        waitForLoad(list);
        assertEquals("Musvåge ✓", rows(rows).get(0));
        // Seven rows: the six seeded ones plus the new tagged observation at the top.
        assertEquals(7, rows.getAdapter().getCount());
        // Index 6 is now "Vis alle", which has moved down by one.
        clickRow(rows, 6);
        assertEquals(Intent.ACTION_VIEW, shadow(list).getNextStartedActivity().getAction());
    }

    @Test
    public void detailsShowTheObservationAndItsDeleteReachesTheServer() throws Exception {
        // The server answers with the new observation's id, which the image upload, the map link
        // check and the delete check all use.
        int id = post("{ArtID: 105, LokalitetID: 3, Antal: '2', Kommentar: 'To rådyr i mosen.', ObsDato: '" + date(0) + "'}");
        call("POST", "/images/" + id, Files.readAllBytes(Paths.get("stubs/server/data/images/foto.png")));
        ObservationListActivity list = openList();
        ListView rows = list.findViewById(R.id.fragment_observations_list_view);
        // Dated now, the new observation sorts to the top of the list.
        assertEquals("Rådyr", rows(rows).get(0));
        clickRow(rows, 0);
        ObservationDetailsActivity details = Robolectric.buildActivity(ObservationDetailsActivity.class,
                started(ObservationDetailsActivity.class)).setup().get();
        View delete = details.findViewById(R.id.fragment_observation_details_delete);
        ImageView image = details.findViewById(R.id.fragment_observation_species_details_image);
        waitTimed(() -> delete.getVisibility() == View.VISIBLE && image.getDrawable() != null); // not validated, says the server
        String screen = screen(details);
        // For the date, only the first ten characters of the formatted current time are compared.
        for (String text : new String[]{"Rådyr, antal: 2", "Utterslev Mose", "To rådyr i mosen.", FormatHelper.formatServerMillisDate(
                System.currentTimeMillis()).substring(0, 10)}) {
            assertTrue(text, screen.contains(text));
        }
        click(details, R.id.fragment_observation_details_show_more_info);
        // The species id goes out as a string extra, matching the posted ArtID 105.
        assertEquals("105", started(SpeciesDetailsActivity.class).getStringExtra("INTENT_SPECIES_ID"));
        click(details, R.id.fragment_observation_details_location_see_on_map);
        // The map is opened through a data URI that names the observation's id.
        assertTrue(shadow(details).getNextStartedActivity().getDataString().contains("id=" + id));

        click(details, R.id.fragment_observation_details_delete);
        confirm(DialogInterface.BUTTON_NEGATIVE); // "Slet"
        Intent back = started(ObservationListActivity.class);
        // The whole flags value is compared, so CLEAR_TOP must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        // The sync on the main menu sends the delete (a list load's own sync races its download of the same row)
        Robolectric.buildActivity(MainActivity.class).setup();
        // The delete counts as done only when the server answers with an error status for the id
        // and the local database no longer has the row.
        waitFor(() -> call("GET", "/observation/?id=" + id, null) == null
                && NaturApplication.getInstance().getDbHelper().searchInObservationsById(id) == null, 10);
        list = Robolectric.buildActivity(ObservationListActivity.class, back).setup().get();
        waitForLoad(list);
        rows = list.findViewById(R.id.fragment_observations_list_view);
        // Afterwards the list is back to exactly the seeded rows.
        assertEquals(List.of("Solsort", "Rådyr", "Dagpåfugleøje", "Solsort", "Hvad er det? ?", "Vis alle"), rows(rows));
    }

    @Test
    public void untaggedDetailsShowThePhotoAndTheirDeleteReachesTheServer() throws Exception {
        ObservationListActivity list = openList();
        ListView rows = list.findViewById(R.id.fragment_observations_list_view);
        // Row 4 is the untagged "Hvad er det? ?" entry.
        clickRow(rows, 4);
        ObservationUntaggedDetailsActivity details = Robolectric.buildActivity(ObservationUntaggedDetailsActivity.class,
                started(ObservationUntaggedDetailsActivity.class)).setup().get();
        ImageView photo = details.findViewById(R.id.fragment_observation_untagged_species_details_image);
        waitTimed(() -> photo.getDrawable() != null);
        String screen = screen(details);
        assertTrue(screen, screen.contains("Fugle") && screen.contains("Lille brun fugl i krattet - hvad er det?"));
        // The offline marker stays hidden for an untagged observation that came from the server.
        assertEquals(View.GONE, details.findViewById(R.id.fragment_observation_untagged_details_offline).getVisibility());

        click(details, R.id.fragment_observation_untagged_details_delete);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        Intent back = started(ObservationListActivity.class);
        Robolectric.buildActivity(MainActivity.class).setup(); // the main menu's sync sends the delete
        // Polls until the server's untagged list is the empty JSON array.
        waitFor(() -> call("GET", "/untaggedObservations/", null).equals("[]"), 10);
        list = Robolectric.buildActivity(ObservationListActivity.class, back).setup().get();
        waitForLoad(list);
        rows = list.findViewById(R.id.fragment_observations_list_view);
        assertFalse(rows(rows).contains("Hvad er det? ?"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void deleteShowsOnlyForOfflineOrNotValidatedObservations() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        login();
        DatabaseHelper db = NaturApplication.getInstance().getDbHelper();
        Gson gson = new Gson();
        // Gson maps these JSON names straight onto Observation fields. Any field not named keeps
        // its Java default.
        db.insertObservation(gson.fromJson("{Id: -1, ArtID: 101, Offline: true}", Observation.class)); // not sent yet
        db.insertObservation(gson.fromJson("{Id: 1002, ArtID: 105, Kvalitetssikret: 1}", Observation.class));
        db.insertObservation(gson.fromJson("{Id: 1001, ArtID: 101, Kvalitetssikret: 0}", Observation.class));
        // stored before an expert validated it on the server
        db.insertObservation(gson.fromJson("{Id: 1016, ArtID: 101, Kvalitetssikret: 0}", Observation.class));
        // The ids match the four inserts above in order, so index i pairs each delete button with
        // its observation.
        int[] ids = {-1, 1002, 1001, 1016};
        View[] delete = new View[4];
        for (int i = 0; i < 4; i++) {
            // Each details screen is opened by observation id alone, just as the list would open
            // it.
            delete[i] = Robolectric.buildActivity(ObservationDetailsActivity.class, new Intent(main, ObservationDetailsActivity.class)
                    .putExtra("INTENT_OBSERVATION_ID", ids[i])).setup().get().findViewById(R.id.fragment_observation_details_delete);
        }
        // until the server has answered for 1001 and 1016
        waitTimed(() -> delete[2].getVisibility() == View.VISIBLE
                && (delete[3].getVisibility() == View.VISIBLE || db.getObservationWithId(1016).isQualityValidated() == 1));
        // The wait above also ends if 1016's delete button shows, so the assertion below decides
        // whether the server's validation was honoured.
        List<Integer> visible = new ArrayList<>();
        for (int i = 0; i < 4; i++) if (delete[i].getVisibility() == View.VISIBLE) visible.add(ids[i]);
        assertEquals(List.of(-1, 1001), visible);
        // The details screen wrote the server's validation flag for 1016 back into the local
        // database.
        assertEquals(1, (int) db.getObservationWithId(1016).isQualityValidated()); // the server's word is stored
    }

    @Test
    public void anObservationDeletedOfflineLeavesTheListAtOnceAndDoesNotComeBackFromTheServer() throws Exception {
        ObservationListActivity list = openList();
        // The original network info is saved so it can be restored below, after the delete is made
        // offline.
        ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickRow(list.findViewById(R.id.fragment_observations_list_view), 0); // Solsort, 1001
        ObservationDetailsActivity details = Robolectric.buildActivity(ObservationDetailsActivity.class,
                started(ObservationDetailsActivity.class)).setup().get();
        waitTimed(() -> details.findViewById(R.id.fragment_observation_details_delete).getVisibility() == View.VISIBLE);
        click(details, R.id.fragment_observation_details_delete);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        list = Robolectric.buildActivity(ObservationListActivity.class, started(ObservationListActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.fragment_observations_list_view);
        assertEquals(List.of("Rådyr", "Dagpåfugleøje", "Solsort", "Hvad er det? ?", "Vis alle"), rows(rows));
        // The server still has 1001, because nothing was sent while the device was offline.
        assertTrue(call("GET", "/observation/?id=1001", null) != null);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, this pull's sync sends the queued delete.
        pull(list.findViewById(R.id.fragment_observation_list_refresh));
        // Waits until the server has dropped 1001 and the pull's downloads have been answered, so
        // the check below sees the finished load.
        serverWaitFor(() -> call("GET", "/observation/?id=1001", null) == null);
        waitForLoad(list);
        // 1001 neither comes back from the server nor reappears in the list.
        assertEquals(List.of("Rådyr", "Dagpåfugleøje", "Solsort", "Hvad er det? ?", "Vis alle"), rows(rows));
    }

    @Test
    public void theMenuRefreshAsksAndThenFetchesAlsoWhatIsDatedBeforeTheLatestStored() throws Exception {
        ObservationListActivity list = openList();
        ListView rows = list.findViewById(R.id.fragment_observations_list_view);
        // Dated twenty days ago, this is older than the newest stored observation, so a pull
        // starting from that date skips it.
        post("{ArtID: 103, LokalitetID: 12, Antal: '1', ObsDato: '" + date(20) + "'}"); // older than 1001's two days
        pull(list.findViewById(R.id.fragment_observation_list_refresh));
        waitForLoad(list);
        assertFalse(rows(rows).contains("Isfugl")); // the pull fetches from the latest stored date on
        shadow(list).clickMenuItem(R.id.observation_list_menu_update);
        // "Nej" declines the full refresh, and the list stays unchanged.
        confirm(DialogInterface.BUTTON_NEGATIVE); // "Nej"
        assertFalse(rows(rows).contains("Isfugl"));
        shadow(list).clickMenuItem(R.id.observation_list_menu_update);
        // Accepting the full refresh fetches regardless of date, which brings in the older
        // observation.
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForLoad(list);
        assertEquals(List.of("Isfugl", "Solsort", "Rådyr", "Dagpåfugleøje", "Solsort", "Hvad er det? ?", "Vis alle"), rows(rows)); // newest entry first
    }

    @Test
    public void theListShowsTheServerErrorWhenTheServerDoesNotAnswer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        login();
        // The server stops after login, so the list's own load is the first request to fail.
        server.stop();
        ObservationListActivity list = Robolectric.buildActivity(ObservationListActivity.class,
                new Intent(main, ObservationListActivity.class)).setup().get();
        waitForLoad(list);
        assertTrue(screen(list).contains(list.getString(R.string.error_server_error)));
    }

    // ---------------------------------------------------------------- helpers

    /** Main menu with testbruger logged in, then the own list, loaded. */
    static ObservationListActivity openList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        login();
        ObservationListActivity list = Robolectric.buildActivity(ObservationListActivity.class,
                new Intent(main, ObservationListActivity.class)).setup().get();
        waitForLoad(list);
        return list;
    }

    /**
     * Real time passes (main looper not run, so no answer reaches the app meanwhile) until the server's state
     * holds and the list's latest load has its downloads answered, and a little more for storing them.
     */
    static void serverWaitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds of wall-clock time, because the server works on its own
        // threads.
        long end = System.currentTimeMillis() + 10000;
        // Both the server state and the list's downloads must hold in the same pass before the
        // loop ends.
        while (!condition.call() || !downloaded()) {
            assertTrue("server state not reached", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The extra half second leaves time to store the answers that the last download brought.
        Thread.sleep(500);
    }

    /** Retrofit's log: the last load's first download (own observations) is followed by its last one's answer. */
    private static boolean downloaded() {
        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag("Retrofit").forEach(item -> log.add(item.msg));
        int asked = -1, answered = -1;
        for (int i = 0; i < log.size(); i++) {
            // Only the last matching line counts, because each later match overwrites the index.
            if (log.get(i).startsWith("---> HTTP GET") && log.get(i).contains("/observationer/?")) asked = i;
            if (log.get(i).startsWith("<--- HTTP") && log.get(i).contains("/untaggedObservations/?")) answered = i;
        }
        return answered > asked;
    }

    /** The latest started activity of the given class; others started on the way are passed over. */
    static Intent started(Class<? extends Activity> type) {
        Intent found = null, next;
        // The whole queue is drained, so a later call sees only activities started after this one.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Implicit intents such as ACTION_VIEW have no component, so they are skipped here.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found = next;
        }
        // Returns null if no activity of the class was started.
        return found;
    }

    static void waitForLoad(Activity list) throws Exception {
        SwipeRefreshLayout refresh = list.findViewById(R.id.fragment_observation_list_refresh);
        // Waits until the refresh spinner stops, with a limit of 20, the load's signal that it has
        // ended.
        waitFor(() -> !refresh.isRefreshing(), 20);
    }

    /** The rows' top texts, with the mark: "?" untagged, "✓" tagged from an untagged one. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so rows outside
            // any laid-out window are read too.
            View row = list.getAdapter().getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.row_default_arrow_top_text)).getText().toString();
            ImageView mark = row.findViewById(R.id.row_default_arrow_extra_image);
            if (mark.getVisibility() == View.VISIBLE && mark.getDrawable() != null) {
                // The drawable's resource id is compared against the two mark icons. Any other
                // icon adds nothing to the text.
                int res = shadowOf(mark.getDrawable()).getCreatedFromResId();
                text += res == R.drawable.checkmark ? " ✓" : res == R.drawable.questionmark ? " ?" : "";
            }
            rows.add(text);
        }
        return rows;
    }

    static void clickRow(ListView list, int position) {
        // The row view is built only to be passed to the click; the item id is given as 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** A user's pull down on the list. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The gesture is synthesized: down at y 10, then fourteen moves from 30 to 810 in 60-pixel
        // steps, each timed y milliseconds after the down, then up at 900 ms. This is far enough
        // for the layout to count it as a pull.
        long t = SystemClock.uptimeMillis();
        // The touch runs down the middle of the layout, so it does not start at an edge.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 810; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 810, 0));
        // One second of main-looper time lets the refresh start and its animations run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric's animation runner never calls View.onAnimationEnd, where the spinner view tells its layout
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Every child except the list gets the call, which reaches the spinner view whatever
            // its index is.
            if (!(layout.getChildAt(i) instanceof ListView)) end.invoke(layout.getChildAt(i));
        }
    }

    static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    /** A server date the given days before now. */
    static String date(int daysAgo) {
        // Example: with daysAgo 2, the timestamp is now minus 172,800,000 ms, wrapped in the
        // server's "/Date(...+0000)/" form.
        return "/Date(" + (System.currentTimeMillis() - daysAgo * DAY) + "+0000)/";
    }

    /** Posts an observation for testbruger straight to the server (as another device would); returns its id. */
    static int post(String json) throws Exception {
        // Gson's parser accepts the loose JSON the tests write, with unquoted names and single
        // quotes. toString turns it into strict JSON before sending.
        String answer = call("POST", "/observationer/", JsonParser.parseString(json).toString().getBytes(StandardCharsets.UTF_8));
        // Reads the new observation's "Id" from the server's JSON answer.
        return JsonParser.parseString(answer).getAsJsonObject().get("Id").getAsInt();
    }

    /** A request to the server as testbruger: the answer's body, null on an error status. */
    static String call(String method, String path, byte[] body) throws Exception {
        byte[] answer = request(method, path, body);
        // A null answer from request, which is an error status, passes through as null; anything
        // else is decoded as UTF-8.
        return answer == null ? null : new String(answer, StandardCharsets.UTF_8);
    }
}
