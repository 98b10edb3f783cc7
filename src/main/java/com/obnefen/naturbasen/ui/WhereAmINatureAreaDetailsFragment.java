/*
 * Shows one nature area on a small map that cannot be panned or zoomed, with a text about the area
 * and whether the user's last known location lies inside it. setArea must be called before the
 * view is created, because onCreateView builds the text and turns the area's bounds into a camera
 * center and zoom. The map arrives later through getMapAsync; onMapReady then draws the area's
 * polygons and calls setUpMap, which moves the camera. setLastKnownLocation may be called before
 * or after that: the marker and text updates do nothing while map or root is null, and setUpMap
 * adds the marker once a location is stored.
 */
package com.obnefen.naturbasen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.kml.DescriptionParser;
import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.model.kml.Bounds;
import com.obnefen.naturbasen.model.kml.Polygon;

import java.util.Arrays;

public class WhereAmINatureAreaDetailsFragment extends NaturBaseFragment {

    public static final String TAG = WhereAmINatureAreaDetailsFragment.class.getName();
    private LatLng lastKnownLocation;
    private Area area;
    //Map
    private Marker myLocationMarker;
    /**
     * Created in setUpMap, after the map exists, and reused for every redraw of the location
     * marker.
     */
    private BitmapDescriptor myLocationSelectionBitmapDescriptor;
    private GoogleMap map;
    /**
     * Index into the dialog's list (0 standard, 1 satellite, 2 hybrid), not a GoogleMap constant;
     * it sets which item the dialog shows as checked.
     */
    private int mapType;
    /**
     * Set from the area's bounds in onCreateView; without an area these and zoom stay 0, so the
     * camera starts at 0,0 at zoom 0.
     */
    private double centerLatitude;
    private double centerLongitude;
    private float zoom;
    //Views
    private View root;
    private Button mapTypeBtn;

