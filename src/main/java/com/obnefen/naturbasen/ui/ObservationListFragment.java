/*
 * Shows the user's own observations from the local database in a pull-to-refresh list and keeps
 * that database in step with the server. onCreateView wires up the list, footer, swipe and scroll
 * handlers, then calls loadData, which starts the LoadData task when a network is available. The
 * task uploads pending observations, pages in newer tagged and untagged observations and stores
 * them; back on the UI thread it calls showDataList, which builds a new ObservationCursorAdapter
 * over a fresh query. The updating flag is set and cleared only by the task's UI-thread callbacks,
 * and it stops a second download from starting while one is running.
 */
package com.obnefen.naturbasen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.helper.FormatHelper;
import com.obnefen.naturbasen.helper.NetworkHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.UntaggedObservation;
import com.obnefen.naturbasen.network.ObservationSyncer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import retrofit.RetrofitError;

public class ObservationListFragment extends NaturBaseFragment
{
	public static final String TAG = ObservationListFragment.class.getName();

    /**
     * Replaced on every showDataList call; the click listener reads its current cursor to map a
     * row position back to an observation.
     */
    private ObservationCursorAdapter adapter;

    private ListView listView;
	private SwipeRefreshLayout refreshLayout;

    /**
     * Id of an observation to open in ObservationDetailsActivity; null means nothing is pending.
     * It stays set while the row is missing locally, so a later reload can still open it.
     */
    private Integer observationToOpen = null;
    /**
     * True from LoadData.onPreExecute until its onPostExecute; while it is true, loadData starts
     * no new task.
     */
    private boolean updating = false;

    public static ObservationListFragment newInstance()
    {
        return new ObservationListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_observation_my_list, container, false);

        initStatusView(view);

        listView = view.findViewById(R.id.fragment_observations_list_view);

		// Add footer
        View footerView = getLayoutInflater().inflate(R.layout.row_default_two_text_with_arrow, null);
        // The footer uses the same row layout as the data rows, and the click listener tells it
        // apart by this tag. It sits after the last cursor row.
        footerView.setTag("footer");
        TextView topText = footerView.findViewById(R.id.row_default_arrow_top_text);
        TextView bottomText = footerView.findViewById(R.id.row_default_arrow_bottom_text);
        topText.setText(R.string.observation_my_list_show_all);
        bottomText.setText(R.string.observation_outer_list_latest_observations_subtitle);
        listView.addFooterView(footerView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Check if we clicked the footer
            	if(view.getTag() == "footer")
            	{
            		// Opens the user's own observations page in a browser, with the user id from
            		// UserHelper in the query.
            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.nature-records.example/bruger/observationer?id="+UserHelper.getInstance().getUserId()+"&login=1"));
                	startActivity(browserIntent);
            	}
            	else
            	{
	                // No header view is added, so a data row's list position is also its cursor
	                // position. The isUntaggedObservation flag chooses which details screen
	                // receives the id.
	                Cursor cursor = adapter.getCursor();
	                cursor.moveToPosition(position);
	                boolean isUntagged = cursor.getInt(cursor.getColumnIndexOrThrow("isUntaggedObservation")) == 1;
	
	                if (isUntagged)
	                {
	                    Intent untaggedObsIntent = new Intent(getActivity(), ObservationUntaggedDetailsActivity.class);
	                    untaggedObsIntent.putExtra("INTENT_UNTAGGED_OBSERVATION_ID", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
	                    getActivity().startActivity(untaggedObsIntent);
	                }
	                else
	                {
	                    Intent obsIntent = new Intent(getActivity(), ObservationDetailsActivity.class);
	                    obsIntent.putExtra("INTENT_OBSERVATION_ID", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
	                    getActivity().startActivity(obsIntent);
	                }
            	}
            }
        });

