/*
 * Lets the user pick where and when an observation was made on a Google map, then passes that
 * choice to the next screen. Device fixes sent to handleNewLocation center the map until the user
 * moves it by gesture or picks a spinner entry. Each time the camera comes to rest, nearby stored
 * locations are looked up in the local database and loaded, sorted, into the location spinner. A
 * single shared Calendar backs both the date spinner and the date picker. The continue button
 * writes the selected location, the camera coordinates, the last accuracy and the date into the
 * arguments bundle, then starts one of two activities.
 */
package com.obnefen.naturbasen.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.kml.Bounds;
import com.obnefen.naturbasen.ui.adapters.DateAdapter;
import com.obnefen.naturbasen.ui.adapters.LocationAdapter;
import com.obnefen.naturbasen.ui.widget.StatusView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Extends the map fragment itself and adds its own layout on top of the map's view, so the
 * controls sit over the map.
 */
public class ObservationCreateNewLocationFragment extends SupportMapFragment {
	public static final String TAG = ObservationCreateNewLocationFragment.class.getName();

	/**
	 * Preference key; when it holds true, the tutorial dialog is not shown on later visits.
	 */
	private static final String TUTORIAL_SHOULD_BE_HIDDEN_V2 = "ObservationCreateNewLocationTutorialShownV2";
	/**
	 * Starting camera center, shown at ZOOM_FACTOR_DEFAULT_LOCATION until a fix arrives.
	 */
	private static final double MAP_DEFAULT_LATITUDE = 56.012311;
	private static final double MAP_DEFAULT_LONGITUDE = 10.534803;
	/**
	 * Zoom levels: 8 before any fix, 10 for a fix whose accuracy misses
	 * Constants.ACCURACY_REQUIREMENT, 17 for a fix that meets it.
	 */
	private static final int ZOOM_FACTOR_DEFAULT_LOCATION = 8;
	private static final int ZOOM_FACTOR_PARTLY_KNOWN_LOCATION = 10;
	private static final int ZOOM_FACTOR_KNOWN_LOCATION = 17;

	/**
	 * Null until onMapReady runs; updateMapType and handleNewLocation return early while it is
	 * null.
	 */
	private GoogleMap map;

	private Button mapTypeBtn;
	private View buttonWrapper;

	private LocationAdapter locationAdapter;

	private Marker myLocationSelectionMarker;
	private Spinner currentSelectedLocationSpinner;
	private Spinner currentSelectedDateSpinner;
	private Button continueButton;

	/**
	 * Once true, incoming fixes no longer move the camera. Map gestures and spinner picks set it;
	 * the my-location button clears it.
	 */
	private boolean hasDraggedMyLocationSelectionMarker;
	/**
	 * False until the first accurate fix, which jumps the camera straight there; every later
	 * accurate fix animates instead.
	 */
	private boolean animateCamera = false;

	private StatusView statusView;

	/**
	 * Camera target at its last rest, which is what gets sent on, rather than the raw device fix.
	 */
	private double locationLatitude;
	private double locationLongitude;
	/**
	 * Accuracy of the last fix taken while the user had not moved the map, stored even when it
	 * misses the requirement.
	 */
	private float locationAccuracy;
	/**
	 * Set before the location spinner is refilled, so the selection callback that follows is not
	 * taken as a user choice.
	 */
	private boolean ignoreLocationSelection = false;

	// Index of the selected entry in the map type dialog
	private int mapType = 0;

	/**
	 * Chooses the continue button's label once a fix is accurate enough.
	 */
	private boolean bundleHasSpecies = false;

	/**
	 * Single date source for the date spinner, the date picker and the outgoing bundle; it starts
	 * at the current time.
	 */
	private final Calendar calendar = Calendar.getInstance();

