/*
 * Tests AreaHelper's queries against the bundled areas table, using points shared with
 * WhereAmITest. The asynchronous requests answer through callbacks, so each result is collected
 * into a list. waitFor then runs the main looper until the list fills or a done flag is set. The
 * synchronous isLocationInDk needs no wait.
 */
package com.obnefen.naturbasen.helper;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.model.kml.AreaType;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.ui.WhereAmITest.COPENHAGEN;
import static com.obnefen.naturbasen.ui.WhereAmITest.HANSTHOLM;
import static com.obnefen.naturbasen.ui.WhereAmITest.MOLS;
import static com.obnefen.naturbasen.ui.WhereAmITest.MOLS_HOLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** AreaHelper's lookups in the bundled areas table. */
public class AreaHelperTest extends AppTest {

    AreaHelper helper;

    @Before
    public void loadTheBundledDatabase() throws Exception {
        helper = AreaHelper.getInstance();
        // Every lookup reads the loaded database, so each test waits up to 30 s for loading to
        // end.
        waitFor(() -> !NaturApplication.getInstance().isDatabaseNotLoaded(), 30);
    }

    @Test
    public void areasAtALocationAreThoseWhoseShapeHoldsItAndNeverAtlasSquares() throws Exception {
        // MOLS_HOLE lies in areas 8 and 10 but not in area 1, which MOLS does lie in.
        assertEquals(new TreeSet<>(Arrays.asList(8, 10)), ids(at(MOLS_HOLE)));
        assertEquals(new TreeSet<>(Arrays.asList(1, 8, 10)), ids(at(MOLS)));
        // An empty result still ends the wait, because at waits on its done flag, not on a
        // non-empty list.
        assertTrue(at(COPENHAGEN).isEmpty());
        List<AreaType> types = new ArrayList<>();
        helper.requestAreaTypesAtLocation(HANSTHOLM, types::addAll);
        waitFor(() -> !types.isEmpty(), 10);
        // EnumSet.range spans NATIONALPARK to RESERVAT in declaration order, so every type in
        // between must appear; duplicate types collapse.
        assertEquals(EnumSet.range(AreaType.NATIONALPARK, AreaType.RESERVAT), EnumSet.copyOf(types));
    }

    @Test
    public void areasAroundALocationOverlapTenKilometresAndAtlasSquaresComeAlone() throws Exception {
        List<Area> around = new ArrayList<>();
        // The cast fixes the method reference's target type to AreasCallback.
        helper.requestAreasAroundLocation(MOLS_HOLE, (AreaHelper.AreasCallback) around::addAll);
        waitFor(() -> !around.isEmpty(), 10);
        // Around MOLS_HOLE, area 1 is found too, since overlap within ten kilometres counts rather
        // than containment.
        assertEquals(new TreeSet<>(Arrays.asList(1, 8, 10)), ids(around));
        List<Area> squares = new ArrayList<>();
        helper.requestAtlasAreas(COPENHAGEN, squares::addAll);
        waitFor(() -> !squares.isEmpty(), 10);
        assertEquals(new TreeSet<>(Arrays.asList(17, 18)), ids(squares));
    }

    @Test
    public void onlyPointsOnDanishLandAreInDenmark() {
        assertTrue(helper.isLocationInDk(COPENHAGEN));
        assertTrue(helper.isLocationInDk(MOLS));
        assertFalse(helper.isLocationInDk(new LatLng(53.55, 10.0))); // Hamburg
        assertFalse(helper.isLocationInDk(new LatLng(56.5, 7.0)));   // the North Sea
    }

    List<Area> at(LatLng point) throws Exception {
        List<Area> areas = new ArrayList<>();
        // A one-element array lets the lambda set a flag, because captured locals must be
        // effectively final.
        boolean[] done = {false};
        helper.requestAreasAtLocation(point, found -> { areas.addAll(found); done[0] = true; });
        waitFor(() -> done[0], 10);
        return areas;
    }

    static Set<Integer> ids(List<Area> areas) {
        // A TreeSet sorts the ids and drops duplicates, so comparisons ignore the order of the
        // callback's list.
        Set<Integer> ids = new TreeSet<>();
        for (Area area : areas) ids.add(area.getId());
        return ids;
    }
}
