/*
 * Fetches a device's event history over TCP or MQTT, shows it as a list and can share it as a text
 * file. The Get button or the refresh menu item calls requestEventHistory, which sends "SEH#" over
 * the transport chosen by connectionType and shows a progress dialog with a 15-second timeout.
 * Replies arrive through dataReceiver, which cancels the timeout and then either shows a failure
 * alert or parses an "SEH#" reply into historyItems, the list behind adapter. The share action
 * builds a report from historyItems, writes it to the cache directory and offers it through a
 * FileProvider URI. The transport objects are read once, in onCreate, from static fields of
 * Device_Live_stat_Activity and MainActivity.
 */
package com.rentalix.gops.coolsense;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalix.gops.coolsense.adapter.ScheduleHistoryAdapter;
import com.rentalix.gops.coolsense.analytics.ScheduleFragment;
import com.rentalix.gops.coolsense.model2.HistoryItem;
import com.rentalix.gops.coolsense.tcp.TcpClient;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Device_History_Activity extends AppCompatActivity {

	public ScheduleHistoryAdapter adapter;
	public TextView statusText, historyTimeText;
	public LinearLayout statusLayout, mainLayout;
	public TcpClient connection;
	public org.eclipse.paho.android.service.MqttAndroidClient mqttClient;
	/**
	 * Selects the transport: 1 means send through connection, 2 means publish through mqttClient,
	 * and any other value makes requestEventHistory only clear the list.
	 */
	public int connectionType;
	ProgressDialog progressDialog;

	public ListView historyList;
	Handler handler = new Handler();
	Button getHistoryButton;

	/**
	 * Backing list of adapter. It is cleared before each request, filled by dataReceiver and read
	 * by the share action, so sharing reflects the last parsed reply.
	 */
	public ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

	/**
	 * Static flag set true in onCreate and onResume and false on back, home and destroy; nothing
	 * in this class reads it.
	 */
	public static boolean isActive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);


		String title = Device_Live_stat_Activity.deviceName;

		android.support.v7.app.ActionBar action = getSupportActionBar();
		if (action != null) {
			action.setTitle(title);
		}


		// The stored "KeepScreenON" preference decides whether the window keeps the screen awake
		// while this screen is open.
		boolean keepScreenOn = PrefsStore.getBoolean(Device_History_Activity.this, "KeepScreenON", false);
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		isActive = true;

		progressDialog = new ProgressDialog(Device_History_Activity.this);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);

		// Only references are copied here, so a later change to those static fields is not seen by
		// this activity.
		connection = Device_Live_stat_Activity.tcpClient;
		mqttClient = MainActivity.mqttClient;
		connectionType = Device_Live_stat_Activity.connectionType;

		// Registered here and unregistered in both onBackPressed and onDestroy;
		// unregisterDataReceiver catches the exception Android throws when the receiver is
		// unregistered a second time.
		registerReceiver(dataReceiver, new IntentFilter("RECEIVEDDATA_BROADCAST_ACTION"));

		statusLayout = (LinearLayout) findViewById(R.id.ll_history_status);
		statusText = (TextView) findViewById(R.id.txtStatus);

		mainLayout = (LinearLayout) findViewById(R.id.ll_main);
		historyTimeText = (TextView) findViewById(R.id.txtHistoryTime);
		getHistoryButton = (Button) findViewById(R.id.btnGetEventHistory);
		getHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestEventHistory();
			}
		});

		adapter = new ScheduleHistoryAdapter(historyItems, this);

		historyList = (ListView) findViewById(R.id.listview_history);
		historyList.setAdapter(adapter);


		// Starting state: the list and main layout are hidden and only the Get button is visible
		// until the first reply arrives.
		historyList.setVisibility(View.GONE);
		historyItems.clear();
		adapter.notifyDataSetChanged();

		mainLayout.setVisibility(View.GONE);
		getHistoryButton.setVisibility(View.VISIBLE);
	}


	/**
	 * Clears the old results first, so a failed request leaves an empty screen. A not-connected
	 * transport shows an alert whose OK button closes the activity.
	 */
	public final void requestEventHistory() {
		historyItems.clear();
		adapter.notifyDataSetChanged();
		historyTimeText.setText("");
		if (connectionType == 1) {
			if (connection != null && connection.isConnected()) {
				connection.send("SEH#");
				showLoadingWithTimeout();
			} else {
				showAlert("", getResources().getString(R.string.alert_not_connected_with_device));
			}
		} else if (connectionType == 2) {
			if (mqttClient != null && mqttClient.isConnected()) {
				String topic = Device_Live_stat_Activity.mqttPublishTopic;
				String payload = "SEH#";


				// The same check as the enclosing if; publishing happens only while the client
				// reports it is connected.
				if (mqttClient != null && mqttClient.isConnected()) {
					try {
						byte[] encodedPayload = payload.getBytes("UTF-8");
						MqttMessage message = new MqttMessage(encodedPayload);
						message.setQos(0);
						mqttClient.publish(topic, message);
						Log.e("MQTT published ", topic + " " + "SEH#");
					} catch (MqttException | UnsupportedEncodingException e) {
						e.printStackTrace();
						showAlert("", getResources().getString(R.string.alert_not_connected_with_device));
						// Returning here keeps the timeout and progress dialog from starting after
						// a publish that failed.
						return;
					}
				}


				showLoadingWithTimeout();
			} else {
				showAlert("", getResources().getString(R.string.alert_not_connected_with_device));
			}
		}

	}


	/**
	 * Recognised markers cancel the timeout and dismiss the progress dialog before anything else.
	 * Any other string, such as one not starting with "SEH#", is ignored, and the timeout keeps
	 * running.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String receivedData = intent.getStringExtra("ReceivedData");
			try {
				if (receivedData.equals("$MQTT_disconnect$")) {
					handler.removeCallbacks(timeoutRunnable);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showAlert("", getResources().getString(R.string.alert_mqtt_disconnect));
				} else if (receivedData.equals("$MQTT_fail$")) {
					handler.removeCallbacks(timeoutRunnable);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showAlert("", getResources().getString(R.string.alert_mqtt_disconnect));
				} else if (receivedData.equals("offline")) {
					handler.removeCallbacks(timeoutRunnable);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showAlert("", getResources().getString(R.string.alert_mqtt_offline));

				} else if (receivedData.equals("$fail$")) {
					handler.removeCallbacks(timeoutRunnable);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showAlert("Timeout", getResources().getString(R.string.alert_fail_network_tcp_connection));

				} else if (receivedData.equals("$disconnect$")) {
					handler.removeCallbacks(timeoutRunnable);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showAlert("Network Connection Failed", getResources().getString(R.string.alert_disconnect_network_tcp_connection));


				} else if (receivedData.length() >= 4 && receivedData.substring(0, 4).equals("SEH#")){
					handler.removeCallbacks(timeoutRunnable);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					String dateTime = DateFormat.getDateTimeInstance().format(new Date());
					historyTimeText.setText("Last view at: " + dateTime);

					getHistoryButton.setVisibility(View.GONE);
					mainLayout.setVisibility(View.VISIBLE);
					statusText.setText("");
					statusText.setVisibility(View.GONE);
					statusLayout.setVisibility(View.GONE);

					// A bare "SEH#" with nothing after it means the device has no records, so the
					// status layout is shown instead of the list.
					if (receivedData.equals("SEH#")) {
						statusLayout.setVisibility(View.VISIBLE);
						historyList.setVisibility(View.GONE);
					} else {
						statusLayout.setVisibility(View.GONE);
						historyList.setVisibility(View.VISIBLE);
						// Records are separated by '$', their fields by ';'
						String historyData = receivedData.substring(4);
						// Each record has the fields
						// index;actionType;triggerType;date;humidity;temperature;motion;actionValue;current
						// and, for action type 1, a tenth field. The date field has six
						// '/'-separated parts: parts 0–2 are shown reversed as
						// date[2]/date[1]/date[0], and parts 3–5 are joined with colons and then
						// reformatted as a 12-hour time.
						String records[] = historyData.split("\\$");
						for (int i=0; i<records.length; i++) {
							String[] recordFields = records[i].split(";");
							String date[] = recordFields[3].split("/");
							String displayDate = date[2] + "/" + date[1] + "/" + date[0];
							String displayTime = date[3] + ":" + date[4] + ":" + date[5];
							displayTime = AppUtils.formatTime12hWithSeconds(displayTime);


							HistoryItem historyItem = new HistoryItem();
							historyItem.index = Integer.parseInt(recordFields[0]);
							historyItem.actionType = recordFields[1];
							historyItem.triggerType = recordFields[2];
							historyItem.date = displayDate;
							historyItem.time = displayTime;


							String tempValue, humidityValue, currentValue;
							// "-1" marks a missing humidity or temperature. Humidity "45.5" is
							// formatted with the locale's NumberFormat to "45.5%", and temperature
							// "24" becomes "24°C". Current is checked against the exact string
							// "-1.00", so "1.20" becomes "1.20A".
							if (recordFields[4].equals("-1")) {
								humidityValue = "N/A";
							} else {
								double humidity = Double.parseDouble(recordFields[4]);
								NumberFormat formatter = NumberFormat.getInstance();
								humidityValue = formatter.format(humidity) + "%";
							}
							tempValue = recordFields[5].equals("-1") ? "N/A" : (recordFields[5] + "\u00B0C");
							historyItem.temperature = tempValue;
							historyItem.humidity = humidityValue;
							historyItem.motion = recordFields[6];
							historyItem.actionValue = Integer.parseInt(recordFields[7]);
							currentValue = recordFields[8].equals("-1.00") ? "N/A" : (recordFields[8] + "A");
							historyItem.current = currentValue;

							// Action type 1 takes its name from field 9. Type 2 shows "Relay ON"
							// when actionValue is 1 and "Relay OFF" otherwise. Type 3 treats
							// actionValue as a schedule id looked up in
							// ScheduleFragment.scheduleList. With no matching schedule, or any
							// other type, actionName stays unset.
							if (recordFields[1].equals("1")) {
								String uid = recordFields[9];
								historyItem.actionName = uid;
							} else if (recordFields[1].equals("2")) {
								String val = (Integer.parseInt(recordFields[7]) == 1) ? "ON" : "OFF";
								historyItem.actionName = "Relay " + val;
							} else if (recordFields[1].equals("3")) {
								for (int t = 0; t < ScheduleFragment.scheduleList.size(); t++) {
									if (ScheduleFragment.scheduleList.get(t).id == Integer.parseInt(recordFields[7])) {
										historyItem.actionName = ScheduleFragment.scheduleList.get(t).name;
										break;
									}
								}
							}


							historyItems.add(historyItem);

							// Orders items by descending index, and equal indices also return -1.
							// Because the sort runs after every add, the list is newest-index
							// first once the loop ends: indices 3, 9, 5 end up as 9, 5, 3.
							Collections.sort(historyItems, new Comparator() {
								@Override
								public int compare(Object o, Object o2) {
									HistoryItem e1 = (HistoryItem) o;
									HistoryItem e2 = (HistoryItem) o2;
									if (e1.index >= e2.index) {
										return -1;
									} else {
										return 1;
									}
								}
							});


						}
					}

					adapter.notifyDataSetChanged();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Runs 15 seconds after showLoadingWithTimeout unless a recognised reply removed it first. It
	 * alerts through UiMessages instead of this class's showAlert, so its alert does not go
	 * through the OK handler that finishes the activity.
	 */
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				UiMessages.showAlert(Device_History_Activity.this, "Timeout!", getResources().getString(R.string.response_not_received));

			} catch (Exception e){e.printStackTrace();}
		}
	};


	private void showLoadingWithTimeout()  {
		// Removing the pending callback before posting keeps exactly one timeout armed when
		// requests are repeated.
		handler.removeCallbacks(timeoutRunnable); // Cancels earlier callback
		handler.postDelayed(timeoutRunnable, 15000);
		progressDialog.setMessage("Getting event history...");
		progressDialog.show();
		statusText.setVisibility(View.GONE);
		getHistoryButton.setVisibility(View.GONE);
	}

	/**
	 * Builds a non-cancelable alert whose OK button finishes the activity, and skips showing it
	 * once the activity is finishing. A freshly created dialog is never already showing, so in
	 * practice only the isFinishing check can stop it.
	 */
	public final void showAlert(String title, String message)
	{
		try{
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Device_History_Activity.this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(false);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});

			android.support.v7.app.AlertDialog alertDialog = builder.create();
			if(!alertDialog.isShowing()){
				if (!isFinishing()) {
					Log.d("alert", "Not Showing");
					alertDialog.show();
				}
			}
		}catch (Exception e){
			System.out.println(e.toString());
		}
	}


	private void unregisterDataReceiver(){
		try {
			if (dataReceiver != null){
				unregisterReceiver(dataReceiver);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Finishes directly without calling super, after clearing isActive and the receiver.
	 */
	@Override
	public void onBackPressed() {
		isActive = false;
		unregisterDataReceiver();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
		Log.d("History", "Resume");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Removing the callback keeps the timeout from trying to show an alert after the activity has
	 * been destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isActive = false;
		unregisterDataReceiver();
		handler.removeCallbacks(timeoutRunnable);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_history_refresh, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				isActive = false;
				finish();
				break;
			case R.id.action_refresh:
				requestEventHistory();
				break;
			case R.id.action_share:

				// Sharing needs at least one parsed record; an empty list only shows a message.
				if (historyItems.size() == 0) {
					UiMessages.showAlert(Device_History_Activity.this, "", "No History to share");
				} else {
					// The report starts with a device and phone header followed by the "Last view
					// at" text, then one line per item in the list's current order.
					String finaltext = "Event history from CoolSense";
					finaltext += "\n";
					finaltext += "\nCoolSense MAC: " + Device_Live_stat_Activity.staMac + "\n";
					finaltext += "CoolSense Firmware Version: " + Device_Live_stat_Activity.currentFirmware + "\n";
					finaltext += "Android Device Name: " + AppUtils.getDeviceName() + "\n";
					finaltext += "Android Device OS: " + AppUtils.getAndroidVersion();

					finaltext += "\n";
					finaltext += "\n";
					finaltext += historyTimeText.getText() + "";
					finaltext += "\n";
					finaltext += "\n";

					for (int i = 0; i < historyItems.size(); i++) {
						String mode = "";
						// Trigger types 1 to 5 map to readable labels; any other value leaves the
						// label empty, so loadName ends with a trailing space.
						if (historyItems.get(i).triggerType.equals("1")) {
							mode = "(Motion event)";
						} else if (historyItems.get(i).triggerType.equals("2")) {
							mode = "(Temperature event)";
						} else if (historyItems.get(i).triggerType.equals("3")) {
							mode = "(Time event)";
						} else if (historyItems.get(i).triggerType.equals("4")) {
							mode = "(Mobile)";
						} else if (historyItems.get(i).triggerType.equals("5")) {
							mode = "(Switch)";
						}

						int index = historyItems.get(i).index;
						String loadName = historyItems.get(i).actionName + " " + mode;
						String actionDate = historyItems.get(i).date;
						String actionTime = historyItems.get(i).time;


						String currentValue = historyItems.get(i).current;
						String tempValue = historyItems.get(i).temperature;
						String humidityValue = historyItems.get(i).humidity;
						String isMotionAvailable = historyItems.get(i).motion;
						String motionText = isMotionAvailable.equals("1") ? "Motion available" : "Motion not available";
						// A line reads like "9 || Relay ON (Mobile) || <time> <date> || 1.20A  |
						// 24°C  |  45.5% || Motion available", with time placed before date.
						// Motion counts as available only when the field is exactly "1".
						String eventString = index + " || " + loadName + " || " + actionTime + " " + actionDate + " || "
								+ currentValue + "  |  " + tempValue + "  |  " + humidityValue + " || " + motionText;
						finaltext += eventString + "\n\n";
					}
					String mTAG = "TAG";
					Log.d(mTAG, finaltext);
					if (finaltext.isEmpty()) {
						return super.onOptionsItemSelected(item);
					}

					try {
						// The file name here and attachmentFileName below must stay equal, because
						// the shared URI is built from the cache directory and that second name,
						// not from this File object.
						String filename = "CoolSense Event History.txt";
						File file = new File(this.getCacheDir(), filename);
						Log.d("CacheDir", this.getCacheDir().toString());

						FileOutputStream outputStream;
						outputStream = new FileOutputStream(file);
						outputStream.write(finaltext.getBytes());
						outputStream.close();
					} catch (IOException e) {
						Log.d("Exception", e.toString());
						e.printStackTrace();
					}
					String attachmentFileName = "CoolSense Event History.txt";

					// The authority string has to match a FileProvider declared for the app, or
					// getUriForFile throws.
					Uri uri = FileProvider.getUriForFile(Device_History_Activity.this, "com.rentalix.gops.coolsense",
							new File(Device_History_Activity.this.getCacheDir(), attachmentFileName));

					ShareCompat.IntentBuilder share = ShareCompat.IntentBuilder.from(Device_History_Activity.this)
							.setType("application/txt")
							.setSubject("CoolSense History Log file")
							.setStream(uri)
							.setChooserTitle("Send Log file");
					// FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the cached file
					// through the content URI.
					startActivity(share.createChooserIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

				}
		}
		// Every case above, including home and share, falls through to this call after doing its
		// own work.
		return super.onOptionsItemSelected(item);
	}
}
