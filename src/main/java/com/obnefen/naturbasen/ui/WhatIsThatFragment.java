/*
 * Lets the user send a photo of something unidentified as an untagged observation, picking a
 * species group and a nearby stored location. onCreateView builds both spinners, with the location
 * spinner disabled behind a GPS placeholder, and the host sets the photo Uri and feeds location
 * fixes. The first fix precise enough reveals the submit button and refills the location spinner
 * with locations found around it. Submitting checks the fix and the species choice, stores the
 * observation in the local database and returns to MainActivity with a flag asking it to show a
 * message.
 */
package com.obnefen.naturbasen.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.helper.DialogHelper;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.SpeciesGroup;
import com.obnefen.naturbasen.model.UntaggedObservation;
import com.obnefen.naturbasen.model.kml.Bounds;
import com.obnefen.naturbasen.ui.adapters.LocationAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class WhatIsThatFragment extends NaturBaseFragment
{

	public static final String TAG = WhatIsThatFragment.class.getName();
	private static final int SPECIES_NOT_SELECTED_ID = -10;
	/**
	 * Radius in km added on each pass of the widening location search in updateLocationSpinner.
	 */
	private static final double LOCATION_RANGE = 1.5;
	/**
	 * Widest search radius in km. Only fixes in Denmark reach this screen, and from any of them it
	 * covers the whole country, so a search that finds nothing there stops with an empty list.
	 */
	static final double MAX_LOCATION_RANGE = 500;

	public static WhatIsThatFragment newInstance()
	{
		return new WhatIsThatFragment();
	}

	private Spinner speciesGroupSpinner;
	private SpeciesGroupAdapter speciesGroupAdapter;
	private LocationAdapter locationAdapter;
	private Spinner locationSpinner;

	private Uri imageURI;
	private Location lastKnowLocation;


	/* ------------------------------------------------------------------------ *
	 * Lifecycle
	 *
	 * ------------------------------------------------------------------------ */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Initialize view and get views
		View rootView = inflater.inflate(R.layout.fragment_what_is_that, container, false);

		// Set up species adapter
		speciesGroupSpinner = rootView.findViewById(R.id.fragment_what_is_that_species_group_spinner);

		// Copies the stored groups so the two extra entries added below go only into this
		// adapter's list.
		ArrayList<SpeciesGroup> speciesGroups = new ArrayList<>(PreferencesHelper.getInstance().getSpeciesGroups());
		speciesGroupAdapter = new SpeciesGroupAdapter(getActivity(), speciesGroups);

		// Adds unknown species and no species selection entries, both with negative ids.
		speciesGroupAdapter.add(
				new SpeciesGroup(-1, getString(R.string.what_is_that_unknown_species), 400));
		// Its sorting value of -200 puts this "nothing picked" entry ahead of groups with higher
		// sorting values, so it is usually the default selection that saveUntaggedObservation
		// rejects.
		speciesGroupAdapter.add(
				new SpeciesGroup(SPECIES_NOT_SELECTED_ID, getString(R.string.what_is_that_no_species_picked), -200));

		if (speciesGroupAdapter.isEmpty())
		{
			speciesGroupAdapter.add(new SpeciesGroup(-2, getString(R.string.what_is_that_no_species), -200));
			speciesGroupSpinner.setEnabled(false);

		} else
		{
			// Sorts the list by app sorting order
			speciesGroupAdapter.sort(new Comparator<SpeciesGroup>()
			{
				@Override
				public int compare(SpeciesGroup lhs, SpeciesGroup rhs)
				{
					// Ascending by app sorting, so -200 comes before 400.
					return lhs.getAppSorting() - rhs.getAppSorting();
				}
			});
		}
		speciesGroupSpinner.setAdapter(speciesGroupAdapter);


		// Set up locations adapter
		locationSpinner = rootView.findViewById(R.id.fragment_what_is_that_location_spinner);
		locationAdapter = new LocationAdapter(inflater, new ArrayList<ObservationLocation>());

		// Placeholder shown while waiting for a precise fix; updateLocationSpinner clears it and
		// enables the spinner.
		locationAdapter.add(new ObservationLocation(-1, getString(R.string.observation_create_new_location_search_species_button_gps), 0, 0));
		locationSpinner.setEnabled(false);
		locationSpinner.setAdapter(locationAdapter);

		View submitWrapper = rootView.findViewById(R.id.fragment_what_is_that_submit_wrapper);
		TextView descriptionView = submitWrapper.findViewById(R.id.view_status_progress_text);
		// The progress text under the submit area tells the user a GPS fix is still being awaited.
		descriptionView.setText(R.string.observation_create_new_location_search_species_button_gps);

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		View rootView = getView();
		if (rootView == null) return;

		ImageView imageView = rootView.findViewById(R.id.fragment_what_is_that_image);
		// The photo Uri is only applied here, so setImageURI has to be called before the fragment
		// resumes for the image to show.
		imageView.setImageURI(imageURI);
	}

	/* ------------------------------------------------------------------------ *
	 * Create observation
	 *
	 * ------------------------------------------------------------------------ */

	private String getComment()
	{
		View rootView = getView();
		// getView is null before onCreateView or after the view is destroyed, which sends an empty
		// comment.
		if (rootView == null) return "";

		EditText commentEditText = rootView.findViewById(R.id.fragment_what_is_that_comment);
		return commentEditText.getText().toString().trim();
	}

	private void saveUntaggedObservation()
	{
		// The location is checked before the species choice, so a fix outside Denmark shows only
		// that dialog.
		if (!isLocationInDk(lastKnowLocation))
		{
			showNeedsToBeInDkDialog(getActivity());
			return;
		}

		SpeciesGroup speciesGroup = (SpeciesGroup) speciesGroupSpinner.getSelectedItem();
		if (speciesGroup.getId() == SPECIES_NOT_SELECTED_ID)
		{
			DialogHelper.showOKDialog(getActivity(),
					getString(R.string.what_is_that_missing_species_title),
					getString(R.string.what_is_that_missing_species_text));
			return;
		}

		DatabaseHelper dbHelper = NaturApplication.getInstance().getDbHelper();
		Calendar currentTime = Calendar.getInstance();
		String userLogin = UserHelper.getInstance().getUserLogin();
		// New ids go one below the smallest stored one, e.g. a smallest id of -3 gives -4, so each
		// new observation takes an id no stored one has.
		int observationId = dbHelper.getMinUntaggedObservationId() - 1;
		// After a precise fix, updateLocationSpinner has already cleared the GPS placeholder, so
		// this is a searched location, or null when none is stored yet.
		ObservationLocation location = (ObservationLocation) locationSpinner.getSelectedItem();

		UntaggedObservation observation = new UntaggedObservation(
				Integer.toString(observationId),
				imageURI.getLastPathSegment(),
				lastKnowLocation.getLatitude(),
				lastKnowLocation.getLongitude(),
				Integer.toString(Math.round(lastKnowLocation.getAccuracy())),
				true,
				FormatHelper.paresDateToServerFormat(currentTime),
				userLogin,
				speciesGroup.getId(),
				getComment(),
				false,
				location == null ? -1 : location.getId(),
				false);

		Log.d(TAG, "saving: " + observation);
		dbHelper.insertUntaggedObservation(observation);

		// Return to main activity and ask it to display the what-is-that message
		Intent intent = new Intent(getActivity(), MainActivity.class);
		// CLEAR_TOP returns to an existing MainActivity in the task, closing the activities above
		// it, so the what-is-that screens are left behind.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// MainActivity reads this extra to decide whether to show the what-is-that message.
		intent.putExtra("DisplayWhatIsThatMessage", true);
		getActivity().startActivity(intent);
	}

	/* ------------------------------------------------------------------------ *
	 * Callbacks
	 *
	 * ------------------------------------------------------------------------ */

	public void setImageURI(Uri imageURI)
	{
		this.imageURI = imageURI;
	}

	/**
	 * Called by the host when this screen is shown; it puts focus in the comment field so the user
	 * can type at once.
	 */
	public void opened()
	{
		View view = getView();
		if (view != null)
			view.findViewById(R.id.fragment_what_is_that_comment).requestFocus();
	}


	public void setLastKnowLocation(Location lastKnowLocation)
	{
		// Every fix is kept, even a coarse one, so saving uses the latest fix.
		this.lastKnowLocation = lastKnowLocation;

		// Only a fix more precise than the required accuracy reveals the submit button and fills
		// the location spinner; a coarser fix leaves the searching state in place.
		if (lastKnowLocation.getAccuracy() < Constants.ACCURACY_REQUIREMENT)
		{
			View rootView = getView();
			if (rootView != null)
			{
				Button actionButton = rootView.findViewById(R.id.fragment_what_is_that_submit);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						saveUntaggedObservation();
					}
				});
				actionButton.setText(R.string.what_is_that_send_button);
				rootView.findViewById(R.id.fragment_what_is_that_gps_searching).setVisibility(View.GONE);
			}

			// Refreshed again on each later precise fix, so the list follows the user's position.
			updateLocationSpinner(new LatLng(lastKnowLocation.getLatitude(), lastKnowLocation.getLongitude()));
		}
	}

	private void updateLocationSpinner(LatLng latLng)
	{
		// Removes the GPS placeholder along with any earlier results.
		locationAdapter.clear();
		locationSpinner.setEnabled(true);

		double locationRange = 0;
		List<ObservationLocation> locations;

		// Searches with increasing range until it finds something or has covered Denmark, as
		// with no locations stored yet (before the first data update)
		do
		{
			// Radius grows 1.5, 3.0, 4.5 km and so on; when nothing is found it reaches 501 km on
			// the 334th search and stops, because 499.5 is still under the limit.
			locationRange += LOCATION_RANGE;
			Bounds bounds = new Bounds(latLng, locationRange);
			locations = NaturApplication.getInstance().getDbHelper().searchInLocations(latLng, bounds);
		}
		while (locations.size() == 0 && locationRange < MAX_LOCATION_RANGE);

		// The list may be empty when the search reached the limit without a match, leaving the
		// spinner with no item.
		locationAdapter.add(locations);
		// Orders the results using the fix's coordinates.
		locationAdapter.sort(latLng.latitude, latLng.longitude);
	}

	/* ------------------------------------------------------------------------ *
	 * Inner adapter class
	 *
	 * ------------------------------------------------------------------------ */

	@SuppressWarnings("ConstantConditions")
	private class SpeciesGroupAdapter extends ArrayAdapter<SpeciesGroup>
	{

		private LayoutInflater inflater;

		public SpeciesGroupAdapter(Context context, ArrayList<SpeciesGroup> speciesGroups)
		{
			// The layout passed here is the adapter's default, but both view methods below inflate
			// their own layouts.
			super(context, R.layout.view_spinner_view, speciesGroups);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// Standard spinner cell
			View view = convertView;
			if (view == null) view = inflater.inflate(R.layout.view_spinner_view, parent, false);

			TextView textview = view.findViewById(R.id.textview_spinner);
			// The opened drop-down list shows only the group name in each row.
			textview.setText(getItem(position).getAppName());

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Spinner cell
			View view = convertView;
			if (view == null)
				view = inflater.inflate(R.layout.view_two_text_spinner, parent, false);

			TextView textView = view.findViewById(R.id.view_spinner_text);
			// The closed spinner shows a fixed label above the selected group's name.
			textView.setText(inflater.getContext().getString(R.string.what_is_that_species_group));
			TextView valueTextView = view.findViewById(R.id.view_spinner_value);
			valueTextView.setText(getItem(position).getAppName());
			return view;
		}

	}

}
