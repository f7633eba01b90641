/*
 * Runs the live screen for one device. It reads the device details from the launching intent,
 * builds four tab pages (remote, analytics, schedule, special schedule) and talks to the device
 * over a TCP client or an MQTT client, depending on connectionType. Device text arrives through
 * onMessage (TCP callback) or dataReceiver (broadcast carrying TCP or MQTT extras).
 * handleTcpMessage keeps only text from the device's host and port, and handleReceivedData handles
 * the firmware reply, routes everything else to the fragment of the visible page and rebroadcasts
 * it. Static fields hold the current device's state so fragments and other screens can read it. A
 * firmware update runs from showOtaDialog, through a GET for the device's upload path, into
 * FirmwareUploadTask, which decrypts the stored file and uploads it.
 */
package com.rentalix.gops.coolsense;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rentalix.gops.coolsense.OTA_Update.HexBinaryCodec;
import com.rentalix.gops.coolsense.OTA_Update.HttpFileUploader;
import com.rentalix.gops.coolsense.OTA_Update.OTA_Update_Dialog;
import com.rentalix.gops.coolsense.analytics.AnalyticsFragment;
import com.rentalix.gops.coolsense.analytics.RemoteControlFragment;
import com.rentalix.gops.coolsense.analytics.ScheduleFragment;
import com.rentalix.gops.coolsense.analytics.SpecialScheduleFragment;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.model.Version;
import com.rentalix.gops.coolsense.model2.SettingItem;
import com.rentalix.gops.coolsense.tcp.MessageListener;
import com.rentalix.gops.coolsense.tcp.TcpClient;
import com.rentalix.gops.coolsense.util.Constants;
import com.rentalix.gops.coolsense.util.PrefsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Implements MessageListener so a TcpClient built with this activity as listener delivers its
 * lines to onMessage. Most device state is static, so one device's values stay visible to other
 * classes until the next instance of this screen overwrites them.
 */
public class Device_Live_stat_Activity extends AppCompatActivity implements MessageListener {
    /**
     * Shared TCP connection. In connectionMode 1 with otaType 1 it is created in
     * onCreateOptionsMenu. In connectionMode 2 over TCP it is looked up from MainActivity by
     * "host:port".
     */
    public static TcpClient tcpClient;
    /**
     * Firmware version reported by the device. It is seeded from the intent, then replaced by the
     * text after "FIRM#" in handleReceivedData, and compared with the server version to decide on
     * an update.
     */
    public static String currentFirmware = "";
    public static String staMac, chipId;
    /**
     * Mode letter. updateTabSubtitles maps "R" and "I" to toolbar subtitles; any other value
     * leaves the subtitle empty.
     */
    public static String deviceMode = "I";
    /**
     * Set to "1" by an "AD#OK" reply and to "0" by "DD#OK". onCreate resets it to "1", and
     * connectionMode 2 then takes the stored value.
     */
    public static String armedState = "1";
    static String deviceName;
    public static ArrayList<Object> storedItems;
    /**
     * isVisible is true from onCreate/onResume until onPause or onDestroy. hasDeviceInfo means the
     * firmware version is already known, so a new connection replays it instead of sending "FIRM#"
     * again.
     */
    public static boolean isVisible, hasDeviceInfo;
    /**
     * connectionType 1 sends over TCP and 2 over MQTT (see sendCommand). connectionMode, taken
     * from the intent, selects how the device details are parsed. otaType 2 is the update-only
     * flow, where closing the update dialog closes the screen.
     */
    public static int connectionType, connectionMode, otaType;
    /**
     * mqttTopic is the topic incoming MQTT data is matched against, with "/status" appended for
     * the online state. mqttPublishTopic is where commands are published. deviceHost is the
     * device's address, used for TCP matching and for the HTTP base URL.
     */
    public static String mqttTopic, mqttPublishTopic, deviceHost;
    /**
     * Static list rebuilt in onCreate with 25 numbered command entries.
     */
    public static ArrayList<SettingItem> commandList = new ArrayList<>();
    public static int firmwareState = 1;
    /**
     * Last command sent. A "FIRM#" reply is accepted only while this equals "FIRM#", and it is
     * cleared to "" once the reply is used.
     */
    public static String pendingCommand;

    /**
     * In connectionMode 2 this is MainActivity's shared client, not one owned by this screen.
     */
    public org.eclipse.paho.android.service.MqttAndroidClient mqttService;
    ProgressDialog progressDialog;
    /**
     * timeoutHandler is created lazily by requestDeviceInfo and stays null until the first "FIRM#"
     * request. refreshHandler is only read when exiting, to drop the analytics tick.
     */
    Handler timeoutHandler, refreshHandler;
    android.support.v7.app.AlertDialog alertDialog;
    Context appContext;
    RemoteControlFragment remoteFragment;
    AnalyticsFragment analyticsFragment;
    ScheduleFragment scheduleFragment;
    SpecialScheduleFragment specialScheduleFragment;
    Menu optionsMenu;
    Toolbar toolbar;
    TabLayout tabLayout;
    DeviceInfo deviceInfo;
    Version firmwareInfo;
    ProgressBar otaProgressBar;
    TextView otaStatusText;
    Button otaConfirmButton, otaCancelButton;
    Dialog otaDialog;
    public HttpFileUploader otaUploader;
    String firmwareUrl;
    /**
     * Replaced in onCreate by a URL built from deviceHost. Every HTTP path used for the update is
     * appended to it.
     */
    String baseUrl = "http://" + Constants.deviceAddress() + "/";
    FragmentAdapter pagerAdapter;
    ViewPager viewPager;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set after a successful upload, so the connection loss that follows the device's reboot shows
     * no failure or disconnect alert.
     */
    public boolean suppressAlerts = false;
    /**
     * Default port, replaced by the port from the device details before any TCP connection or
     * host:port match.
     */
    int devicePort = 8080;
    Gson gson = new Gson();
    /**
     * Set when the server firmware differs from currentFirmware and lists it among its old
     * versions.
     */
    public boolean firmwareUpdatePending = false;

