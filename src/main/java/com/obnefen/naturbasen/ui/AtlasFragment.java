/*
 * Shows a map with the user's position, the outlines of atlas grid areas, a label naming the area
 * that holds the position, and a list of atlas links. Locations arrive through
 * notifyLocationChange. Until the map is ready they are only stored in lastKnowLocation, and
 * onMapReady replays the stored one. The first location that arrives with the map ready places the
 * marker, asks AreaHelper for areas at that point and draws them; later locations only move the
 * marker. Links load on a background thread and reach the adapter on the UI thread. The chosen map
 * type is kept in PreferencesHelper.
 */
package com.obnefen.naturbasen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.AreaHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.AtlasItem;
import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.model.kml.Polygon;
import com.obnefen.naturbasen.ui.adapters.AtlasListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Presents a map displaying the local area only and atlas items
 */
public class AtlasFragment extends NaturBaseFragment
{
    // *********************************************************************************************
    // CONSTANTS
    // *********************************************************************************************

    /** Default latitude of the map view (Denmark). */
    private static final double MAP_DEFAULT_LATITUDE = 56.012311;

    /** Default longitude of the map view (Denmark). */
    private static final double MAP_DEFAULT_LONGITUDE = 10.534803;

    /** Map zoom factor when showing user location. */
    private static final int ZOOM_FACTOR_KNOWN_LOCATION = 10;

    /** Map zoom factor when NOT showing user location. */
    private static final int ZOOM_FACTOR_DEFAULT_LOCATION = 10;

    // *********************************************************************************************
    // INSTANCE
    // *********************************************************************************************

    public static final String TAG = WhereAmIFragment.class.getName();

    /** The Google map. */
    private GoogleMap map;
    /** Root view. */
    private View root;
    /** Button to change map type. */
    private Button mapTypeBtn;
    /** Index of the selected map type in the map type dialog. */
    private int mapType = 0;


    /**
     * Needle icon for the user's marker. It stays null until onMapReady, and no marker is added
     * while it is null.
     */
    private BitmapDescriptor myLocationSelectionBitmapDescriptor;

    /**
     * The user's marker. Once it is set, later locations only move it and no longer request areas
     * or refresh the label.
     */
    private Marker myLocationSelectionMarker;

    /**
     * Title of the area holding the user, with its 10km_ prefix removed, as shown in the grid
     * label.
     */
    private String lastKnownAreaName;

    /**
     * Areas from the latest AreaHelper answer. While this is null, updateCurrentAreaText returns
     * without doing anything.
     */
    private List<Area> atlasAreas;

    /* List of atlas items menu shown on top of the map */
    private ArrayList<AtlasItem> atlasItems;

    private AtlasListAdapter atlasListAdapter;

    /**
     * Latest location received. It is stored even while the map is null, so that onMapReady can
     * replay it.
     */
    private LatLng lastKnowLocation;

