/*
 * Shows one device's details, decoded from a JSON intent extra, and lets the user rename it, move
 * it to another group, open its shared-user list or remove it from their account. onCreate reads
 * the stored credentials, fills read-only fields from the decoded DeviceInfo, and then wires four
 * click handlers. Each handler that changes something builds a form map of the stored credentials
 * plus an action and device identifiers, posts it through ApiRequest, and shows the response
 * message as a toast. Only a response status of 1 counts as success; then the device list is
 * refreshed through AppUtils and the static deviceInfo and visible text are updated in place.
 */
package com.rentalix.gops.coolsense;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentalix.gops.coolsense.adapter.DeviceUserListAdapter;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.model.Group;
import com.rentalix.gops.coolsense.util.ApiRequest;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.ResponseCallback;
import com.rentalix.gops.coolsense.util.UiMessages;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Device_Info_page extends AppCompatActivity {

	/**
	 * Static and public; every handler below reads this object, and the rename and group success
	 * callbacks overwrite deviceName, grpId and groupName on it directly.
	 */
	public static DeviceInfo deviceInfo;

	private void setActionBarTitle(String title) {
		// getSupportActionBar returns null when the activity's theme supplies no action bar, hence
		// the check.
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	// Copy of the request params without credentials, for logging
	private static Map<String, String> paramsForLog(Map<String, String> params) {
		// Works on a new HashMap so removing "key" and "secretkey" leaves the map that is actually
		// posted unchanged; uid, utypeid, the action and the device fields are still logged.
		Map<String, String> logged = new HashMap<>(params);
		logged.remove("key");
		logged.remove("secretkey");
		return logged;
	}

	protected EditText passwordInput;
	ProgressDialog progressDialog;
	String deviceDetailsJson;
	Gson gson = new Gson();
	LinearLayout deviceNameLayout;
	LinearLayout deviceGroupLayout;
	TextView sharedUsersText;
	TextView removeDeviceText;
	TextView deviceNameText;
	TextView deviceGroupText;
	/**
	 * Starts as an empty list so it is non-null even when the decoded device has no loadDetail.
	 */
	ArrayList<Object> sharedUsers = new ArrayList<>();

	/**
	 * Read from PrefsStore in onCreate, each defaulting to null when not stored, and sent with
	 * every request this screen makes.
	 */
	String apiKey;
	String userId;
	String userTypeId;
	String secretKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_info);

		// requireNonNull makes onCreate throw if the theme has no action bar, so this screen
		// depends on one being present.
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);  // Show the Up button in the action bar.

		//Keep the screen on if the user enabled it
		if(PrefsStore.getBoolean(this,"KeepScreenON", false)){
			// The else branch clears the flag, so a stored false also removes a keep-on flag the
			// window may already carry.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		apiKey = PrefsStore.getString(this, "key", null);
		userId = PrefsStore.getString(this, "uid", null);
		userTypeId = PrefsStore.getString(this, "utypeid", null);
		secretKey = PrefsStore.getString(this, "User_SecretKey", null);

		EditText deviceSSIDEditText = findViewById(R.id.edtSSID);
		passwordInput = findViewById(R.id.edtPassword);
		EditText deviceStaMacEditText = findViewById(R.id.edtSTAMAC);

		//disabled edittext
		deviceStaMacEditText.setEnabled(false);
		deviceSSIDEditText.setEnabled(false);
		passwordInput.setEnabled(false);


		deviceGroupText = findViewById(R.id.txtDeviceGroup);
		deviceNameText = findViewById(R.id.txtDeviceName);

		deviceGroupLayout = findViewById(R.id.ll_deviceGroup);
		deviceNameLayout = findViewById(R.id.ll_deviceName);
		sharedUsersText = findViewById(R.id.txtViewSharedUser);
		removeDeviceText = findViewById(R.id.txtRemoveDevice);


		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait...");


		Intent intent = getIntent();
		if (intent != null) {
			deviceDetailsJson = intent.getStringExtra("DeviceDetails");

			// The fields below read grpId, staMac and chipId without null checks, so the
			// DeviceDetails extra must decode to a complete device.
			deviceInfo = gson.fromJson(deviceDetailsJson, DeviceInfo.class);

			setActionBarTitle(deviceInfo.getDisplayName());

			// For example, staMac "AA:BB" and chipId "123" are shown as "AA:BB (123)".
			deviceStaMacEditText.setText(deviceInfo.staMac + " (" + deviceInfo.chipId + ")");
			deviceSSIDEditText.setText(deviceInfo.staSsid);
			passwordInput.setText(deviceInfo.staPass);
			deviceNameText.setText(deviceInfo.getDisplayName());

			// A grpId of "0" means the device is in no group and is shown as "None" rather than
			// its groupName.
			deviceGroupText.setText(deviceInfo.grpId.equals("0") ? "None" : deviceInfo.groupName);


			if (deviceInfo.loadDetail != null) {
				sharedUsers = deviceInfo.loadDetail;
			}
		}

		//change device name
		deviceNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(Device_Info_page.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_change_device_name);
				dialog.setCancelable(true);

				TextView cancel = dialog.findViewById(R.id.txtCancel);
				Button save = dialog.findViewById(R.id.txtSave);

				final EditText nameText = dialog.findViewById(R.id.edtDeviceName);
				nameText.setText(deviceInfo.getDisplayName());

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String newName = nameText.getText().toString();
						// An empty name sets an error and keeps the dialog open; an unchanged name
						// only shows "Already set!" and also keeps it open.
						if (newName.length() > 0) {

							if (!deviceInfo.getDisplayName().equals(newName)) {
								//Change device name here

								Map<String, String> params = new HashMap<>();
								params.put("key", apiKey);
								params.put("uid", userId);
								params.put("utypeid", userTypeId);
								params.put("secretkey", secretKey);
								params.put("action", "changedevicename");
								params.put("STAMAC", deviceInfo.staMac);
								params.put("CHIPID", deviceInfo.chipId);
								params.put("devicename", newName);

								Log.e("Change Device Name", " params: " + paramsForLog(params));

								ApiRequest.postRequest(Device_Info_page.this, true, Device_Info_page.this,
										"https://api.devices.example/service/adddevice/", params, new ResponseCallback() {
											@Override
											public void onResponse(String inputResponse) {
												try {
													Log.e("Change Device Name", " response: " + inputResponse);

													// optInt returns 0 for a missing status, so only an
													// explicit 1 updates local state; the message, empty
													// if absent, is shown either way, and unparseable
													// JSON falls to the generic error toast.
													JSONObject jo = new JSONObject(inputResponse);
													String msg = jo.optString("message");
													int responseStatus = jo.optInt("status");
													if (responseStatus == 1) {

														AppUtils.fetchDeviceList(Device_Info_page.this, false);
														// Updating deviceName locally makes the title and
														// name row show the new name without waiting for the
														// refreshed list.
														deviceInfo.deviceName = newName;
														setActionBarTitle(deviceInfo.getDisplayName());
														deviceNameText.setText(deviceInfo.getDisplayName());
													}
													UiMessages.showToast(Device_Info_page.this, msg);
												} catch (Exception e) {
													e.printStackTrace();
													UiMessages.showToast(Device_Info_page.this, "Something Went Wrong! Please try Again.");
												}
											}
										}
								);
								// The dialog is dismissed right after the request is issued, not
								// after the response; the outcome is reported only through the
								// callback's toast.
								dialog.dismiss();
							} else {
								UiMessages.showToast(Device_Info_page.this, "Already set!");
							}
						} else {
							nameText.setError("Must Enter DeviceName");
						}
					}
				});
				dialog.show();
			}
		});

		//change device group
		deviceGroupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(Device_Info_page.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_change_device_group);
				dialog.setCancelable(true);

				String groupListFromSession = PrefsStore.getString(getApplicationContext(), "Key_session_showDevices", null);
				Type groupListType = new TypeToken<ArrayList<Group>>() {
				}.getType();
				// TypeToken carries the ArrayList<Group> element type that Gson needs to decode
				// the stored group list.
				ArrayList<Group> groupList = gson.fromJson(groupListFromSession, groupListType);

				final ArrayList<Group> list = new ArrayList<>();
				//set selected group
				for (int i = 0; i < groupList.size(); i++) {
					Group group = groupList.get(i);
					if (group.grpId.equals(deviceInfo.grpId)) {
						group.selected = true;
					} else {
						group.selected = false;
					}
					if (group.grpId.equals("0")) {
						group.groupName = "None";
					}
					list.add(group);
				}

				//Sort groupList
				Collections.sort(list, new Comparator() {
					@Override
					public int compare(final Object object1, final Object object2) {
						Group group1 = (Group) object1;
						Group group2 = (Group) object2;
						// Compares orderBy as integers, so "2" sorts before "10", which a string
						// compare would reverse; a non-numeric orderBy throws
						// NumberFormatException.
						return ((Integer.valueOf(Integer.parseInt(group1.orderBy))).compareTo(Integer.parseInt(group2.orderBy)));
					}
				});


				RecyclerView recyclerView = dialog.findViewById(R.id.recyleview_deviceGroup);
				recyclerView.setLayoutManager(new LinearLayoutManager(Device_Info_page.this));
				// The adapter gets this same list, and the save handler below reads the selected
				// flags from these same Group objects.
				DeviceUserListAdapter adapter = new DeviceUserListAdapter(list, Device_Info_page.this);
				recyclerView.setAdapter(adapter);


				final TextView cancel = dialog.findViewById(R.id.txtCancel);
				Button save = dialog.findViewById(R.id.txtSave);

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isChecked = false;
						String selGroupId = "0";
						// Uses the first selected group in sorted order, sends one
						// singledeviceassign request for it and breaks; selGroup and sltGroupId
						// are final copies so the callback can read them after the loop.
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).selected) {
								selGroupId = list.get(i).grpId;
								final String selGroup = list.get(i).groupName;
								isChecked = true;

								//Change device group here
								Map<String, String> params = new HashMap<>();
								params.put("key", apiKey);
								params.put("uid", userId);
								params.put("utypeid", userTypeId);
								params.put("secretkey", secretKey);
								params.put("action", "singledeviceassign");
								params.put("deviceid", deviceInfo.id);
								params.put("groupid", selGroupId);
								final String sltGroupId = selGroupId;

								Log.e("Change Device Group", " params: " + paramsForLog(params));

								ApiRequest.postRequest(Device_Info_page.this, true, Device_Info_page.this,
										"https://api.devices.example/service/devicegroup/", params, new ResponseCallback() {
											@Override
											public void onResponse(String inputResponse) {
												try {
													Log.e("Change Device Group", " response: " + inputResponse);

													JSONObject jo = new JSONObject(inputResponse);
													String msg = jo.optString("message");
													int responseStatus = jo.optInt("status");
													if (responseStatus == 1) {

														AppUtils.fetchDeviceList(Device_Info_page.this, false);

														deviceInfo.grpId = sltGroupId;
														deviceInfo.groupName = selGroup;
														// Choosing the "None" group here also works, since
														// it carries grpId "0" and the groupName set to
														// "None" above.
														deviceGroupText.setText(deviceInfo.groupName);
													}
													UiMessages.showToast(Device_Info_page.this, msg);
												} catch (Exception e) {
													e.printStackTrace();
													UiMessages.showToast(Device_Info_page.this, "Something Went Wrong! Please try Again.");
												}
											}
										}
								);
								break;
							}
						}
						// With nothing selected the device is moved to group "0", but only if it
						// is not already there; otherwise no request is sent.
						if (!isChecked) {
							if (!deviceInfo.grpId.equals("0")) {
								//Change device group here
								Map<String, String> params = new HashMap<>();
								params.put("key", apiKey);
								params.put("uid", userId);
								params.put("utypeid", userTypeId);
								params.put("secretkey", secretKey);
								params.put("action", "singledeviceassign");
								params.put("deviceid", deviceInfo.id);
								params.put("groupid", selGroupId);
								final String sltGroupId = selGroupId;

								Log.e("Change Device Group", " params: " + paramsForLog(params));

								ApiRequest.postRequest(Device_Info_page.this, true, Device_Info_page.this,
										"https://api.devices.example/service/devicegroup/", params, new ResponseCallback() {
											@Override
											public void onResponse(String inputResponse) {
												try {
													Log.e("Change Device Group", " response: " + inputResponse);

													JSONObject jo = new JSONObject(inputResponse);
													String msg = jo.optString("message");
													int responseStatus = jo.optInt("status");
													if (responseStatus == 1) {

														AppUtils.fetchDeviceList(Device_Info_page.this, false);

														deviceInfo.grpId = sltGroupId;
														// This path has no selected group to take a name
														// from, so the label is set directly to "None".
														deviceInfo.groupName = "None";
														deviceGroupText.setText(deviceInfo.groupName);
													}
													UiMessages.showToast(Device_Info_page.this, msg);
												} catch (Exception e) {
													e.printStackTrace();
													UiMessages.showToast(Device_Info_page.this, "Something Went Wrong! Please try Again.");
												}
											}
										}
								);
							}
						}

						// Runs whether or not a request was sent, right after issuing it.
						dialog.dismiss();
					}
				});
				dialog.show();

			}
		});


		//View SharedUser
		sharedUsersText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("Click", "view SharedUser");
				Intent i = new Intent(Device_Info_page.this, Device_Shared_users.class);
				// Re-encodes the current deviceInfo under the same "DeviceDetails" key this
				// activity reads, so any rename or regroup done here is carried into the
				// shared-user screen.
				String deviceInfoJson = gson.toJson(deviceInfo);
				i.putExtra("DeviceDetails", deviceInfoJson);
				startActivity(i);
			}
		});

		//remove device from user's account
		removeDeviceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The request goes out only after YES; the NO button has a null listener, so it
				// just closes the dialog.
				new AlertDialog.Builder(Device_Info_page.this)
						.setMessage("Are you sure you want to remove this device?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Map<String, String> params = new HashMap<>();
								params.put("key", apiKey);
								params.put("uid", userId);
								params.put("utypeid", userTypeId);
								params.put("secretkey", secretKey);
								params.put("action", "removedevicefromuser");
								// Removal identifies the device with lowercase "mac" and "chipid"
								// keys, unlike the STAMAC and CHIPID keys of the rename request.
								params.put("mac", deviceInfo.staMac);
								params.put("chipid", deviceInfo.chipId);

								Log.e("Change Device Name", " params: " + paramsForLog(params));

								ApiRequest.postRequest(Device_Info_page.this, true, Device_Info_page.this,
										"https://api.devices.example/service/deviceshare/", params, new ResponseCallback() {
											@Override
											public void onResponse(String inputResponse) {
												try {
													Log.e("Change Device Name", " response: " + inputResponse);

													JSONObject jo = new JSONObject(inputResponse);
													String msg = jo.optString("message");
													int responseStatus = jo.optInt("status");
													if (responseStatus == 1) {
														// Passes true here, where rename and regroup pass
														// false; this code itself neither finishes the
														// activity nor clears deviceInfo after removal.
														AppUtils.fetchDeviceList(Device_Info_page.this, true);
													}
													UiMessages.showToast(Device_Info_page.this, msg);
												} catch (Exception e) {
													e.printStackTrace();
													UiMessages.showToast(Device_Info_page.this, "Something Went Wrong! Please try Again.");
												}
											}
										}
								);
							}
						})
						.setNegativeButton("NO", null)
						.show();
			}
		});

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// The Up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns
			// to whatever launched this screen; other items go to the superclass.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
