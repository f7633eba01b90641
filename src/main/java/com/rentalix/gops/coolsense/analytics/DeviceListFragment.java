/*
 * Shows the devices of one group as a list sorted by name. newInstance stores the group position
 * in the arguments, onCreate reads it into deviceIndex, and onCreateView uses it to take that
 * group's deviceData from the host MainActivity, sort it and bind it to a DeviceListAdapter. The
 * started flag and setUserVisibleHint decide when the adapter is told to redraw.
 */
package com.rentalix.gops.coolsense.analytics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.rentalix.gops.coolsense.MainActivity;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.adapter.DeviceListAdapter;
import com.rentalix.gops.coolsense.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class DeviceListFragment extends Fragment
{
	private boolean started;
	private boolean visibleToUser;
	MainActivity activity;
	public RecyclerView deviceList;
	public DeviceListAdapter adapter;
	public ArrayList<DeviceInfo> devices = new ArrayList<>();

	/**
	 * Index into the host activity's deviceGroups, so it must be in range for that list when
	 * onCreateView runs.
	 */
	public int deviceIndex;
	Gson helper = new Gson();

	public static DeviceListFragment newInstance(int position)
	{
		DeviceListFragment f = new DeviceListFragment();
		Bundle args = new Bundle();
		// onCreate reads this back from the same "MainActivity" key into deviceIndex, so both
		// places must keep the key in step.
		args.putInt("MainActivity", position);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_mainactivity, container, false);

		activity = (MainActivity) getActivity();
		deviceList = (RecyclerView) view.findViewById(R.id.recyleview_deviceList);

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		deviceList.setLayoutManager(layoutManager);
		deviceList.setItemAnimator(null);

		// This is the activity's own list object, so the sort below reorders the group's devices
		// for the whole activity, not just for this fragment.
		devices = activity.deviceGroups.get(deviceIndex).deviceData;
		
		if (devices != null)
		{
			// Sort devices alphabetically by display name, ignoring case
			Collections.sort(devices, new Comparator<DeviceInfo>()
			{
				@Override
				public int compare(DeviceInfo p1, DeviceInfo p2)
				{
					return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
				}
			});
		}

		if (devices != null)
		{
			adapter = new DeviceListAdapter(devices, activity);
			
			deviceList.setAdapter(adapter);

			for (int i = 0; i < devices.size(); i++)
			{
				Log.e("State", "" + devices.get(i).onlineState);
			}
		}

		return view;
	}

	@Override
	public void onCreate(Bundle p1)
	{
		super.onCreate(p1);
		// Relies on the fragment having been built through newInstance; without arguments,
		// getArguments() returns null and this line throws.
		deviceIndex = getArguments().getInt("MainActivity");
		Log.e("Fragment", "onCreate " + deviceIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		started = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		started = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		started = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		visibleToUser = isVisibleToUser;

		// The adapter refreshes only when the fragment is both started and visible. started is set
		// in onStart() and cleared in onStop() and onPause().
		if (visibleToUser && started && adapter != null)
			adapter.notifyDataSetChanged();
	}
}