    /** Create a new AtlasFragment. */
    public static AtlasFragment newInstance()
    {
        return new AtlasFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // A tapped list item opens its URL through an ACTION_VIEW intent.
        AtlasListAdapter.OnItemClicked<AtlasItem> onItemClicked = new AtlasListAdapter.OnItemClicked<AtlasItem>()
        {
            @Override
            public void itemClicked(AtlasItem atlasItem)
            {
                openAtlasLink(atlasItem.getUrl());
            }
        };

        atlasListAdapter = new AtlasListAdapter(inflater.getContext(), onItemClicked);
        root = inflater.inflate(R.layout.fragment_atlas, container, false);

        ListView atlasList = root.findViewById(R.id.fragment_atlas_list);
        atlasList.setAdapter(atlasListAdapter);

        // Add listener for map type button.
        mapTypeBtn = root.findViewById(R.id.atlas_map_type);
        mapTypeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Rows 0, 1 and 2 stand for normal, satellite and hybrid, the same order the
                // mapType index uses.
                CharSequence[] options = new CharSequence[]{
                        "Standard",
                        "Satellit",
                        "Hybrid"
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);
                builder.setTitle(R.string.where_am_i_map_map_type).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Cancel closes the dialog and leaves the map type as it was.
                        dialog.cancel();
                    }
                }).setSingleChoiceItems(options, mapType, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The index is set here and again inside updateMapType, which also saves
                        // the choice and relabels the button. The dialog closes after any pick.
                        mapType = which;

                        switch (which)
                        {
                            case 0:
                            {
                                updateMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;
                            }
                            case 1:
                            {
                                updateMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                            }
                            case 2:
                            {
                                updateMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                            }
                        }
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });

        return root;
    }

    /**
     * Takes a map type constant, not a dialog index, and converts it back to one. For example,
     * MAP_TYPE_SATELLITE sets the satellite label, sets mapType to 1 and saves MAP_TYPE_SATELLITE.
     * Any other constant still reaches the map, but the label, index and saved value stay as they
     * were.
     */
    private void updateMapType(int mapType)
    {
        // Before onMapReady only the label, index and stored choice change; onMapReady then
        // applies the stored choice.
        if (map != null)
        {
            map.setMapType(mapType);
        }
        PreferencesHelper prefs = PreferencesHelper.getInstance();

        switch (mapType)
        {
            case GoogleMap.MAP_TYPE_NORMAL:
            {
                mapTypeBtn.setText(R.string.where_am_i_map_standard);
                this.mapType = 0;
                prefs.setMapTypeSelected(GoogleMap.MAP_TYPE_NORMAL);
                break;
            }
            case GoogleMap.MAP_TYPE_SATELLITE:
            {
                mapTypeBtn.setText(R.string.where_am_i_map_satellit);
                this.mapType = 1;
                prefs.setMapTypeSelected(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            }
            case GoogleMap.MAP_TYPE_HYBRID:
            {
                mapTypeBtn.setText(R.string.where_am_i_map_hybrid);
                this.mapType = 2;
                prefs.setMapTypeSelected(GoogleMap.MAP_TYPE_HYBRID);
                break;
            }
        }
    }

    /**
     * Reapplies the saved map type. It is called from onMapReady after the map is assigned, so the
     * map receives the type as well as the button.
     */
    private void initializeMapType()
    {
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        int mapTypeSelected = prefs.getMapTypeSelected();
        updateMapType(mapTypeSelected);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Map setup is asynchronous and the link download runs on its own thread, so neither holds
        // up the fragment's creation.
        setUpMap();
        updateAtlasList();
    }

    /**
     * PolygonOptions.addAll takes an Iterable, so the boundary array is wrapped in a list backed
     * by that array.
     */
    private Iterable<LatLng> iterableFromArray(LatLng[] boundaryCoordinates)
    {
        return Arrays.asList(boundaryCoordinates);
    }

    private void setUpMap()
    {
        // Get a handle to the Map Fragment
        getMapFragment().getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                AtlasFragment.this.map = googleMap;
                myLocationSelectionBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_needle_me);


                // The camera first jumps to the default point. It then animates to the stored
                // location when one arrived before the map was ready.
                AtlasFragment.this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MAP_DEFAULT_LATITUDE, MAP_DEFAULT_LONGITUDE), ZOOM_FACTOR_DEFAULT_LOCATION));
                if (lastKnowLocation != null)
                {
                    AtlasFragment.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastKnowLocation, ZOOM_FACTOR_KNOWN_LOCATION));
                }


                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setMyLocationButtonEnabled(true);

                // Disable zoom buttons and compass.
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setCompassEnabled(false);

                // Disable rotating and tilting.
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setTiltGesturesEnabled(false);

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                {
                    @Override
                    public boolean onMarkerClick(Marker marker)
                    {
                        // Returning true consumes marker taps, so the map neither centres on the
                        // marker nor opens an info window.
                        return true;
                    }
                });

                // Runs after the map field is set, so the map != null check in updateMapType
                // passes and the saved type is applied to the map.
                initializeMapType();

                if (AtlasFragment.this.lastKnowLocation != null)
                {
                    // Replays a location that arrived before the map existed. Because
                    // lastKnowLocation is non-null here, the helper adds the marker and requests
                    // areas without animating the camera a second time.
                    notifyLocationChangeHelper(lastKnowLocation);
                }
            }
        });
    }

    private SupportMapFragment getMapFragment()
    {
        // Finds the SupportMapFragment with id fragment_atlas_map among this fragment's child
        // fragments.
        return (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_atlas_map);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.where_am_i_map_menu, menu);
    }

    /**
     * Menu selections change only the map, not the button label, dialog index or saved preference,
     * and do nothing before the map is ready.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle map type change action.
        if (map != null)
        {
            switch (item.getItemId())
            {
                case R.id.where_am_i_map_Hybrid:
                {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                }
                case R.id.where_am_i_map_Satellit:
                {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                }
                case R.id.where_am_i_map_standard:
                {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }


    private void openAtlasLink(String url)
    {
        // Uri.parse does not validate the text; startActivity throws ActivityNotFoundException
        // when no app can view the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void notifyLocationChange(Location location)
    {
        // Converts the platform Location to a LatLng; location must not be null.
        LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        notifyLocationChangeHelper(newLatLng);
    }

    /**
     * There are three cases. If the marker is already placed, it simply moves. If the map is ready
     * but there is no marker yet, areas are requested, the marker is added, the camera animates
     * when no earlier location was stored, and the label is refreshed. If there is no map, nothing
     * is drawn. Every case ends by storing the new point.
     */
    private void notifyLocationChangeHelper(LatLng newLatLng)
    {
        if (myLocationSelectionMarker != null)
        {
            myLocationSelectionMarker.setPosition(newLatLng);
        }
        else if (map != null)
        {
            updateMapAreas(newLatLng);
            // Add marker displaying users location.
            if (myLocationSelectionBitmapDescriptor != null)
            {
                // Anchor 0.5, 0.9 pins the icon's horizontal centre, nine tenths of the way down,
                // to the position. Flat lays the icon against the map surface.
                myLocationSelectionMarker = map.addMarker(new MarkerOptions()
                        .position(newLatLng)
                        .icon(myLocationSelectionBitmapDescriptor)
                        .anchor(0.5f, 0.9f)
                        .flat(true)
                        .draggable(false));
            }

            if (lastKnowLocation == null)
            {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(newLatLng,
                        ZOOM_FACTOR_KNOWN_LOCATION));
            }

            // Passes the location stored before this call, which is still the previous one. The
            // area callback later refreshes the label again with the location current at that
            // time.
            updateCurrentAreaText(lastKnowLocation);
        }
        AtlasFragment.this.lastKnowLocation = newLatLng;
    }

    private void updateMapAreas(final LatLng point)
    {
        if (point == null) return;

        // Retrieve atlas areas.
        AreaHelper.getInstance().requestAtlasAreas(point, new AreaHelper.AreasCallback()
        {
            @Override
            public void handleAreas(List<Area> areas)
            {
                // The answer replaces the stored areas and each area is drawn. Nothing removes
                // polygons that were drawn earlier.
                AtlasFragment.this.atlasAreas = areas;
                for (Area area : areas)
                {
                    addAreaToMap(area, map);
                }

                // Reads lastKnowLocation when the answer arrives, and by then it holds the newest
                // location.
                updateCurrentAreaText(AtlasFragment.this.lastKnowLocation);
            }
        });
    }

    private void addAreaToMap(Area area, GoogleMap map)
    {
        // Only each polygon's outer boundary is drawn, and the area's style decides whether
        // anything is drawn at all.
        for (Polygon polygon : area.getPolygons())
        {
            PolygonOptions polygonOptions = new PolygonOptions()
                    .addAll(iterableFromArray(polygon.getOuterBoundaryCoordinates()));

            // A polygon is added only when the style has a poly colour. Only the stroke colour and
            // width are set, so the default fill applies.
            if (area.getStyle().getPolyColor() != null)
            {
                String lineColor = area.getStyle().getLineColor();
                // An empty line colour or opaque black (#FF000000) is replaced by #586eff. For any
                // other text it cannot read, Color.parseColor throws IllegalArgumentException.
                if (lineColor.equals("") || lineColor.equalsIgnoreCase("#FF000000"))
                {
                    lineColor = "#586eff";
                }

                polygonOptions.strokeColor(Color.parseColor(lineColor));
                polygonOptions.strokeWidth(Float.valueOf(area.getStyle().getLineWidth()));

                map.addPolygon(polygonOptions);
            }
            else
            {
                Log.d(TAG, "missing style for: " + area);
            }
        }
    }

    /**
     * Updates Atlas links in background and adds them to the adapter when finished.
     */
    private void updateAtlasList()
    {

        final Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // If the view was never created there is no adapter to fill, so nothing is
                // fetched.
                if (atlasListAdapter == null)
                {
                    return;
                }

                // getAtlasItems is a blocking network call, which is why it runs on this thread. A
                // RetrofitError gives an empty list, so the adapter is cleared rather than left
                // with old entries.
                try
                {
                    /* Get new links */
                    atlasItems = NaturApplication.getInstance().getNatureService().getAtlasItems();
                }
                catch (RetrofitError e)
                {
                    atlasItems = new ArrayList<AtlasItem>();
                    Log.e(TAG, "Atlas request retrofit error");
                }

                // The fragment may have been detached while loading.
                if (getActivity() == null)
                {
                    return;
                }

                /* Add links to adapter */
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // atlasItems is written on the background thread and read here once
                        // runOnUiThread hands over. Clearing first keeps repeated loads from
                        // duplicating items.
                        atlasListAdapter.clear();
                        for (AtlasItem item : atlasItems)
                        {
                            atlasListAdapter.add(item);
                        }
                        atlasListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Shows in the grid label the name of the area whose outer boundary contains point, or the
     * unknown-area text when none does. The break only leaves the polygon loop, so when several
     * areas contain the point the last one in the list wins. Returns early before any areas have
     * loaded, and before touching views once the fragment is detached.
     */
    private void updateCurrentAreaText(LatLng point)
    {
        if (atlasAreas == null) return;

        Area currentArea = null;

        for (Area area : atlasAreas)
        {
            for (Polygon polygon : area.getPolygons())
            {
                if (isPointInPolygon(point, new ArrayList<LatLng>(Arrays.asList(polygon.getOuterBoundaryCoordinates()))))
                {
                    currentArea = area;
                    break;
                }
            }
        }

        if (getActivity() == null || !isAdded()) return;

        final TextView grid = root.findViewById(R.id.fragment_atlas_grid_text);

        if (currentArea != null)
        {
            // Assign values.
            lastKnownAreaName = currentArea.getTitle().replace("10km_", "");
            grid.setText(getResources().getString(R.string.atlas_grid_text) + " " + lastKnownAreaName);
        }
        else
        {
            grid.setText(getResources().getString(R.string.atlas_grid_text_unknown));
        }

    }


    /**
     * Counts the edges crossed by a ray from the point toward increasing longitude; an odd count
     * means inside. Only consecutive pairs are tested, so the closing edge counts only when the
     * list repeats its first vertex at the end. For example, take the ring
     * (0,0),(0,2),(2,2),(2,0),(0,0) as latitude, longitude and the point (1,1). Only edge
     * (0,2)-(2,2) is crossed, the count is 1, and the point is inside.
     */
    private boolean isPointInPolygon(LatLng tap, ArrayList<LatLng> vertices)
    {
        int intersectCount = 0;
        for (int j = 0; j < vertices.size() - 1; j++)
        {
            if (rayCastIntersect(tap, vertices.get(j), vertices.get(j + 1)))
            {
                intersectCount++;
            }
        }

        return ((intersectCount % 2) == 1); // odd = inside, even = outside;
    }

    /**
     * Uses latitude as y and longitude as x, treating the coordinates as a flat plane. For
     * example, with a at (0,0), b at (2,4) and point (1,1): m = 0.5, bee = 0 and x = 2. That lies
     * east of 1, so the edge is crossed.
     */
    private boolean rayCastIntersect(LatLng tap, LatLng vertA, LatLng vertB)
    {
        double aY = vertA.latitude;
        double bY = vertB.latitude;
        double aX = vertA.longitude;
        double bX = vertB.longitude;
        double pY = tap.latitude;
        double pX = tap.longitude;

        if ((aY > pY && bY > pY) || (aY < pY && bY < pY)
                || (aX < pX && bX < pX))
        {
            return false; // a and b can't both be above or below pt.y, and a or
            // b must be east of pt.x
        }

        // A north-south edge has no finite slope; it is crossed when it lies east of the point.
        if (aX == bX)
        {
            return aX > pX;
        }

        double m = (aY - bY) / (aX - bX); // Rise over run
        double bee = (-aX) * m + aY; // y = mx + b
        double x = (pY - bee) / m; // algebra is neat!

        return x > pX;
    }
}
