/*
 * Implements the form that records a new observation of the species passed in the fragment
 * arguments. The view fills up to three spinners (age, activity, sex) from lists keyed by the
 * species' ids and hides any spinner whose list is empty. The camera menu item checks permissions,
 * then opens a chooser of gallery and camera apps; its result is sent to a square-crop screen, and
 * the crop result becomes the observation image. The create button checks the location, the count
 * and a required age, then inserts an Observation built from the arguments and inputs into the
 * database and returns to MainActivity. openImageIntent and onActivityResult share tempImageUrl,
 * and onActivityResult and createNew share imageUrl.
 */
package com.obnefen.naturbasen.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.AreaHelper;
import com.obnefen.naturbasen.helper.DialogHelper;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.helper.ImageHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;
import com.obnefen.naturbasen.model.SpeciesActivity;
import com.obnefen.naturbasen.model.SpeciesAge;
import com.obnefen.naturbasen.model.SpeciesGender;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ObservationCreateNewFragment extends NaturBaseFragment {
    public static final String TAG = ObservationCreateNewFragment.class.getName();
    /**
     * Request code for the camera and storage permission request; onRequestPermissionsResult
     * reacts only to this code.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 34533;
    /**
     * onActivityResult tells the chooser result from the crop result by these two request codes.
     */
    private static final int REQUEST_IMAGE_OPTION = Constants.INTENT_TAKE_PHOTO;
    private static final int REQUEST_IMAGE_CROP = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;
    /**
     * Becomes true only after validation has passed and is never reset, so a further tap on the
     * create button while the first save runs does nothing.
     */
    private boolean isCreatingNew = false;
    private EditText countInput;
    private Spinner activitySpinner;
    private Spinner ageSpinner;
    private Spinner sexSpinner;
    /**
     * Uri of the cropped image; it is null when no image was chosen or cropping did not return OK,
     * and only its last path segment is stored in the observation.
     */
    private Uri imageUrl;
    private ImageView imageView;
    /**
     * Set before the chooser opens as the camera's output target; a gallery pick replaces it with
     * the picked Uri, and it is then handed to the cropper.
     */
    private Uri tempImageUrl;
    private ScrollView dataView;

    public static ObservationCreateNewFragment newInstance(Bundle arguments) {
        ObservationCreateNewFragment fragment = new ObservationCreateNewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * @return the date specified in the intent
     */
    private Calendar getObsDate() {
        // Returns null when there are no arguments or no date under the key; otherwise the stored
        // Date is cast and wrapped in a Calendar.
        Calendar result = null;

        if (getArguments() != null) {
            if (getArguments().containsKey("INTENT_DATE")) {
                Date resultDate = (Date) getArguments().getSerializable("INTENT_DATE");

                result = Calendar.getInstance();

                result.setTime(resultDate);
            }
        }

        return result;
    }

    /**
     * @return the species specified in the intent
     */
    private Species getSpecies() {
        Species result = null;

        if (getArguments() != null) {
            if (getArguments().containsKey("INTENT_SPECIES")) {
                result = (Species) getArguments().getSerializable("INTENT_SPECIES");
            }
        }

        return result;
    }

    /**
     * @return the observation location specified in the intent
     */
    private ObservationLocation getObservationLocation() {
        ObservationLocation result = null;

        if (getArguments() != null) {
            if (getArguments().containsKey("INTENT_OBS_LOCATION")) {
                result = (ObservationLocation) getArguments().getSerializable("INTENT_OBS_LOCATION");
            }
        }

        return result;
    }

    /**
     * @return the latitude specified in the intent
     */
    private Double getLatitude() {
        // A boxed Double, so a missing key gives null rather than 0.0; createNew relies on that
        // null to reject a missing location.
        Double result = null;

        if (getArguments() != null) {
            if (getArguments().containsKey("INTENT_LATITUDE")) {
                result = getArguments().getDouble("INTENT_LATITUDE");
            }
        }

        return result;
    }

    /**
     * @return the longitude specified in the intent
     */
    private Double getLongitude() {
        Double result = null;

        if (getArguments() != null) {
            if (getArguments().containsKey("INTENT_LONGITUDE")) {
                result = getArguments().getDouble("INTENT_LONGITUDE");
            }
        }

        return result;
    }

    /**
     * @return the accuracy or null if it wasn't set in the intent
     */
    private Float getAccuracy() {
        // A boxed Float, so a missing accuracy is null and createNew writes "0" instead.
        Float result = null;

        if (getArguments() != null) {
            if (getArguments().containsKey("INTENT_ACCURACY")) {
                result = getArguments().getFloat("INTENT_ACCURACY");
            }
        }

        return result;
    }

    /**
     * One counter shared by all three spinners; the keyboard is hidden only from the fourth
     * selection callback on, so the first three callbacks, such as initial selections made while
     * the spinners are laid out, leave the keyboard up for the count input.
     */
    private Integer adapterSelectedCounter = 0;
    private final AdapterView.OnItemSelectedListener closeInputSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            adapterSelectedCounter++;

            if (adapterSelectedCounter > 3) {
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The age spinner's window token is used whichever spinner fired, since all three
                // sit in the same window.
                imm.hideSoftInputFromWindow(ageSpinner.getWindowToken(), 0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ageSpinner.getWindowToken(), 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the camera menu item would
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_new, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_camera) {
            openImageIntentAndRequestPermissions();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_observation_create_new, container, false);

        initStatusView(rootView);

        dataView = rootView.findViewById(R.id.fragment_observation_create_new_input_wrapper);
        imageView = rootView.findViewById(R.id.fragment_observation_create_new_input_image);
        countInput = rootView.findViewById(R.id.fragment_observation_create_new_input_count_input);

        // find the button and set a listener
        (rootView.findViewById(R.id.fragment_observation_create_new_button)).setOnClickListener(v -> createNew());


        // When the count input gains focus the form scrolls back to its top.
        countInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                (dataView).smoothScrollTo(0, 0);
            }
        });

        // set focus to the count/number input
        countInput.requestFocus();

        // The species object is essential - without object the fragment will fail
        // - don't continue if it isn't available
        Species species = getSpecies();
        // Without a species the spinners are never assigned and remain null.
        if (species == null) {
            return rootView;
        }

        ((TextView) rootView.findViewById(R.id.fragment_observation_create_new_input_species_text)).setText(getString(R.string.observation_create_new_input_species_start, species.getName()));


        // GET A REFERENCE to Spinners and set data, if the list is empty -> set the spinner to not
        // visible

        //AGE
        ageSpinner = rootView.findViewById(R.id.fragment_observation_create_new_input_age);
        // The age choices are looked up by the species' age id; with an empty list the spinner is
        // hidden and gets no listener, so createNew later sees a count of 0 and stores "-".
        SpeciesAgeAdapter ageAdapter = new SpeciesAgeAdapter(inflater, PreferencesHelper.getInstance().getSpeciesAges(species.getAgeId()));
        ageSpinner.setAdapter(ageAdapter);
        if (ageAdapter.getCount() == 0) {
            ageSpinner.setVisibility(View.GONE);
        } else {
            ageSpinner.setOnItemSelectedListener(closeInputSelectedListener);
        }

        // ACTIVITY
        activitySpinner = rootView.findViewById(R.id.fragment_observation_create_new_input_activity);
        SpeciesActivityAdapter activityAdapter = new SpeciesActivityAdapter(inflater, PreferencesHelper.getInstance().getSpeciesActivities(species.getActivityClassId()));
        activitySpinner.setAdapter(activityAdapter);
        if (activityAdapter.getCount() == 0) {
            activitySpinner.setVisibility(View.GONE);
        } else {
            activitySpinner.setOnItemSelectedListener(closeInputSelectedListener);
        }

        // SEX
        sexSpinner = rootView.findViewById(R.id.fragment_observation_create_new_input_sex);
        SpeciesSexAdapter sexAdapter = new SpeciesSexAdapter(inflater, PreferencesHelper.getInstance().getSpeciesGenders(species.getGenderId()));

        sexSpinner.setAdapter(sexAdapter);
        if (sexAdapter.getCount() == 0) {
            sexSpinner.setVisibility(View.GONE);
        } else {
            sexSpinner.setOnItemSelectedListener(closeInputSelectedListener);
        }

        hideProgress(dataView);

        return rootView;
    }

    /**
     * Shows a photo intent and requests relevant permissions
     */
    private void openImageIntentAndRequestPermissions() {
        // getActivity() is null while the fragment is detached, and permissions cannot be checked
        // then.
        if (getActivity() == null) {
            return;
        }
        // Both permissions are requested together if either is missing; the answer arrives in
        // onRequestPermissionsResult with CAMERA_PERMISSION_REQUEST.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION_REQUEST);
        } else {
            openImageIntent();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check covers an empty grant array, for example when the request is cancelled;
        // if either permission is refused, nothing opens.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            openImageIntent();
        }
    }

    /**
     * Open a chooser with the gallery and camera apps
     */
    private void openImageIntent() {

        Context context = requireContext();

        // Gallery and camera intents.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // The temp file must exist before the chooser starts so the camera app can write into it;
        // when it is null, the capture intent goes out without EXTRA_OUTPUT.
        tempImageUrl = ImageHelper.createTempPhotoFile(context);

        if (tempImageUrl != null) {
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUrl);
        }

        // Gallery apps are added first and camera apps last, one copy of the intent per app. With
        // gallery app G and camera apps C1 and C2 the list is [G, C1, C2]: C2 becomes the chooser
        // target and G and C1 become the extra options.
        addIntentsToList(context, cameraIntents, galleryIntent);
        addIntentsToList(context, cameraIntents, captureIntent);

        // If no installed app handles either intent, no chooser is shown and the tap has no
        // effect.
        if (cameraIntents.size() > 0) {
            // The last intent becomes the chooser target
            final Intent chooserIntent = Intent.createChooser(cameraIntents.remove(cameraIntents.size() - 1), getString(R.string.observation_create_new_input_camera));

            // The remaining intents are offered as extra options
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

            // Go.
            startActivityForResult(chooserIntent, REQUEST_IMAGE_OPTION);
        }
    }

    /**
     * Helper function transfering the given intent to the given list of intents per available application which can handle it.
     *
     * @param context       The context. Used to get package manager.
     * @param targetedList  Input/output param. List to with targeted application-versions added to.
     * @param templateIntent The intent to target for each application that is able to handle it.
     */
    private static List<Intent> addIntentsToList(final Context context, final List<Intent> targetedList, final Intent templateIntent) {
        // Each app that resolves the template gets a copy of it (the Intent copy constructor keeps
        // extras and flags, including EXTRA_OUTPUT) pinned to that app's package and appended to
        // the given list, which is also returned.
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(templateIntent, 0);

        for (ResolveInfo info : resolveInfoList) {
            final String packageName = info.activityInfo.packageName;
            final Intent targetedIntent = new Intent(templateIntent);

            targetedIntent.setPackage(packageName);
            targetedList.add(targetedIntent);
        }

        return targetedList;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The crop result is handled before the context check, so the image view is updated even
        // when no context is available.
        if (requestCode == REQUEST_IMAGE_CROP) {
            // The return value from the cropping activity
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // Any result other than OK, such as a cancelled crop, clears the image, and the
            // observation is then saved without one.
            if (resultCode == Activity.RESULT_OK) {
                imageUrl = result.getUri();
                imageView.setImageURI(imageUrl);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageUrl = null;
                imageView.setVisibility(View.GONE);
            }
        } else if (getContext() != null) {

            // We got an image from the camera or the file selector
            if (requestCode == REQUEST_IMAGE_OPTION && resultCode == Activity.RESULT_OK) {
                // Which source delivered the image is decided by data. The file selector returns
                // the picked Uri in data. The camera, given EXTRA_OUTPUT, writes into tempImageUrl
                // and returns no data, or data without a Uri.
                if (data != null && data.getData() != null) {
                    // This is from the file selector
                    tempImageUrl = data.getData();
                } else {
                    // Camera. Save the photo to the gallery
                    ImageHelper.saveImageUriToGallery(getContext(), tempImageUrl);
                }

                // Launch the cropping screen while storing the actual image in our own random/unique URI
                CropImage.activity(tempImageUrl).setOutputUri(ImageHelper.getRandomFileUri(getContext())).setRequestedSize(Constants.MAX_IMAGE_SIZE, Constants.MAX_IMAGE_SIZE).setGuidelines(CropImageView.Guidelines.ON_TOUCH).setAspectRatio(1, 1).start(getContext(), this);
            }
        }
    }

    /**
     * @return a string with the comment
     */
    private String getComment() {
        // getView() is non-null here because createNew runs only from a click on a button inside
        // this view.
        EditText commentInput = getView().findViewById(R.id.fragment_observation_create_new_input_comment);

        String comment;

        // An empty input gives an empty string, so the remark is never null.
        if (commentInput.getText().length() == 0) {
            comment = "";
        } else {
            comment = commentInput.getText().toString();
        }

        return comment;
    }


    /**
     * <h1>Does the following:</h1>
     * <ol>
     * <li>Runs validation</li>
     * <li>Inserts the observation into the database</li>
     * <li>Returns to the main Activity</li>
     * </ol>
     */
    private void createNew() {
        // Making sure we don't create the observation twice.
        if (isCreatingNew == false) {
            // A missing coordinate or a point outside the Denmark area shows the dialog and
            // returns before isCreatingNew is set, so the user can try again.
            if (getLatitude() == null || getLongitude() == null || !AreaHelper.getInstance().isLocationInDk(new LatLng(getLatitude(), getLongitude()))) {
                showNeedsToBeInDkDialog(getActivity());
                return;
            }

            String count = countInput.getText().toString();

            // The count is only checked for being non-empty; any text entered is stored unchanged
            // as the count string.
            if (count.length() == 0) {
                // NO COUNT
                DialogHelper.showOKDialog(getActivity(), getString(R.string.observation_create_new_input_missing_title), getString(R.string.observation_create_new_input_count_missing));
                return;
            }

            // An entry at position 0 that is marked required counts as no age chosen, so keeping
            // that default shows the dialog. On an empty spinner the selected position is -1, so
            // this check does not apply there.
            if (ageSpinner.getSelectedItemPosition() == 0 && ageSpinner.getCount() != 0 && ((SpeciesAge) ageSpinner.getItemAtPosition(0)).isRequired()) {
                // NO AGE
                DialogHelper.showOKDialog(getActivity(), getString(R.string.observation_create_new_input_missing_title), getString(R.string.observation_create_new_input_age_missing));
                return;
            }

            // At this point validation ends, setting the in creation flag to true
            isCreatingNew = true;

            // ACTIVITY, GENDER AND AGE

            String activityId = "-";
            if (activitySpinner.getCount() != 0) {
                activityId = ((SpeciesActivity) activitySpinner.getSelectedItem()).getCode();
            }

            String genderId = "-";
            if (sexSpinner.getCount() != 0) {
                genderId = ((SpeciesGender) sexSpinner.getSelectedItem()).getCode();
            }

            String ageId = "-";
            if (ageSpinner.getCount() != 0) {
                ageId = ((SpeciesAge) ageSpinner.getSelectedItem()).getCode();
            }

            Calendar today = GregorianCalendar.getInstance();

            // The new id is one below the lowest stored id: a lowest id of 5 gives 4, and a lowest
            // of -3 gives -4.
            int lowestId = NaturApplication.getInstance().getDbHelper().getMinObservationID();

            // Local observations get ids below the lowest existing one
            Observation newObservation = new Observation(lowestId - 1, // id
                    activityId, // activity
                    genderId, // gender
                    ageId, // age
                    count, // count
                    getSpecies().getId(), // species
                    false,
                    imageUrl == null ? null : imageUrl.getLastPathSegment(), // image
                    "",
                    null,
                    getComment(), // remarks
                    getObservationLocation() == null ? -1 : getObservationLocation().getId(), // location, none before the first data update
                    getLatitude() == null ? 0.0 : getLatitude(), // latitude
                    getLongitude() == null ? 0.0 : getLongitude(), // longitude
                    getAccuracy() == null ? "0" : Integer.toString(getAccuracy().intValue()), // accuracy
                    false,
                    true,
                    FormatHelper.paresDateToServerFormat(getObsDate()), // observation date
                    FormatHelper.paresDateToServerFormat(today),
                    FormatHelper.paresDateToServerFormat(today),
                    null,
                    0,
                    null,
                    null,
                    false
                    );
            Log.d(TAG, "saving: " + newObservation);
            // Put the entity in the DB
            NaturApplication.getInstance().getDbHelper().insertObservation(newObservation);

            // return to the Main activity
            Intent i = new Intent(getActivity(), MainActivity.class);

            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // activities above it, including this fragment's host, are finished.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(i);
        }
    }

    /**
     * The closed spinner shows a two-line row with a fixed sex label above the chosen value, and
     * each drop-down row shows only the value with its first letter in upper case. A recycled
     * convertView is reused, and a new row is inflated only when none is given.
     */
    private static class SpeciesSexAdapter extends ArrayAdapter<SpeciesGender> {
        private final LayoutInflater inflater;

        SpeciesSexAdapter(LayoutInflater inflater, ArrayList<SpeciesGender> list) {
            super(inflater.getContext(), R.layout.view_spinner_view, list);
            this.inflater = inflater;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_spinner_view, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.textview_spinner)).setText(FormatHelper.upperCaseFirstCharacter(getItem(position).getText()));

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_two_text_spinner, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.view_spinner_text)).setText(inflater.getContext().getString(R.string.observation_create_new_input_sex_tip));
            ((TextView) convertView.findViewById(R.id.view_spinner_value)).setText(FormatHelper.upperCaseFirstCharacter(getItem(position).getText()));

            return convertView;
        }
    }

    /**
     * Renders activity entries the same way as SpeciesSexAdapter, with the activity label on the
     * closed spinner.
     */
    private static class SpeciesActivityAdapter extends ArrayAdapter<SpeciesActivity> {
        private final LayoutInflater inflater;

        SpeciesActivityAdapter(LayoutInflater inflater, ArrayList<SpeciesActivity> list) {
            super(inflater.getContext(), R.layout.view_spinner_view, list);
            this.inflater = inflater;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_spinner_view, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.textview_spinner)).setText(FormatHelper.upperCaseFirstCharacter(getItem(position).getText()));

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_two_text_spinner, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.view_spinner_text)).setText(inflater.getContext().getString(R.string.observation_create_new_input_activity_tip));
            ((TextView) convertView.findViewById(R.id.view_spinner_value)).setText(FormatHelper.upperCaseFirstCharacter(getItem(position).getText()));

            return convertView;
        }
    }

    /**
     * Renders age entries the same way, with the age label on the closed spinner.
     */
    private static class SpeciesAgeAdapter extends ArrayAdapter<SpeciesAge> {
        private final LayoutInflater inflater;

        SpeciesAgeAdapter(LayoutInflater inflater, ArrayList<SpeciesAge> list) {
            super(inflater.getContext(), R.layout.view_spinner_view, list);
            this.inflater = inflater;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_spinner_view, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.textview_spinner)).setText(FormatHelper.upperCaseFirstCharacter(getItem(position).getText()));

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_two_text_spinner, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.view_spinner_text)).setText(inflater.getContext().getString(R.string.observation_create_new_input_age_tip));
            ((TextView) convertView.findViewById(R.id.view_spinner_value)).setText(FormatHelper.upperCaseFirstCharacter(getItem(position).getText()));

            return convertView;
        }
    }
}
