/*
 * The first test opens the atlas from the main menu as a logged-in user. It waits for the four
 * server items, sends a Copenhagen fix, and checks the grid text, marker, camera, square styling
 * and list texts. Then a map tap must start nothing, and an item must open its link. The second
 * test inserts a rectangular square straight into the areas table. It then picks the map type
 * before the map exists, recreates the activity, and checks that a fix inside the square finds it
 * and the type survives.
 */
package com.obnefen.naturbasen.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static com.obnefen.naturbasen.ui.WhereAmITest.COPENHAGEN;
import static com.obnefen.naturbasen.ui.WhereAmITest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the atlas squares around the position and the atlas items from the server. */
public class AtlasTest extends AppTest {

    @Test
    public void atlasShowsTheSquaresAroundTheFirstFixAndOpensAnItem() throws Exception {
        // With the permission granted before any activity starts, LocationUpdates.start registers
        // its listeners on resume instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntilLoaded();
        login();
        click(main, R.id.fragment_main_menu_atlas);
        // The menu click only records the intent, so the test builds the atlas activity from it.
        AtlasActivity atlas = Robolectric.buildActivity(AtlasActivity.class, shadow(main).getNextStartedActivity()).setup().get();
        Fragment fragment = atlas.getSupportFragmentManager().findFragmentByTag(AtlasFragment.TAG);
        GoogleMap map = map(fragment, R.id.fragment_atlas_map);
        ListView items = atlas.findViewById(R.id.fragment_atlas_list);
        // The list must hold the server's four items before any fix is sent.
        waitFor(() -> items.getCount() == 4, 10);

        WhereAmITest.gps(COPENHAGEN); // the first fix arrives with the map ready
        TextView grid = atlas.findViewById(R.id.fragment_atlas_grid_text);
        waitFor(() -> grid.getText().toString().equals("Du står i atlaskvadrat QG27"), 10);
        assertEquals(COPENHAGEN, map.getMarkers().get(0).getPosition());
        assertEquals(COPENHAGEN, map.getCameraPosition().target);
        assertEquals(2, map.getPolygons().size()); // QG27 and QG28
        for (Polygon square : map.getPolygons()) {
            // 0xff586eff is the opaque style colour, the same as the lineColor #ff586eff used in
            // the second test.
            assertEquals(0xff586eff, square.getStrokeColor());
            assertEquals(2f, square.getStrokeWidth(), 0);
        }
        // screen prints each visible text on its own line, indented two spaces, so this matches
        // the two item titles around the "›" between them.
        assertTrue(screen(atlas), screen(atlas).contains("Fugleatlas\n  ›\n  Pattedyratlas"));

        map.tap(COPENHAGEN); // a tap on a square opens nothing
        shadowOf(Looper.getMainLooper()).idle();
        // A null here means the tap started no activity.
        assertNull(shadow(atlas).getNextStartedActivity());
        assertTrue(fragment.isVisible());

        // A null convertView builds row 1, the second item, fresh for the click.
        items.getAdapter().getView(1, null, items).performClick();
        Intent view = shadow(atlas).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.atlas.example/pattedyr", view.getDataString());
    }

    @Test
    public void aRectangularSquareIsFoundOnATurnedScreenWithTheMapTypePickedBeforeTheMap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
        // A square whose sides follow the longitudes and latitudes
        NaturApplication.getInstance().getDbHelper().getWritableDatabase().execSQL(
                "INSERT INTO areas VALUES (99, '10km_NG10', 6, '', ?, ?, 10.3, 10.46, 55.35, 55.44)", new Object[]{
                "[{\"innerBoundaries\":[],\"outerBoundary\":\"10.3,55.35,0 10.46,55.35,0 10.46,55.44,0 10.3,55.44,0 10.3,55.35,0\"}]",
                "{\"id\":\"atlas\",\"lineColor\":\"#ff586eff\",\"lineWidth\":\"2\",\"polyColor\":\"#00000000\"}"});

        // Map type option 1 is picked before the map exists. recreate then rebuilds the activity
        // as a screen turn does, and a single fragment afterwards shows none was added twice.
        ActivityController<AtlasActivity> atlas = WhereAmITest.pickMapTypeEarly(AtlasActivity.class, R.id.atlas_map_type, 1).recreate();
        assertEquals(1, atlas.get().getSupportFragmentManager().getFragments().size());
        // 55.40 N, 10.38 E lies inside the inserted square, 55.35..55.44 N by 10.3..10.46 E.
        WhereAmITest.gps(new LatLng(55.40, 10.38));
        TextView grid = atlas.get().findViewById(R.id.fragment_atlas_grid_text);
        waitFor(() -> grid.getText().toString().equals("Du står i atlaskvadrat NG10"), 10);
        Fragment fragment = atlas.get().getSupportFragmentManager().findFragmentByTag(AtlasFragment.TAG);
        // Option 1 still gives the satellite map after recreation.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(fragment, R.id.fragment_atlas_map).getMapType());
    }
}