        // Refresh handling
        refreshLayout = view.findViewById(R.id.fragment_observation_list_refresh);
        // A swipe shows the spinner at once and then loads. If a download is already running,
        // loadData starts nothing, and that running task's onPostExecute stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshStart();
                loadData();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Swipe-to-refresh is enabled only while the first row is visible or the list is
                // empty, so pulling down in the middle of the list scrolls it instead of
                // refreshing.
                if (visibleItemCount == 0 || firstVisibleItem == 0)
                {
                    refreshLayout.setEnabled(true);
                }
                else
                {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        // showDataList(false) shows any cached rows at once but no empty-list error, because the
        // download may still fill the list. The progress view stays up until rows are found.
        showProgress(R.string.loading, listView);
        showDataList(false);

        setHasOptionsMenu(true);

        // Starts the first sync. When offline, loadData instead shows the cached rows, with an
        // error if there are none.
        loadData();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_update_observation_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.observation_list_menu_update:

                // Asks for confirmation first, because resetList wipes both local observation
                // tables.
                new AlertDialog.Builder(this.getActivity(), R.style.LightDialogTheme)
                        .setMessage(R.string.observation_my_list_update_popup_text)
                        .setTitle(R.string.observation_my_list_update_popup_title)
                        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                resetList();
                            }
                        })
                        .setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears both local observation tables and reloads, so the list can be refilled from the
     * server. When offline, the reload only shows the now empty list and its error.
     */
    private void resetList()
    {
        NaturApplication.getInstance().getDbHelper().deleteAllFromMyObservations();
        NaturApplication.getInstance().getDbHelper().deleteAllFromUntaggedObservations();
        loadData();
    }

    private void refreshStart()
    {
        refreshLayout.setRefreshing(true);
    }

    private void refreshComplete()
    {
        refreshLayout.setRefreshing(false);
    }

    /**
     * LoadData needs a network. Without one, the spinner is stopped and whatever is stored locally
     * is shown.
     */
    private void loadData()
    {
        if (NetworkHelper.isNetworkAvailable(getActivity()))
        {
        	if(!updating)
            	new LoadData(this).execute(getActivity());
        }
        else
        {
            refreshComplete();
            showDataList(true);
        }
    }

    private void showDataList(boolean showErrorIfEmpty)
    {
    	if(!isAdded()) //Cannot continue if fragment is not attached to an activity.
    		return;
    	
        DatabaseHelper dbHelper = NaturApplication.getInstance().getDbHelper();

        // The adapter is rebuilt from a fresh query on every call, so rows written by LoadData
        // show up. The previous adapter's cursor is closed.
        if (adapter != null) adapter.changeCursor(null);
        adapter = new ObservationCursorAdapter(getActivity(), dbHelper.listMyObservations());
        listView.setAdapter(adapter);

        // An empty result becomes an error view only when the caller asks for it; otherwise the
        // progress view set up in onCreateView stays visible.
        if (adapter.getCount() == 0)
        {
            if (showErrorIfEmpty)
            {
                showError(R.string.error_no_observations_found, listView, null);
            }
        }
        else
        {
            hideProgress(listView);
        }

        // Test if we need to open specific observation details
        Observation observation = null;
        if(getObservationIdToOpen() != null)
        {
        	observation = dbHelper.getObservationWithId(getObservationIdToOpen());
        	Log.d(TAG, "obsId: "+getObservationIdToOpen()+", "+observation);
        }
        else
        {
        	Log.d(TAG, "obsId: "+getObservationIdToOpen());
        }
        // The details screen opens only if the id is found locally. The id is cleared afterwards,
        // so later reloads do not open it again.
        if (observation != null)
        {
            Intent obsIntent = new Intent(getActivity(), ObservationDetailsActivity.class);
            obsIntent.putExtra("INTENT_OBSERVATION_ID", getObservationIdToOpen());
            getActivity().startActivity(obsIntent);
            observationToOpen = null;
        }
    }

    /**
     * Does the sync off the UI thread and holds the fragment only weakly, so a destroyed fragment
     * is not kept alive. The UI callbacks return early once the reference is gone.
     */
    private static class LoadData extends AsyncTask<Context, Void, Integer>
    {
    	private static final int SUCCESS = 0;
    	private static final int RETROFIT_ERROR = 1;

        private final WeakReference<ObservationListFragment> fragmentRef;
        /**
         * Collects tagged observations across pages. It is created before the fragment check, so
         * doInBackground always has a list to fill.
         */
        private List<Observation> observations;

        LoadData(ObservationListFragment fragment)
        {
            this.fragmentRef = new WeakReference<ObservationListFragment>(fragment);
        }

        @Override
        protected void onPreExecute()
        {
            observations = new LinkedList<Observation>();
            ObservationListFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            fragment.refreshStart();
            fragment.updating = true;
        }

        /**
         * Uploads pending observations first, then reads the newest stored observation time once
         * and uses it as the lower bound for both downloads. Downloaded rows are written only
         * after both downloads finish, so a RetrofitError on any page returns RETROFIT_ERROR
         * without inserting a partial download.
         */
        @Override
        protected Integer doInBackground(Context... params)
        {
        	try {
	            // Start to upload any unsaved observations
	            ObservationSyncer.getInstance().syncObservations(params[0]);
	
	            DatabaseHelper dbHelper = NaturApplication.getInstance().getDbHelper();
	            long latestTime = dbHelper.getLatestObservationTime();
	
	            // Download all (max 200) own observations newer than the last one in the db            
	            int offset = 0;
	            List<Observation> pageObservations = null;
	
	            // Pages advance by DEFAULT_LIMIT until a page comes back short or the total
	            // reaches OBSERVATION_LIST_LENGTH_LIMIT. For example, with a limit of 50, pages of
	            // 50, 50 and 12 rows are fetched at offsets 0, 50 and 100, and the 12-row page
	            // ends the loop. The cap is checked after each page is added, so the list can end
	            // up to one page over it.
	            do
	            {
	                try
	                {
	                    pageObservations = NaturApplication.getInstance().getNatureDatabaseService().getOwnSpeciesObservations(offset, Constants.DEFAULT_LIMIT, FormatHelper.formatServerDate(latestTime));
	                }
	                catch (RetrofitError error)
	                {
	                   Log.d(TAG, error.toString());
	                   return RETROFIT_ERROR;
	                }
	
	                // Advance the offset and add the page
	                offset += Constants.DEFAULT_LIMIT;
	
	                // A null page ends paging, as if the server had no more rows.
	                if (pageObservations == null)
	                    break;
	
	                observations.addAll(pageObservations);
      
	            }
	            while (pageObservations.size() == Constants.DEFAULT_LIMIT && observations.size() < Constants.OBSERVATION_LIST_LENGTH_LIMIT); // TODO: the 200 constraint
	
	            // Download all own untagged observations newer than the last one in the db
	            offset = 0;
	            // Untagged pages are kept one list per page and have no overall cap.
	            List<List<UntaggedObservation>> pages = new LinkedList<List<UntaggedObservation>>();
	            List<UntaggedObservation> pageUntaggedObservations;
	
	            do
	            {
	                try
	                {
	                    pageUntaggedObservations = NaturApplication.getInstance().getNatureDatabaseService().getOwnUntaggedObservations(offset, Constants.DEFAULT_LIMIT, FormatHelper.formatServerDate(latestTime));
	                }
	                catch (RetrofitError error)
	                {
	                    Log.d(TAG, error.toString());
	                    return RETROFIT_ERROR;
	                }
	
	                // Advance the offset and add the page
	                offset += Constants.DEFAULT_LIMIT;
	
	                if (pageUntaggedObservations == null)
	                    break;
	                                    
	                pages.add(pageUntaggedObservations);
	            }
	            while (pageUntaggedObservations.size() == Constants.DEFAULT_LIMIT);
	            
	
	            // Insert all downloaded observations into the database
	            dbHelper.insertIntoObservationsIfNotDeleted(observations);
	            for (List<UntaggedObservation> page : pages)
	            {
	            	// TODO: begin transaction
	                dbHelper.insertAllAsOnlineUntaggedObservationsIfNotDeleted(page);
	            }
        	} catch (IllegalStateException e) {
        	}
            
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // There is nothing to update once the fragment has been collected.
            ObservationListFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // Cleared before any UI work, so the next swipe can start a new task.
            fragment.updating = false;
            
            switch (result)
            {
                case SUCCESS:
                    fragment.refreshComplete();
                    fragment.showDataList(true);
                    break;
                // On error the current adapter is left in place, and the status view shows a
                // server error over the list.
                default:
                    fragment.refreshComplete();
                    fragment.showError(R.string.error_server_error, fragment.listView, null);
                    break;
            }
        }
    }

    /**
     * Binds rows from listMyObservations, where each row carries an isUntaggedObservation flag.
     * The cursor must supply every column read here (id, isUntaggedObservation, isTagged,
     * speciesName, obsDate, offline); getColumnIndexOrThrow throws if one is missing.
     */
    private static class ObservationCursorAdapter extends CursorAdapter
    {
        /**
         * Removed from the date text by getBottomText.
         */
        private static final String emptyTimestamp = "00:00:00";

        private final Context context;

        // Recycle a single instance of inflater
        private LayoutInflater inflater;

        ObservationCursorAdapter(Context context, Cursor cursor)
        {
            // Automatic requery is off; new data arrives through showDataList building a new
            // adapter.
            super(context, cursor, false);

            this.context = context;

            if (this.inflater != null)
            {
                inflater = LayoutInflater.from(context);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            if (inflater == null)
            {
                inflater = LayoutInflater.from(context);
            }

            return inflater.inflate(R.layout.row_default_two_text_with_arrow, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            TextView topText = view.findViewById(R.id.row_default_arrow_top_text);
            TextView bottomText = view.findViewById(R.id.row_default_arrow_bottom_text);
            ImageView extraImage = view.findViewById(R.id.row_default_arrow_extra_image);

            topText.setText(getTopText(cursor));
            bottomText.setText(getBottomText(cursor));

            boolean isUntagged = cursor.getInt(cursor.getColumnIndexOrThrow("isUntaggedObservation")) == 1;
            // Every branch sets visibility because recycled rows keep the previous row's icon
            // state. Untagged rows get a question mark, tagged rows a check mark, and all others
            // no icon.
            if (isUntagged)
            {
                extraImage.setVisibility(View.VISIBLE);
                extraImage.setImageResource(R.drawable.questionmark);
            }
            else if (cursor.getInt(cursor.getColumnIndexOrThrow("isTagged")) != 0)
            {
                extraImage.setVisibility(View.VISIBLE);
                extraImage.setImageResource(R.drawable.checkmark);
            }
            else
            {
                extraImage.setVisibility(View.GONE);
            }
        }

        /**
         * Untagged rows have no species, so they show a fixed title instead of speciesName.
         */
        private String getTopText(Cursor cursor)
        {
            boolean isUntagged = cursor.getInt(cursor.getColumnIndexOrThrow("isUntaggedObservation")) == 1;
            if (isUntagged)
            {
                return context.getString(R.string.observation_my_list_what_it_that_title);
            }
            else
            {
                return cursor.getString(cursor.getColumnIndexOrThrow("speciesName"));
            }
        }

        private String getBottomText(Cursor cursor)
        {
            // The server date string is parsed to millis and reformatted for display, and offline
            // rows get the offline note appended. If the formatted text contains 00:00:00, the
            // replace below removes it and leaves the date plus any note.
            String dateTimeText = FormatHelper.formatServerMillisDate(FormatHelper.parseServerDateToMillis(cursor.getString(cursor.getColumnIndexOrThrow("obsDate"))));

            int offline = cursor.getInt(cursor.getColumnIndexOrThrow("offline"));
            if (offline == 1)
            {
                Resources res = context.getResources();
                String offlineText = res.getText(R.string.observation_my_list_offline_note).toString();
                dateTimeText = dateTimeText + " " + offlineText;
            }

            // Hide time if 00:00:00
            dateTimeText = dateTimeText.replace(emptyTimestamp, "");

            return dateTimeText;
        }
    }
    
    private Integer getObservationIdToOpen()
    {
    	return observationToOpen;
    }
    
    /**
     * After each reload, showDataList checks this id and opens its details once the observation is
     * stored locally.
     */
    public void setObservationToOpen(Integer obsId)
    {
    	Log.d(TAG, "Obs to Open: "+obsId);
    	observationToOpen = obsId;
    }
}
