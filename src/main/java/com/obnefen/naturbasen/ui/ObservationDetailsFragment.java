/*
 * Shows one stored observation, read from the local database by the id in the fragment arguments,
 * with its species, location, age, gender and activity text. Buttons open the species details
 * screen, open the observation on the web for editing or on a map, and delete it after
 * confirmation by marking it deleted locally. Whether delete is offered depends on offline state
 * and quality validation, which for online observations not yet validated locally is checked by a
 * server request whose reply can update the local copy. If no observation matches the id, the
 * inflated layout is returned with nothing filled in.
 */
package com.obnefen.naturbasen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.helper.ImageHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;
import com.obnefen.naturbasen.model.SpeciesActivity;
import com.obnefen.naturbasen.model.SpeciesAge;
import com.obnefen.naturbasen.model.SpeciesGender;
import com.obnefen.naturbasen.network.NatureCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ObservationDetailsFragment extends NaturBaseFragment {
	public final static String TAG = ObservationDetailsFragment.class.getName();


	public static ObservationDetailsFragment newInstance(Bundle args) {
		ObservationDetailsFragment fragment = new ObservationDetailsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Returns -1 when there are no arguments or no id key; the click handlers below treat any
	 * negative id as no observation.
	 */
	private int getObservationId(){
		if(getArguments() != null && getArguments().containsKey("INTENT_OBSERVATION_ID")){
			return getArguments().getInt("INTENT_OBSERVATION_ID");
		}

		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_observation_details, container, false);

		// A null result skips every binding below and the bare layout is returned.
		final Observation observation = NaturApplication.getInstance().getDbHelper().searchInObservationsById(getObservationId());

		if(observation != null){
			// The species is looked up by the observation's species id converted to a String.
			final Species species = NaturApplication.getInstance().getDbHelper().searchInSpeciesById(String.valueOf(observation.getSpeciesId()));

			setTextOnTextView(view, R.id.fragment_observation_details_title,
					FormatHelper.formatServerMillisDate(FormatHelper.parseServerDateToMillis(observation.getObsDate())));

			final ObservationLocation location = NaturApplication.getInstance().getDbHelper().searchInLocationsById(observation.getObservationLocationId());

			if(species != null){
				setTextOnTextView(view, R.id.fragment_observation_details_subtitle,
						getString(R.string.observation_details_subtitle_no_location, species.getName(), observation.getSpeciesCount()));

				// The image is shown unless the URL equals the empty string.
				if (!"".equals(observation.getImageUrl())) {
					final ImageView imageView = view.findViewById(R.id.fragment_observation_species_details_image);

					ImageHelper.loadImage(getActivity(), imageView, observation.getImageUrl());
					imageView.setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.fragment_observation_species_details_image).setVisibility(View.GONE);
				}

				view.findViewById(R.id.fragment_observation_details_show_more_info).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The observation is read again by id at click time rather than reusing
						// the one captured above.
						Observation observation = NaturApplication.getInstance().getDbHelper().searchInObservationsById(getObservationId());
						if(observation != null) {
							Intent intent = new Intent(getActivity(), SpeciesDetailsActivity.class);
							intent.putExtra("INTENT_SPECIES_ID", String.valueOf(observation.getSpeciesId()));
							getActivity().startActivity(intent);
						}
					}
				});
			} else {
				// The date title set above stays; the species subtitle is left blank when the
				// species is unknown.
				setTextOnTextView(view, R.id.fragment_observation_details_subtitle, "");
				hideView(view, R.id.fragment_species_details_image_title);
				hideView(view, R.id.fragment_species_details_image);
				hideView(view, R.id.fragment_observation_details_show_more_info);
			}

			view.findViewById(R.id.fragment_observation_details_edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int observationId = getObservationId();

					// A negative id, such as the -1 from getObservationId, makes the button do
					// nothing; the map button below does the same.
					if (observationId < 0) {
						return;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wildlife-portal.example/indberet?id=" + observationId));
					startActivity(intent);
				}
			});

			view.findViewById(R.id.fragment_observation_details_location_see_on_map).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					int observationId = getObservationId();

					if (observationId < 0){
						return;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wildlife-portal.example/observation?id=" + observationId + "&login=1"));
					startActivity(intent);
				}
			});

			final View deleteButton = view.findViewById(R.id.fragment_observation_details_delete);

			deleteButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);

					builder.setTitle(getActivity().getString(R.string.observation_details_delete_confirm_title));
					builder.setMessage(getActivity().getString(R.string.observation_details_delete_confirm_message));

					// The negative slot carries the confirm label, so this is the button that
					// deletes; the neutral one only dismisses.
					builder.setNegativeButton(R.string.observation_details_delete_confirm_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Marks the observation captured when the view was built, not a fresh
							// read.
							NaturApplication.getInstance().getDbHelper().markObservationAsDeleted(observation);

							// Deleted: return to the observation list
							Intent intent = new Intent(getActivity(), ObservationListActivity.class);
							// If a list activity is already in the task, CLEAR_TOP brings it to
							// the front and finishes the screens above it, this one included.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							getActivity().startActivity(intent);
						}
					});

					builder.setNeutralButton(R.string.observation_details_delete_confirm_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.setCancelable(true);
					builder.show();

				}
			});

            if (observation.isOffline()) {
                view.findViewById(R.id.fragment_observation_details_offline).setVisibility(View.VISIBLE);
                view.findViewById(R.id.fragment_observation_details_offline_label).setVisibility(View.VISIBLE);

            } else {
                view.findViewById(R.id.fragment_observation_details_offline).setVisibility(View.GONE);
                view.findViewById(R.id.fragment_observation_details_offline_label).setVisibility(View.GONE);
            }

			// A missing location passes null as the row text.
			setTextOnTextViewRow(view, R.id.fragment_observation_details_location, R.id.fragment_observation_details_location_label, location != null ? location.getName() : null);

			setTextOnTextViewRow(view, R.id.fragment_observation_details_comment, R.id.fragment_observation_details_comment_label, observation.getComment());

			// Age, gender and activity codes are resolved to display text through preferences; an
			// unknown code falls back to the raw code, and the first character is upper-cased
			// either way.
			SpeciesAge age = PreferencesHelper.getInstance().getAgeWithCode(observation.getSpeciesAgeCode());
			setTextOnTextViewRow(view, R.id.fragment_observation_details_age, R.id.fragment_observation_details_age_label,
					FormatHelper.upperCaseFirstCharacter(age != null ? age.getText() : observation.getSpeciesAgeCode()));

			SpeciesGender gender = PreferencesHelper.getInstance().getGenderWithCode(observation.getSpeciesGenderCode());
			setTextOnTextViewRow(view, R.id.fragment_observation_details_gender, R.id.fragment_observation_details_gender_label,
					FormatHelper.upperCaseFirstCharacter(gender != null ? gender.getText() : observation.getSpeciesGenderCode()));

			SpeciesActivity activity = PreferencesHelper.getInstance().getActivityWithCode(observation.getSpeciesActivityCode());
			setTextOnTextViewRow(view, R.id.fragment_observation_details_activity, R.id.fragment_observation_details_activity_label,
					FormatHelper.upperCaseFirstCharacter(activity != null ? activity.getText() : observation.getSpeciesActivityCode()));

			setTextOnTextViewRow(view, R.id.fragment_observation_details_tagged_by, R.id.fragment_observation_details_tagged_by_label, observation.getTaggedUserName());

			// Delete starts hidden and becomes visible only through the offline branch or a server
			// reply saying the observation is not validated.
			deleteButton.setVisibility(View.GONE);

			if(observation.isOffline()){
				deleteButton.setVisibility(View.VISIBLE);

			}else{
				// isQualityValidated returns a nullable number; only a non-null, non-zero value
				// counts as validated.
				if(observation.isQualityValidated() != null && observation.isQualityValidated() != 0){
					// Quality validated: the delete button stays hidden

				}else{
					// For online observations not validated locally the server's copy decides; the
					// button stays hidden until the reply arrives.
					NaturApplication.getInstance().getNatureDatabaseService().getObservation(observation.getId(), new NatureCallback<Observation>() {
						@Override
						public void success(Observation observation, Response response) {
							if(observation != null && observation.isQualityValidated() != null && observation.isQualityValidated() != 0){
								// Server reports it as quality validated: hide delete and store the update
								deleteButton.setVisibility(View.GONE);
								// The server copy, carrying the validated flag, is handed to
								// insertObservation for the local database.
								NaturApplication.getInstance().getDbHelper().insertObservation(observation);

							}else{
								deleteButton.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void failure(RetrofitError error) {

						}
					});
				}
			}
		}

		return view;
	}
}