    /* ====== AES-CBC decrypt of the Base64 encoded firmware file ====== */
    public static byte[] decryptFirmware(String key, String iv, byte[] encrypted) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decoded = android.util.Base64.decode(encrypted, android.util.Base64.DEFAULT);
            return cipher.doFinal(decoded);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Registered only in connectionMode 2, for "MainActivity_BROADCAST_ACTION". msgType 2 carries
     * an MQTT topic and payload, msgType 1 a TCP server and payload; any other value is ignored.
     */
    public BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.e("Receeiver ", "+++++++++++++++++++++++++++++++++++++++++++++");
                int msgType = intent.getIntExtra("msgType", 0);
                if (msgType == 2) {
                    String topic = intent.getStringExtra("MQTTTOPIC");
                    String message = intent.getStringExtra("MQTTTDATA");
                    // MQTT broadcasts are acted on only when this device is reached over MQTT. A
                    // TCP device in the same mode receives its data through msgType 1 instead.
                    if (connectionType == 2) {
                        // The "Connection" topic carries client-state markers instead of device
                        // data. Both failure markers turn the status icon red and alert unless
                        // suppressAlerts is set, and the marker is still passed on to
                        // handleReceivedData.
                        if (topic.equals("Connection")) {
                            if (message.equals("$MQTT_disconnect$")) {
                                if (optionsMenu != null) {
                                    MenuItem networkStatus = optionsMenu.findItem(R.id.action_status);
                                    if (networkStatus != null) {
                                        networkStatus.setIcon(R.mipmap.conn_state_red);
                                    }
                                }
                                if (suppressAlerts == false) {
                                    String msg = getResources().getString(R.string.alert_mqtt_disconnect);
                                    showAlert("", msg);
                                }


                            } else if (message.equals("$MQTT_fail$")) {
                                if (optionsMenu != null) {
                                    MenuItem networkStatus = optionsMenu.findItem(R.id.action_status);
                                    if (networkStatus != null) {
                                        networkStatus.setIcon(R.mipmap.conn_state_red);
                                    }
                                }
                                if (suppressAlerts == false) {
                                    String msg = getResources().getString(R.string.alert_mqtt_disconnect);
                                    showAlert("", msg);
                                }
                            }
                            handleReceivedData(message);
                        } else if (topic.equals(mqttTopic + "/status")) {
                            if (message.equals("offline")) {
                                String msg = getResources().getString(R.string.alert_mqtt_offline);
                                showAlert("", msg);
                                handleReceivedData(message);
                            }
                        } else if (topic.equals(mqttTopic)) {
                            handleReceivedData(message);
                        }
                    }

                } else if (msgType == 1) {
                    String server = intent.getStringExtra("TCPIP");
                    String message = intent.getStringExtra("TCPDATA");
                    Log.e("TCP ", "updateUI  ************** " + (message));
                    handleTcpMessage(server, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Fires 15 seconds after a "FIRM#" request when no reply cancelled it. The alert's OK button
     * finishes the activity, so an unanswered request ends the screen.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            String msg = appContext.getResources().getString(R.string.response_not_received);
            showAlert("Timeout", msg);
        }
    };

    /**
     * Starts the progress dialog and timeout only for the firmware query; every other command is
     * sent without either.
     */
    private void requestDeviceInfo(String message) {
        if (message.equals("FIRM#")) {
            progressDialog.setMessage("Getting device information...");
            progressDialog.show();
            // One handler for the screen, so a second request's remove reaches the first timeout.
            if (timeoutHandler == null) timeoutHandler = new Handler();
            // Removing first means a repeated request restarts the 15000 ms window instead of
            // leaving an earlier timeout pending.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, 15000);
        }
    }

    /**
     * Offers the update only when the server version differs from the device's and lists the
     * device's version as upgradable. For example, server "V2" with old versions ["V1"] and device
     * "V1" opens the dialog; device "V0" shows the mode panel instead.
     */
    private void checkForUpdate() {
        Log.e("Check for update", "Called");
        // firmwareInfo is null when no server firmware was stored, which skips straight to the
        // mode panel.
        if (firmwareInfo != null
                && !firmwareInfo.version.equals(currentFirmware)
                && firmwareInfo.oldVersions.contains(currentFirmware)) {
            showOtaDialog(true);
            firmwareUpdatePending = true;
        } else {
            remoteFragment.showModePanel();
        }
    }