    public static WhereAmINatureAreaDetailsFragment newInstance() {
        return new WhereAmINatureAreaDetailsFragment();
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    /**
     * Both updates skip their work until the map or view exists, so an early call only stores the
     * location for setUpMap and onCreateView to use.
     */
    public void setLastKnownLocation(LatLng lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
        updateMapMarker();
        updateText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_where_am_i_nature_area_details, container, false);

        // The center and zoom are computed here, before getMapAsync, so that setUpMap can move the
        // camera to them once the map is ready.
        if (area != null) {
            updateText();
            Bounds b = area.getBounds();
            centerLatitude = centerOfBounds(b).latitude;
            centerLongitude = centerOfBounds(b).longitude;
            zoom = getZoomFromBound(b);
        }
        // Views
        mapTypeBtn = root.findViewById(R.id.fragment_where_am_i_nature_area_details_map_type);
        mapTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label order must match the case indices below and in updateMapType, because
                // the checked item is picked by mapType.
                final CharSequence[] items = new CharSequence[]{"Standard", "Satellit", "Hybrid"};
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);
                dialogBuilder.setTitle(R.string.where_am_i_map_map_type)
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setSingleChoiceItems(items, mapType, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        updateMapType(GoogleMap.MAP_TYPE_NORMAL);
                                        break;
                                    case 1:
                                        updateMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                        break;
                                    case 2:
                                        updateMapType(GoogleMap.MAP_TYPE_HYBRID);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                AlertDialog mapTypeDialog = dialogBuilder.create();
                mapTypeDialog.show();
            }
        });

        // Fragments
        SupportMapFragment googleMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragment_where_am_i_nature_area_details_map);

        // The map is delivered later through this callback, which is why every method that uses
        // map checks it for null first.
        googleMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Without an area (recreated by the system), only the map is set up, as in
                // onCreateView.
                if (area != null) addAreaToMap(area, map);
                setUpMap();
            }
        });

        return root;
    }

    /**
     * Applies a GoogleMap type constant to the map if there is one. Only the three handled
     * constants also update the button label, the dialog index and the saved preference; any other
     * value changes only the map.
     */
    private void updateMapType(int mapTypeValue) {
        if (map != null) {
            map.setMapType(mapTypeValue);
        }
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        switch (mapTypeValue) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mapTypeBtn.setText(R.string.where_am_i_map_standard);
                mapType = 0;
                preferencesHelper.setMapTypeSelected(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mapTypeBtn.setText(R.string.where_am_i_map_satellit);
                mapType = 1;
                preferencesHelper.setMapTypeSelected(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mapTypeBtn.setText(R.string.where_am_i_map_hybrid);
                mapType = 2;
                preferencesHelper.setMapTypeSelected(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
        editor.apply();
    }

    /**
     * Moves the camera to the precomputed center and zoom, restores the saved map type and turns
     * off every control and gesture. It also adds the marker if a location arrived before the map
     * did.
     */
    private void setUpMap() {
        if (map != null) {
            myLocationSelectionBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_needle_me);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude, centerLongitude), zoom));
            map.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.location_bottom_wrapper_height));
            updateMapType(PreferencesHelper.getInstance().getMapTypeSelected());

            UiSettings mapSettings;
            mapSettings = map.getUiSettings();
            mapSettings.setMyLocationButtonEnabled(false);
            mapSettings.setZoomControlsEnabled(false);
            mapSettings.setCompassEnabled(false);
            mapSettings.setAllGesturesEnabled(false);

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the tap, so the Maps default of centering on the
                    // marker and opening its info window does not happen.
                    return true;
                }
            });
            if (lastKnownLocation != null) {
                updateMapMarker();
            }
        }
    }


    /**
     * The old marker is removed before a new one is added at lastKnownLocation, so at most one
     * location marker stays on the map.
     */
    private void updateMapMarker() {
        if (map != null) {
            if (myLocationMarker != null) {
                myLocationMarker.remove();
                myLocationMarker = null;
            }
            // Anchor 0.5,0.9 places the point 90% down the horizontally centered icon on the
            // position, so the needle's lower end marks the spot.
            myLocationMarker = map.addMarker(new MarkerOptions()
                    .position(lastKnownLocation)
                    .icon(myLocationSelectionBitmapDescriptor)
                    .flat(true)
                    .anchor(0.5f, 0.9f)
                    .draggable(false)
            );
        }
    }

    private void updateText() {
        if (root != null) {
            TextView top = root.findViewById(R.id.fragment_where_am_i_nature_area_html);
            top.setText(new DescriptionParser().parseDescription(area, new DescriptionParser.DescriptionHandler() {
                @Override
                public String handleDescription(String efName, String nationalParkName, String reservatName, String areaNumber,
                                                String protectedAreaName, String protectedAreaType, String reservatType) {
                    StringBuilder bottomText = new StringBuilder();
                    // Inside the area the text gets a prefix; for example, a NATIONALPARK named X
                    // gives "Du befinder dig i Nationalpark X." inside and "Nationalpark X."
                    // outside.
                    final boolean contains = area.contains(lastKnownLocation);
                    if (contains) {
                        bottomText.append("Du befinder dig i ");
                    }

                    switch (area.getAreaType()) {
                        case NATIONALPARK:
                            bottomText.append("Nationalpark ");
                            bottomText.append(nationalParkName);
                            bottomText.append(".");
                            break;
                        case EF_FUGLE:
                            bottomText.append("EF-Fuglebeskyttelsesområde nr. ");
                            bottomText.append(areaNumber);
                            bottomText.append(", ");
                            bottomText.append(efName);
                            bottomText.append(".");
                            break;
                        case EF_HABITAT:
                            bottomText.append("EF-Habitatområde nr. ");
                            bottomText.append(areaNumber);
                            bottomText.append(", ");
                            bottomText.append(efName);
                            bottomText.append(".");
                            break;
                        case RESERVAT:
                            bottomText.append("Natur- og Vildtreservat: ");
                            bottomText.append(reservatName);
                            bottomText.append("\nType: ");
                            bottomText.append(reservatType);
                            bottomText.append(".");
                            break;
                        case FREDET:
                            // The wording changes so that it follows the prefix: inside gives "Du
                            // befinder dig i et fredet område: …", outside starts with "Fredet
                            // område: ".
                            if (contains) {
                                bottomText.append("et fredet område: ");
                            } else {
                                bottomText.append("Fredet område: ");
                            }
                            bottomText.append(protectedAreaName);
                            bottomText.append("\nType: ");
                            bottomText.append(protectedAreaType);
                            bottomText.append(".");
                            break;
                    }
                    return bottomText.toString();
                }
            }));
        }
    }

    private LatLng centerOfBounds(Bounds b) {
        // Midpoint of the box; for example, north 56.0 and south 55.0 give latitude 55.5.
        return new LatLng((b.getNorth() + b.getSouth()) / 2.0, (b.getWest() + b.getEast()) / 2.0);
    }

    /**
     * Each polygon gets its outer ring, its holes, the style's fill and a fixed grey 2px outline.
     * When the area's style has no color, none of its polygons is drawn and each one is only
     * logged.
     */
    private void addAreaToMap(Area a, GoogleMap map) {
        for (Polygon p : a.getPolygons()) {
            PolygonOptions o = new PolygonOptions().addAll(iterableFromArray(p.getOuterBoundaryCoordinates()));

            if (a.getStyle().getPolyColor() != null) {

                // Color.parseColor throws IllegalArgumentException for a string it cannot read,
                // such as one not in #RRGGBB or #AARRGGBB form.
                o.fillColor(Color.parseColor(a.getStyle().getPolyColor()));
                o.strokeWidth(2);
                o.strokeColor(Color.parseColor("#ff6e6e6e"));
                // addingInnerBorders
                for (LatLng[] l : p.getInnerBoundariesCoordinates()) {
                    o.addHole(iterableFromArray(l));
                }

                map.addPolygon(o);

            } else {
                Log.d(TAG, "missing style for: " + a);
            }
        }
    }

    private Iterable<LatLng> iterableFromArray(LatLng[] array) {
        return Arrays.asList(array);
    }

    /**
     * Counts 360 degrees of longitude and 180 of latitude as zoom 0, with each level halving the
     * span, and uses the smaller of the two fitting levels. For example, width 2.0 and height 0.5
     * give log2(180)≈7.49 and log2(360)≈8.49, so the zoom is about 7.49.
     */
    private float getZoomFromBound(Bounds bounds) {
        return (float) Math.min(Math.log(360 / (bounds.getEast() - bounds.getWest())) / Math.log(2),
                Math.log(180 / (bounds.getNorth() - bounds.getSouth())) / Math.log(2));
    }
}
