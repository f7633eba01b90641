/*
 * A settings screen for one connected device. It sends text commands to the device through
 * `sendCommand` and reads the replies in `responseReceiver`. When `onCreate` finishes it registers
 * that receiver and sends "VSTN#", and the reply fills in boot time, device mode, current sensor,
 * AP name and password, time zone and the enable switch. Commands go over the TCP client when the
 * connection is local Wi-Fi (`connectionType` 1) or are published over MQTT when it is the service
 * cloud (`connectionType` 2). Generating AP mode, renaming the AP and changing the device mode
 * instead send HTTP GET requests to the device host, after `requestWifiNetwork` binds the process
 * to Wi-Fi. A successful HTTP reply starts a reboot countdown that closes the screen.
 */
package com.rentalix.gops.coolsense;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.rentalix.gops.coolsense.tcp.TcpClient;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.Constants;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Everything in this screen runs on the main thread: click listeners, the broadcast receiver, the
 * `Handler` timeout and the Volley callbacks. Fields such as `lastCommand`, `pendingMode`,
 * `deviceModeCode` and the sensor values are therefore shared between these callbacks without
 * locking. Each callback reads whatever the most recent "VSTN#" reply or user choice left in these
 * fields.
 */
public class Setting_page_activity extends AppCompatActivity {

    /**
     * A static flag that other classes can read. It is set true in `onCreate` and `onResume`, and
     * false on back press, on up navigation and in `onDestroy`. It is not cleared in `onPause`, so
     * it stays true while the screen is paused but not yet destroyed.
     */
    public static boolean isActivityVisible;
    /**
     * Copied from `MainActivity.mqttClient` once in `onCreate`. It is only used when
     * `connectionType` is 2, and every publish first checks `isConnected()`.
     */
    public MqttAndroidClient mqttClient;
    public ProgressBar settingProgressBar;
    public LinearLayout mainLayout;
    public TextView connectedStatusText;
    /**
     * Set true once an HTTP settings change has been confirmed and the reboot countdown has
     * started. After that, disconnect and fail broadcasts no longer raise alerts, because the
     * device is expected to drop the link while rebooting. Nothing in this class clears it again.
     */
    public boolean
            rebootPending = false;
    TextView bootTimeText;
    TextView deviceModeText;
    TextView sensorConfigText;
    TextView apNameText;
    TextView apPassText;
    TextView timeZoneText;
    Switch autoTimeSyncSwitch;
    Switch deviceEnableSwitch;
    ProgressDialog progressDialog;
    TcpClient deviceConnection;
    int deviceFlag;
    int connectionType = 0;    //0=not connected 1=Wifi 2=Service cloud
    Dialog apNameDialog;
    RelativeLayout generateApLayout;
    LinearLayout deviceModeLayout;
    LinearLayout sensorConfigLayout;
    LinearLayout apNameLayout;
    LinearLayout timeZoneLayout;
    Handler timeoutHandler = new Handler();
    ConnectivityManager.NetworkCallback networkCallback;
    ConnectivityManager connectivityManager;
    /**
     * Current-sensor state taken from the last "VSTN#" reply. `sensorSourceType` becomes 1 when
     * any sensor value is reported. `sensorType` holds the raw device value (29, 48, 95 or 1), and
     * both return to 0 after "RCS#OK". These values pre-select the radios in the sensor dialog and
     * decide whether a new choice differs from what is already set.
     */
    int sensorSourceType = 0;
    int sensorKind = 0;
    int sensorType = 0;
    /**
     * The mode letter from the last settings reply. "R" pre-selects the relay radio and "I" the IR
     * radio. It stays null until the first "VSTN#" reply arrives.
     */
    String deviceModeCode;
    /**
     * The mode chosen in the mode dialog. It is kept here because the HTTP request that applies it
     * is sent later, when the receiver gets "CSCH#OK".
     */
    String pendingMode;
    /**
     * The most recent command passed to `sendCommand`. The "CSCH#OK" handler checks it, so a mode
     * change is sent only if the session command was the last one issued. It starts empty so that
     * the first comparison never matches.
     */
    String lastCommand = "";

