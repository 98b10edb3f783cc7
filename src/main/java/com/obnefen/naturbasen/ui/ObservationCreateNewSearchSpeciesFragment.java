/*
 * Lets the user pick a species, either from recent search history or by typing a query that
 * filters a cursor-backed species list. An empty query shows the history RecyclerView, and any
 * text hides it and shows the filtered ListView. The isShowingHistory flag records which of the
 * two is visible, so the no-result error is attached to that one. Tapping a result records it in
 * search history, then either opens species details (direct search) or adds the chosen species to
 * the arguments bundle and continues the observation report. When the arguments already hold a
 * species, its name prefills the query.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.SearchHistoryHelper;
import com.obnefen.naturbasen.model.Species;
import com.obnefen.naturbasen.ui.speciessearch.SpeciesSearchCursorAdapter;
import com.obnefen.naturbasen.ui.speciessearch.SpeciesSearchHistoryAdapter;

public class ObservationCreateNewSearchSpeciesFragment extends NaturBaseFragment {
	public static final String TAG = ObservationCreateNewSearchSpeciesFragment.class.getName();

	private ListView listView;
	private RecyclerView recyclerView;
	private EditText searchInput;
	private SpeciesSearchCursorAdapter adapter;
	private SpeciesSearchHistoryAdapter historyAdapter;
	/**
	 * Starts true because the history list is what shows before any text is entered; currentView
	 * reads it to pick where errors are shown.
	 */
	private boolean isShowingHistory = true;


	public static ObservationCreateNewSearchSpeciesFragment newInstance(Bundle args) {
		ObservationCreateNewSearchSpeciesFragment fragment = new ObservationCreateNewSearchSpeciesFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_observation_create_new_search_species, container, false);

		initStatusView(view);

		final Bundle extra = getArguments();

		// Only the report-observation flow gets the combined title; a direct search sets no title
		// here.
		if (!extra.getBoolean("INTENT_DIRECT_SEARCH")) {
			setActionBarTitle(getResources().getString(R.string.main_menu_report_observation) + ": " + getResources().getString(R.string.main_menu_search));
		}

		recyclerView = view.findViewById(R.id.fragment_observations_create_new_search_recycler_view);
		historyAdapter = new SpeciesSearchHistoryAdapter(SearchHistoryHelper.currentHistory(), extra);
		recyclerView.setAdapter(historyAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

		listView = view.findViewById(R.id.fragment_observations_create_new_search_list_view);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;

				// The clicked position maps directly to a cursor row and column 0 is read as the
				// species id, so position 2 reads the id from the third row.
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				int speciesId = cursor.getInt(0);
				// The selection is recorded in history with the current time before either branch
				// navigates.
				SearchHistoryHelper.addItemToCurrentHistory(speciesId, System.currentTimeMillis());

				// Is direct search ? => go to species details
				if (extra.getBoolean("INTENT_DIRECT_SEARCH", false)) {

					intent = new Intent(getActivity(), SpeciesDetailsActivity.class);
					// The species id travels as a String extra, not an int.
					intent.putExtra("INTENT_SPECIES_ID", String.valueOf(speciesId));

					// No ? => go on with report observation flow
				} else {
					// Columns 1, 3, 4 and 5 of the same row feed the Species constructor in that
					// order, alongside the id. The species goes into the arguments bundle, and
					// that whole bundle, INTENT_DIRECT_SEARCH and any other incoming keys
					// included, is forwarded to the report activity.
					extra.putSerializable("INTENT_SPECIES", new Species(
							speciesId,
							cursor.getString(1),
							cursor.getInt(3),
							cursor.getInt(4),
							cursor.getInt(5)
					));

					intent = new Intent(getActivity(), ObservationCreateNewActivity.class);
					intent.putExtras(extra);
				}

				startActivity(intent);
			}
		});

		searchInput = view.findViewById(R.id.fragment_observations_create_new_search_input);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = searchInput.getText().toString();
				// Every text change reruns the filter, even for an empty string; the visibility
				// switch that follows decides which list is seen, so clearing the field returns to
				// history although the filter still runs.
				adapter.getFilter().filter(text);
				if (text.length() == 0) {
					recyclerView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					isShowingHistory = true;
				} else {
					recyclerView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					isShowingHistory = false;
				}
			}
		});

		View submitButton = view.findViewById(R.id.fragment_observations_create_new_search_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button reruns the filter with the current text without changing which list
				// is visible.
				adapter.getFilter().filter(searchInput.getText().toString());
			}
		});

		adapter = new SpeciesSearchCursorAdapter(getActivity());
		// Each completed filter fires onChanged. Zero rows shows the no-result message over
		// whichever view currentView returns, so a match-less query that was emptied again
		// attaches it to the history list.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();

				if (adapter.getCount() == 0) {
					showError(R.string.observation_create_new_search_species_no_result);
				} else {
					hideError();
				}
			}
		});
		listView.setAdapter(adapter);

		hideProgress(recyclerView);

		// Must run after adapter is assigned: setText inside updateList fires afterTextChanged,
		// which calls adapter.getFilter().
		updateList();

		return view;
	}

	private void showError(int text_resource_id) {
		showError(text_resource_id, currentView(), null);
	}

	private void hideError() {
		hideError(currentView());
	}

	private View currentView() {
		return isShowingHistory ? recyclerView : listView;
	}

	protected Species getSpecies(){
		if(getArguments() != null && getArguments().containsKey("INTENT_SPECIES")){
			return (Species) getArguments().getSerializable("INTENT_SPECIES");
		}

		return null;
	}

	/**
	 * When a species came in the arguments, its name fills the query with the cursor at the end;
	 * through the TextWatcher this switches to the filtered list and starts a search for that
	 * name.
	 */
	private void updateList(){
		Species species = getSpecies();

		if(species != null){
			searchInput.setText(species.getName());
			searchInput.setSelection(species.getName().length());
		}
	}
}
