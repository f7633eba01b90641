/*
 * Shows the users of one device in a vertical list. onCreate rebuilds the DeviceInfo from the JSON
 * extra and replaces a missing user list with an empty one. It then hands that list, together with
 * this activity, to DeviceUserListAdapter2, and onUserRemoved redraws the rows when asked.
 */
package com.rentalix.gops.coolsense;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.rentalix.gops.coolsense.adapter.DeviceUserListAdapter2;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.model.DeviceUser;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Lists the users a device is shared with (extra "DeviceDetails", DeviceInfo JSON). Only the
 * device's admin may remove them.
 */
public class Device_Shared_users extends AppCompatActivity {

	public DeviceInfo deviceInfo;
	/**
	 * True only when deviceRoleStr equals ADMIN in any letter case; a null role gives false
	 * because equalsIgnoreCase is called on the literal.
	 */
	public boolean canRemoveUsers;
	RecyclerView userRecyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_shared_users);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

		deviceInfo = new Gson().fromJson(getIntent().getStringExtra("DeviceDetails"), DeviceInfo.class);
		// A reply without a users array would give the adapter a null list; an empty list shows an
		// empty screen instead.
		if (deviceInfo.deviceUsers == null) {
			deviceInfo.deviceUsers = new ArrayList<DeviceUser>();
		}
		canRemoveUsers = "ADMIN".equalsIgnoreCase(deviceInfo.deviceRoleStr);
		setTitle(deviceInfo.getDisplayName());

		userRecyclerView = findViewById(R.id.recyleview_sharedUsers);
		userRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		userRecyclerView.setAdapter(new DeviceUserListAdapter2(deviceInfo.deviceUsers, this));
	}

	// Called after the adapter has removed the user from deviceInfo.deviceUsers.
	public void onUserRemoved() {
		// Redraws every row, since no position of the removed user is passed in.
		userRecyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
