/*
 * Answers area queries for map positions: which areas overlap a bounding box, which areas contain
 * a point, which atlas-type areas lie nearby, and whether a point lies inside any of the dkArea
 * outlines. The class is a lazily created singleton; its constructor copies the "dk.object" asset
 * text into shared preferences, and isLocationInDk later parses that stored JSON. Each query runs
 * as an AsyncTask that loads areas from the database helper on a background thread. The task keeps
 * the stretched region it loaded, and that region's areas, in fields, so later requests inside the
 * region skip the database. Results reach callers on the UI thread, one area at a time through
 * AreaCallback and as a full list through AreasCallback.
 */
package com.obnefen.naturbasen.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.model.kml.AreaType;
import com.obnefen.naturbasen.model.kml.Bounds;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class AreaHelper {

    /**
     * Asset whose text is a JSON array of Area objects; the constructor reads it and
     * isLocationInDk parses it.
     */
    private static final String DK_AREA_FILE_NAME = "dk.object";
    public static final String TAG = AreaHelper.class.getName();
    private static final String DK_AREA = "dkArea";
    private static final String AREA_PREFS = "naturbasen.area";
    private static AreaHelper instance;
    /**
     * Parsed on the first isLocationInDk call and reused for every later call.
     */
    private Area[] dkArea;
    /**
     * Stretched region last loaded from the database; areasWithinBounds holds every area found
     * there, and a request whose bounds lie fully inside this region is answered from that list.
     */
    private Bounds currentBounds;
    private List<Area> areasWithinBounds;
    /**
     * Same cache for atlas areas; null after a failed load, which forces the next request to
     * reload.
     */
    private Bounds currentAtlasBounds;
    private List<Area> atlasAreas;
    /**
     * Region of size 0.5 around the last queried point, with the areas loaded for it.
     */
    private Bounds currentLocationBounds;
    private List<Area> areasCloseToLocation;

    /**
     * Runs on the first getInstance call and stores the asset text under DK_AREA; if the asset
     * can't be read, nothing is written and the preferences keep any value stored earlier.
     */
    private AreaHelper() {
        SharedPreferences preferences = NaturApplication.getInstance()
                                                        .getSharedPreferences(AREA_PREFS, Context.MODE_PRIVATE);
        String dkObjectString = readDkAreaFile();
        if (dkObjectString != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DK_AREA, dkObjectString);
            editor.apply();
        }
    }

    private String readDkAreaFile () {
        try (InputStream input = NaturApplication.getInstance().getAssets().open(DK_AREA_FILE_NAME, AssetManager.ACCESS_BUFFER)) {
            return convertStreamToString(input);
        } catch (IOException e) {
            Log.e(TAG, "DK file not found");
        }
        return null;
    }

    public static String convertStreamToString(InputStream is) {
        // The "\\A" delimiter matches only the start of input, so the single token is the whole
        // stream; an empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized AreaHelper getInstance() {
        if (instance == null) {
            instance = new AreaHelper();
        }
        return instance;
    }

    public void requestAreasAroundLocation(LatLng location, final AreasCallback callback) {
        // The point is widened to a MAX_AREA_SIZE box and matched by overlap, so areas that only
        // touch the box are returned as well as those containing the point.
        requestAreasWithinBounds(new Bounds(location, Constants.MAX_AREA_SIZE), callback);
    }

    public void requestAreasAroundLocation(LatLng location, final AreaCallback callback) {
        requestAreasWithinBounds(new Bounds(location, Constants.MAX_AREA_SIZE), callback);
    }

    public void requestAreasWithinBounds(Bounds bounds, final AreasCallback callback) {
        // Exactly one of the two callbacks is set and the other is null; the task checks each for
        // null before calling it.
        new GetAreasWithinBounds(bounds, callback, null).execute();
    }

    public void requestAreasWithinBounds(Bounds bounds, final AreaCallback callback) {
        new GetAreasWithinBounds(bounds, null, callback).execute();
    }

    public void requestAreasAtLocation(LatLng location, final AreasCallback callback) {
        new GetAreasAtLocation(location, callback).execute();
    }

    public void requestAtlasAreas(LatLng location, final AreasCallback callback) {
        Bounds bounds = new Bounds(location, Constants.MAX_AREA_SIZE);
        // Unlike the bounds query, this one uses an unfiltered cache; see GetAtlasAreas.
        new GetAtlasAreas(bounds, callback, null).execute();
    }

    public boolean isLocationInDk(LatLng location) {

        if (dkArea == null) {
            Gson gson = new Gson();
            dkArea = gson.fromJson(readDkAreaObjectFromPref(), Area[].class);

        }
        // Returns true at the first outline containing the point, and false when none does.
        for (Area area : dkArea) {
            if (area.contains(location)) {
                return true;
            }
        }
        return false;
    }

    private String readDkAreaObjectFromPref() {
        SharedPreferences preferences = NaturApplication.getInstance()
                                                        .getSharedPreferences(AREA_PREFS, Context.MODE_PRIVATE);
        return preferences.getString(DK_AREA, null);
    }

    public void requestAreaTypesAtLocation(LatLng location, final AreaTypeCallback callback) {
        // Reports one AreaType per matching area, in the same order and with duplicates kept.
        requestAreasAtLocation(location, new AreasCallback() {
            @Override
            public void handleAreas(List<Area> areas) {
                List<AreaType> areaTypes = new LinkedList<>();
                for (Area area : areas) {
                    areaTypes.add(area.getAreaType());
                }
                callback.handleAreaTypes(areaTypes);
            }
        });
    }

    public interface AreaCallback {
        void handleArea(Area area);
    }

    public interface AreasCallback {
        void handleAreas(List<Area> areas);
    }

    public interface AreaTypeCallback {
        void handleAreaTypes(List<AreaType> areasTypes);
    }

    private class GetAreasWithinBounds extends AsyncTask<Void, Area, Void> {
        private Bounds bounds;
        private AreasCallback areasCallback;
        private AreaCallback areaCallback;
        /**
         * Filled on the background thread and passed to areasCallback only in onPostExecute, after
         * the filtering loop ends.
         */
        private List<Area> result;

        private GetAreasWithinBounds(Bounds bounds, AreasCallback areasCallback, AreaCallback areaCallback) {
            this.bounds = bounds;
            this.areasCallback = areasCallback;
            this.areaCallback = areaCallback;
            this.result = new LinkedList<Area>();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            long start = System.currentTimeMillis();

            // The database is queried only when there is no cache or the request pokes outside it;
            // a request fully inside the cached region is filtered in memory.
            if (currentBounds == null || !currentBounds.contains(bounds)) {
                // Stretching the region before the query lets small pans and zooms stay inside the
                // cache.
                currentBounds = stretchBounds(bounds);
                try {
                    areasWithinBounds = NaturApplication.getInstance().getDbHelper().getAreasWithinBounds(currentBounds);
                } catch (IllegalStateException ise) {
                    areasWithinBounds = new LinkedList<>();
                    currentBounds = null;
                }
            }
            for (Area area : areasWithinBounds) {
                // The cache covers a region larger than the request, so each area is kept only if
                // its bounds overlap the requested box.
                if (area.getBounds().overlap(bounds)) {
                    result.add(area);
                    // Each publishProgress leads to onProgressUpdate on the UI thread, so
                    // areaCallback receives areas while the loop is still running.
                    publishProgress(area);
                }
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, "Get Bounds Areas: " + (end - start) / 1000.0 + " seconds" +
                              "\n\n");

            return null;
        }

        @Override
        protected void onProgressUpdate(Area... values) {
            if (areaCallback != null) {
                for (Area area : values) {
                    areaCallback.handleArea(area);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (areasCallback != null) {
                areasCallback.handleAreas(result);
            }
        }
    }

    private class GetAreasAtLocation extends AsyncTask<Void, Void, Void> {
        private LatLng location;
        private AreasCallback callback;
        private List<Area> result;

        private GetAreasAtLocation(LatLng location, AreasCallback callback) {
            this.location = location;
            this.callback = callback;
            this.result = new LinkedList<Area>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            long start = System.currentTimeMillis();

            // A null list also forces a reload, even when the point lies inside the cached box.
            if (currentLocationBounds == null || !currentLocationBounds.contains(location) || areasCloseToLocation == null) {
                currentLocationBounds = boundsForLocation(location);
                try {
                    areasCloseToLocation = NaturApplication.getInstance()
                                                           .getDbHelper()
                                                           .getAreasWithinBounds(currentLocationBounds);
                } catch (IllegalStateException ise) {
                    currentLocationBounds = null;
                    areasCloseToLocation = new LinkedList<>();
                }
            }

            for (Area area : areasCloseToLocation) {
                // Tests the area's own shape against the point, which is stricter than the box
                // overlap used for bounds queries.
                if (area.contains(location)) {
                    result.add(area);
                }
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, "Get Location Areas: " + (end - start) / 1000.0 + " seconds" +
                              "\n\n");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Called without a null check, so callers of requestAreasAtLocation must pass a
            // callback.
            callback.handleAreas(result);
        }
    }

    private Bounds boundsForLocation(LatLng location) {
        return new Bounds(location, 0.5);
    }

    private Bounds stretchBounds(Bounds bounds) {
        // Half the height and half the width are added on each side, which doubles both about the
        // same centre; north 56, south 55, west 10, east 12 gives 56.5, 54.5, 9, 13.
        double latDiff = (bounds.getNorth() - bounds.getSouth()) / 2;
        double longDiff = (bounds.getEast() - bounds.getWest()) / 2;
        return new Bounds(bounds.getNorth() + latDiff, bounds.getSouth() - latDiff, bounds.getWest() - longDiff, bounds
                .getEast() + longDiff);
    }

    private class GetAtlasAreas extends AsyncTask<Void, Area, Void> {
        private Bounds bounds;
        private AreasCallback areasCallback;
        private AreaCallback areaCallback;
        private List<Area> result;

        private GetAtlasAreas(Bounds bounds, AreasCallback areasCallback, AreaCallback areaCallback) {
            this.bounds = bounds;
            this.areasCallback = areasCallback;
            this.areaCallback = areaCallback;
            this.result = new LinkedList<Area>();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            long start = System.currentTimeMillis();
            // On a cache hit every cached atlas area is returned without an overlap test, so
            // callers get the whole stretched region rather than just the requested box.
            if (currentAtlasBounds != null && currentAtlasBounds.contains(bounds)) {
                for (Area area : atlasAreas) {
                    result.add(area);
                    publishProgress(area);
                }
            } else {
                currentAtlasBounds = stretchBounds(bounds);
                try {
                    atlasAreas = NaturApplication.getInstance()
                                                 .getDbHelper()
                                                 .getAreasOfTypeWithinBounds(AreaType.ATLAS, currentAtlasBounds);
                } catch (IllegalStateException ise) {
                    atlasAreas = new LinkedList<>();
                    // Cleared so that the next request queries again instead of reusing the empty
                    // list.
                    currentAtlasBounds = null;
                }

                for (Area area : atlasAreas) {
                    result.add(area);
                    publishProgress(area);
                }
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, "Get Atlas areas: " + (end - start) / 1000.0 + " seconds" +
                              "\n\n");

            return null;
        }

        @Override
        protected void onProgressUpdate(Area... values) {
            if (areaCallback != null) {
                for (Area area : values) {
                    areaCallback.handleArea(area);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (areasCallback != null) {
                areasCallback.handleAreas(result);
            }
        }
    }
}
