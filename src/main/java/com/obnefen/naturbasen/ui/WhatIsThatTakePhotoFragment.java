package com.obnefen.naturbasen.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.helper.ImageHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.SpeciesGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Start screen of the what-is-that flow. Its button asks for the camera permissions and opens the
 * camera. It also handles camera and crop results and hands the cropped photo to the host activity.
 */
public class WhatIsThatTakePhotoFragment extends NaturBaseFragment
{

	public static final String TAG = WhatIsThatTakePhotoFragment.class.getName();

	// Uri of the photo being captured by the camera, kept across saved instance state under
	// TEMP_URL_SAVE while the camera app is open.
	private Uri tempImageUrl;

	/**
	 * The cropped photo, kept across saved instance state under OUTPUT_URL_SAVE.
	 */
	private Uri croppedPhotoUri;

	/**
	 * The camera capture itself uses the request code Constants.INTENT_TAKE_PHOTO, which must match
	 * in openImageIntent and onActivityResult.
	 */
	private static final int CAMERA_PERMISSION_REQUEST = 34533;

	private static final String OUTPUT_URL_SAVE = "WhatIsThatTakePhotoFragment_outputFileUri";
	private static final String TEMP_URL_SAVE = "WhatIsThatTakePhotoFragment_tempFileUri";

	private WhatIsThatPhotoTakenListener photoTakenListener;

	public static WhatIsThatTakePhotoFragment newInstance()
	{
		return new WhatIsThatTakePhotoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_what_is_that_take_photo, container, false);

		rootView.findViewById(R.id.what_is_that_take_photo_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION_REQUEST);
			}
		});


		if (savedInstanceState != null)
		{
			tempImageUrl = savedInstanceState.getParcelable(TEMP_URL_SAVE);
			String imageUri = savedInstanceState.getString(OUTPUT_URL_SAVE);
			if (imageUri != null && !"".equals(imageUri))
			{
				croppedPhotoUri = Uri.parse(imageUri);
				// The recreated activity's submit screen gets the photo back.
				photoTakenListener.photoTaken(croppedPhotoUri);
			}
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement the listener; attaching fails at once otherwise.
			photoTakenListener = (WhatIsThatPhotoTakenListener) activity;
		} catch (ClassCastException castException)
		{
			throw new ClassCastException(
					activity.toString() + " must implement WhatItThatPhotoTakenListener");
		}
	}

	// Starts the camera app, letting it write to a temp file when one could be created.
	private void openImageIntent()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// If no temp file could be created, the camera is started without EXTRA_OUTPUT and returns
		// its result through the intent data.
		tempImageUrl = ImageHelper.createTempPhotoFile(getContext());
		if (tempImageUrl != null) intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUrl);
		startActivityForResult(intent, Constants.INTENT_TAKE_PHOTO);
	}

	private void openLocationActivity(SpeciesGroup selectedSpeciesGroup)
	{
		Intent intent = new Intent(getContext(), ObservationCreateNewLocationActivity.class);
		intent.putExtra("INTENT_OPENED_FROM_WHAT_IS_THAT", true);
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		intent.putExtra("INTENT_SPECIES",
				dbHelper.searchInSpeciesById(String.valueOf(selectedSpeciesGroup.getUnknownSpeciesId())));

		startActivity(intent);
	}

	private void openSpeciesList()
	{
		// Open list to choose species from. Add Species groups to list.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.what_is_that_choose_species_group_title);

		// Copy and sort
		final ArrayList<SpeciesGroup> speciesGroups = new ArrayList<>(PreferencesHelper.getInstance().getSpeciesGroups());
		if (speciesGroups.isEmpty())
			speciesGroups.add(new SpeciesGroup(-2, getString(R.string.what_is_that_no_species), -200));
		else
			Collections.sort(speciesGroups, new Comparator<SpeciesGroup>()
			{
				@Override
				public int compare(SpeciesGroup lhs, SpeciesGroup rhs)
				{
					return lhs.getAppSorting() - rhs.getAppSorting();
				}
			});

		// Transform list of groups into list of strings
		ArrayList<CharSequence> strings = new ArrayList<CharSequence>();
		for (SpeciesGroup speciesGroup : speciesGroups)
			strings.add(speciesGroup.getUnknownSpeciesName() + " (" + speciesGroup.getAppName() + ")");

		// Set list items
		builder.setItems(strings.toArray(new CharSequence[strings.size()]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// "which" indexes speciesGroups because the labels were built from it in the same
				// order. When no groups exist, this is the -2 placeholder.
				SpeciesGroup selectedSpeciesGroup = speciesGroups.get(which);
				openLocationActivity(selectedSpeciesGroup);
			}
		});

		builder.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CAMERA_PERMISSION_REQUEST)
		{
			// The request is expected to ask for two permissions, and both must be granted.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
			{
				openImageIntent();
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (croppedPhotoUri != null)
		{
			outState.putString(OUTPUT_URL_SAVE, croppedPhotoUri.toString());
		}
		outState.putParcelable(TEMP_URL_SAVE, tempImageUrl);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			CropImage.ActivityResult result = CropImage.getActivityResult(data);

			if (resultCode == Activity.RESULT_OK)
			{
				Uri resultUri = result.getUri();
				croppedPhotoUri = resultUri;

				photoTakenListener.photoTaken(resultUri);
			}
		} else if (getContext() != null & requestCode == Constants.INTENT_TAKE_PHOTO &&
				resultCode == Activity.RESULT_OK)
		{


			// A Uri returned in data replaces the temp file. Otherwise (no data, or data without a
			// Uri) the camera wrote to tempImageUrl, which is also copied to the gallery.
			if (data != null && data.getData() != null) tempImageUrl = data.getData();
			else ImageHelper.saveImageUriToGallery(getContext(), tempImageUrl);

			// Square crop with 640x640 requested, written to a new random file. The result returns
			// here with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
			CropImage.activity(tempImageUrl)
					.setOutputUri(ImageHelper.getRandomFileUri(getContext()))
					.setRequestedSize(Constants.MAX_IMAGE_SIZE, Constants.MAX_IMAGE_SIZE)
					.setGuidelines(CropImageView.Guidelines.ON_TOUCH)
					.setAspectRatio(1, 1)
					.start(getContext(), this);
		}
	}

	public interface WhatIsThatPhotoTakenListener
	{
		void photoTaken(Uri photoUri);

	}
}
