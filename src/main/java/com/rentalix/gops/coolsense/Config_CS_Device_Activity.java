/*
 * Configures a CoolSense device over its local Wi-Fi link, then stores the result as a pending
 * device. onCreate loads the MQTT broker details from preferences, binds the process to Wi-Fi, and
 * fetches /getStat from the device to prefill the form and record its MAC, chip id and mode.
 * Submit validates the form. If the chosen mode differs from the device's, a TCP command goes out
 * first, and the broadcast reply "CSCH#OK" resumes the flow. getCsDeviceStatus re-checks the
 * device's identity, sends /SET, checks the echoed settings, saves a DeviceInfo and closes after a
 * countdown.
 */
package com.rentalix.gops.coolsense;

import android.app.Activity;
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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.model.MqttConfig;
import com.rentalix.gops.coolsense.tcp.TcpClient;
import com.rentalix.gops.coolsense.util.Constants;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config_CS_Device_Activity extends AppCompatActivity {

    /**
     * Main-thread handler used only to schedule and cancel timeoutRunnable after a TCP command is
     * sent.
     */
    Handler handler = new Handler();
    Button btnSubmit;
    EditText edtSSID, edtPassword, edtSTAMAC, edtDeviceName;
    RadioGroup radioGroupDeviceMode;
    /**
     * Values reported by the device's first /getStat reply. staMac and chipId later prove that the
     * same device still answers, and deviceMode holds the device's current mode letter.
     */
    String apSsid, chipId, staMac, deviceMode;
    /**
     * Default device address for a first setup; onCreate replaces it with the TCP_IP extra when
     * the screen is opened for reconfiguration.
     */
    String deviceIp = Constants.deviceAddress();
    int devicePort = 8080;
    /**
     * Shared connection taken from Device_Live_stat_Activity in onCreate; sendRequest only uses it
     * when it is non-null and connected.
     */
    TcpClient deviceConnection;
    String statusUrl;
    ProgressDialog progressDialog;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Broker settings parsed from the stored MqttConfig; they are sent to the device in /SET and
     * must be echoed back unchanged.
     */
    String brokerHost, brokerPort, mqttUsername, mqttPassword;
    Gson gson = new Gson();
    ArrayList<DeviceInfo> pendingDevices = new ArrayList<>();
    /**
     * configSaved becomes true only after a verified /SET has been stored; from then on most
     * connection-failure broadcasts no longer raise alerts, so the closing countdown is not
     * interrupted.
     */
    boolean isReconfig, configSaved = false;
    String sessionKey, userId, userTypeId, userSecretKey;

    /**
     * Fires 15 seconds after sendRequest unless a recognised broadcast cancels it first; it hides
     * the progress dialog and reports that no reply arrived, and any exception here is only
     * logged.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Config_CS_Device_Activity.this, "Timeout!", getResources().getString(R.string.response_not_received));
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * Releases the Wi-Fi binding and the receiver before finishing, so back navigation does not
     * leave the whole process tied to the device network.
     */
    @Override
    public void onBackPressed() {
        releaseNetworkBinding();
        unregisterDataReceiver();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_cs_device);
        // Throws NullPointerException if the layout's theme provides no action bar; the up arrow
        // it enables is handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // The screen-on flag is both added and cleared explicitly, so the window always matches
        // the stored preference, which defaults to false.
        boolean keepScreenON = PrefsStore.getBoolean(this, "KeepScreenON", false);
        if (keepScreenON) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        deviceConnection = Device_Live_stat_Activity.tcpClient;
        sessionKey = PrefsStore.getString(this, "key", null);
        userId = PrefsStore.getString(this, "uid", null);
        userTypeId = PrefsStore.getString(this, "utypeid", null);
        userSecretKey = PrefsStore.getString(this, "User_SecretKey", null);

        // On API 21 and later, the callback binds every socket of the process to the first Wi-Fi
        // network reported available. HTTP to the device then avoids mobile data, which would have
        // no route to the device's local address.
        connectivityManager = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            // bind the process to the Wi-Fi network once it becomes available
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // API 23 introduced bindProcessToNetwork; API 21–22 use the older static
                    // setProcessDefaultNetwork for the same effect.
                    if (Build.VERSION.SDK_INT >= 23) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }

        progressDialog = new ProgressDialog(this);
        // Non-cancelable so the user cannot dismiss the dialog while a device request is in
        // flight; dismissProgress and the error paths close it.
        progressDialog.setCancelable(false);
        String serverDetails = PrefsStore.getString(this, "Entity_HardwareserverDetails", null);
        // Gson returns null for a missing preference, which sends the flow to the "MQTT Server
        // Details not found" alert, and that alert's OK closes the screen.
        MqttConfig serverDetails_data = gson.fromJson(serverDetails, MqttConfig.class);

        Intent configIntent = getIntent();
        isReconfig = configIntent.getBooleanExtra("isReconfig", false);
        if (isReconfig) {
            deviceIp = configIntent.getStringExtra("TCP_IP");
        }

        // Both the prefill request and the identity check in getCsDeviceStatus query this same
        // URL, so it must be built after deviceIp is final.
        statusUrl = "http://" + deviceIp + "/getStat";
        if (serverDetails_data != null) {
            brokerHost = serverDetails_data.broker;
            brokerPort = serverDetails_data.port;
            mqttUsername = serverDetails_data.username;
            mqttPassword = serverDetails_data.password;
            btnSubmit = (Button) findViewById(R.id.btnSubmit);
            edtSSID = (EditText) findViewById(R.id.edtSSID);
            edtPassword = (EditText) findViewById(R.id.edtPassword);
            edtSTAMAC = (EditText) findViewById(R.id.edtSTAMAC);
            edtDeviceName = (EditText) findViewById(R.id.edtDeviceName);
            radioGroupDeviceMode = (RadioGroup) findViewById(R.id.radioGroupDeviceMode);

            // The MAC field is display-only; it shows "MAC (chip id)" from the device and is never
            // read back.
            edtSTAMAC.setEnabled(false);
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: device name, then a selected mode, then a non-empty
                    // SSID. The first failure shows a snackbar and stops; the Wi-Fi password may
                    // be empty.
                    String ssid = edtSSID.getText().toString();
                    String password = edtPassword.getText().toString();

                    if (edtDeviceName.getText().length() > 0) {
                        if (radioGroupDeviceMode.getCheckedRadioButtonId() != -1) {
                            if (ssid.length() > 0) {
                                int selectedId = radioGroupDeviceMode.getCheckedRadioButtonId();
                                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                                CharSequence deviceModeTxt = radioButton.getText();
                                // Only the button whose label equals devicemode_ir_title maps to
                                // "I"; any other checked button maps to "R". The local variable
                                // shadows the field, so the next line qualifies the field to
                                // compare against the device's reported mode.
                                String deviceMode = deviceModeTxt.equals(getResources().getString(R.string.devicemode_ir_title)) ? "I" : "R";
                                if (deviceMode.equals(Config_CS_Device_Activity.this.deviceMode)) {
                                    // Same mode as the device: go straight to verification and
                                    // /SET, with no TCP command.
                                    getCsDeviceStatus();
                                } else {
                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Config_CS_Device_Activity.this);
                                    builder.setTitle("Alert");
                                    builder.setMessage(getResources().getString(R.string.strChangeDeviceModeConfirmation));
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A mode change first sends the session command over
                                            // TCP; the device's "CSCH#OK" broadcast later calls
                                            // getCsDeviceStatus, and "No" does nothing.
                                            sendRequest(Constants.sessionPrefix);
                                        }
                                    });
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.show();
                                }
                            } else {
                                UiMessages.showSnackbar(getApplicationContext(), edtSSID, "Must Enter SSID");
                            }
                        } else {
                            //not selected any radio button
                            UiMessages.showSnackbar(getApplicationContext(), radioGroupDeviceMode, "Please select a Device Mode");
                        }
                    } else {
                        //device name length is 0
                        UiMessages.showSnackbar(getApplicationContext(), edtSSID, "Must Enter Device Name");
                    }
                }
            });
            try {
                // The prefill request starts right away and fills the form asynchronously; until
                // it succeeds, staMac, chipId and deviceMode stay null.
                progressDialog.setMessage("Retrieving device information...");
                progressDialog.show();
                Request request = new StringRequest(Request.Method.GET, statusUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                dismissProgress();
                                try {
                                    Log.d("Config_CS_Device_Activity", "version response received");
                                    Log.d("tag", "version response received");

                                    // Any missing key or a non-numeric PORT throws into the catch,
                                    // which shows a closing alert. Fields assigned before the
                                    // failing key keep their values.
                                    JSONObject resp_data = new JSONObject(response);
                                    String r_sta_ssid = resp_data.getString("STASSID");
                                    String r_sta_password = resp_data.getString("STAPASS");
                                    String r_tcp_port = resp_data.getString("PORT");
                                    apSsid = resp_data.getString("APSSID");
                                    devicePort = Integer.parseInt(r_tcp_port);
                                    String hostname = resp_data.getString("HOSTNAME");
                                    chipId = resp_data.getString("CHIPID");
                                    staMac = resp_data.getString("STAMAC");
                                    String firmware = resp_data.getString("FIRMWARE");
                                    deviceMode = resp_data.getString("DM");

                                    edtSSID.setText(r_sta_ssid);
                                    edtPassword.setText(r_sta_password);
                                    edtSTAMAC.setText(staMac+" ("+chipId+")");
                                    // Mode "I" checks the first radio button and "R" the second;
                                    // any other value leaves none checked, and submit then stops
                                    // at "Please select a Device Mode".
                                    if (deviceMode.equals("I"))
                                        ((RadioButton)radioGroupDeviceMode.getChildAt(0)).setChecked(true);
                                    else if (deviceMode.equals("R"))
                                        ((RadioButton)radioGroupDeviceMode.getChildAt(1)).setChecked(true);
                                } catch (Exception wfEx) {
                                    wfEx.printStackTrace();
                                    showAlert("", "Device information not received\n\nPlease try again!");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgress();
                                showAlert("", "Device information not received\n\nPlease try again!");
                            }
                        }
                );
                // 15-second timeout with one retry; Volley's default backoff multiplier of 1
                // doubles the timeout, so the retry waits 30 s and a dead device is reported after
                // about 45 s.
                request.setRetryPolicy(new DefaultRetryPolicy(15000,
                        1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // A request queue is created for each request; responses arrive on the main
                // thread, so the listeners can touch views directly.
                Volley.newRequestQueue(Config_CS_Device_Activity.this).add(request);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            showAlert("MQTT Server Details not found", "So you can not config a device without missing details");
        }
        // The receiver is registered even when the broker details are missing; both onBackPressed
        // and onDestroy unregister it.
        registerReceiver(dataReceiver, new IntentFilter("RECEIVEDDATA_BROADCAST_ACTION"));
    }

    /**
     * Re-queries /getStat and continues only if the same MAC and chip id answer. It builds the
     * /SET query from the form and broker settings, sends it, and checks that the device echoes
     * every value back. It then saves the device to the pending list and finishes with RESULT_OK
     * after a 30-second countdown. Every failure ends in a closing alert, except a parse error in
     * the /SET reply.
     */
    private void getCsDeviceStatus() {
        try {
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
            Request request = new StringRequest(Request.Method.GET, statusUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                dismissProgress();
                                JSONObject resp_data = new JSONObject(response);
                                String r_stamac = resp_data.getString("STAMAC");
                                String r_chipid = resp_data.getString("CHIPID");
                                // Comparing with the values from the first fetch detects that the
                                // phone has meanwhile joined a different device's access point.
                                // The message then depends on whether this is a reconfiguration.
                                if (r_stamac.equals(staMac) && r_chipid.equals(chipId)) {
                                    String ssid = edtSSID.getText().toString();
                                    String password = edtPassword.getText().toString();

                                    // topic id: chip id followed by the MAC without colons
                                    String mid = chipId + staMac.replaceAll(":", "");
                                    if (mid.length() <= 23) {
                                        // The topics become "CS/PUB/" or "CS/SUB/" plus mid; the
                                        // device must echo them exactly, as checked in the /SET
                                        // response.
                                        String pub_topic = "CS/PUB/".concat(String.valueOf(mid));
                                        String sub_topic = "CS/SUB/".concat(String.valueOf(mid));

                                        int selectedId = radioGroupDeviceMode.getCheckedRadioButtonId();
                                        RadioButton radioButton = (RadioButton) findViewById(selectedId);
                                        CharSequence deviceModeTxt = radioButton.getText();
                                        // Mode is re-read from the radio group because the user
                                        // may have confirmed a change that differs from the
                                        // device's stored mode.
                                        String deviceMode = deviceModeTxt.equals(getResources().getString(R.string.devicemode_ir_title)) ? "I" : "R";

                                        try {
                                            // Each value is form-encoded so characters like
                                            // spaces, & or = cannot break the query string; for
                                            // example, a space becomes "+".
                                            String encodedSsid = URLEncoder.encode(ssid, "utf-8");
                                            String encodedPassword = URLEncoder.encode(password, "utf-8");
                                            String port = "8080";
                                            port = URLEncoder.encode(port, "utf-8");
                                            String host = brokerHost;
                                            host = URLEncoder.encode(host, "utf-8");
                                            String brokerPort1 = brokerPort;
                                            brokerPort1 = URLEncoder.encode(brokerPort1, "utf-8");
                                            String encodedPubTopic = URLEncoder.encode(pub_topic, "utf-8");
                                            String encodedSubTopic = URLEncoder.encode(sub_topic, "utf-8");
                                            String mqu = mqttUsername;
                                            mqu = URLEncoder.encode(mqu, "utf-8");
                                            String mqp = mqttPassword;
                                            mqp = URLEncoder.encode(mqp, "utf-8");

                                            // When the password is empty the parameter is sent as
                                            // a bare "&STApass" with no "=", otherwise as
                                            // "&STApass=<encoded>".
                                            String staPass = "&STApass";
                                            if (password.length() > 0)  {
                                                staPass = staPass.concat("=" + encodedPassword);
                                            }

                                            String postUrl = "http://" + deviceIp + "/SET";
                                            // The query carries STA credentials, the fixed port
                                            // 8080, broker host and port, topics, MQTT user and
                                            // password, and the mode letter; only the base URL is
                                            // logged, so credentials stay out of the log.
                                            String uriParam = "?STAssid=" + encodedSsid + staPass + "&Port=" + port + "&Broker=" + host +
                                                    "&BrokerPort=" + brokerPort1 + "&PubTopic=" + encodedPubTopic +
                                                    "&SubTopic=" + encodedSubTopic + "&MQU=" + mqu + "&MQP=" + mqp +
                                                    "&DM="+deviceMode;
                                            postUrl = postUrl.concat(uriParam);
                                            Log.d("Config_CS_Device_Activity", "http://" + deviceIp + "/SET");
                                            try {
                                                progressDialog.setMessage("Please wait...");
                                                progressDialog.show();
                                                Request stringRequest = new StringRequest(Request.Method.GET, postUrl,
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String responseM) {
                                                                try {
                                                                    dismissProgress();
                                                                    Log.d("tag", "Set response received");
                                                                    // The device replies with its stored settings as
                                                                    // JSON; a missing key throws into the catch below,
                                                                    // which shows the exception message without closing
                                                                    // the screen.
                                                                    JSONObject resp_data = new JSONObject(responseM);
                                                                    String r_sta_ssid = resp_data.getString("STASSID");
                                                                    String r_sta_password = resp_data.getString("STAPASS");
                                                                    String r_tcp_port = resp_data.getString("PORT");
                                                                    String r_broker = resp_data.getString("BROKER");
                                                                    String r_broker_port = resp_data.getString("BROKERPORT");
                                                                    String r_pub_topic = resp_data.getString("PUBTOPIC");
                                                                    String r_sub_topic = resp_data.getString("SUBTOPIC");
                                                                    String r_mqu = resp_data.getString("MQU");
                                                                    String r_mqp = resp_data.getString("MQP");
                                                                    String response_deviceMode = resp_data.getString("DM");

                                                                    // Echo check against the unencoded values the app
                                                                    // sent, with the port fixed at "8080"; the mode
                                                                    // letter is not part of the check and is taken from
                                                                    // the reply instead.
                                                                    if (r_sta_ssid.equals(ssid) && r_sta_password.equals(password) && r_tcp_port.equals("8080") &&
                                                                            r_broker.equals(brokerHost) && r_broker_port.equals(brokerPort) &&
                                                                            r_pub_topic.equals(pub_topic) && r_sub_topic.equals(sub_topic) &&
                                                                            r_mqu.equals(mqttUsername) && r_mqp.equals(mqttPassword)) {

                                                                        String deviceNameTxt = edtDeviceName.getText().toString();
                                                                        // Gson fills DeviceInfo from the reply's fields, and
                                                                        // then the identity, mode, name, upload state and
                                                                        // role are set explicitly.
                                                                        DeviceInfo deviceInfo = gson.fromJson(resp_data.toString(), DeviceInfo.class);
                                                                        deviceInfo.staMac = staMac;
                                                                        deviceInfo.chipId = chipId;
                                                                        deviceInfo.mode = response_deviceMode;
                                                                        deviceInfo.deviceName = String.valueOf(deviceNameTxt);
                                                                        deviceInfo.uploadState = 0;
                                                                        deviceInfo.deviceRoleStr = "ADMIN";

                                                                        // deviceJsonArray is built from the serialised
                                                                        // DeviceInfo but is not read again within this
                                                                        // method.
                                                                        String deviceInfoStr = gson.toJson(deviceInfo);
                                                                        JSONObject deviceJsonObject = new JSONObject(deviceInfoStr);
                                                                        JSONArray deviceJsonArray = new JSONArray();
                                                                        deviceJsonArray.put(deviceJsonObject);

                                                                        // The Wi-Fi binding is dropped once configuration is
                                                                        // confirmed, because the device is now moving onto
                                                                        // the router.
                                                                        releaseNetworkBinding();
                                                                        // Any stored pending list replaces the in-memory
                                                                        // one. contains and indexOf rely on DeviceInfo's
                                                                        // equals, so an entry equal to this device is
                                                                        // replaced in place, otherwise the device is
                                                                        // appended.
                                                                        String device_string = PrefsStore.getString(getApplicationContext(), "Key_session_pendingDevices", null);
                                                                        if (device_string != null) {
                                                                            Type type = new TypeToken<ArrayList<DeviceInfo>>() {
                                                                            }.getType();
                                                                            pendingDevices = gson.fromJson(device_string, type);
                                                                        }
                                                                        if (pendingDevices.contains(deviceInfo)) {
                                                                            pendingDevices.set(pendingDevices.indexOf(deviceInfo), deviceInfo);
                                                                        } else {
                                                                            pendingDevices.add(deviceInfo);
                                                                        }
                                                                        String devicesString = new Gson().toJson(pendingDevices);
                                                                        PrefsStore.putString(getApplicationContext(), "Key_session_pendingDevices", devicesString);
                                                                        // From here, disconnect and failure broadcasts stay
                                                                        // silent, so a device dropping its access point
                                                                        // during the switch does not abort the flow.
                                                                        configSaved = true;
                                                                        progressDialog.setMessage("Configuration Successfully Done.\nNow, Device is connecting with router..." + "\n\nPlease wait for 20 sec...");
                                                                        progressDialog.show();
                                                                        progressDialog.setCancelable(false);

                                                                        //wait for a few second and close the activity...
                                                                        CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {
                                                                            @Override
                                                                            public void onTick(long millis) {
                                                                                long seconds = millis / 1000;
                                                                                progressDialog.setMessage("Configuration Successfully Done.\nNow, Device is connecting with router..." + "\n\nPlease wait for " + seconds + " sec...");
                                                                            }

                                                                            @Override
                                                                            public void onFinish() {
                                                                                dismissProgress();
                                                                                Intent resultIntent = new Intent();
                                                                                resultIntent.putExtra("result", "OK");
                                                                                setResult(Activity.RESULT_OK, resultIntent);
                                                                                finish();
                                                                            }
                                                                        };
                                                                        countDownTimer.start();


                                                                    } else {
                                                                        showAlert("Failed!", "Response not matched with submitted data, Please try again!");
                                                                    }
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                    String message = ex.getMessage();
                                                                    try {
                                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Config_CS_Device_Activity.this);
                                                                        builder.setTitle("");
                                                                        builder.setMessage(message);
                                                                        builder.setCancelable(false);
                                                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                            }
                                                                        });
                                                                        android.support.v7.app.AlertDialog alert = builder.create();
                                                                        // Guards against showing a dialog on a finishing
                                                                        // activity, which would throw a window-leak error;
                                                                        // this alert's OK does not close the screen.
                                                                        if (!alert.isShowing() && !Config_CS_Device_Activity.this.isFinishing()) {
                                                                            alert.show();
                                                                        }
                                                                    } catch (Exception e1) {
                                                                        System.out.println(e1.toString());
                                                                    }
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // The error listener dismisses the dialog itself,
                                                                // because the response listener never runs on
                                                                // failure.
                                                                dismissProgress();
                                                                showAlert("", "Device response not received\n\nPlease try again!");
                                                            }
                                                        }
                                                );
                                                stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                                                        1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                Volley.newRequestQueue(Config_CS_Device_Activity.this).add(stringRequest);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        // Reached when the chip id plus the 12-character MAC
                                        // exceeds 23 characters; nothing is sent to the device.
                                        showAlert("Error!", "Can’t configure this device due to length of chipid. Contact manufacturer for further assistance");
                                    }
                                } else {
                                    String msg;
                                    if (isReconfig) {
                                        msg = "MAC verification failed, Please try again!";
                                    } else {
                                        msg = "Please check that you are connected with CoolSense " + apSsid + " Device and Try Again!";
                                    }
                                    showAlert("Alert", msg);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                showAlert("Alert", "Device response not received\n\nPlease try again!");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Without reconfiguration, a failed identity request usually means the
                        // phone is not on the device's access point, so the message names apSsid
                        // from the first fetch.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgress();
                            String msg = "";
                            if (isReconfig) {
                                msg = "Device response not received\n\nPlease try again!";
                            } else {
                                msg = "Please check that you are connected with CoolSense " + apSsid + " Device and Try Again!";
                            }
                            showAlert("Alert", msg);
                        }
                    }
            );
            request.setRetryPolicy(new DefaultRetryPolicy(15000,
                    1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Volley.newRequestQueue(Config_CS_Device_Activity.this).add(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the command over the shared TCP connection and restarts the 15-second timeout. The
     * progress message is set only for the session command, whose success arrives as the "CSCH#OK"
     * broadcast. Without a live connection it shows a closing alert.
     */
    void sendRequest(String requestStr) {
        if (deviceConnection != null && deviceConnection.isConnected()) {
            deviceConnection.send(requestStr);
            // Removing before posting keeps at most one pending timeout, so a second send restarts
            // the 15 seconds instead of stacking two alerts.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 15000);
            if (requestStr.equals(Constants.sessionPrefix)) {
                progressDialog.setMessage("Deleting schedules...");
                progressDialog.show();
            }
        } else {
            showAlert("", getResources().getString(R.string.alert_not_connected_with_device));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK and result "Reboot" closes this screen with
        // RESULT_OK; a null data intent or result extra would throw here.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                if (result.equals("Reboot")) {
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        }
    }

    /**
     * Unregistering twice, on back press and again in onDestroy, throws IllegalArgumentException,
     * which the catch absorbs.
     */
    private void unregisterDataReceiver() {
        try {
            if (dataReceiver != null) {
                unregisterReceiver(dataReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every alert shown through here finishes the activity when OK is pressed, so callers use it
     * for terminal errors. It is non-cancelable and skipped if the activity is already finishing.
     */
    public void showAlert(String title, String message) {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            android.support.v7.app.AlertDialog alert = builder.create();
            if (!alert.isShowing() && !this.isFinishing()) {
                alert.show();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Handles strings broadcast under "RECEIVEDDATA_BROADCAST_ACTION". Every recognised value
     * cancels the pending timeout first. Failure values raise a closing alert unless configSaved
     * is set, except "offline", which always alerts. "CSCH#OK" continues the mode-change flow.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String receivedStr = intent.getStringExtra("ReceivedData");
                Log.e("Config page data", receivedStr);
                // The dialog is dismissed here before the configSaved check, so even after saving,
                // a disconnect hides the countdown dialog, although the countdown timer itself
                // keeps running.
                if (receivedStr.equals("$MQTT_disconnect$")) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!configSaved) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showAlert("", getResources().getString(R.string.alert_mqtt_disconnect));
                    }
                } else if (receivedStr.equals("$MQTT_fail$")) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (!configSaved) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showAlert("", getResources().getString(R.string.alert_mqtt_disconnect));
                    }
                } else if (receivedStr.equals("offline")) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showAlert("", getResources().getString(R.string.alert_mqtt_offline));
                } else if (receivedStr.equals("$fail$")) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (!configSaved) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showAlert("Timeout", getResources().getString(R.string.alert_fail_network_tcp_connection));
                    }
                } else if (receivedStr.equals("$disconnect$")) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (!configSaved) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showAlert("Network Connection Failed", getResources().getString(R.string.alert_disconnect_network_tcp_connection));
                    }
                } else if (receivedStr.equals("CSCH#OK")) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    getCsDeviceStatus();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the process binding and receiver in case the screen closed through the up arrow
        // or a result, which call finish without releasing them.
        releaseNetworkBinding();
        unregisterDataReceiver();
    }

    /**
     * Clears the process-wide network binding, then unregisters the callback and nulls it, so
     * repeated calls only repeat the harmless unbind; unregister errors are logged.
     */
    public void releaseNetworkBinding() {
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                connectivityManager.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= 21) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (connectivityManager != null && networkCallback != null) {
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                        networkCallback = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Only the up arrow is handled here; it finishes directly and leaves the cleanup to
        // onDestroy.
        if (i != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * Null- and visibility-checked, so the response and error paths can call it whether or not the
     * dialog is showing.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
