/*
 * Shows a map and a list of the areas containing the user's position, fed by location updates
 * pushed in through notifyLocationChange. onCreateView builds the list adapter and the map-type
 * button, and onActivityCreated requests the map asynchronously. Once the map is ready it
 * configures gestures, restores the stored map type and replays any location that arrived earlier.
 * Each location update refreshes the list through AreaHelper; the first update after the map is
 * ready also draws nearby area polygons and adds the position marker, and later updates only move
 * that marker. Map taps hand any areas at the tapped point to the host activity's
 * OpenAreasCallback, and list taps open a details activity.
 */
package com.obnefen.naturbasen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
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
import com.obnefen.naturbasen.helper.AreaHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.model.kml.Bounds;
import com.obnefen.naturbasen.model.kml.Polygon;
import com.obnefen.naturbasen.ui.adapters.AreaAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment showing a map of the user current location. And a list of areas that
 * overlay the current location.
 */
public class WhereAmIFragment extends NaturBaseFragment {

	/**
	 * Also used as the log tag when an area has no polygon colour.
	 */
	public static String TAG = "com.obnefen.naturbasen.ui.WhereAmIFragment";

	private static final double MAP_DEFAULT_LATITUDE = 56.012311;
	private static final double MAP_DEFAULT_LONGITUDE = 10.534803; // default map centre in Denmark

	/**
	 * Null until the first location update; the null check in notifyLocationChangeHelper uses that
	 * to detect the first known position, which is the one that animates the camera.
	 */
	private LatLng lastKnowLocation;
	private AreaAdapter areaAdapter;

	private GoogleMap map;
	/**
	 * Created once, on the first location update after the map is ready, and only moved
	 * afterwards; once it exists, area polygons are not requested again.
	 */
	private Marker myLocationSelectionMarker;
    
    private View root;

	private Button mapTypeBtn;

	/**
	 * Index into the dialog options: 0 standard, 1 satellite, 2 hybrid; it preselects the dialog's
	 * checked item.
	 */
	private int mapType = 0;
	/**
	 * Set in onMapReady; the position marker is only created once this is non-null.
	 */
	private BitmapDescriptor myLocationSelectionBitmapDescriptor;
	/**
	 * Taken from the host activity in onAttach.
	 */
	private OpenAreasCallback openAreasCallback;
    private static final int ZOOM_FACTOR_DEFAULT_LOCATION = 10;
    private static final int ZOOM_FACTOR_KNOWN_LOCATION = 10;