    /**
     * Posted 15 seconds after each command by `showWaitMessage`. Every recognised reply in the
     * receiver removes it first, so it runs only when no matching reply arrived in time. It then
     * closes the progress dialog and shows a timeout alert.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The dialog may not be showing for commands that never opened it, such as those
                // starting with "STME#". The check avoids dismissing a dialog that is not visible.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Setting_page_activity.this, "Timeout!",
                        getResources().getString(R.string.response_not_received));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //handling back button
    @Override
    public void onBackPressed() {
        // The receiver is unregistered here and again in `onDestroy`. The second attempt throws
        // because the receiver is already gone, and `unregisterResponseReceiver` catches and logs
        // that exception.
        isActivityVisible = false;
        unregisterResponseReceiver();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Wi-Fi binding made by `requestWifiNetwork` is undone whenever the screen leaves the
        // foreground. Otherwise the whole process would keep routing traffic over the device's
        // Wi-Fi network.
        releaseNetworkBinding();
    }

    /**
     * Unregistering a receiver that is not registered throws an exception. That can happen here
     * because both back press and `onDestroy` call this method, so the exception is caught and
     * only logged.
     */
    private void unregisterResponseReceiver() {
        try {
            if (responseReceiver != null) {
                unregisterReceiver(responseReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses `requestWifiNetwork`. It clears the process-wide network binding with the API that
     * matches the platform level, then unregisters and forgets the network callback. It does
     * nothing until `connectivityManager` has been set by a first call to `requestWifiNetwork`.
     */
    private void releaseNetworkBinding() {
        if (connectivityManager != null) {
            // `bindProcessToNetwork` exists from Android M; Lollipop only has the static
            // `setProcessDefaultNetwork`. Passing null in either call returns the process to the
            // system default network.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            // Nulling the callback after unregistering lets `requestWifiNetwork` tell whether a
            // callback is still registered. It also means a later release will not unregister the
            // same callback a second time.
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (connectivityManager != null) {
                        if (networkCallback != null) {
                            connectivityManager.unregisterNetworkCallback(networkCallback);
                            networkCallback = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes a command string as UTF-8 bytes. If the MQTT client is missing or disconnected it
     * does nothing, without any alert; `sendCommand` checks the connection first and shows the
     * alert itself.
     */
    private void publishMqtt(String msg, String topic) {

        if (mqttClient != null && mqttClient.isConnected()) {
            try {


                //converting simple string to utf-8
                byte[] encoded = msg.getBytes("UTF-8");
                // QoS 0 means the broker delivers the message at most once and gives no
                // acknowledgement. The only confirmation the app gets is the device's reply
                // broadcast, which the 15-second timeout watches for.
                MqttMessage message = new MqttMessage(encoded);
                message.setQos(0);
                mqttClient.publish(topic, message);
                Log.e("MQTT published ", topic + " " + msg);

            } catch (MqttException | UnsupportedEncodingException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Sends one command over the current connection type and arms the reply timeout through
     * `showWaitMessage`. When the link is down it shows an alert whose OK button closes the
     * screen. When `connectionType` is 0 nothing is sent, no alert appears and no timeout is
     * armed, although `lastCommand` is still updated.
     */
    public void sendCommand(String cmd) {
        // The command is recorded before the connection check, so `lastCommand` holds the
        // attempted command even when sending fails.
        lastCommand = cmd;
        if (connectionType == 1) {
            //via wifi
            if (deviceConnection != null && deviceConnection.isConnected()) {
                deviceConnection.send(cmd);
                showWaitMessage(cmd);
            } else {
                showAlert("", getResources().getString(R.string.alert_not_connected_with_device));
            }
        } else if (connectionType == 2) {
            //via service cloud
            if (mqttClient != null && mqttClient.isConnected()) {
                // The cloud route publishes to the topic stored statically in
                // `Device_Live_stat_Activity`. The reply still arrives through the same
                // "RECEIVEDDATA_BROADCAST_ACTION" broadcast as the Wi-Fi route, so
                // `responseReceiver` handles both routes.
                publishMqtt(cmd, Device_Live_stat_Activity.mqttPublishTopic);
                showWaitMessage(cmd);
            } else {
                showAlert("", getResources().getString(R.string.alert_not_connected_with_device));
            }
        }

    }

    public void onDestroy() {
        super.onDestroy();
        isActivityVisible = false;
        // Covers exits that do not pass through `onBackPressed`, such as up navigation or
        // `finish()` called from alerts and the reboot countdown.
        unregisterResponseReceiver();
        releaseNetworkBinding();
    }

    /**
     * Re-arms the single shared timeout for every command and chooses the progress text. The
     * session-delete command shows "Deleting schedules...". Commands starting with "STME#" show no
     * dialog but still arm the timeout. Every other command shows "Getting Settings...".
     */
    private void showWaitMessage(String Cmd) {

        // Removing any pending timeout first means only the latest command's timer is active.
        // Sending two commands in a row therefore gives one 15-second window, measured from the
        // second command.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, 15000);
        if (Cmd.equals(Constants.sessionPrefix)) {
            progressDialog.setMessage("Deleting schedules...");
            progressDialog.show();
        } else if (!Cmd.startsWith("STME#")) {
            progressDialog.setMessage("Getting Settings...");
            progressDialog.show();
        }

    }

    /**
     * Only the visibility flag is restored here. The Wi-Fi binding released in `onPause` is made
     * again only by the next HTTP action that calls `requestWifiNetwork`.
     */
    public void onResume() {
        super.onResume();

        isActivityVisible = true;
    }

    /**
     * The setup order matters. Connection objects and the progress dialog are taken before any
     * listener can call `sendCommand`. The receiver is registered before the first "VSTN#" is
     * sent, so the reply to that command cannot arrive before anything is listening for it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_page);
        //show back button
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        //show title
        String title = Device_Live_stat_Activity.deviceName;
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

        // Follows the app-wide "KeepScreenON" preference, which defaults to false. Clearing the
        // flag explicitly keeps the window in step with the preference even when it was turned
        // off.
        if (PrefsStore.getBoolean(Setting_page_activity.this, "KeepScreenON", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        isActivityVisible = true;

        // The auto-sync preference is stored separately for each device by appending the station
        // MAC and the chip id to the key. Two devices can therefore have different settings, and a
        // device with no stored value starts with the switch on.
        final String autoTimeSyncKey = "AutoTimeSync" + Device_Live_stat_Activity.staMac + Device_Live_stat_Activity.chipId;

        // These are copies of static fields taken once when the screen is created. If
        // `Device_Live_stat_Activity` later changes its connection type or client, this screen
        // keeps using the values it copied.
        deviceConnection = Device_Live_stat_Activity.tcpClient;
        mqttClient = MainActivity.mqttClient;
        connectionType = Device_Live_stat_Activity.connectionType;

        // One non-cancelable progress dialog is reused for every wait on this screen: command
        // replies, HTTP requests and the reboot countdown. Each use overwrites its message, and
        // `dismissProgress` or the receiver branches close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
        settingProgressBar = (ProgressBar) findViewById(R.id.prgressbar_setting);
        generateApLayout = (RelativeLayout) findViewById(R.id.rl_generateAP);
        mainLayout = (LinearLayout) findViewById(R.id.ll_main_setting);
        deviceModeLayout = (LinearLayout) findViewById(R.id.ll_deviceMode);
        sensorConfigLayout = (LinearLayout) findViewById(R.id.ll_SensorConfiguration);
        apNameLayout = (LinearLayout) findViewById(R.id.ll_ApNameConfiguration);
        timeZoneLayout = (LinearLayout) findViewById(R.id.ll_TimeZone);
        connectedStatusText = (TextView) findViewById(R.id.txtSetting_Connected_Status);
        bootTimeText = (TextView) findViewById(R.id.txtBootTime);
        deviceModeText = (TextView) findViewById(R.id.txtDeviceMode);
        sensorConfigText = (TextView) findViewById(R.id.txtSensorConfiguration);
        apNameText = (TextView) findViewById(R.id.txtAPName);
        apPassText = (TextView) findViewById(R.id.txtAPPass);
        timeZoneText = (TextView) findViewById(R.id.txtTimeZone);
        autoTimeSyncSwitch = (Switch) findViewById(R.id.sw_Autotimesync);
        deviceEnableSwitch = (Switch) findViewById(R.id.sw_DeviceEnableDisable);


        //set switch status
        autoTimeSyncSwitch.setChecked(PrefsStore.getBoolean(Setting_page_activity.this, autoTimeSyncKey, true));
        // The listener is attached only after the saved state has been applied with `setChecked`.
        // Restoring the switch at startup therefore does not store the value again or send a
        // time-sync command.
        autoTimeSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStore.putBoolean(Setting_page_activity.this, autoTimeSyncKey, isChecked);
                // Turning the switch on immediately sends the timestamp command built by
                // `AppUtils`. Turning it off only saves the preference and sends nothing to the
                // device.
                if (isChecked) {
                    //sync time with device

                    String timestampCmd = AppUtils.getTimestampCommand();
                    sendCommand(timestampCmd);

                }
            }
        });

        //Disable Switch
        deviceEnableSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // By the time `onClick` runs, Android has already flipped the switch. The next
                // line flips it back, so the switch keeps showing the device's real state. It
                // changes only when "AD#OK" or "DD#OK" arrives in the receiver.
                boolean isOn = ((Switch) v).isChecked();
                //switch back to previous position
                ((Switch) v).setChecked(!((Switch) v).isChecked());
                // After the flip-back, `isChecked()` is the state before the tap. If it was on,
                // the user is asking to disable the device, which needs confirmation. If it was
                // off, "AD#" is sent straight away.
                if (((Switch) v).isChecked()) {

                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Setting_page_activity.this);  //parent view
                    alertDialog.setTitle("Confirmation!");
                    alertDialog.setMessage("Are you sure you want to disable the device?\n\nNote: Schedule will not work when device is disable");
                    alertDialog.setCancelable(false);
                    // Setting Positive "Yes" Button
                    alertDialog.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                // "Yes" sends "DD#". The switch stays on until the device answers
                                // "DD#OK", and a timeout or failure leaves it unchanged.
                                public void onClick(DialogInterface dialog, int which) {

                                    //send command to device
                                    sendCommand("DD#");

                                }
                            });
                    // Setting Negative "NO" Button
                    alertDialog.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Showing Alert Message
                    alertDialog.show();


                } else {

                    //send command to device
                    sendCommand("AD#");
                }
            }
        });

        generateApLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                // There are three cases. If the device is already in AP mode (`connectionMode` 1),
                // an alert says so. On a local Wi-Fi link, the user is asked to confirm. On any
                // other link, the request is refused because it must reach the device host over
                // HTTP.
                if (Device_Live_stat_Activity.connectionMode == 1) {
                    UiMessages.showAlert(Setting_page_activity.this, "", "Device is already in AP mode");
                } else if (connectionType == 1) {
                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Setting_page_activity.this);  //parent view
                    alertDialog.setTitle("Confirmation!");
                    alertDialog.setMessage("Are you sure you want to generate AP mode of the device?\n\nNote: Router configuration will be remove from the device");
                    alertDialog.setCancelable(false);
                    // Setting Positive "Yes" Button
                    alertDialog.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    //clear the router ssid on the device
                                    try {

                                        // The process is bound to Wi-Fi so that the HTTP request
                                        // to the device host can go over the local Wi-Fi link. The
                                        // request itself is queued straight after the callback is
                                        // registered.
                                        requestWifiNetwork();
                                        // The request names the station SSID setting. The reply is
                                        // taken as success only if its "STASSID" field comes back
                                        // empty. Any other value shows a mismatch alert, and a
                                        // reply that is not JSON or lacks the field ends in the
                                        // catch block, which shows the exception message.
                                        String url = "http://" + Device_Live_stat_Activity.deviceHost + "/SET?STAssid";

                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        Request<String> devSetRequest = new StringRequest(Request.Method.GET, url,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String responseServer) {
                                                        try {
                                                            dismissProgress();
                                                            Log.d("tag", "Set response: " + responseServer);
                                                            JSONObject resJson = new JSONObject(responseServer);
                                                            String resHostName = resJson.getString("STASSID");
                                                            if (resHostName.equals("")) {
                                                                rebootPending = true;
                                                                startRebootCountdown("Generate AP Mode Successfully!\n\nNow Device is Rebooting...");
                                                            } else {
                                                                UiMessages.showAlert(Setting_page_activity.this, "Failed!", "Response not matched with submitted data, Please try again!");
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            UiMessages.showAlert(Setting_page_activity.this, "", e.getMessage());
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        dismissProgress();
                                                        UiMessages.showAlert(Setting_page_activity.this, "", "Device response not received\n\nPlease try again!");
                                                    }
                                                });
                                        // Adding request to request queue
                                        devSetRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                        // The retry policy gives a 5000 ms timeout and 1 retry.
                                        // Volley grows the timeout by the backoff multiplier of 1,
                                        // so the retry waits 10000 ms before the error listener
                                        // runs. A new request queue is created for every request.
                                        Volley.newRequestQueue(Setting_page_activity.this).add(devSetRequest);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    // Setting Negative "NO" Button
                    alertDialog.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Showing Alert Message
                    alertDialog.show();


                } else {

                    //show note msg

                    UiMessages.showAlert(Setting_page_activity.this, "", "You can not generate AP mode from remote connection.\n\nYou must need a local netwotk connection");


                }
            }
        });



        /*
         * Change device mode
         * */
        deviceModeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                //only available in Ap Mode
                if (Device_Live_stat_Activity.connectionMode == 1) {
                    //shows password dialog
                    final Dialog dialog = new Dialog(Setting_page_activity.this);
                    // The mode change is guarded by a password dialog. An empty entry and a wrong
                    // entry each put an error on the field and leave the dialog open. Only a
                    // correct entry closes it and opens the mode selection dialog.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_devicemode_password);
                    dialog.setCancelable(true);
                    Button dialogCancelButton = (Button) dialog.findViewById(R.id.btnCancel);
                    Button dialogSaveButton = (Button) dialog.findViewById(R.id.btnSave);
                    final EditText passwordText = (EditText) dialog.findViewById(R.id.edtPassword);

                    dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialogSaveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (passwordText.getText().length() > 0) {
                                if (passwordText.getText().toString().equals("1234567890")) {
                                    //show new popup
                                    dialog.dismiss();

                                    // `deviceModeCode` is copied into a final local here. The
                                    // radios and the "already set" check then use the mode as it
                                    // was when this dialog opened, even if a refresh changes the
                                    // field while the dialog is open.
                                    final String modeCode = deviceModeCode;
                                    final Dialog modeDialog = new Dialog(Setting_page_activity.this);
                                    modeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    modeDialog.setContentView(R.layout.popup_devicemode_selection);
                                    modeDialog.setCancelable(true);
                                    Button dialogCancelButton = (Button) modeDialog.findViewById(R.id.btnCancel);
                                    Button dialogSaveButton = (Button) modeDialog.findViewById(R.id.btnSave);
                                    final RadioGroup deviceModeGroup = (RadioGroup) modeDialog.findViewById(R.id.radioGroupDeviceMode);
                                    RadioButton IRModeRadio = (RadioButton) modeDialog.findViewById(R.id.rb_IRMode);
                                    RadioButton RelayModeRadio = (RadioButton) modeDialog.findViewById(R.id.rb_RelayMode);
                                    // Before the settings reply the mode is not known and nothing is checked.
                                    if ("R".equals(modeCode)) {
                                        RelayModeRadio.setChecked(true);
                                    } else if ("I".equals(modeCode)) {
                                        IRModeRadio.setChecked(true);
                                    }

                                    dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            modeDialog.dismiss();
                                        }
                                    });

                                    dialogSaveButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // get selected radio button from radioGroup
                                            int selectedId = deviceModeGroup.getCheckedRadioButtonId();

                                            // find the radiobutton by returned id
                                            RadioButton radioButton = (RadioButton) deviceModeGroup.findViewById(selectedId);
                                            // No radio is checked when the mode was unknown and
                                            // the user picked nothing, so Save does nothing in
                                            // that case.
                                            if (radioButton == null) return;
                                            String currentMode = radioButton.getText().toString();
                                            // The chosen radio is recognised by its label. Any
                                            // radio other than the relay one counts as IR, so the
                                            // letter becomes "R" or "I".
                                            if (currentMode.equals(getString(R.string.devicemode_relay_title))) {
                                                pendingMode = "R";
                                            } else {
                                                pendingMode = "I";
                                            }
                                            // Choosing the mode that is already set shows a toast
                                            // and keeps the dialog open. Only a different mode
                                            // leads to the confirmation and the schedule delete.
                                            if (pendingMode.equals(modeCode)) {

                                                UiMessages.showToast(Setting_page_activity.this, "This Device Mode is already set!");
                                            } else {
                                                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Setting_page_activity.this);
                                                alertDialog.setTitle("Alert");
                                                alertDialog.setMessage(getResources().getString(R.string.strChangeDeviceModeConfirmation));
                                                alertDialog.setCancelable(false);
                                                alertDialog.setPositiveButton("Yes",
                                                        new DialogInterface.OnClickListener() {
                                                            // The mode change takes two steps. First the session
                                                            // command deletes schedules, and `pendingMode`
                                                            // already holds the new letter. When the receiver
                                                            // gets "CSCH#OK" with this command as `lastCommand`,
                                                            // it sends the HTTP request that sets the mode.
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                //send session command to delete all schedule
                                                                sendCommand(Constants.sessionPrefix);
                                                                // close the modeDialog
                                                                modeDialog.dismiss();
                                                            }
                                                        });
                                                alertDialog.setNegativeButton("No",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                alertDialog.show();
                                            }
                                        }
                                    });


                                    modeDialog.show();


                                } else {
                                    passwordText.setError("Must enter correct password");
                                }

                            } else {
                                passwordText.setError("Must enter password");
                            }
                        }
                    });
                    //show dialog
                    dialog.show();
                } else {
                    UiMessages.showAlert(Setting_page_activity.this, "", "Device mode can change only in AP mode");
                }
            }
        });


        /*
         * click event for sensor configuration
         * */

        sensorConfigLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                final Dialog dialog = new Dialog(Setting_page_activity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_sensor_configuration_selection);
                dialog.setCancelable(true);
                Button dialogCancelButton = (Button) dialog.findViewById(R.id.btnCancel);
                Button dialogSaveButton = (Button) dialog.findViewById(R.id.btnSave);

                final LinearLayout sensorTypeLayout = (LinearLayout) dialog.findViewById(R.id.ll_sensortype);
                final RadioGroup sensorSourceGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup_sensor_Source);
                RadioButton noneSourceRadio = (RadioButton) dialog.findViewById(R.id.rb_currentSource_none);
                final RadioButton singlePhaseCurrentRadio = (RadioButton) dialog.findViewById(R.id.rb_singlePhaseCurrent);
                final RadioGroup currentSensorGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup_sensor_Type);
                final RadioButton currentSensor30A = (RadioButton) dialog.findViewById(R.id.rb_type_30A);
                final RadioButton currentSensor50A = (RadioButton) dialog.findViewById(R.id.rb_type_50A);
                final RadioButton currentSensor100A = (RadioButton) dialog.findViewById(R.id.rb_type_100A);
                final RadioButton currentSensor60A = (RadioButton) dialog.findViewById(R.id.rb_type_60A);

                // The listener shows only the sensor ratings that fit the chosen source. Plain
                // current sources offer 30A, 50A and 100A and clear any earlier pick. The HPL and
                // Rolex sources offer only 60A and check it at once. "None" hides the ratings
                // altogether.
                sensorSourceGroup.setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {

                                // find the radiobutton by returned id

                                RadioButton radioButton = (RadioButton) sensorSourceGroup.findViewById(checkedId);
                                // Each radio is matched by comparing its label with a string
                                // resource, so labels in the layout and in the resources must stay
                                // the same. A radio that matches none of them leaves the
                                // visibility unchanged.
                                if (radioButton != null && radioButton.getText().equals(getResources().getString(R.string.CurrentSource_none))) {
                                    sensorTypeLayout.setVisibility(View.GONE);
                                } else if (radioButton != null && radioButton.getText().equals(getResources().getString(R.string.CurrentSource_single_phase_current))) {
                                    sensorTypeLayout.setVisibility(View.VISIBLE);
                                    currentSensor30A.setVisibility(View.VISIBLE);
                                    currentSensor50A.setVisibility(View.VISIBLE);
                                    currentSensor100A.setVisibility(View.VISIBLE);
                                    currentSensor60A.setVisibility(View.GONE);
                                    //un check current sensor
                                    currentSensorGroup.clearCheck();

                                } else if (radioButton != null && radioButton.getText().equals(getResources().getString(R.string.CurrentSource_three_phase_current))) {
                                    sensorTypeLayout.setVisibility(View.VISIBLE);
                                    currentSensor30A.setVisibility(View.VISIBLE);
                                    currentSensor50A.setVisibility(View.VISIBLE);
                                    currentSensor100A.setVisibility(View.VISIBLE);
                                    currentSensor60A.setVisibility(View.GONE);
                                    //un check current sensor
                                    currentSensorGroup.clearCheck();
                                } else if (radioButton != null && radioButton.getText().equals(getResources().getString(R.string.CurrentSource_three_phase_HPL))) {
                                    sensorTypeLayout.setVisibility(View.VISIBLE);
                                    currentSensor30A.setVisibility(View.GONE);
                                    currentSensor50A.setVisibility(View.GONE);
                                    currentSensor100A.setVisibility(View.GONE);
                                    currentSensor60A.setVisibility(View.VISIBLE);
                                    currentSensor60A.setChecked(true);
                                } else if (radioButton != null && radioButton.getText().equals(getResources().getString(R.string.CurrentSource_single_phase_HPL))) {
                                    sensorTypeLayout.setVisibility(View.VISIBLE);
                                    currentSensor30A.setVisibility(View.GONE);
                                    currentSensor50A.setVisibility(View.GONE);
                                    currentSensor100A.setVisibility(View.GONE);
                                    currentSensor60A.setVisibility(View.VISIBLE);
                                    currentSensor60A.setChecked(true);
                                } else if (radioButton != null && radioButton.getText().equals(getResources().getString(R.string.CurrentSource_single_phase_Rolex))) {
                                    sensorTypeLayout.setVisibility(View.VISIBLE);
                                    currentSensor30A.setVisibility(View.GONE);
                                    currentSensor50A.setVisibility(View.GONE);
                                    currentSensor100A.setVisibility(View.GONE);
                                    currentSensor60A.setVisibility(View.VISIBLE);
                                    currentSensor60A.setChecked(true);
                                }

                            }

                        });

                //SET CURRENT SENSOR SOURCE BY DEFAULT
                if (sensorSourceType == 1) {
                    // The source is checked before the rating, and this order matters. Checking
                    // single-phase fires the listener above, which clears the rating group; if the
                    // rating were checked first, it would be wiped. Any stored sensor other than
                    // none pre-selects single-phase.
                    singlePhaseCurrentRadio.setChecked(true);
                } else {
                    noneSourceRadio.setChecked(true);
                }

                //SET CURRENT SENSOR BY DEFAULT
                if (sensorType == 29) {
                    // These are the raw device values for each rating: 29 is 30A, 48 is 50A, 95 is
                    // 100A and 1 is 60A. Any other value leaves every rating unchecked.
                    currentSensor30A.setChecked(true);
                } else if (sensorType == 48) {
                    currentSensor50A.setChecked(true);
                } else if (sensorType == 95) {
                    currentSensor100A.setChecked(true);
                } else if (sensorType == 1) {
                    currentSensor60A.setChecked(true);
                }


                dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialogSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog can be opened on any connection, but saving is allowed only
                        // while the device is in AP mode.
                        if (Device_Live_stat_Activity.connectionMode != 1) {
                            UiMessages.showAlert(Setting_page_activity.this, "", "Current sensor configuration can change only in AP mode");
                        } else {

                            // get selected radio button from radioGroup
                            int selectedSourceId = sensorSourceGroup.getCheckedRadioButtonId();

                            // -1 is what `RadioGroup` returns when no radio is checked.
                            if (selectedSourceId == -1) {
                                UiMessages.showToast(Setting_page_activity.this, "Please select a Current sensor source");
                            } else {
                                final int tempSourceInt;
                                // find the radiobutton by returned id
                                RadioButton sensorSourceRadio = (RadioButton) sensorSourceGroup.findViewById(selectedSourceId);

                                // Only the single-phase current source maps to 1. Every other
                                // source maps to 0, and 0 leads to the "RCS#" command below.
                                if (sensorSourceRadio.getText().toString().equals(getString(R.string.CurrentSource_single_phase_current))) {

                                    tempSourceInt = 1;

                                } else {
                                    tempSourceInt = 0;
                                }


                                //get selected current sensor
                                int tempCurrentSensor = 0;
                                int sensorCurrentSelectedId = currentSensorGroup.getCheckedRadioButtonId();

                                // With source 0 no rating is needed and the value is 0. With
                                // source 1 a rating must be chosen, and its label gives the device
                                // value. For example, 50A gives 48, so the command becomes
                                // "ACS#48".
                                if (tempSourceInt == 0) {

                                    tempCurrentSensor = 0;

                                } else {
                                    //SENSE SOURCE SET AS ON.also current sensor must be selected
                                    if (sensorCurrentSelectedId == -1) {
                                        UiMessages.showToast(Setting_page_activity.this, "Please select a Current sensor type");
                                        return;
                                    }

                                    RadioButton sensorCurrentRadio = (RadioButton) currentSensorGroup.findViewById(sensorCurrentSelectedId);

                                    if (sensorCurrentRadio.getText().toString().equals(getString(R.string.CurrentSensorType_30A))) {
                                        tempCurrentSensor = 29;
                                    } else if (sensorCurrentRadio.getText().toString().equals(getString(R.string.CurrentSensorType_50A))) {
                                        tempCurrentSensor = 48;
                                    } else if (sensorCurrentRadio.getText().toString().equals(getString(R.string.CurrentSensorType_100A))) {
                                        tempCurrentSensor = 95;
                                    }
                                }


                                // If the selection matches the state from the last "VSTN#" reply,
                                // only a toast is shown. For example, a stored source of 1 with 48
                                // and a choice of 50A counts as already set.
                                if (sensorSourceType == tempSourceInt && sensorType == tempCurrentSensor) {
                                    UiMessages.showToast(Setting_page_activity.this, "This current sensor is already set!");
                                } else {
                                    final int finalTempCurrentSensor = tempCurrentSensor;
                                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Setting_page_activity.this);  //parent view
                                    alertDialog.setTitle("Confirmation!");
                                    alertDialog.setMessage("Are you sure you want to change Current sensor configuration?");
                                    alertDialog.setCancelable(false);
                                    // Setting Positive "Yes" Button
                                    alertDialog.setPositiveButton("Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface confirmDialog, int which) {

                                                    //different command for none source and configuration
                                                    String command;
                                                    // "RCS#" removes the sensor. "ACS#" followed by the
                                                    // device value sets it. The replies "RCS#OK",
                                                    // "ACS#OK" and "ACS#INVVAL" are handled in the
                                                    // receiver.
                                                    if (tempSourceInt == 0) {
                                                        command = "RCS#";
                                                    } else {
                                                        command = "ACS#" + finalTempCurrentSensor;
                                                    }

                                                    sendCommand(command);

                                                    // close the setting dialog
                                                    dialog.dismiss();
                                                }
                                            });
                                    // Setting Negative "NO" Button
                                    alertDialog.setNegativeButton("No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    // Showing Alert Message
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                });
                //show dialog
                dialog.show();
            }
        });


        /*
         * Change Ap name & Password
         * */
        apNameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //get current ap name from screen
                String currentApName = apNameText.getText().toString();
                // The dialog is filled from the values last shown on screen, so it reflects the
                // most recent "VSTN#" reply rather than asking the device again.
                String currentApPass = apPassText.getText().toString();
                // The AP dialog is kept in a field, unlike the other dialogs, which are held only
                // in locals.
                apNameDialog = new Dialog(Setting_page_activity.this);
                apNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                apNameDialog.setContentView(R.layout.popup_change_ap_name);
                apNameDialog.setCancelable(true);

                TextView dialogTitleText = (TextView) apNameDialog.findViewById(R.id.txtTitle);
                Button dialogCancelButton = (Button) apNameDialog.findViewById(R.id.txtCancel);
                Button dialogSaveButton = (Button) apNameDialog.findViewById(R.id.txtSave);
                // This local has the same name as the field `apNameText`. Inside this listener it
                // refers to the title text in the dialog, while the on-screen AP name is read
                // through the field before this line.
                final TextView apNameText = (TextView) apNameDialog.findViewById(R.id.txtApName);
                final EditText apNameEdit = (EditText) apNameDialog.findViewById(R.id.edtAP_Name);
                final EditText apPassEdit = (EditText) apNameDialog.findViewById(R.id.edtAP_Pass);
                apNameText.setText(currentApName);
                // The editable name is the text after the first ')'. For "(x)mydev" this gives
                // "mydev". If there is no ')', `indexOf` returns -1, the start becomes 0 and the
                // whole text is kept.
                String apName = currentApName.substring(currentApName.indexOf(')') + 1, currentApName.length());
                apNameEdit.setText(apName);
                apPassEdit.setText(currentApPass);
                dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        apNameDialog.dismiss();
                    }
                });

                dialogSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Renaming is refused on remote links because the change goes by HTTP to
                        // the device host.
                        if (connectionType == 1) {
                            final String apNameString = apNameEdit.getText().toString();
                            if (apNameString.length() > 0) {
                                // `matches` tests the whole string, so only lowercase letters,
                                // digits and '-' are accepted. `isValidHostname` also rejects a
                                // leading or trailing '-'. For example, "my-dev" passes, while
                                // "-dev" and "MyDev" are rejected.
                                if (apNameString.matches("^[-a-z0-9]+") && isValidHostname(apNameString)) {
                                    // A password of fewer than 8 characters sets an error on the
                                    // field and sends nothing.
                                    if (apPassEdit.getText().toString().length() >= 8) {


                                        // If both values equal those shown when the dialog opened,
                                        // a toast says they are already set and no request is
                                        // made.
                                        if (apName.equals(apNameString) && currentApPass.equals(apPassEdit.getText().toString())) {
                                            UiMessages.showToast(Setting_page_activity.this, "This AP Name & Password is already set!");
                                        } else {

                                            String url = null;
                                            try {
                                                // Both values are URL-encoded for the query string.
                                                // The reply check later compares against the raw
                                                // text the user typed, not against the encoded form.
                                                final String apNameStringEnc = URLEncoder.encode(apNameString, "utf-8");
                                                final String apPassStringEnc = URLEncoder.encode(apPassEdit.getText().toString(), "utf-8");
                                                url = "http://" + Device_Live_stat_Activity.deviceHost + "/SET?Hostname=" + apNameStringEnc + "&APpass=" + apPassStringEnc;
                                                final String apPassString = apPassEdit.getText().toString();
                                                try {

                                                    requestWifiNetwork();
                                                    progressDialog.setMessage("Please wait...");
                                                    progressDialog.show();
                                                    Request<String> devSetRequest = new StringRequest(Request.Method.GET, url,
                                                            new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String responseServer) {
                                                                    try {
                                                                        dismissProgress();
                                                                        Log.d("tag", "Set response: " + responseServer);
                                                                        JSONObject resJson = new JSONObject(responseServer);
                                                                        // Success needs both "HOSTNAME" and "APPASS" in the
                                                                        // reply to equal the submitted values exactly. A
                                                                        // reply that is not JSON or lacks a field throws,
                                                                        // and the catch block shows the exception message.
                                                                        String resHostName = resJson.getString("HOSTNAME");
                                                                        String resApPAss = resJson.getString("APPASS");
                                                                        if (resHostName.equals(apNameString) && resApPAss.equals(apPassString)) {
                                                                            rebootPending = true;
                                                                            startRebootCountdown("AP Setup Successfully Done.\n\nNow Device is Rebooting...");
                                                                        } else {
                                                                            UiMessages.showAlert(Setting_page_activity.this, "Failed!", "Response not matched with submitted data, Please try again!");
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        UiMessages.showAlert(Setting_page_activity.this, "", e.getMessage());
                                                                    }
                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    dismissProgress();
                                                                    // This uses the activity's own `showAlert`, so
                                                                    // pressing OK closes the settings screen. Compare
                                                                    // `onErrorResponse` in the AP-mode handler, where
                                                                    // `UiMessages` is used instead.
                                                                    showAlert("", "Device response not received\n\nPlease try again!");
                                                                }
                                                            });
                                                    // Adding request to request queue
                                                    devSetRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                    Volley.newRequestQueue(Setting_page_activity.this).add(devSetRequest);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        apPassEdit.setError("Password must be atleast 8 character");
                                    }
                                } else {
                                    UiMessages.showAlert(Setting_page_activity.this, "Alert", "AP Name allow only [a-z] [0-9] [-] and [-] can not be at the beginning or in the end");
                                }
                            } else {
                                apNameEdit.setError("Must Enter Hostname");
                            }
                        } else {

                            //show note msg

                            UiMessages.showAlert(Setting_page_activity.this, "", "You can not change AP Configuration from remote connection.\n\nYou must need a local netwotk connection");

                        }
                    }
                });
                apNameDialog.show();
            }
        });

        //registering Receiver
        registerReceiver(responseReceiver, new IntentFilter("RECEIVEDDATA_BROADCAST_ACTION"));

        //send command
        sendCommand("VSTN#");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("OnactivityResult", "Called");
        switch (requestCode) {
            // Request code 5 reloads the settings when the result carries "MESSAGE" equal to
            // "DONE". A missing intent or extra throws, and the catch block only logs it.
            case 5:
                try {

                    String message = data.getStringExtra("MESSAGE");
                    if (message.equals("DONE")) {
                        //load settings again
                        sendCommand("VSTN#");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            // A manual refresh sends the same "VSTN#" request as `onCreate`, and its reply goes
            // through the same parser in the receiver.
            case R.id.action_refresh:
                //send command
                sendCommand("VSTN#");
                return true;
            case android.R.id.home:
                // Up navigation finishes without unregistering the receiver here; `onDestroy`
                // unregisters it instead.
                isActivityVisible = false;
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showAlert(String title, String msg) {

        // Every alert built here closes the screen when OK is pressed. That is why it is used for
        // lost connections and failed sends, where staying on the settings page would serve no
        // purpose.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);


        // set dialog message
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();

                    }
                }
        );

        // create alert dialog
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Each reply starts with the timeout being cancelled. Exact matches cover link status messages
     * and command acknowledgements, and prefix matches cover "VSTN#" and "TIME#". A reply that
     * matches none of them is ignored and the timeout stays armed. Any exception during handling
     * is caught and logged, which can leave the UI partly updated.
     */
    private final BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {


                // A broadcast without "ReceivedData" gives null. The log call or `equals` then
                // throws, and the outer catch only logs it.
                String response = intent.getStringExtra("ReceivedData");
                Log.e("Setting page data", response);
                // An MQTT disconnect always closes the progress dialog. The alert, which closes
                // the screen when dismissed, is skipped once `rebootPending` is set, because a
                // reboot is expected to cut the link.
                if (response.equals("$MQTT_disconnect$")) {
                    //send command failed as mqtt disconnecton occurs
                    //cancel timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    //do not showing popup while set SSID and password
                    if (!rebootPending) {
                        // "$MQTT_fail$", "$fail$" and "$disconnect$" all follow the same rule: the
                        // dialog is closed and the alert shown only while no reboot is pending.
                        // While a reboot is pending, the countdown dialog stays on screen.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showAlert("", getResources().getString(R.string.alert_mqtt_disconnect));
                    }
                } else if (response.equals("$MQTT_fail$")) {
                    //cancel timeout
                    timeoutHandler.removeCallbacks(timeoutTask);
                    //do not showing popup while set SSID and password
                    if (!rebootPending) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showAlert("", getResources().getString(R.string.alert_mqtt_disconnect));
                    }
                } else if (response.equals("offline")) {
                    //cancel timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    // "offline" is not guarded by `rebootPending`, so it always closes the dialog
                    // and shows the alert.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showAlert("", getResources().getString(R.string.alert_mqtt_offline));
                } else if (response.equals("$fail$")) {
                    //cancel timeout
                    timeoutHandler.removeCallbacks(timeoutTask);
                    //do not showing popup while set SSID and password
                    if (!rebootPending) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showAlert("Timeout", getResources().getString(R.string.alert_fail_network_tcp_connection));
                    }
                } else if (response.equals("$disconnect$")) {
                    //cancel timeout
                    timeoutHandler.removeCallbacks(timeoutTask);
                    //do not showing popup while set SSID and password
                    if (!rebootPending) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showAlert("Network Connection Failed", getResources().getString(R.string.alert_disconnect_network_tcp_connection));
                    }
                } else if (response.length() >= 5 && response.substring(0, 5).equals("VSTN#")) {

                    //cancel timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }


                    // The payload after '#' is split on ';'. The code then reads indexes 0 to 6,
                    // so a reply with fewer fields throws inside the catch. In that case the
                    // fields before the missing one have already been written to the screen.
                    String[] dataArray = response.split("#");
                    String[] settingsArray = dataArray[1].split(";");
                    /*
                    * settingsArray[0]=BootTime
                    * settingsArray[1]=DeviceMode
                    * settingsArray[2]=Current Sense Sensor
                    * settingsArray[3]=APname
                    * settingsArray[4]=AP password
                    * settingsArray[5]=Timezone
                    * settingsArray[6]=Device enable
                    * */

                    //***BootTime***/
                    String[] bootArray = settingsArray[0].split("/");
                    // Boot time has at least six parts separated by '/'. For "a/b/c/h/m/s" the
                    // date passed to the formatter is "c/b/a" (the first three parts reversed) and
                    // the time is "h:m:s".
                    String bootDate = bootArray[2] + "/" + bootArray[1] + "/" + bootArray[0];
                    String normalDate = AppUtils.formatDateShort(bootDate);
                    String bootTime = bootArray[3] + ":" + bootArray[4] + ":" + bootArray[5];
                    String normalTime = AppUtils.formatTime12hWithSeconds(bootTime);

                    bootTimeText.setText(normalDate + " " + normalTime);

                    //***DeviceMode***/
                    deviceModeCode = settingsArray[1];
                    // The raw mode letter is saved before the display name is looked up. The mode
                    // dialog uses it later to pre-select a radio and to reject a choice that is
                    // already set.
                    deviceModeText.setText(AppUtils.getDeviceModeName(getApplicationContext(), deviceModeCode));

                    //***SENSOR CONFIGURATION***/
                    if (settingsArray[2].equals("-1")) {

                        //None
                        sensorConfigText.setText("-");
                    } else {


                        // Any value other than "-1" is taken as a configured single-phase sensor,
                        // with the number as the device value. A value that is not a number makes
                        // `parseInt` throw, and the catch leaves the rest of this reply unparsed.
                        sensorSourceType = 1;
                        sensorType = Integer.parseInt(settingsArray[2]);

                        String currentSourceName = AppUtils.getCurrentSourceName(getApplicationContext(), sensorSourceType);
                        String currentSensorName = AppUtils.getCurrentSensorName(getApplicationContext(), sensorType);

                        sensorConfigText.setText(currentSourceName + " (" + currentSensorName + ")");

                    }

                    //*AP Name**/
                    apNameText.setText(settingsArray[3]);

                    //*AP password*//
                    apPassText.setText(settingsArray[4]);

                    //***Device Timezone **/
                    timeZoneText.setText("GMT " + settingsArray[5]);

                    //***Devcie Enable/Disable***/
                    //set switch status
                    if (settingsArray[6].equals("1")) {
                        // The enable switch has no change listener, only a click listener. Setting
                        // it here from the reply therefore sends no command.
                        deviceEnableSwitch.setChecked(true);
                    } else {
                        deviceEnableSwitch.setChecked(false);
                    }


                } else if (response.equals("CSCH#OK")) {   //sessionDeleted

                    //remove timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // "CSCH#OK" continues a mode change only when the session command was the last
                    // one sent. Otherwise it just cancels the timeout and closes the dialog.
                    if(lastCommand.equals(Constants.sessionPrefix)){
                        // The pending letter is copied into a final local. The reply check then
                        // compares against the mode that was actually sent, even if `pendingMode`
                        // changes before the reply arrives.
                        final String mode = pendingMode;
                        //send command to set device mode
                        try {
                            requestWifiNetwork();
                            // The mode letter goes into the "DM" query parameter. The reply
                            // succeeds only if its "DM" field echoes the same letter.
                            final String url = "http://" + Device_Live_stat_Activity.deviceHost + "/SET?DM=" + mode;
                            Log.e("Mode URL", url);
                            progressDialog.setMessage("Please wait...");
                            progressDialog.show();
                            Request<String> devSetRequest = new StringRequest(Request.Method.GET, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String responseServer) {
                                            try {
                                                dismissProgress();
                                                Log.d("tag", "Set response: " + responseServer);
                                                JSONObject resJson = new JSONObject(responseServer);
                                                String resDeviceMode = resJson.getString("DM");
                                                // On a match, `rebootPending` is set before the
                                                // countdown starts. Broadcasts caused by the device
                                                // going offline then no longer raise alerts that
                                                // would close the screen.
                                                if (resDeviceMode.equals(mode)) {
                                                    rebootPending = true;
                                                    startRebootCountdown("Mode Successfully Changed!\n\nNow Device is Rebooting...");
                                                } else {
                                                    UiMessages.showAlert(Setting_page_activity.this, "Failed!", "Response not matched with submitted data, Please try again!");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                UiMessages.showAlert(Setting_page_activity.this, "", e.getMessage());
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            dismissProgress();
                                            showAlert("", "Device response not received\n\nPlease try again!");
                                        }
                                    });
                            // Adding request to request queue
                            devSetRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            Volley.newRequestQueue(Setting_page_activity.this).add(devSetRequest);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (response.equals("RCS#OK")) {

                    //remove timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    //set sensor variable to None
                    sensorSourceType = 0;
                    // "RCS#OK" updates the stored state and the screen directly without asking
                    // again. "ACS#OK", by contrast, sends "VSTN#" so that the reply shows the new
                    // sensor name.
                    sensorKind = 0;
                    sensorType = 0;

                    //update text in ui
                    sensorConfigText.setText("-");

                } else if (response.equals("ACS#OK")) {

                    //remove timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    //send command
                    sendCommand("VSTN#");
                } else if (response.equals("ACS#INVVAL")) {

                    //remove timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    // "ACS#INVVAL" leaves the stored sensor state unchanged and only shows an
                    // alert.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    //show alert invalid value
                    UiMessages.showAlert(Setting_page_activity.this, "", "Invalid sensor calibration value");
                } else if (response.equals("AD#OK")) {

                    //remove timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    //set device switch enable
                    Device_Live_stat_Activity.armedState = "1";
                    // The switch and the shared `armedState` in `Device_Live_stat_Activity` change
                    // only when the device confirms. The live-status screen therefore sees "1"
                    // after "AD#OK" and "0" after "DD#OK".
                    deviceEnableSwitch.setChecked(true);
                } else if (response.equals("DD#OK")) {

                    //remove timeout
                    timeoutHandler.removeCallbacks(timeoutTask);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    //set device switch disable
                    Device_Live_stat_Activity.armedState = "0";
                    // As with "AD#OK", the switch shows the disabled state only after the device
                    // has confirmed it.
                    deviceEnableSwitch.setChecked(false);
                } else if (response.length() >= 5 && response.substring(0, 5).equals("TIME#")) {

                    //clock set, remove timeout
                    timeoutHandler.removeCallbacks(timeoutTask);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Checks only that the name neither starts nor ends with '-'. The string must not be empty,
     * because `charAt(0)` would throw; the caller checks the length first.
     */
    public static boolean isValidHostname(final String hostname) {
        return hostname.charAt(0) != '-' &&
                hostname.charAt(hostname.length() - 1) != '-';
    }

    /**
     * Shows the progress dialog with a per-second countdown. After 30 seconds it closes the dialog
     * and finishes the screen, returning the user to the previous screen while the device reboots.
     */
    public void startRebootCountdown(final String message) {
        progressDialog.setMessage(message + "\n\nPlease wait for 20 sec...");
        progressDialog.show();
        // The back button cannot close the dialog during the countdown, so the screen stays
        // blocked until the timer finishes.
        progressDialog.setCancelable(false);

        //shows counter
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                // `millisUntilFinished` is divided by 1000 with whole-number division, so 29400 ms
                // left shows as 29.
                long secondsLeft = millisUntilFinished / 1000;
                progressDialog.setMessage(message + "\n\nPlease wait for " + secondsLeft + " sec...");
            }

            public void onFinish() {
                dismissProgress();
                finish();
            }
        }.start();
    }

    /**
     * Safe to call at any time, including when no dialog is showing. The HTTP callbacks and the
     * countdown all rely on this.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Asks for a Wi-Fi network and binds the whole process to it as soon as the system reports one
     * available. From then on the app's sockets, including Volley's, use that Wi-Fi network until
     * `releaseNetworkBinding` runs. Below Lollipop it only fetches the `ConnectivityManager` and
     * binds nothing.
     */
    public void requestWifiNetwork() {
        // The manager is stored in a field because `releaseNetworkBinding` does nothing while this
        // field is null.
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The callback of an earlier request is replaced, so it is unregistered first.
            if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
            // The callback is kept in a field so that it can be unregistered on the next request,
            // in `onPause` or in `onDestroy`. Each registration needs a new callback object.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // `onAvailable` can run again if Wi-Fi reconnects while the callback is
                        // registered. Each time, the process is bound to the newly available
                        // network.
                        connectivityManager.bindProcessToNetwork(network);
                    } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            };

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // `registerNetworkCallback` only listens for a matching network and does not bring one
            // up. The binding therefore happens only when Wi-Fi is, or becomes, available.
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }
    }
}
