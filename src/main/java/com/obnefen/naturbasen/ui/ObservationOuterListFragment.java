/*
 * Shows a fixed three-row menu for the observations area: the user's own observation list, the
 * latest observations and the user's profile. The itemList entries only give the adapter its row
 * count. ItemListAdapter picks each row's texts by position, and the click listener picks each
 * row's action by the same position, so all three must stay in the same order. The first row opens
 * ObservationListActivity; the other two open web pages in a browser, and the profile page uses
 * the user id from UserHelper.
 */
package com.obnefen.naturbasen.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.UserHelper;

import java.util.ArrayList;
import java.util.List;

public class ObservationOuterListFragment extends NaturBaseFragment
{
    public static final String TAG = ObservationOuterListFragment.class.getName();

    private ItemListAdapter adapter;

    private ListView listView;

    public static ObservationOuterListFragment newInstance()
    {
        return new ObservationOuterListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_observation_outer_list, container, false);

        initStatusView(view);

        // Only the number of entries matters here, because getView never reads these values.
        ArrayList<String> itemList = new ArrayList<String>();
        itemList.add("my_observations");
        itemList.add("latest_observations");
        itemList.add("my_profile");

        adapter = new ItemListAdapter(getActivity(), itemList);

        listView = view.findViewById(R.id.fragment_observations_outer_list_view);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
            	// Positions match the three entries above. The first opens the in-app list; the
            	// other two pass a web address to whatever app handles ACTION_VIEW.
            	if (position == 0)
                {
                	Intent intent = new Intent(getActivity(), ObservationListActivity.class);   
                	getActivity().startActivity(intent);
                }
            	else if (position == 1)
            	{
            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.nature-records.example/observationer?login=1"));
            		startActivity(browserIntent); 
            	}
            	else if (position == 2)
            	{
            		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.nature-records.example/bruger?id="+UserHelper.getInstance().getUserId()+"&login=1"));
            		startActivity(browserIntent); 
            	}
            }
        });

        return view;
    }

    /**
     * Passes resource id 0 to the superclass because getView inflates rows itself and never falls
     * back to the default implementation.
     */
    private static class ItemListAdapter extends ArrayAdapter<String>
    {
        private Context context;
        private LayoutInflater inflater;

        public ItemListAdapter(Context context, List<String> objects)
        {
            super(context, 0, objects);

            this.context = context;
            // The inflater is created once and used for every new row; an existing convertView is
            // reused instead.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.row_default_two_text_with_arrow, parent, false);
            }

            TextView topText = convertView.findViewById(R.id.row_default_arrow_top_text);
            TextView bottomText = convertView.findViewById(R.id.row_default_arrow_bottom_text);

            // A reused row may come with its subtitle hidden.
            bottomText.setVisibility(View.VISIBLE);
            // Only the first row hides its subtitle; rows 1 and 2 show the same subtitle string.
            if (position == 0)
            {
                topText.setText(context.getResources().getText(R.string.observation_outer_list_my_observations_title));
                bottomText.setVisibility(View.GONE);
            }
            else if (position == 1)
            {
                topText.setText(context.getResources().getText(R.string.observation_outer_list_latest_observations_title));
                bottomText.setText(context.getResources().getText(R.string.observation_outer_list_latest_observations_subtitle));
            }
            else if (position == 2)
            {
                topText.setText(R.string.observation_outer_list_my_profile);
                bottomText.setText(context.getResources().getText(R.string.observation_outer_list_latest_observations_subtitle));
            }

            return convertView;
        }
    }
}