    /**
     * Single entry point for all device text, real or replayed. A "FIRM#" reply is consumed here
     * and is never routed to a page. Any other text goes to the fragment of the visible page (0
     * remote, 1 analytics, 2 schedule, 3 special schedule). Every message, including markers, is
     * finally rebroadcast under "RECEIVEDDATA_BROADCAST_ACTION" with the extra "ReceivedData".
     */
    public final void handleReceivedData(String message) {
        // The length check keeps substring from throwing on short texts such as "AD#OK".
        if (message.length() >= 5 && message.substring(0, 5).equals("FIRM#")) {
            // A "FIRM#" text that arrives while no firmware query is pending is dropped: it
            // matches this branch and does nothing.
            if (pendingCommand.equals("FIRM#")) {
                pendingCommand = "";
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                hasDeviceInfo = true;
                otaType = 1;
                // The version is everything after the five-character prefix, so "FIRM#V1.2" gives
                // "V1.2".
                currentFirmware = message.substring(5);
                try {
                    // Wrapped in try because the timeoutHandler is still null when the reply was
                    // replayed from stored details and no request was ever made.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateTabSubtitles();
                // Over TCP the update check may open the dialog straight away. Over MQTT the mode
                // panel is shown and the update is only flagged, because showOtaDialog requires a
                // local connection for uploading.
                if (connectionType == 1) {
                    checkForUpdate();
                } else {
                    remoteFragment.showModePanel();
                    if (firmwareInfo != null
                            && !firmwareInfo.version.equals(currentFirmware)
                            && firmwareInfo.oldVersions.contains(currentFirmware)) {
                        firmwareUpdatePending = true;
                    }
                }
            }
        } else if (viewPager.getCurrentItem() == 0) {
            // Page routing uses the pager's current index, so data that arrives while another page
            // is showing is not delivered to the remote page.
            remoteFragment.handleResponse(message);
        } else if (viewPager.getCurrentItem() == 1) {
            analyticsFragment.onDeviceData(message);
        } else if (viewPager.getCurrentItem() == 2) {
            scheduleFragment.parseSchedules(message);
        } else if (viewPager.getCurrentItem() == 3) {
            specialScheduleFragment.parseSchedules(message);
        }
        // Log data always reaches analytics, even on another page. On page 1 it is therefore
        // delivered twice, once here and once in the routing above.
        if (message.length() >= 5 && message.substring(0, 5).equals("GLOG#")) {
            analyticsFragment.onDeviceData(message);
        }
        // Confirmations of the arm and disarm commands update the shared armed state before
        // analytics redraws it.
        if (message.equals("AD#OK")) {
            armedState = "1";
            analyticsFragment.refreshArmedStatus();
        } else if (message.equals("DD#OK")) {
            armedState = "0";
            analyticsFragment.refreshArmedStatus();
        }
        Intent local = new Intent();
        local.setAction("RECEIVEDDATA_BROADCAST_ACTION");
        local.putExtra("ReceivedData", message);
        sendBroadcast(local);
    }

    /**
     * Handles lines from a TcpClient, tagged with "host:port". Lines from any other server are
     * ignored. With deviceHost "dev" and port 8080, only "dev:8080" passes. Connection markers
     * update the status icon, and everything that passes, markers included, reaches
     * handleReceivedData.
     */
    public final void handleTcpMessage(String server, String message) {
        String remoteAddress = deviceHost + ":" + devicePort;
        if (server.equals(remoteAddress)) {
            // "$Conn$" marks a new connection. With the firmware unknown, the device is queried.
            // Otherwise the stored version is replayed as a fake reply, with pendingCommand set
            // first so handleReceivedData accepts it.
            if (message.equals("$Conn$")) {
                if (optionsMenu != null) {
                    MenuItem networkStatus = optionsMenu.findItem(R.id.action_status);
                    if (networkStatus != null) {
                        networkStatus.setIcon(R.mipmap.conn_state_green);
                    }
                }

                if (!hasDeviceInfo) {
                    sendCommand("FIRM#");
                } else {
                    pendingCommand = "FIRM#";
                    String fakeMessage = "FIRM#" + currentFirmware;
                    handleReceivedData(fakeMessage);
                }
            } else if (message.equals("$fail$")) {
                if (optionsMenu != null) {
                    MenuItem networkStatus = optionsMenu.findItem(R.id.action_status);
                    if (networkStatus != null) {
                        networkStatus.setIcon(R.mipmap.conn_state_red);
                    }
                }
                if (suppressAlerts == false) {
                    String title = "Timeout";
                    String msg = getResources().getString(R.string.alert_fail_network_tcp_connection);
                    showAlert(title, msg);
                }
            } else if (message.equals("$disconnect$")) {
                if (optionsMenu != null) {
                    MenuItem networkStatus = optionsMenu.findItem(R.id.action_status);
                    if (networkStatus != null) {
                        networkStatus.setIcon(R.mipmap.conn_state_red);
                    }
                }
                if (suppressAlerts == false) {
                    String title = "Network Connection Failed";
                    String msg = getResources().getString(R.string.alert_disconnect_network_tcp_connection);
                    showAlert(title, msg);
                }
            }
            handleReceivedData(message);
        }
    }

    /* ====== AES key + IV of the stored firmware files ====== */
    String aesKey = "QmhhdXRpayBHYWRo";
    String aesIv  = "QmhhdXRpayBHYWRo";

    /**
     * Builds the update dialog and works out whether an upload is possible. Each blocking case
     * writes a status and relabels the confirm button "Ok", which then only closes the dialog; the
     * upload runs only when the label was left unchanged. The checks run in order, so a later one
     * overwrites an earlier status. For example, a missing file over MQTT shows the local-network
     * message. autoCheck is true when the dialog opened by itself, and closing it then refreshes
     * the visible page.
     */
    public final void showOtaDialog(boolean autoCheck) {
        otaDialog = new Dialog(this);
        otaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otaDialog.setContentView(R.layout.popup_ota_update);
        otaDialog.setCancelable(false);
        otaDialog.findViewById(R.id.txtTitle);
        otaStatusText = (TextView) otaDialog.findViewById(R.id.txt_Update_Status);
        otaProgressBar = (ProgressBar) otaDialog.findViewById(R.id.pb_OTA_Update);
        otaCancelButton = (Button) otaDialog.findViewById(R.id.txtCancel);
        otaConfirmButton = (Button) otaDialog.findViewById(R.id.txtSave);
        TextView hardwareVersion = (TextView) otaDialog.findViewById(R.id.txtHardwareVersion);
        TextView availableVersion = (TextView) otaDialog.findViewById(R.id.txtAvailableVersion);
        hardwareVersion.setText("Current Version:\n" + currentFirmware);
        // With no firmware from the server, the dialog shows that no file was downloaded.
        availableVersion.setText("New Available Version:\n" + (firmwareInfo == null ? "" : firmwareInfo.version));
        // The downloaded firmware is expected as "<version>.bin" in MainActivity.firmwarePath, so
        // version "V2" gives "V2.bin".
        File file = firmwareInfo == null ? null : new File(MainActivity.firmwarePath, firmwareInfo.version + ".bin");
        if (file == null || !file.exists()) {
            otaStatusText.setVisibility(View.VISIBLE);
            otaStatusText.setTextColor(Color.RED);
            otaStatusText.setText("File not downloaded! Please sync data and try again!");
            otaConfirmButton.setText("Ok");
        }
        // Up to date beats the MQTT case. An equal version shows black text even over MQTT.
        if (firmwareInfo != null && currentFirmware.equals(firmwareInfo.version)) {
            otaStatusText.setVisibility(View.VISIBLE);
            otaStatusText.setTextColor(Color.BLACK);
            otaStatusText.setText("firmware is up to date");
            otaConfirmButton.setText("Ok");
        } else if (connectionType == 2) {
            otaStatusText.setVisibility(View.VISIBLE);
            otaStatusText.setTextColor(Color.RED);
            otaStatusText.setText("You must need a local network connection to update a firmware");
            otaConfirmButton.setText("Ok");
        }
        // The update-only flow (otaType 2) skips the applicability check, so it can upload from
        // any version.
        if (otaType != 2 && firmwareInfo != null && !firmwareInfo.version.equals(currentFirmware)) {
            if (!firmwareInfo.oldVersions.contains(currentFirmware)) {
                otaStatusText.setVisibility(View.VISIBLE);
                otaStatusText.setTextColor(Color.RED);
                otaStatusText.setText("Update not applicable in this version");
                otaConfirmButton.setText("Ok");
            }
        }
        otaCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the update-only flow, closing the dialog also closes the screen, because
                // there is no device page to return to.
                if (otaType == 2) {
                    otaDialog.dismiss();
                    finish();
                } else {
                    if (autoCheck) {
                        if (viewPager.getCurrentItem() == 0) {
                            remoteFragment.showModePanel();
                        }
                        if (viewPager.getCurrentItem() == 1) {
                            analyticsFragment.requestLog();
                        }
                    }
                    otaDialog.dismiss();
                }
            }
        });
        otaConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm label decides the action: "Ok" closes the dialog, any other label
                // starts the upload.
                if (otaConfirmButton.getText().equals("Ok")) {
                    if (otaType == 2) {
                        otaDialog.dismiss();
                        finish();
                    } else {
                        if (autoCheck) {
                            if (viewPager.getCurrentItem() == 0) {
                                remoteFragment.showModePanel();
                            }
                            if (viewPager.getCurrentItem() == 1) {
                                analyticsFragment.requestLog();
                            }
                        }
                        otaDialog.dismiss();
                    }
                } else {
                    // The process is bound to Wi-Fi before the HTTP request, so the request goes
                    // over the network that reaches the device.
                    final Device_Live_stat_Activity activity = Device_Live_stat_Activity.this;
                    activity.registerNetworkCallback();
                    try {
                        activity.otaProgressBar.setVisibility(View.VISIBLE);
                        activity.otaStatusText.setVisibility(View.VISIBLE);
                        activity.otaStatusText.setTextColor(Color.BLACK);
                        activity.otaStatusText.setText("Please wait...");
                        activity.otaConfirmButton.setEnabled(false);
                        activity.otaCancelButton.setEnabled(false);
                        // Ask the device for its encoded upload path, then start the upload
                        StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, activity.baseUrl + "u/p/d/a/t/e",
                            new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        activity.firmwareUrl = activity.baseUrl + HexBinaryCodec.hexToBinary(HexBinaryCodec.swapChars(HexBinaryCodec.binaryToHex(response)));
                                        activity.new FirmwareUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    activity.otaStatusText.setTextColor(Color.RED);
                                    activity.otaStatusText.setText("Failed to Update! Path Not Found!");
                                    activity.otaStatusText.setVisibility(View.VISIBLE);
                                    activity.otaProgressBar.setVisibility(View.GONE);
                                    activity.otaConfirmButton.setEnabled(true);
                                    activity.otaCancelButton.setEnabled(true);
                                }
                            }
                        );
                        // 5000 ms timeout, one retry and the default backoff multiplier.
                        getRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 1, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // A new request queue is created for each upload attempt.
                        com.android.volley.toolbox.Volley.newRequestQueue(activity).add(getRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        otaDialog.show();
    }

    @Override
    public final void onMessage(final String... message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("Data Received Main", message[0] + " " + message[1]);
                handleTcpMessage(message[0], message[1]);
            }
        });
    }

    /**
     * Shows a 30-second countdown and then finishes the activity, so the user returns to reconnect
     * after the device reboots. Whole seconds come from integer division, so a tick with 12400 ms
     * left shows "12 sec".
     */
    public final void showProgressMessage(final String displayMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(displayMessage + "\n\nPlease wait for 30 sec...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                new CountDownTimer(30000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        long secondsLeft = millisUntilFinished / 1000;
                        progressDialog.setMessage(displayMessage + "\n\nPlease wait for " + secondsLeft + " sec...");
                    }

                    // The dismiss is wrapped in try and runs before finish, so a dialog whose
                    // window is already gone cannot stop the screen from closing.
                    public void onFinish() {
                        Log.e("Dismiss", "Progress");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                        finish();
                    }
                }.start();
            }
        });
    }

    /**
     * Uses one shared dialog. It is built only when none exists, so a second call while one is
     * pending keeps the first title and message. The OK button finishes the activity and clears
     * the field. The dialog is shown only if it is not already showing and the activity is not
     * finishing. Exceptions, such as a failure to show, are printed.
     */
    public final void showAlert(String title, String mess) {
        try {
            if (alertDialog == null) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(title);
                builder.setMessage(mess);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        alertDialog = null;
                    }
                });
                alertDialog = builder.create();
            }
            if (!alertDialog.isShowing()) {
                if (!((Activity) appContext).isFinishing()) {
                    Log.d("alert", "Not Showing");
                    alertDialog.show();
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Records the command as pending before sending, so the reply can be matched. TCP uses the
     * shared client and MQTT publishes to mqttPublishTopic. Any other connectionType only records
     * the command. When not connected, the alert shown finishes the screen on OK.
     */
    public final void sendCommand(String command) {
        pendingCommand = command;
        if (connectionType == 1) {
            if (tcpClient != null && tcpClient.isConnected()) {
                tcpClient.send(command);
                requestDeviceInfo(command);
            } else {
                showAlert("", getResources().getString(R.string.alert_not_connected_with_device));
            }
        } else if (connectionType == 2) {
            if (mqttService != null && mqttService.isConnected()) {
                publishMqtt(command, mqttPublishTopic);
                requestDeviceInfo(command);
            } else {
                showAlert("", getResources().getString(R.string.alert_not_connected_with_device));
            }
        }
    }

    /**
     * Publishes the UTF-8 bytes of the command with QoS 0, so delivery is at most once and has no
     * acknowledgement. When the client is missing or disconnected the call does nothing.
     */
    public final void publishMqtt(String command, final String topic) {
        if (mqttService != null && mqttService.isConnected()) {
            try {
                byte[] payload = command.getBytes("UTF-8");
                MqttMessage message = new MqttMessage(payload);
                message.setQos(0);
                mqttService.publish(topic, message);
                Log.e("MQTT published ", topic + " " + command);
            } catch (MqttException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * YES tears the screen down much as onDestroy does, then finishes; NO only closes the dialog.
     */
    public final void showExitDialog() {
        Log.d("Exit Dialog", "Called");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to Exit?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                isVisible = false;
                hasDeviceInfo = false;
                try {
                    // unregisterNetworkCallback already catches its own exceptions; this catch
                    // covers IllegalArgumentException from the system if the callback was never
                    // registered.
                    unregisterNetworkCallback();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (timeoutHandler != null)
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                if (refreshHandler != null)
                    refreshHandler.removeCallbacks(analyticsFragment.tickRunnable);
                // Only connectionMode 1 disconnects, because only there does this screen create
                // the client. In mode 2 the connection belongs to MainActivity and stays open.
                if (connectionMode == 1 && tcpClient != null) {
                    tcpClient.disconnect();
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * On Lollipop and later, asks for Wi-Fi networks and binds the whole process to one when it
     * becomes available. Later sockets and HTTP requests of the app then use that network instead
     * of the system default. Called in onCreate and again when an upload starts.
     */
    public final void registerNetworkCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The callback of an earlier call is replaced, so it is unregistered first.
            if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = builder.build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    /**
     * Removes the process binding first, so traffic returns to the default network, then drops the
     * callback and clears it so a later register starts fresh. Errors are printed rather than
     * thrown, because this also runs from onDestroy.
     */
    public final void unregisterNetworkCallback() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (connectivityManager != null && networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts the mode name on the toolbar and resets the tab subtitles: tab 0 empty, tabs 2 and 3
     * "Max:50", tab 1 left as it is. Depends on the custom tab views set in onCreate, since
     * getCustomView would otherwise return null. Runs on resume and after each firmware reply.
     */
    public final void updateTabSubtitles() {
        String modeName = "";
        if (deviceMode.equals("R")) {
            modeName = getResources().getString(R.string.devicemode_relay_title);
        } else if (deviceMode.equals("I")) {
            modeName = getResources().getString(R.string.devicemode_ir_title);
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View tabView = tab.getCustomView();
                TextView txtSubtitle = (TextView) tabView.findViewById(R.id.tab_subtitle);
                if (i == 0) {
                    txtSubtitle.setText("");
                }
                if (i == 0) {
                    txtSubtitle.setText("");
                } else if (i == 2 || i == 3) {
                    txtSubtitle.setText("Max:50");
                }
            }
        }
        toolbar.setSubtitle(modeName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("DeviceLiveStae", "on Activity Result called" + String.valueOf(requestCode));
        for (android.support.v4.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    Log.e("on Activity Result", "OTA");
                    if (data.getStringExtra("result").equals("OK")) {
                        if (viewPager.getCurrentItem() == 0) {
                            remoteFragment.showModePanel();
                        }
                        if (viewPager.getCurrentItem() == 1) {
                            analyticsFragment.requestLog();
                        }
                    } else if (data.getStringExtra("result").equals("Reboot")) {
                        showProgressMessage("Firmware_Details update successfully!\n\nNow Device is Rebooting...");
                    } else if (data.getStringExtra("result").equals("cancel")) {
                        if (viewPager.getCurrentItem() == 0) {
                            remoteFragment.showModePanel();
                        }
                        if (viewPager.getCurrentItem() == 1) {
                            analyticsFragment.requestLog();
                        }
                    }
                }
                break;
            }
            case 2: {
                Log.e("on Activity Result", "Device Add");
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (result.equals("OK")) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("result", "OK");
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("Backpress", "called");
        if (viewPager.getCurrentItem() == 0) {
            showExitDialog();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_live_state);
        armedState = "1";
        suppressAlerts = false;
        // Applies the "KeepScreenON" preference. The flag is cleared when it is off, so the window
        // does not keep an old setting.
        if (PrefsStore.getBoolean(this, "KeepScreenON", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Gson returns null for a null JSON string, so firmwareInfo stays null when no server
        // firmware was stored. The update checks elsewhere test for that.
        String availableFirmware = PrefsStore.getString(this, "User_Firmware", null);
        firmwareInfo = gson.fromJson(availableFirmware, Version.class);
        appContext = this;
        isVisible = true;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent intent = getIntent();
        if (intent != null) {
            otaType = intent.getIntExtra("DeviceOTAType", 0);
            connectionMode = intent.getIntExtra("DeviceConnectionMode", 0);
            // Update-only flow. The host comes from Constants, and "DeviceDetails" holds just the
            // current version string instead of JSON.
            if (otaType == 2) {
                deviceHost = Constants.deviceAddress();
                currentFirmware = intent.getStringExtra("DeviceDetails");
            } else if (connectionMode == 1) {
                String deviceRecord = intent.getStringExtra("DeviceDetails");
                deviceInfo = gson.fromJson(deviceRecord, DeviceInfo.class);
                deviceMode = deviceInfo.mode;
                Log.e("Device mode", deviceMode);
                deviceName = deviceInfo.apSsid;
                staMac = deviceInfo.staMac;
                chipId = deviceInfo.chipId;
                connectionType = deviceInfo.connectionType;
                hasDeviceInfo = true;
                currentFirmware = deviceInfo.firmware;
                deviceHost = deviceInfo.ip;
                // parseInt throws NumberFormatException for a non-numeric port, which would stop
                // onCreate.
                devicePort = Integer.parseInt(deviceInfo.port);
            } else if (connectionMode == 2) {
                String deviceRecord = intent.getStringExtra("DeviceDetails");

                deviceInfo = gson.fromJson(deviceRecord, DeviceInfo.class);

                deviceMode = deviceInfo.mode;
                deviceName = deviceInfo.getDisplayName();
                staMac = deviceInfo.staMac;
                chipId = deviceInfo.chipId;
                connectionType = deviceInfo.connectionType;
                storedItems = deviceInfo.loadDetail;
                armedState = deviceInfo.armedState;
                hasDeviceInfo = (deviceInfo.infoState == 2);
                currentFirmware = deviceInfo.firmware;
                Log.e("Connection type", "" + connectionType);
                if (connectionType == 1) {
                    deviceHost = deviceInfo.ip;
                    devicePort = Integer.parseInt(deviceInfo.port);
                    // Reuses the connection MainActivity keeps under the "host:port" key, instead
                    // of opening a new one.
                    tcpClient = MainActivity.findConnection(deviceHost + ":" + deviceInfo.port);
                } else {
                    // The device's pubTopic is what this screen listens on, and its subTopic is
                    // where commands go.
                    mqttTopic = deviceInfo.pubTopic;
                    mqttPublishTopic = deviceInfo.subTopic;
                    mqttService = MainActivity.mqttClient;
                }
                // Only this mode receives data by broadcast. onDestroy unregisters unconditionally
                // inside a try, which absorbs the error in the other modes.
                registerReceiver(dataReceiver, new IntentFilter("MainActivity_BROADCAST_ACTION"));
            }
        } else {
            Toast.makeText(getApplicationContext(), "No data found", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Rebuilt from deviceHost now that the intent is parsed, replacing the field's initial
        // value.
        baseUrl = "http://" + deviceHost + "/";
        toolbar.setTitle(deviceName);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        registerNetworkCallback();
        // The back key on the progress dialog opens the exit prompt instead of dismissing it.
        progressDialog = new ProgressDialog(this) {
            @Override
            public void onBackPressed() {
                showExitDialog();
            }
        };
        progressDialog.setCancelable(false);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Custom views are installed here because updateTabSubtitles later looks up their subtitle
        // fields.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View tabView = pagerAdapter.getTabView(i);
                tab.setCustomView(tabView);
            }
        }
        // Cleared first because the list is static and survives into the next instance, which
        // would otherwise duplicate every entry. Temperature entries use id = degrees − 13, so
        // "Temp 24˙C" is id 11.
        commandList.clear();
        commandList.add(new SettingItem(1, "AC On", ""));
        commandList.add(new SettingItem(2, "AC Off", ""));
        commandList.add(new SettingItem(3, "Temp 16˙C", "16˙C"));
        commandList.add(new SettingItem(4, "Temp 17˙C", "17˙C"));
        commandList.add(new SettingItem(5, "Temp 18˙C", "18˙C"));
        commandList.add(new SettingItem(6, "Temp 19˙C", "19˙C"));
        commandList.add(new SettingItem(7, "Temp 20˙C", "20˙C"));
        commandList.add(new SettingItem(8, "Temp 21˙C", "21˙C"));
        commandList.add(new SettingItem(9, "Temp 22˙C", "22˙C"));
        commandList.add(new SettingItem(10, "Temp 23˙C", "23˙C"));
        commandList.add(new SettingItem(11, "Temp 24˙C", "24˙C"));
        commandList.add(new SettingItem(12, "Temp 25˙C", "25˙C"));
        commandList.add(new SettingItem(13, "Temp 26˙C", "26˙C"));
        commandList.add(new SettingItem(14, "Temp 27˙C", "27˙C"));
        commandList.add(new SettingItem(15, "Temp 28˙C", "28˙C"));
        commandList.add(new SettingItem(16, "Temp 29˙C", "29˙C"));
        commandList.add(new SettingItem(17, "Temp 30˙C", "30˙C"));
        commandList.add(new SettingItem(18, "Temp 31˙C", "31˙C"));
        commandList.add(new SettingItem(19, "Temp 32˙C", "32˙C"));
        commandList.add(new SettingItem(20, "Fan Speed Auto", ""));
        commandList.add(new SettingItem(21, "Fan Speed High", ""));
        commandList.add(new SettingItem(22, "Fan Speed Normal", ""));
        commandList.add(new SettingItem(23, "Fan Speed Low", ""));
        commandList.add(new SettingItem(24, "Swing On", ""));
        commandList.add(new SettingItem(25, "Swing Off", ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        if (connectionMode == 1) {
            if (otaType == 1) {
                // A new client with this activity as listener. Its "$Conn$" marker, via onMessage
                // and handleTcpMessage, triggers the firmware query or the replay.
                tcpClient = new TcpClient(deviceHost, devicePort, this);
                tcpClient.connect();
                progressDialog.setMessage("Connecting with device...");
                progressDialog.show();
            } else if (otaType == 2 && firmwareInfo == null) {
                // No firmware from the server: the update-only device takes the one in the app's assets
                Intent i = new Intent(this, OTA_Update_Dialog.class);
                // Request code 1 brings the outcome back to the first case of onActivityResult.
                i.putExtra("File", "V1.0.bin");
                i.putExtra("Version", currentFirmware);
                i.putExtra("auto", true);
                i.putExtra("Folder", "Firmware");
                i.putExtra("connIP", deviceHost);
                startActivityForResult(i, 1);
            } else if (otaType == 2) {
                showOtaDialog(true);
            }
        } else if (connectionMode == 2) {
            // The initial icon is green over TCP and orange over MQTT. An MQTT failure marker
            // later turns it red.
            if (connectionType == 1) {
                if (menu != null) {
                    MenuItem networkStatus = menu.findItem(R.id.action_status);
                    if (networkStatus != null) {
                        networkStatus.setIcon(R.mipmap.conn_state_green);
                    }
                }
            } else {
                if (menu != null) {
                    MenuItem networkStatus = menu.findItem(R.id.action_status);
                    if (networkStatus != null) {
                        networkStatus.setIcon(R.mipmap.conn_state_orange);
                    }
                }
            }
            // Same as the "$Conn$" handling: query unknown firmware, or replay the stored version
            // with pendingCommand set so it is accepted.
            if (!hasDeviceInfo) {
                sendCommand("FIRM#");
            } else {
                pendingCommand = "FIRM#";
                String fakeMessage = "FIRM#" + currentFirmware;
                handleReceivedData(fakeMessage);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkCallback();
        try {
            if (dataReceiver != null) {
                unregisterReceiver(dataReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        storedItems = null;
        isVisible = false;
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
        if (connectionMode == 1 && tcpClient != null) {
            tcpClient.disconnect();
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }

        if (id == R.id.action_History) {
            Intent i = new Intent(this, Device_History_Activity.class);
            i.putExtra("ConnectionType", connectionType);
            startActivity(i);
        }

        if (id == R.id.action_settings) {
            Intent i = new Intent(this, Setting_page_activity.class);
            i.putExtra("ConnectionType", connectionType);
            startActivity(i);
        }

        if (id == R.id.action_Update) {
            showOtaDialog(false);
        }

        if (id == R.id.action_refresh) {
            if (viewPager.getCurrentItem() == 0) {
                remoteFragment.showModePanel();
            }
            if (viewPager.getCurrentItem() == 1) {
                analyticsFragment.requestLog();
            } else if (viewPager.getCurrentItem() == 2) {
                scheduleFragment.requestSchedules();
            } else if (viewPager.getCurrentItem() == 3) {
                specialScheduleFragment.requestSchedules();
            }
        }
        if (id == R.id.action_about) {
            Intent i = new Intent(this, AboutActivity.class);
            i.putExtra("Connected", "OK");
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so shared code can tell the screen is not in the foreground.
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Reapplies subtitles, since deviceMode is static and may have changed while the screen
        // was paused.
        updateTabSubtitles();
    }

    /**
     * The order of addFragment fixes the page indices 0 to 3 that routing, refresh and back
     * navigation rely on. The fields keep these exact instances, so replies go to the fragments
     * the adapter shows. An offscreen limit of 2 keeps up to two pages on each side of the current
     * one alive.
     */
    private void setupViewPager(ViewPager viewPager) {
        Log.d("Viewpager", "Setup done");
        remoteFragment = new RemoteControlFragment();
        analyticsFragment = new AnalyticsFragment();
        scheduleFragment = new ScheduleFragment();
        specialScheduleFragment = new SpecialScheduleFragment();
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(remoteFragment, "Remote");
        pagerAdapter.addFragment(analyticsFragment, "Analytics");
        pagerAdapter.addFragment(scheduleFragment, "Schedule");
        pagerAdapter.addFragment(specialScheduleFragment, "Special Schedule");
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
    }

    /* Decrypts the stored firmware file and uploads it to the device,
     * reporting the progress in the OTA dialog. */
    public final class FirmwareUploadTask extends AsyncTask {

        /**
         * Creates the uploader aimed at firmwareUrl, with a listener that republishes its status
         * strings. It reads the whole stored file into memory, decrypts it and streams the plain
         * bytes to the device. The result is always null.
         */
        private HttpFileUploader uploadFirmware() {
            otaUploader = new HttpFileUploader(
                    new HttpFileUploader.ProgressListener() {
                        @Override
                        public void onProgress(String string) {
                            publishProgress(new String[]{string});
                        }
                    }, firmwareUrl, "my file title", "my file description");
            try {
                // Same "<version>.bin" file that showOtaDialog checked for, so firmwareInfo is
                // non-null on this path.
                File file = new File(MainActivity.firmwarePath, firmwareInfo.version + ".bin");
                Log.e("File size E", "" + file.length());
                byte[] fileArray = new byte[(int) file.length()];
                Log.e("File size E", "" + fileArray.length);
                FileInputStream fis = new FileInputStream(file);
                fis.read(fileArray);
                fis.close();

                // A null result from decryptFirmware throws on the length read below and ends in
                // the catch, which reports the failure.
                byte[] decrypted = decryptFirmware(aesKey, aesIv, fileArray);
                Log.e("File Size decoded", "" + decrypted.length);

                ByteArrayInputStream bis = new ByteArrayInputStream(decrypted);
                // The uploader reports its states, such as "Start", "File Sent!" and "Update
                // Success", through the listener above.
                otaUploader.uploadStream(bis);
            } catch (Exception e) {
                e.printStackTrace();
                // A file that cannot be read or decrypted fails the update in the dialog.
                publishProgress(new String[]{"Update Failed"});
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return uploadFirmware();
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            final String message = (String) values[0];
            Log.d("Async", message);
            if (message.equals("Start")) {
                otaProgressBar.setVisibility(View.VISIBLE);
                otaStatusText.setVisibility(View.VISIBLE);
                otaStatusText.setTextColor(Color.BLACK);
                otaStatusText.setText("Uploading...");
                otaConfirmButton.setEnabled(false);
                otaCancelButton.setEnabled(false);
            } else if (message.length() > 9 && message.substring(0, 9).equals("Uploading")) {
                otaStatusText.setText(message);
            } else if (message.equals("Update Success")) {
                otaProgressBar.setVisibility(View.GONE);
                otaStatusText.setTextColor(Color.GREEN);
                otaStatusText.setText("Firmware Successfully Updated, Now device is rebooting please connect again!");
                otaStatusText.setVisibility(View.VISIBLE);
                otaConfirmButton.setText("OK");
                otaConfirmButton.setEnabled(true);
                otaCancelButton.setEnabled(true);
                // Set before the client is disconnected and the device reboots, so the failure and
                // disconnect markers handled in handleTcpMessage and dataReceiver show no alert.
                suppressAlerts = true;
                if (otaDialog.isShowing()) {
                    otaDialog.dismiss();
                }
                if (tcpClient != null) tcpClient.disconnect();
                // The countdown ends by finishing the activity, so the user reconnects to the
                // rebooted device from the previous screen.
                showProgressMessage("Firmware update successfully!\n\nNow Device is Rebooting...");
            } else if (message.equals("Update Failed")) {
                otaProgressBar.setVisibility(View.GONE);
                otaStatusText.setTextColor(Color.RED);
                otaStatusText.setText("Update failed! Please try again!");
                otaStatusText.setVisibility(View.VISIBLE);
                otaConfirmButton.setEnabled(true);
                otaCancelButton.setEnabled(true);
            } else if (message.equals("File Sent!")) {
                // The file is out, but success is only reported after the uploader's next status.
                otaStatusText.setText("Waiting for device response...");
            } else {
                otaProgressBar.setVisibility(View.GONE);
                otaStatusText.setTextColor(Color.RED);
                otaStatusText.setText(message);
                otaStatusText.setVisibility(View.VISIBLE);
                otaConfirmButton.setEnabled(true);
                otaCancelButton.setEnabled(true);
            }
        }
    }

    /**
     * Holds pages and titles in two parallel lists, so index i of one belongs to index i of the
     * other. addFragment is the only writer and keeps them aligned.
     */
    final class FragmentAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList();
        final List<String> titles = new ArrayList();

        FragmentAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final android.support.v4.app.Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public final int getCount() {
            return this.fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }

        final void addFragment(android.support.v4.app.Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        // Builds the custom tab view with title and subtitle
        View getTabView(int position) {
            // Position 1 keeps the subtitle defined in the tab layout, since neither branch below
            // sets it.
            View tabView = LayoutInflater.from(Device_Live_stat_Activity.this).inflate(R.layout.tab_layout, null);
            ((TextView) tabView.findViewById(R.id.tab_title)).setText(this.titles.get(position));
            TextView txtSubtitle = (TextView) tabView.findViewById(R.id.tab_subtitle);
            if (position == 0) {
                txtSubtitle.setText("");
            }
            if (position == 0) {
                txtSubtitle.setText("");
            } else if (position == 2 || position == 3) {
                txtSubtitle.setText("Max:50");
            }
            return tabView;
        }
    }
}
