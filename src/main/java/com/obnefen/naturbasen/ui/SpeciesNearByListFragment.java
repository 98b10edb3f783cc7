/*
 * Lists species observed near the user's position, filtered by a time span, a radius and a species
 * class chosen in three spinners. The host activity pushes location fixes through locationFound,
 * and the first fix with non-zero coordinates triggers loadData, which calls the nature service
 * and, on success, resolves the returned observations against the local database for the recycler
 * view. Each spinner change saves its position in PreferencesHelper, updates one of the current*
 * filter fields and reloads only when the derived value differs. onCreateView restores the saved
 * positions before any fix can arrive, so the first request already uses them.
 */
package com.obnefen.naturbasen.ui;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.NetworkHelper;
import com.obnefen.naturbasen.helper.PreferencesHelper;
import com.obnefen.naturbasen.model.IdAndCount;
import com.obnefen.naturbasen.model.Species;
import com.obnefen.naturbasen.model.SpeciesClass;
import com.obnefen.naturbasen.model.SpeciesNearbyDTO;
import com.obnefen.naturbasen.network.NatureCallback;
import com.obnefen.naturbasen.ui.speciesnearby.SpeciesNearbyAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpeciesNearByListFragment extends NaturBaseFragment {

        public static String TAG = SpeciesNearByListFragment.class.getName();

        /**
         * Replaced by a new instance on every successful load; it holds both the resolved species
         * and the raw observation DTOs.
         */
        private SpeciesNearbyAdapter adapter;
        /**
         * Backs the species spinner; the item at a spinner position yields the value kept in
         * currentSpecies.
         */
        private SpeciesClassAdapter classAdapter;
        private RecyclerView recyclerView;
        /**
         * Container of the filter spinners; locationFound makes it visible once a position is
         * known.
         */
        private View filterWrapper;
        private String currentDeltaDay = Constants.FILTER_DELTA_DAY_DEFAULT;        //Default 2 weeks
        private String currentRadius = Constants.FILTER_RADIUS_DEFAULT;        //Default 5km
        private String currentSpecies = Constants.FILTER_SPECIES_DEFAULT;        //0 = All types
        /**
         * Zero in these coordinates marks that no fix has arrived yet; both locationFound and
         * loadData test for it.
         */
        private double currentLatitude = 0;
        private double currentLongitude = 0;

        /*-------------------------------------------------------------------*
         * Life cycle
         *-------------------------------------------------------------------*/

        public static SpeciesNearByListFragment newInstance() {
                return new SpeciesNearByListFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment
                View view = inflater.inflate(R.layout.fragment_species_near_by_list, container, false);


                // Stores each spinner's selected position, not the derived filter value, so a
                // position must keep meaning the same entry across app versions of the lists
                // below.
                final PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();


                initStatusView(view);


                recyclerView = view.findViewById(R.id.fragment_species_recycler_view);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
                recyclerView.addItemDecoration(dividerItemDecoration);



                filterWrapper = view.findViewById(R.id.fragment_species_list_view_filter_wrapper);

                //Init spinners
                Spinner deltaDaySpinner = view.findViewById(R.id.fragment_species_list_view_select_delta_day);
                // The listener is set before the stored selection is applied, and the derived
                // value is assigned to currentDeltaDay right after. When the spinner later reports
                // that same position, deltaDaySelected sees no change and sends no request.
                deltaDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                deltaDaySelected(position);
                                preferencesHelper.setSelectedSpeciesSearchTime(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                });
                int selectedIndex = preferencesHelper.getSelectedSpeciesSearchTime();
                deltaDaySpinner.setSelection(selectedIndex);
                // Keeps the field in step with the restored position; an index outside 0 to 4
                // falls back to FILTER_DELTA_DAY_DEFAULT in getDeltaDay.
                currentDeltaDay = getDeltaDay(selectedIndex);

                Spinner radiusSpinner = view.findViewById(R.id.fragment_species_list_view_select_radius);
                radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                radiusSelected(position);
                                preferencesHelper.setSelectedSpeciesSearchRadius(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                });
                int selectedRadiusIndex = preferencesHelper.getSelectedSpeciesSearchRadius();
                radiusSpinner.setSelection(selectedRadiusIndex);
                // Same pattern as the time span: indices 0 to 9 map to radius constants, and
                // anything else maps to FILTER_RADIUS_DEFAULT.
                currentRadius = getRadius(selectedRadiusIndex);

                Spinner speciesSpinner = view.findViewById(R.id.fragment_species_list_view_select_species);
                speciesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // classAdapter is only assigned further down; this callback can
                                // only run once the spinner has that adapter from setAdapter.
                                speciesSelected(classAdapter.getItem(position));
                                preferencesHelper.setSelectedSpeciesSearchSpecies(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                });
                // The list order defines what a stored position means; see createList.
                classAdapter = new SpeciesClassAdapter(inflater, createList());
                classAdapter.setDropDownViewResource(R.layout.view_spinner_view);
                int selectedClassIndex = preferencesHelper.getSelectedSpeciesSearchSpecies();
                speciesSpinner.setAdapter(classAdapter);
                // The stored index must lie within the 22 entries of createList, because getItem
                // on the next line indexes the list directly.
                speciesSpinner.setSelection(selectedClassIndex);
                // The filter value is the string behind getTypeRes, while the spinner displays
                // getTextRes; for example, position 0 yields the type string of SpeciesClass.ALL.
                currentSpecies = getString(classAdapter.getItem(selectedClassIndex).getTypeRes());
                return view;
        }

        /*-------------------------------------------------------------------*
         * UI callback interface
         *-------------------------------------------------------------------*/

        public void locationFound(double latitude, double longitude) {


                // Only the first fix, recognised by both stored coordinates still being 0, starts
                // a load. Later fixes just update the position used by the next filter change or
                // retry.
                if(currentLatitude == 0 && currentLongitude == 0 ){
                        // only load if it the first time
                        currentLatitude = latitude;
                        currentLongitude = longitude;
                        loadData();
                }
                else{
                        currentLatitude = latitude;
                        currentLongitude = longitude;

                }

                // Shown on every fix, once coordinates exist that a filter change can send.
                filterWrapper.setVisibility(View.VISIBLE);
        }

        /*-------------------------------------------------------------------*
         * Asynchronous task
         *-------------------------------------------------------------------*/
        private void loadData() {
                // With a zero in either coordinate no request is sent. Filter changes made before
                // the first fix therefore only update the current* fields, which the first load
                // then uses.
                if(currentLatitude == 0 || currentLongitude == 0){
                        return;
                }

                // Progress replaces the list until the callback below hides it or shows an error.
                showProgress(R.string.loading_finding_nearest_observations, recyclerView);

                // Sends the current position and the three filter strings. The callback runs
                // later, possibly after the fragment has left its activity.
                NaturApplication.getInstance().getNatureService().getSpeciesNearBy(currentLatitude, currentLongitude,currentRadius,currentDeltaDay,currentSpecies, new NatureCallback<ArrayList<SpeciesNearbyDTO>>() {
                        @Override
                        public void success(ArrayList<SpeciesNearbyDTO> speciesNearbyList, Response response) {

                                // The response can arrive after the user has left the screen; this
                                // guard stops the view and resource calls below from running
                                // without a live activity.
                                if (getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                }

                                hideProgress(recyclerView);

                                if (speciesNearbyList != null && !speciesNearbyList.isEmpty() ) {


                                        if (speciesNearbyList.size() != 0) {
                                                // Reduces the observations to species ids with
                                                // counts, then resolves those ids to Species objects
                                                // through the local database helper.
                                                List<IdAndCount> speciesIDList = SpeciesNearbyDTO.listToIdAndCount(speciesNearbyList);
                                                List<Species> orderedSpeciesList = NaturApplication.getInstance().getDbHelper().orderedLookupInSpeciesByIds(speciesIDList);
                                                // A new adapter per load replaces the previous
                                                // results instead of merging with them.
                                                adapter = new SpeciesNearbyAdapter(orderedSpeciesList, speciesNearbyList);
                                                recyclerView.setAdapter(adapter);
                                                recyclerView.setLayoutManager(new LinearLayoutManager(SpeciesNearByListFragment.this.getActivity(), LinearLayoutManager.VERTICAL, false));

                                                // A non-empty adapter ends the callback here.
                                                // Otherwise control falls through to the
                                                // no-observations error, for example when the
                                                // response has entries but the adapter reports zero
                                                // items.
                                                if (adapter.getItemCount() > 0) {
                                                        return;
                                                }

                                        }

                                        showError(R.string.error_no_observations_found, recyclerView,  null);


                                } else {
                                        adapter = new SpeciesNearbyAdapter(new LinkedList<Species>(), new LinkedList<SpeciesNearbyDTO>());

                                        // A null or empty response shows the same message as an
                                        // empty adapter, without a retry action.
                                        showError(R.string.error_no_observations_found, recyclerView,  null);


                                }


                        }

                        @Override
                        public void failure(RetrofitError error) {

                                if (getActivity() == null) {
                                        return;
                                }

                                // The error text is picked in priority order: disabled providers
                                // first, then missing connectivity, else the default. For example,
                                // with GPS and network providers both off the providers message
                                // wins even when offline.
                                int resId = R.string.error_default;

                                LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
                                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                                        !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                                        resId = R.string.error_cannot_find_you_location_providers_not_enabled;
                                }else if(!NetworkHelper.isNetworkAvailable(getActivity()))
                                        resId = R.string.error_network_connection_required;

                                // Retry reruns loadData with whatever position and filters are
                                // current at the time of the tap.
                                showError(resId, recyclerView, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                                loadData();
                                        }
                                });
                        }
                });
        }

        /**
         * Compares the derived value rather than the index, so reselecting an entry that maps to
         * the current value, including the initial restore, does not reload.
         */
        private void deltaDaySelected(int index) {
                String newValue = getDeltaDay(index);
                if (!newValue.equalsIgnoreCase(currentDeltaDay)) {
                        currentDeltaDay = newValue;
                        loadData();
                }

        }

        private void radiusSelected(int index) {
                String newValue = getRadius(index);
                if (!newValue.equalsIgnoreCase(currentRadius)) {
                        currentRadius = newValue;
                        loadData();
                }

        }


        /*-------------------------------------------------------------------*
         * Util
         *-------------------------------------------------------------------*/


        private void speciesSelected(SpeciesClass speciesClass) {
                // Same change check as the other filters, applied to the type string of the class.
                String newValue = getString(speciesClass.getTypeRes());
                if (!newValue.equalsIgnoreCase(currentSpecies)) {
                        currentSpecies = getString(speciesClass.getTypeRes());
                        loadData();
                }

        }

        /**
         * The order is part of the stored preference: PreferencesHelper keeps the spinner
         * position, so inserting or moving an entry makes saved positions select a different
         * class. Position 0 is ALL.
         */
        private ArrayList<SpeciesClass> createList(){
                ArrayList<SpeciesClass> result = new ArrayList<>();
                result.add(SpeciesClass.ALL);
                result.add(SpeciesClass.BIRDS);
                result.add(SpeciesClass.MAMMALS);
                result.add(SpeciesClass.REPTILES);
                result.add(SpeciesClass.AMPHIBIANS);
                result.add(SpeciesClass.DAY_BUTTERFLIES);
                result.add(SpeciesClass.NIGHT_BUTTERFLIES);
                result.add(SpeciesClass.DRAGONFLIES);
                result.add(SpeciesClass.BEETLES);
                result.add(SpeciesClass.HEMIPTERA);
                result.add(SpeciesClass.TWO_WINGS);
                result.add(SpeciesClass.GRASSHOPPERS);
                result.add(SpeciesClass.ARACHNIDS);
                result.add(SpeciesClass.VASCULAR);
                result.add(SpeciesClass.SPONGES);
                result.add(SpeciesClass.MOSSER);
                result.add(SpeciesClass.SEA_WEAD);
                result.add(SpeciesClass.MOLLUSCS);
                result.add(SpeciesClass.FISH);
                result.add(SpeciesClass.ALGEA);
                result.add(SpeciesClass.OTHER_INSECTS);
                result.add(SpeciesClass.OTHER_ANIMALS);
                return result;
        }

        /**
         * Maps spinner positions 0 to 4 onto the five time-span constants; for example, 2 gives
         * FILTER_DELTA_DAY_7. Other indices keep FILTER_DELTA_DAY_DEFAULT, so the spinner entries
         * must stay in this order.
         */
        private String getDeltaDay(int indexValue){
                String newValue = Constants.FILTER_DELTA_DAY_DEFAULT;
                switch (indexValue) {
                        case 0:
                                newValue = Constants.FILTER_DELTA_DAY_1;
                                break;
                        case 1:
                                newValue = Constants.FILTER_DELTA_DAY_3;
                                break;
                        case 2:
                                newValue = Constants.FILTER_DELTA_DAY_7;
                                break;
                        case 3:
                                newValue = Constants.FILTER_DELTA_DAY_10;
                                break;
                        case 4:
                                newValue = Constants.FILTER_DELTA_DAY_14;
                                break;
                }
                return newValue;
        }

        /**
         * Maps positions 0 to 9 onto the radius constants; for example, 5 gives
         * FILTER_RADIUS_1000, and any other index gives FILTER_RADIUS_DEFAULT.
         */
        private String getRadius(int indexValue){
                String newValue = Constants.FILTER_RADIUS_DEFAULT;
                switch (indexValue) {
                        case 0:
                                newValue = Constants.FILTER_RADIUS_100;
                                break;
                        case 1:
                                newValue = Constants.FILTER_RADIUS_200;
                                break;
                        case 2:
                                newValue = Constants.FILTER_RADIUS_300;
                                break;
                        case 3:
                                newValue = Constants.FILTER_RADIUS_400;
                                break;

                        case 4:
                                newValue = Constants.FILTER_RADIUS_500;
                                break;
                        case 5:
                                newValue = Constants.FILTER_RADIUS_1000;
                                break;

                        case 6:
                                newValue = Constants.FILTER_RADIUS_2000;
                                break;

                        case 7:
                                newValue = Constants.FILTER_RADIUS_3000;
                                break;
                        case 8:
                                newValue = Constants.FILTER_RADIUS_4000;
                                break;
                        case 9:
                                newValue = Constants.FILTER_RADIUS_5000;
                                break;
                }
                return newValue;
        }
        /*-------------------------------------------------------------------*
         * Types
         *-------------------------------------------------------------------*/

        private static class SpeciesListAdapter extends ArrayAdapter<Species> {

                private LayoutInflater inflater;

                /**
                 * Passes resource id 0 to ArrayAdapter, so getView below inflates its own row
                 * layout instead of relying on that resource.
                 */
                public SpeciesListAdapter(Context context, List<Species> speciesList) {
                        super(context, 0, speciesList);
                        this.inflater = LayoutInflater.from(context);
                }

                /**
                 * Reuses a recycled row when one is given. Only the species name is filled in, and
                 * the second text line is hidden.
                 */
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                                convertView = inflater.inflate(R.layout.row_default_two_text_with_arrow, parent, false);
                        }

                        TextView primaryTextView = convertView.findViewById(R.id.row_default_arrow_top_text);
                        TextView secoundaryTextView = convertView.findViewById(R.id.row_default_arrow_bottom_text);

                        Species species = getItem(position);

                        primaryTextView.setText(species.getName());
                        secoundaryTextView.setVisibility(View.GONE);


                        return convertView;
                }

        }

        /**
         * Backs the species spinner. Both views show the class label from getTextRes, while the
         * fragment sends getTypeRes as the filter value.
         */
        private static class  SpeciesClassAdapter extends ArrayAdapter<SpeciesClass> {

                private LayoutInflater inflater;

                public SpeciesClassAdapter(LayoutInflater inflater, ArrayList<SpeciesClass> species) {
                        super(inflater.getContext(),R.layout.view_spinner_view, species);
                        this.inflater = inflater;
                }
                /**
                 * The drop-down rows and the closed spinner render identically, each inflating
                 * view_spinner_view when no view is recycled.
                 */
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                                convertView  = inflater.inflate(R.layout.view_spinner_view, parent, false);
                        }

                        TextView tv = convertView.findViewById(R.id.textview_spinner);

                        tv.setText(getItem(position).getTextRes());

                        return  convertView;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                                convertView  = inflater.inflate(R.layout.view_spinner_view, parent, false);
                        }

                        TextView tv = convertView.findViewById(R.id.textview_spinner);

                        tv.setText(getItem(position).getTextRes());

                        return  convertView;
                }

        }
}