	public static ObservationCreateNewLocationFragment newInstance(Bundle bundle) {
		ObservationCreateNewLocationFragment fragment = new ObservationCreateNewLocationFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass's map view is the root: the inflated controls are added onto it further
		// down, and this root is what gets returned.
		ViewGroup layout = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

		Bundle bundle = getArguments();

		bundleHasSpecies = bundle != null && bundle.containsKey("INTENT_SPECIES");
		
		View view = inflater.inflate(R.layout.fragment_observation_create_new_location, container, false);

		Button button = view.findViewById(R.id.fragment_observation_create_new_location_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the fragment arguments so extras already passed in travel on with the new
				// keys; a fresh bundle covers a fragment created without arguments.
				Bundle bundle = getArguments();
				if(bundle == null) {
					bundle = new Bundle();
				}
                // The spinner may still hold the GPS placeholder entry (id -1, zero coordinates)
                // if nothing else has been loaded, or nothing when no location is stored yet.
                bundle.putSerializable("INTENT_OBS_LOCATION", (ObservationLocation) currentSelectedLocationSpinner.getSelectedItem());
				bundle.putDouble("INTENT_LATITUDE",locationLatitude);
				bundle.putDouble("INTENT_LONGITUDE",locationLongitude);
				bundle.putFloat("INTENT_ACCURACY",locationAccuracy);
				bundle.putSerializable("INTENT_DATE", calendar.getTime());
				// A missing key reads as false, so the species search screen is the default
				// target.
				if(bundle.getBoolean("INTENT_OPENED_FROM_WHAT_IS_THAT")) {
					Intent i = new Intent(getContext(), ObservationCreateNewActivity.class);
					i.putExtras(bundle);
					startActivity(i);
				} else {
					Intent i = new Intent(getActivity(), ObservationCreateNewSearchSpeciesActivity.class);
					i.putExtras(bundle);
					startActivity(i);
				}
			}
		});

		statusView = view.findViewById(R.id.fragment_observation_create_new_location_status);
		// The progress message stays up until handleNewLocation gets an accurate fix and hides it.
		statusView.showProgressSpinner(R.string.observation_create_new_location_search_species_button_gps);

		buttonWrapper = view.findViewById(R.id.fragment_observation_create_new_location_button_wrapper);

		currentSelectedLocationSpinner = view.findViewById(R.id.fragment_observation_create_new_location_selection);
		currentSelectedLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long id) {
				// A pick made by the user counts like dragging the map and stops fixes from
				// recentering. The flag is cleared afterwards, so only the first callback after a
				// refill is skipped.
				if( ! ignoreLocationSelection ) {
					hasDraggedMyLocationSelectionMarker = true;
				}
				ignoreLocationSelection = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		currentSelectedDateSpinner = view.findViewById(R.id.fragment_observation_create_new_location_date_selection);

		// The date spinner holds one entry backed by the shared calendar; updateDateText sets its
		// text.
		DateAdapter dateAdapter = new DateAdapter(inflater, new ArrayList<>(Arrays.asList(new Calendar[]{calendar})));

		currentSelectedDateSpinner.setAdapter(dateAdapter);

		locationAdapter = new LocationAdapter(inflater, new ArrayList<>());

		currentSelectedLocationSpinner.setAdapter(locationAdapter);
		// Placeholder entry shown while waiting for a fix. The spinner stays disabled until an
		// accurate fix arrives, and the placeholder is replaced when the camera first comes to
		// rest.
		locationAdapter.add(new ObservationLocation(-1, getString(R.string.observation_create_new_location_search_species_button_gps), 0.0, 0.0));
		currentSelectedLocationSpinner.setEnabled(false);

		mapTypeBtn = view.findViewById(R.id.fragment_observation_create_new_map_type);

		mapTypeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The order here must match the indices used in the switch below and in
				// updateMapType.
				final CharSequence[] mapTypes = {"Standard", "Satellit", "Hybrid"};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);
				builder.setTitle(R.string.where_am_i_map_map_type).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setSingleChoiceItems(mapTypes, mapType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mapType = which;
						switch (which) {
							case 2:
								updateMapType(GoogleMap.MAP_TYPE_HYBRID);
								break;
							case 1:
								updateMapType(GoogleMap.MAP_TYPE_SATELLITE);
								break;
							case 0:
								updateMapType(GoogleMap.MAP_TYPE_NORMAL);
								break;
						}
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
		});

		layout.addView(view);
		// The date spinner never opens its own list: each touch is consumed, and lifting the
		// finger opens the date picker instead.
		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_UP:
						showDatePickerDialog();
						break;
				}
				return true;
			}
		};

		View.OnKeyListener keyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Lets a d-pad open the same date picker, once a press.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
					showDatePickerDialog();
					return true;
				}
				return false;
			}
		};

		continueButton = view.findViewById(R.id.fragment_observation_create_new_location_button);

		currentSelectedDateSpinner.setOnTouchListener(touchListener);
		currentSelectedDateSpinner.setOnKeyListener(keyListener);

		// setUpMap only registers the async callback, so the map may still be null when this
		// method returns.
		setUpMap();
		updateDateText();

		return layout;
	}

	/**
	 * Formats the calendar as day-month-year in the default locale, then selects the spinner's
	 * only entry so it redraws with the new text.
	 */
	private void updateDateText() {
		String dateString = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(calendar.getTime());
		((DateAdapter) currentSelectedDateSpinner.getAdapter()).setSelectedValue(dateString);
		currentSelectedDateSpinner.setSelection(0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The tutorial appears on every visit until its neutral button stores the hide flag.
		if(shouldShowTutorial()) {
			new TutorialDialogFragment().show(getFragmentManager(), "ReportingTutorialDialogFragment");
		}
	}

	/**
	 * Applies a GoogleMap type constant, updates the button label and the dialog index, and stores
	 * the choice through PreferencesHelper. Any other value changes only the map.
	 */
	private void updateMapType(int type){
		if (map == null) {
			return;
		}
		map.setMapType(type);
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		PreferencesHelper prefs = PreferencesHelper.getInstance();

		switch (type){
			case GoogleMap.MAP_TYPE_NORMAL:
				mapTypeBtn.setText(R.string.where_am_i_map_standard);
				mapType = 0;
				prefs.setMapTypeSelected(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				mapTypeBtn.setText(R.string.where_am_i_map_satellit);
				mapType = 1;
				prefs.setMapTypeSelected(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				mapTypeBtn.setText(R.string.where_am_i_map_hybrid);
				mapType = 2;
				prefs.setMapTypeSelected(GoogleMap.MAP_TYPE_HYBRID);
				break;
		}
		editor.apply();
	}

	private void initializeMapType() {
		// Restores the stored map type, which replaces the hybrid type set earlier in onMapReady.
		int type = PreferencesHelper.getInstance().getMapTypeSelected();
		updateMapType(type);
	}	

	/**
	 * Runs each time the camera comes to rest. It records the camera target as the selected
	 * coordinates, then fills the location spinner with stored locations near that point.
	 */
	private void updateSelectedLocation(LatLng target) {
		ignoreLocationSelection = true;
		locationLatitude = target.latitude;
		locationLongitude = target.longitude;

		
		LatLng newLocation = new LatLng(locationLatitude,locationLongitude);
		
		double expansionFactor = 0;
		List<ObservationLocation> locations;
		// Get locations within bounds. If none, widen the bounds in steps of 1.5
		// until at least a single element is reported by the local database, or the bounds
		// cover Denmark, as with no locations stored yet (before the first data update).
		do
		{
			// Example: if the search at factor 1.5 finds nothing and the one at 3.0 finds results,
			// the loop stops at 3.0. With an empty database it keeps going until the factor
			// reaches WhatIsThatFragment.MAX_LOCATION_RANGE, and the list stays empty.
			expansionFactor += 1.5;
			Bounds bounds = new Bounds(newLocation, expansionFactor);
			locations = NaturApplication.getInstance().getDbHelper().searchInLocations(newLocation, bounds);
		}
		while(locations.size() == 0 && expansionFactor < WhatIsThatFragment.MAX_LOCATION_RANGE);

		if(this.map != null)
		{
			// Clears the map's drawn overlays and rebuilds the adapter from scratch, so the
			// placeholder entry is dropped at this point.
			this.map.clear();
			this.locationAdapter.clear();

			for (ObservationLocation location : locations) {
				locationAdapter.add(location);
			}
			// Orders the entries relative to the camera target.
			locationAdapter.sort(locationLatitude,locationLongitude);
		}
	}

	private void setUpMap() {
		getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				// Shows the default region right away, before any fix is known.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MAP_DEFAULT_LATITUDE, MAP_DEFAULT_LONGITUDE), ZOOM_FACTOR_DEFAULT_LOCATION));

				// All of the setup below, including the camera listeners and the stored map type,
				// happens only if a location permission is already granted; without one the map
				// keeps its default view.
				if(getContext() != null &&
						(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								|| ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					map.setMyLocationEnabled(true);
					// Bottom padding keeps the map's own controls clear of the bottom control
					// strip.
					map.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.location_bottom_wrapper_height));
					map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

						@Override
						public boolean onMyLocationButtonClick() {
							// Moves the marker, if one exists, to the current fix and lets later
							// fixes recenter the map again. Returning false keeps the map's
							// default move to the user's position.
							Location location = map.getMyLocation();
							if (location != null) {
								if (myLocationSelectionMarker != null) {
									myLocationSelectionMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
								}
								hasDraggedMyLocationSelectionMarker = false;
							}
							return false;
						}
					});
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					UiSettings settings = map.getUiSettings();
					settings.setMyLocationButtonEnabled(true);
					settings.setZoomControlsEnabled(false);
					settings.setCompassEnabled(true);
					settings.setRotateGesturesEnabled(false);
					settings.setTiltGesturesEnabled(false);

					map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {

						@Override
						public void onCameraMoveStarted(int reason) {
							// The button is disabled while the camera moves, so the user cannot
							// continue before the spinner is refilled for the new target.
							continueButton.setEnabled(false);
							// Only user gestures count as dragging; camera moves started by the
							// app itself leave the fixes in control.
							if (reason == REASON_GESTURE) {
								hasDraggedMyLocationSelectionMarker = true;
							}
						}
					});

					map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

						@Override
						public void onCameraIdle() {
							updateSelectedLocation(map.getCameraPosition().target);
							continueButton.setEnabled(true);
						}
					});

					initializeMapType();
				}
			}
		});
	}

	/**
	 * Receives a device fix. It does nothing before the map is ready or after the user has moved
	 * the map. An accurate fix unlocks the continue button and location spinner and zooms to 17; a
	 * less accurate one only animates to zoom 10 and leaves the controls as they were.
	 */
	public void handleNewLocation(Location location) {

		if (map == null) {
			return;
		}

		// Shows the bottom controls as long as no selection marker exists.
		if (myLocationSelectionMarker == null) {
			buttonWrapper.setVisibility(View.VISIBLE);
		}

		if (!hasDraggedMyLocationSelectionMarker) {

			locationAccuracy = location.getAccuracy();
			
			if (location.getAccuracy() < Constants.ACCURACY_REQUIREMENT) {
				statusView.setVisibility(View.GONE);
				if(bundleHasSpecies) {
					continueButton.setText(R.string.main_menu_report_observation);
				} else {
					continueButton.setText(R.string.observation_create_new_location_search_species_button);
				}
				continueButton.setEnabled(true);

				currentSelectedLocationSpinner.setEnabled(true);

				CameraUpdate camUpdate = CameraUpdateFactory
						.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
								ZOOM_FACTOR_KNOWN_LOCATION);

				// The first accurate fix jumps the camera with no animation; every later one
				// animates.
				if (animateCamera) {
					map.animateCamera(camUpdate);
				} else {
					map.moveCamera(camUpdate);
					animateCamera = true;
				}
			}
			else {
				map.animateCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM_FACTOR_PARTLY_KNOWN_LOCATION));
			}
		}
	}

	private boolean shouldShowTutorial() {
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

		// A missing key reads as false, so the tutorial shows by default.
		return !preferences.getBoolean(TUTORIAL_SHOULD_BE_HIDDEN_V2, false);
	}
	private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			// DatePicker months are zero-based like Calendar.MONTH, so they are stored unchanged,
			// and the time of day keeps its old value.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			updateDateText();
		}
	};

	private void showDatePickerDialog() {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// Opens the picker on the date the calendar currently holds.
		DatePickerDialog dialog = new DatePickerDialog(this.getContext(), dateSetListener, year, month, day);
		dialog.show();
		//Find the +/- button and change it's textcolor
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE)
				.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
		dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE)
				.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_light));
	}

	/**
	 * Tutorial dialog with two buttons: OK writes false, so the tutorial shows again next time,
	 * while the neutral button writes true, which hides it from then on. Back presses and taps
	 * outside do not close it.
	 */
	public static class TutorialDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);

			builder.setMessage(R.string.observation_create_new_tutorial_text).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(TUTORIAL_SHOULD_BE_HIDDEN_V2, false);
					editor.apply();
					TutorialDialogFragment.this.dismiss();
				}

			}).setNeutralButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(TUTORIAL_SHOULD_BE_HIDDEN_V2, true);
					editor.apply();
					TutorialDialogFragment.this.dismiss();
				}
			});

			setCancelable(false);
			return builder.create();
		}
	}
}
