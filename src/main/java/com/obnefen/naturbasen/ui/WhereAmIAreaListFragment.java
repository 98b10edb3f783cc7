/*
 * Lists areas handed over by the host and opens the details screen for the one tapped.
 * updateAreaList may come before or after onCreateView: the list is kept in a field and copied
 * into the adapter whenever the adapter exists. The last known position, when set, goes along to
 * the details screen.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.ui.adapters.AreaAdapter;

import java.util.LinkedList;
import java.util.List;

public class WhereAmIAreaListFragment extends NaturBaseFragment
{

	public static final String TAG = WhereAmIAreaListFragment.class.getName();

	private List<Area> areas;
	private AreaAdapter areaAdapter;
	private LatLng lastKnownLocation;

	public WhereAmIAreaListFragment()
	{
		// Starts empty so onCreateView can fill the adapter before any list is given.
		areas = new LinkedList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Set up the adapter
		areaAdapter = new AreaAdapter(inflater.getContext(), new AreaAdapter.OnItemClicked<Area>()
		{
			@Override
			public void itemClicked(Area item)
			{
				openArea(item);
			}
		});

		updateAdapter();

		// Set up the list
		ListView listView = new ListView(inflater.getContext());
		listView.setAdapter(areaAdapter);

		// The list view is built in code, with no layout file.
		return listView;
	}

	private void openArea(Area item)
	{
		Intent openArea = new Intent(getActivity(), WhereAmINatureAreaDetailsActivity.class);
		openArea.putExtra(WhereAmINatureAreaDetailsActivity.AREA, item.getId());

		// Coordinates are passed only when a position was set; otherwise the details screen gets
		// only the area id.
		if (lastKnownLocation != null)
		{
			openArea.putExtra(WhereAmINatureAreaDetailsActivity.LATITUDE, lastKnownLocation.latitude);
			openArea.putExtra(WhereAmINatureAreaDetailsActivity.LONGITUDE, lastKnownLocation.longitude);
		}

		startActivity(openArea);
	}

	public void setLastKnownLocation(LatLng lastKnownLocation)
	{
		this.lastKnownLocation = lastKnownLocation;
	}

	private void updateAdapter()
	{
		// Before onCreateView there is no adapter, so areas wait in the field until the view is
		// built.
		if (areaAdapter == null) return;

		areaAdapter.clear();
		for (Area area : areas)
		{
			areaAdapter.add(area);
		}
		areaAdapter.notifyDataSetChanged();
	}

	public void updateAreaList(List<Area> areas)
	{
		// Keeps the caller's list itself, which later rebuilds of the adapter read again.
		this.areas = areas;
		updateAdapter();
	}

}
