/*
 * Shows one untagged observation read from the local database by the integer id in the fragment
 * arguments: its image, an offline marker, a date title, the comment and the species group name.
 * The image is read from app-internal file storage while the observation is offline or its picture
 * is not yet uploaded, and is loaded through ImageHelper otherwise. A delete button opens a
 * confirmation dialog. Confirming marks the observation as deleted through the DB helper and
 * returns to ObservationListActivity. When no observation is found, only an error is logged and
 * the layout is returned unfilled.
 */
package com.obnefen.naturbasen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.helper.ImageHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.SpeciesGroup;
import com.obnefen.naturbasen.model.UntaggedObservation;

/**
 * Details page for untagged observations
 */
public class ObservationUntaggedDetailsFragment extends NaturBaseFragment {
    /**
     * Full class name, used as the log tag in onCreateView.
     */
    public static final String TAG = ObservationUntaggedDetailsFragment.class.getName();

    /* New instance constructor for creating fragment with arguments */
    public static Fragment newInstance(Bundle bundle) {
        // The bundle is expected to carry the int key INTENT_UNTAGGED_OBSERVATION_ID, which
        // getUntaggedObservationId reads back when the view is built.
        ObservationUntaggedDetailsFragment observationUntaggedDetailsFragment = new ObservationUntaggedDetailsFragment();
        observationUntaggedDetailsFragment.setArguments(bundle);

        return observationUntaggedDetailsFragment;
    }

    private int getUntaggedObservationId() {
        // Integer.MIN_VALUE marks a missing argument. It is passed to the database lookup
        // unchanged, and if that lookup gives null, the error branch at the end of onCreateView
        // logs this value.
        int observationId = Integer.MIN_VALUE;

        if (getArguments() != null && getArguments().containsKey("INTENT_UNTAGGED_OBSERVATION_ID")) {
            observationId = getArguments().getInt("INTENT_UNTAGGED_OBSERVATION_ID");
        }

        return observationId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looked up before inflation and kept final because the delete dialog's listener uses the
        // same object later.
        final UntaggedObservation untaggedObservation = NaturApplication.getInstance().getDbHelper().getUntaggedObservationWithId(getUntaggedObservationId());

        View rootView = inflater.inflate(R.layout.fragment_observation_untagged_details, container, false);

        if (untaggedObservation != null) {
            /* Image */
            ImageView imageImageView = rootView.findViewById(R.id.fragment_observation_untagged_species_details_image);
            String imageURL = untaggedObservation.getImageURL();

            // A URL that is empty or only whitespace counts as no image. For example, "  " trims
            // to "", and the image view is removed from the layout with GONE.
            if ("".equals(imageURL.trim())) {
                /**
                 * Hide if no image sent
                 */
                imageImageView.setVisibility(View.GONE);
            } else {
                // Until the picture is on the server, imageURL is a file name resolved in the
                // app's private files directory by getFileStreamPath. After upload it is handed to
                // ImageHelper instead.
                if (untaggedObservation.isOffline() || !untaggedObservation.isPictureUploaded()) {
                    imageImageView.setImageURI(Uri.fromFile(getActivity().getFileStreamPath(imageURL)));
                } else {
                    ImageHelper.loadUntaggedObservationImage(getActivity(), imageImageView, imageURL);
                }
            }

            // The marker and its label are switched together, so one never shows without the
            // other.
            if (untaggedObservation.isOffline()) {
                rootView.findViewById(R.id.fragment_observation_untagged_details_offline).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.fragment_observation_untagged_details_offline_label).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.fragment_observation_untagged_details_offline).setVisibility(View.GONE);
                rootView.findViewById(R.id.fragment_observation_untagged_details_offline_label).setVisibility(View.GONE);
            }

            /* Delete button */
            rootView.findViewById(R.id.fragment_observation_untagged_details_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirming choice is bound to the dialog's negative button and cancel to
                    // the neutral one; the positive slot stays empty.
                    new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                            .setTitle(getActivity().getString(R.string.observation_details_delete_confirm_title))
                            .setMessage(getActivity().getString(R.string.observation_details_delete_confirm_message))
                            .setNegativeButton(R.string.observation_details_delete_confirm_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();

                                    NaturApplication.getInstance().getDbHelper().markUntaggedObservationAsDeleted(untaggedObservation);

                                    // Return to the observation list
                                    Intent intent = new Intent(getActivity(), ObservationListActivity.class);
                                    // With CLEAR_TOP, an ObservationListActivity already on the
                                    // back stack is brought forward and the screens above it, this
                                    // one included, are finished. Back therefore does not return
                                    // to the deleted entry.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    getActivity().startActivity(intent);
                                }
                            })
                            .setNeutralButton(R.string.observation_details_delete_confirm_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show();
                }
            });

            /* Title */
            setTextOnTextView(rootView, R.id.fragment_observation_untagged_details_title, FormatHelper.formatServerMillisDate(FormatHelper.parseServerDateToMillis(untaggedObservation.getObsDate())));

            /* Comment */
            setTextOnTextViewRow(rootView, R.id.fragment_observation_untagged_details_comment, R.id.fragment_observation_untagged_details_comment_label, untaggedObservation.getComment());

            /* Species group */
            SpeciesGroup speciesGroup = PreferencesHelper.getInstance().getSpeciesGroup(untaggedObservation.getSpeciesGroupeId());

            // The group id is resolved through preferences. An id with no stored group falls back
            // to the fixed label in the else branch.
            if (speciesGroup != null) {
                setTextOnTextViewRow(rootView, R.id.fragment_observation_untagged_details_species_group, R.id.fragment_observation_untagged_details_species_group_label, speciesGroup.getAppName());
            } else {
                setTextOnTextViewRow(rootView, R.id.fragment_observation_untagged_details_species_group, R.id.fragment_observation_untagged_details_species_group_label, "Ukendt artstype");
            }
        } else {
            // The id is read again from the arguments for the log; the returned view keeps its
            // layout defaults.
            Log.e(TAG, "UntaggedObservation not found in DB - id: " + getUntaggedObservationId());
        }

        return rootView;
    }
}