	public static WhereAmIFragment newInstance() {
		return new WhereAmIFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Tapping a list row opens the details activity for that area.
		AreaAdapter.OnItemClicked<Area> onItemClicked = new AreaAdapter.OnItemClicked<Area>() {

			@Override
			public void itemClicked(Area area) {
				openArea(area);
			}

		};

		areaAdapter = new AreaAdapter(inflater.getContext(), onItemClicked);
		areaAdapter.setLeftPaddingEnabled(false);

		root = inflater.inflate(R.layout.fragment_where_am_i, container, false);
		ListView list = (ListView) root
				.findViewById(R.id.fragment_where_am_i_list);
		list.setAdapter(areaAdapter);

		mapTypeBtn = root.findViewById(R.id.where_am_i_map_type);
		mapTypeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The order of these labels must match the cases of the switch below and the
				// mapType values set in updateMapType.
				final CharSequence[] opts = {"Standard", "Satellit", "Hybrid"};
				AlertDialog.Builder mapTypeSelector = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);
				mapTypeSelector.setTitle(R.string.where_am_i_map_map_type)
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setSingleChoiceItems(opts, mapType, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index is stored here and set again by updateMapType, which also
						// updates the label and the stored preference.
						mapType = which;
						switch(which) {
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
				AlertDialog dial = mapTypeSelector.create();
				dial.show();
			}
		});

		return root;
	}
    
    /**
     * Applies a GoogleMap map type, updates the button label and stores the choice. Before the map
     * is ready only the label and the choice change; onMapReady then applies the stored choice.
     * For any other type value the map changes, but the label, mapType and the stored preference
     * do not.
     */
    private void updateMapType(int aMapType) {
        if (map != null) {
            map.setMapType(aMapType);
        }
        
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        
		switch (aMapType) {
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
	}
    
    /**
     * Reads the stored map type and applies it; it is called from onMapReady, so the map exists
     * and the type takes effect on it at once.
     */
    private void initializeMapType() {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        
        int mapTypeSelected = preferencesHelper.getMapTypeSelected();
        
        updateMapType(mapTypeSelected);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so getMapFragment can look up the map fragment by the id used
		// in the inflated layout.
		setUpMap();
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OpenAreasCallback; otherwise the cast fails and is
        // rethrown with a message naming the activity.
        try {
            openAreasCallback = (OpenAreasCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OpenAreasCallback");
        }
    }

	/**
	 * Arrays.asList wraps the array as a fixed-size list view, which is the Iterable that
	 * PolygonOptions.addAll and addHole take.
	 */
	private Iterable<LatLng> iterableFromArray(LatLng[] coordinates) {
		return Arrays.asList(coordinates);
	}

	private void setUpMap() {
		// The callback runs later; until then map stays null, which is why updateMapType,
		// onOptionsItemSelected and notifyLocationChangeHelper check it.
		getMapFragment().getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap aMap) {
				map = aMap;
                myLocationSelectionBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_needle_me);
				
				// The camera starts on the default centre, then animates to the last known
				// position if one arrived before the map was ready.
				map
						.moveCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(MAP_DEFAULT_LATITUDE,
										MAP_DEFAULT_LONGITUDE),
                                ZOOM_FACTOR_DEFAULT_LOCATION));
				if (lastKnowLocation != null) {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(
							lastKnowLocation, ZOOM_FACTOR_KNOWN_LOCATION));
				}

				UiSettings uiSettings = map.getUiSettings();
				uiSettings.setMyLocationButtonEnabled(true);
				uiSettings.setZoomControlsEnabled(false);
				uiSettings.setCompassEnabled(false);
				uiSettings.setRotateGesturesEnabled(false);
				uiSettings.setTiltGesturesEnabled(false);

				// A tap looks up the areas containing the tapped point, not the user's position.
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

					@Override
					public void onMapClick(LatLng aLatLng) {
						AreaHelper.getInstance().requestAreasAtLocation(
								aLatLng, new AreaHelper.AreasCallback() {

									@Override
									public void handleAreas(List<Area> aAreas) {
										// An empty result is ignored, so taps outside every area
										// do nothing; the callback gets lastKnowLocation, which is
										// null if no location has arrived yet.
										if (!aAreas.isEmpty()) {
                                            openAreasCallback.openAreas(aAreas, lastKnowLocation);
										}
									}
								});

					}
				});

				// disable the map's marker clicks
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) {
						// consume the click
						return true;
					}
				});
                
                // Must run after map is assigned so the stored type is applied to the map and not
                // only to the button label.
                initializeMapType();

				// Replays a location received before the map existed: the marker is still null, so
				// areas are drawn and the marker added, while lastKnowLocation is already set, so
				// no second camera animation starts.
				if (lastKnowLocation != null) {
					notifyLocationChangeHelper(lastKnowLocation);
				}
			}
		});

	}

	private SupportMapFragment getMapFragment() {
		return (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.fragment_where_am_i_map);
	}

	@Override
	public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) {
		aInflater.inflate(R.menu.where_am_i_map_menu, aMenu);
	}

	/**
	 * These menu entries change only the map itself; the button label, mapType and the stored
	 * preference keep their previous values.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		if (map != null) {

			switch (aItem.getItemId()) {
			case R.id.where_am_i_map_standard:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case R.id.where_am_i_map_Satellit:
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case R.id.where_am_i_map_Hybrid:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			}
		}
		return super.onOptionsItemSelected(aItem);
	}

	/**
	 * Passes the area id and the last known coordinates as extras; list rows come only from
	 * location updates, which also set lastKnowLocation.
	 */
	private void openArea(Area aArea) {
		Intent i = new Intent(getActivity(),WhereAmINatureAreaDetailsActivity.class);
		i.putExtra(WhereAmINatureAreaDetailsActivity.AREA, aArea.getId());
		i.putExtra(WhereAmINatureAreaDetailsActivity.LATITUDE, lastKnowLocation.latitude);
		i.putExtra(WhereAmINatureAreaDetailsActivity.LONGITUDE, lastKnowLocation.longitude);
		startActivity(i);
	}

	/**
	 * Entry point for location updates; converts the platform Location into a LatLng.
	 */
	public void notifyLocationChange(Location aLocation) {
    	LatLng position = new LatLng(aLocation.getLatitude(),aLocation.getLongitude());
        notifyLocationChangeHelper(position);
    }

    /**
     * The list is refreshed on every update, with or without a map; lastKnowLocation is assigned
     * last so the null check below can tell the first known position.
     */
    private void notifyLocationChangeHelper(LatLng aLocation) {
        updateAreaList(aLocation);

        // With a marker in place only its position changes; polygons stay those requested around
        // the position where the marker was created.
        if (myLocationSelectionMarker != null) {
            myLocationSelectionMarker.setPosition(aLocation);
        } else if (map != null) {

            updateMapAreas(aLocation);


            if (myLocationSelectionBitmapDescriptor != null) {
                if (myLocationSelectionMarker == null) {
                    myLocationSelectionMarker = map
                            .addMarker(new MarkerOptions()
                                    .position(aLocation)
                                    .icon(myLocationSelectionBitmapDescriptor)
                                    .anchor(0.5f, 0.9f).flat(true)
                                    .draggable(false));
                } else {
                    myLocationSelectionMarker.setPosition(aLocation);
                }
            }


            if (lastKnowLocation == null) // if nil this is
            // the first time
            // location is known.
            {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(aLocation,
                        ZOOM_FACTOR_KNOWN_LOCATION));
            }
        }

        lastKnowLocation = aLocation;
    }

	/**
	 * Requests the areas around a point and draws each of them; polygons drawn earlier are not
	 * removed.
	 */
	private void updateMapAreas(LatLng aLatLng) {
		if (aLatLng == null) {
			return;
		}

		AreaHelper.getInstance().requestAreasAroundLocation(aLatLng, new AreaHelper.AreasCallback() {

			@Override
			public void handleAreas(List<Area> aAreas) {
				for (Area area : aAreas) {
					// Uses the field map, which is non-null here because updateMapAreas is only
					// called after that check in notifyLocationChangeHelper.
					addAreaToMap(area, map);
				}
			}
		});
	}

	/**
	 * Each polygon of the area becomes one map polygon: the outer ring, inner boundaries as holes,
	 * the style colour as fill and a fixed grey 2-pixel outline. Polygons are skipped and logged
	 * when the style has no polygon colour; a colour string that Color.parseColor cannot read
	 * throws IllegalArgumentException.
	 */
	private void addAreaToMap(Area aArea, GoogleMap aMap) {

		List<Polygon> polygons = aArea.getPolygons();
		PolygonOptions rectOptions;

		for (Polygon polygon : polygons) {

			rectOptions = new PolygonOptions();
			rectOptions.addAll(iterableFromArray(polygon
					.getOuterBoundaryCoordinates()));

            if(aArea.getStyle().getPolyColor() != null) {

                rectOptions.fillColor(Color.parseColor(aArea.getStyle()
                        .getPolyColor()));
                rectOptions.strokeWidth(2);
                rectOptions.strokeColor(Color.parseColor("#ff6e6e6e"));

                List<LatLng[]> innerBoundaries = polygon
                        .getInnerBoundariesCoordinates();

                for (LatLng[] innerBoundary : innerBoundaries) {
                    rectOptions.addHole(iterableFromArray(innerBoundary));
                }

                // Add polygon to map
                aMap.addPolygon(rectOptions);
            } else {
                Log.d(TAG, "missing style for: "+ aArea);
            }
		}
	}

	/**
	 * Requests the areas containing the point; an empty result hides the list and its title and
	 * shows the no-location text instead.
	 */
	private void updateAreaList(LatLng aLatlng) {
		AreaHelper.getInstance().requestAreasAtLocation(aLatlng, new AreaHelper.AreasCallback() {

			@Override
			public void handleAreas(List<Area> aAreas) {

				View list = root.findViewById(R.id.fragment_where_am_i_list);
				View title = root
						.findViewById(R.id.fragment_where_am_i_list_title);
				View text = root
						.findViewById(R.id.fragment_where_am_i_no_location_text);

                if (aAreas.isEmpty()) {
                    list.setVisibility(View.GONE);
                    title.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                } else {
                    list.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                    text.setVisibility(View.GONE);
                }

                // The adapter is cleared and refilled so the list holds exactly the areas of the
                // latest request.
                if (areaAdapter != null) {
                    areaAdapter.clear();

                    for (Area area : aAreas) {
                        areaAdapter.add(area);
                    }

                    areaAdapter.notifyDataSetChanged();
                }
                    
			}
		});
	}


	/**
	 * Draws a box with a translucent fill from the bounds; the corners run south-east, south-west,
	 * north-west, north-east so the ring goes around the box once.
	 */
	private void drawBounds(GoogleMap aMap, Bounds bounds) {
		PolygonOptions rectOptions = new PolygonOptions();
		rectOptions
				.add(new LatLng(bounds.getSouth(), bounds.getEast()),
						new LatLng(bounds.getSouth(), bounds.getWest()),
						new LatLng(bounds.getNorth(), bounds.getWest()),
						new LatLng(bounds.getNorth(), bounds.getEast()));

		rectOptions.fillColor(Color.parseColor("#77000000"));
		aMap.addPolygon(rectOptions);
	}
    
    /**
     * Implemented by the host activity; receives the areas at a tapped map point and the last
     * known location, which may be null.
     */
    public interface OpenAreasCallback {
        public void openAreas(List<Area> areas, LatLng latLng);
    }
}
