/*
 * Shows the images of one species in a swipeable pager. onCreateView inflates the layout, reads
 * the species id string from the arguments, and starts an asynchronous image info request with
 * that id converted to an Integer. The success callback finds the GalleryViewPager in the saved
 * root view and binds a new GalleryAdapter built from the returned list. A failure is only logged,
 * leaving the pager without an adapter.
 */
package com.obnefen.naturbasen.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.model.ImageInfo;
import com.obnefen.naturbasen.network.NatureCallback;
import com.obnefen.naturbasen.ui.adapters.GalleryAdapter;
import com.obnefen.naturbasen.ui.widget.GalleryViewPager;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpeciesDetailsGalleryFragment extends NaturBaseFragment {

    public static final String TAG = SpeciesDetailsGalleryFragment.class.getName();

    // -- New instance constructor for creating fragment with arguments
    public static SpeciesDetailsGalleryFragment newInstance(Bundle bundle) {
        SpeciesDetailsGalleryFragment photosFragment = new SpeciesDetailsGalleryFragment();
        photosFragment.setArguments(bundle);
        return photosFragment;
    }

    // -- General variables
    private View root;

    // -- widgets
    private GalleryViewPager viewPager;

    // - adapter
    private GalleryAdapter galleryAdapter;

    // -- Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // -- Views
        root = inflater.inflate(R.layout.fragment_species_details_gallery, container, false);

        // Log
        String speciesId = getSpeciesId();
        Log.d(TAG, "Species gallery opened with species id: " + speciesId);

        // -- Fetch species images from API
        updateAdapter(speciesId);

        return root;
    }

    private String getSpeciesId() {
        // The id arrives as a string, as SpeciesDetailsFragment stores it, and stays null when the
        // arguments lack INTENT_SPECIES_ID.
        String speciesId = null;
        if (getArguments() != null && getArguments().containsKey("INTENT_SPECIES_ID")) {
            speciesId = getArguments().getString("INTENT_SPECIES_ID");
        }
        return speciesId;
    }

    private void updateAdapter(String speciesId) {
        // -- Loading ImagesList data async
        NaturApplication.getInstance().getNatureService().getImagesInfo(Integer.valueOf(speciesId), new NatureCallback<ArrayList<ImageInfo>>() {
            @Override
            public void success(ArrayList<ImageInfo> imageInfos, Response response) {
                // The pager and adapter are only created here, once data arrives, so both fields
                // stay null until the first successful response.
                viewPager = root.findViewById(R.id.fragment_species_details_gallery_viewpager);
                galleryAdapter = new GalleryAdapter(getContext(), imageInfos);
                viewPager.setAdapter(galleryAdapter);
            }

            @Override
            public void failure(RetrofitError error) {
                // Nothing is shown to the user on failure; the pager keeps no adapter and stays
                // empty.
                Log.e(TAG, "Retrofit failed");
            }
        });
    }
}
