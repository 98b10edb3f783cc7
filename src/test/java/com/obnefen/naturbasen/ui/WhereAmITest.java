package com.obnefen.naturbasen.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.model.kml.Area;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;


import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: where am I (map, list, details) and the area badges of the main menu. */
public class WhereAmITest extends AppTest {

    /**
     * Going by the assertions below, the screens list two areas at MOLS_HOLE and three at MOLS,
     * find no area at COPENHAGEN, and light all five badges at HANSTHOLM.
     */
    public static final LatLng HANSTHOLM = new LatLng(57.070, 8.650), MOLS_HOLE = new LatLng(56.245, 10.520),
            MOLS = new LatLng(56.215, 10.560), COPENHAGEN = new LatLng(55.676, 12.568);

    /**
     * Kept so the last test can pause, stop and destroy the main menu while an area lookup is
     * still running.
     */
    ActivityController<MainActivity> mainScreen;
    /**
     * The menu activity that open(), badge() and the badge clicks act on.
     */
    MainActivity main;

    @Before
    public void startOnTheMainMenu() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start, resume and visible.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        waitUntilLoaded();
    }

    @Test
    public void whereAmIShowsTheAreasAroundAndAtThePositionAndTheirDetails() throws Exception {
        // The fix is set first, so the screen has a position when it opens.
        gps(MOLS_HOLE);
        WhereAmIActivity where = open(WhereAmIActivity.class, R.id.fragment_main_menu_where_am_i);
        ListView list = where.findViewById(R.id.fragment_where_am_i_list);
        GoogleMap map = map(where.getSupportFragmentManager().findFragmentByTag(WhereAmIFragment.TAG), R.id.fragment_where_am_i_map);
        // The list and the polygons are filled asynchronously, so the test waits for both before
        // reading the screen.
        waitFor(() -> list.getCount() == 2 && map.getPolygons().size() == 3, 10);
        String text = screen(where);
        assertTrue(text, text.contains("Mols Bjerge\n  Fredet område") && text.contains("Mols Bjerge med kystvande\n  EF-habitatområde"));
        assertFalse(text, text.contains("Nationalpark"));
        // The marker and the camera both sit on the fix.
        assertEquals(MOLS_HOLE, map.getMarkers().get(0).getPosition());
        assertEquals(MOLS_HOLE, map.getCameraPosition().target);
        // areas 1, 8 and 10 with the styles of the areas table; the atlas squares are not drawn here
        Polygon park = find(map, 0x552e7d32);
        assertEquals(12, park.getPoints().size());
        assertEquals(1, park.getHoles().size());

        // The row's click starts the details activity, which is then built from that intent.
        clickArea(list, 8);
        WhereAmINatureAreaDetailsActivity details = Robolectric.buildActivity(WhereAmINatureAreaDetailsActivity.class,
                shadow(where).getNextStartedActivity()).setup().get();
        // Runs the posted work, the map callback included, before the text and the map are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(details), screen(details).contains("Du befinder dig i EF-Habitatområde nr. H186, Mols Bjerge med kystvande."));
        GoogleMap detailsMap = map(details.getSupportFragmentManager().findFragmentByTag(WhereAmINatureAreaDetailsFragment.TAG),
                R.id.fragment_where_am_i_nature_area_details_map);
        assertEquals(1, detailsMap.getPolygons().size());
        // The details camera points at this position rather than at the fix, while the marker
        // still shows the fix.
        assertEquals(new LatLng(56.2225, 10.5475), detailsMap.getCameraPosition().target);
        assertEquals(MOLS_HOLE, detailsMap.getMarkers().get(0).getPosition());
    }

    @Test
    public void aTapOnTheMapListsTheAreasThereAndBackReturnsToTheMap() throws Exception {
        gps(MOLS_HOLE);
        WhereAmIActivity where = open(WhereAmIActivity.class, R.id.fragment_main_menu_where_am_i);
        Fragment mapFragment = where.getSupportFragmentManager().findFragmentByTag(WhereAmIFragment.TAG);
        Fragment listFragment = where.getSupportFragmentManager().findFragmentByTag(WhereAmIAreaListFragment.TAG);
        // tap() calls the map's click listener, which swaps the map fragment for the list
        // fragment.
        map(mapFragment, R.id.fragment_where_am_i_map).tap(MOLS);
        waitFor(listFragment::isVisible, 10);
        assertFalse(mapFragment.isVisible());
        ListView list = (ListView) listFragment.getView();
        // Three areas at MOLS, including area 1, which is not listed at MOLS_HOLE.
        assertEquals(3, list.getCount());
        clickArea(list, 1);
        Intent intent = shadow(where).getNextStartedActivity();
        // The area id travels as the AREA extra; 0 is returned only if the extra is missing.
        assertEquals(1, intent.getIntExtra(WhereAmINatureAreaDetailsActivity.AREA, 0));
        WhereAmINatureAreaDetailsActivity details = Robolectric.buildActivity(WhereAmINatureAreaDetailsActivity.class, intent).setup().get();
        // The user stands in the hole of the national park, so the text does not place him in it
        assertTrue(screen(details), screen(details).contains("\n  Nationalpark Mols Bjerge."));
        where.onBackPressed();
        // Back pops the list and shows the map again instead of closing the activity.
        assertTrue(mapFragment.isVisible());
        assertFalse(where.isFinishing());
    }

    @Test
    public void theMapTypeChoiceIsStoredAndUsedOnTheNextMap() throws Exception {
        // No area lies at this fix, so the no-location text shows and the list is hidden.
        gps(COPENHAGEN);
        WhereAmIActivity where = open(WhereAmIActivity.class, R.id.fragment_main_menu_where_am_i);
        TextView none = where.findViewById(R.id.fragment_where_am_i_no_location_text);
        waitFor(() -> none.getVisibility() == View.VISIBLE, 10);
        assertEquals(View.GONE, where.findViewById(R.id.fragment_where_am_i_list).getVisibility());
        GoogleMap map = map(where.getSupportFragmentManager().findFragmentByTag(WhereAmIFragment.TAG), R.id.fragment_where_am_i_map);
        click(where, R.id.where_am_i_map_type);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 gives MAP_TYPE_SATELLITE and the button label "Satellit"; item 2, used below,
        // gives MAP_TYPE_HYBRID.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals("Satellit", ((Button) where.findViewById(R.id.where_am_i_map_type)).getText().toString());

        // A new activity shows the same type, so the choice outlives the activity that stored it.
        WhereAmIActivity again = Robolectric.buildActivity(WhereAmIActivity.class).setup().get();
        GoogleMap next = map(again.getSupportFragmentManager().findFragmentByTag(WhereAmIFragment.TAG), R.id.fragment_where_am_i_map);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, next.getMapType());
        assertEquals("Satellit", ((Button) again.findViewById(R.id.where_am_i_map_type)).getText().toString());

        // A choice made before the map is ready is used once it is
        WhereAmIActivity early = pickMapTypeEarly(WhereAmIActivity.class, R.id.where_am_i_map_type, 2).get();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(early.getSupportFragmentManager().findFragmentByTag(WhereAmIFragment.TAG),
                R.id.fragment_where_am_i_map).getMapType());
    }

    @Test
    public void theScreenKeepsOneMapWhenTurned() throws Exception {
        // recreate() stands in for turning the device; the manager should then hold exactly two
        // fragments, with no second map host added beside the restored one.
        ActivityController<WhereAmIActivity> where = Robolectric.buildActivity(WhereAmIActivity.class).setup().recreate();
        assertEquals(2, where.get().getSupportFragmentManager().getFragments().size());
        // The fix comes after recreation, so the rebuilt screen must still pick up new positions.
        gps(MOLS_HOLE);
        ListView list = where.get().findViewById(R.id.fragment_where_am_i_list);
        waitFor(() -> list.getCount() == 2, 10);
    }

    @Test
    public void theBadgesOfTheAreaTypesAtThePositionLightUpAndOpenTheirArea() throws Exception {
        // badges[i] and lit[i] belong to the same area type; the order is national park, bird,
        // habitat, protected, reserve.
        int[] badges = {R.id.fragment_main_menu_badge_national, R.id.fragment_main_menu_badge_effugle,
                R.id.fragment_main_menu_badge_efhabitat, R.id.fragment_main_menu_badge_fredet, R.id.fragment_main_menu_badge_reservat};
        int[] lit = {R.drawable.badge_nationalpark, R.drawable.badge_effugle, R.drawable.badge_efhabitat,
                R.drawable.badge_fredet, R.drawable.badge_reservat};
        gps(HANSTHOLM);
        // The test waits on the reserve badge, then checks all five.
        waitFor(() -> badge(badges[4]) == lit[4], 10);
        for (int i = 0; i < 5; i++) assertEquals(lit[i], badge(badges[i]));
        click(main, R.id.fragment_main_menu_badge_reservat);
        // The lookup behind the badge runs asynchronously; peek does not consume the intent, and
        // get then takes it.
        waitFor(() -> shadow(main).peekNextStartedActivity() != null, 10);
        Intent intent = shadow(main).getNextStartedActivity();
        // Area 12 is the reserve named in the details text below.
        assertEquals(12, intent.getIntExtra(WhereAmINatureAreaDetailsActivity.AREA, 0));
        WhereAmINatureAreaDetailsActivity details = Robolectric.buildActivity(WhereAmINatureAreaDetailsActivity.class, intent).setup().get();
        assertTrue(screen(details).contains("Du befinder dig i Natur- og Vildtreservat: Hanstholm\nType: Natur- og vildtreservat."));

        // In the hole of the national park only the habitat and protected-area badges stay lit
        gps(MOLS_HOLE);
        // At MOLS_HOLE the test expects the national park, bird and reserve badges to show their
        // inactive drawables.
        waitFor(() -> badge(badges[0]) == R.drawable.badge_nationalpark_inactive, 10);
        assertEquals(R.drawable.badge_effugle_inactive, badge(badges[1]));
        assertEquals(lit[2], badge(badges[2]));
        assertEquals(lit[3], badge(badges[3]));
        assertEquals(R.drawable.badge_reservat_inactive, badge(badges[4]));
        click(main, R.id.fragment_main_menu_badge_national);
        // An inactive badge starts nothing.
        assertNull(shadow(main).getNextStartedActivity());

        // The user leaves the main menu before a lit badge's area lookup (an AsyncTask) returns
        click(main, R.id.fragment_main_menu_badge_efhabitat);
        // The menu is destroyed while the lookup started by the click is still pending.
        mainScreen.pause().stop().destroy();
        CountDownLatch lookedUp = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after the
        // lookup queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(lookedUp::countDown);
        lookedUp.await();
        // Idling runs the lookup's result on the main thread; by then the menu is gone, and no
        // activity may start.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow(main).getNextStartedActivity());
    }

    /** The user taps the row of the area with the id. */
    static void clickArea(ListView list, int id) {
        // The loop has no end check, so the id must be in the list.
        int row = 0;
        while (((Area) list.getItemAtPosition(row)).getId() != id) row++;
        // Builds a fresh row view and clicks it, so this relies on the row's own click listener
        // rather than the ListView's item click.
        list.getAdapter().getView(row, null, list).performClick();
    }

    private int badge(int id) {
        // Robolectric records the drawable resource an ImageView was given; that id is compared
        // with the R.drawable values.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The host's GPS reports a fix at the point. */
    static void gps(LatLng at) {
        gps(at.latitude, at.longitude, 5);
    }

    <T extends android.app.Activity> T open(Class<T> type, int button) {
        click(main, button);
        // Builds the activity from the intent that the button's click started, taking it through
        // setup.
        return Robolectric.buildActivity(type, shadow(main).getNextStartedActivity()).setup().get();
    }

    static GoogleMap map(Fragment host, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) host.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Opens the activity, the user picking the map type item before the map is ready. */
    static <T extends FragmentActivity> ActivityController<T> pickMapTypeEarly(Class<T> type, int button, int item) {
        // Only create runs here, so the callback is registered before start makes the fragment
        // views.
        ActivityController<T> controller = Robolectric.buildActivity(type).create();
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // Fires for every fragment view; only a view holding the button acts.
                if (v.findViewById(button) == null) return;
                v.findViewById(button).performClick();
                // The choice is made while map delivery is still posted, before any map exists.
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
            }
        }, false);
        // Finishes the lifecycle; the map arrives later, when map() idles the looper.
        return controller.start().postCreate(null).resume().visible();
    }

    static Polygon find(GoogleMap map, int fill) {
        // The first polygon with exactly this fill wins; if none matches, an AssertionError names
        // the colour in hex.
        for (Polygon p : map.getPolygons()) if (p.getFillColor() == fill) return p;
        throw new AssertionError("no polygon filled " + Integer.toHexString(fill));
    }
}
