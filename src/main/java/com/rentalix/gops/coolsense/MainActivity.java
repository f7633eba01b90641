/*
 * Runs the main screen: it loads the user's device groups from a web service, shows one tab per
 * group, and keeps each device's live state current over two channels. On Wi-Fi a UDP broadcast
 * finds devices on the local network and opens a TCP client to each one found, while devices not
 * reached that way are followed through MQTT topics on a broker whose settings come from the same
 * service response. Replies from both channels meet in handleDeviceMessage, which updates the
 * shared DeviceInfo objects and redraws their rows. loadDevices must run before connectAll,
 * because connection slots are indexed like the devices list.
 */
package com.rentalix.gops.coolsense;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rentalix.gops.coolsense.adapter.CachedFragmentPagerAdapter;
import com.rentalix.gops.coolsense.analytics.DeviceListFragment;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.model.DeviceStatus;
import com.rentalix.gops.coolsense.model.GroupData;
import com.rentalix.gops.coolsense.model.MqttConfig;
import com.rentalix.gops.coolsense.tcp.MessageListener;
import com.rentalix.gops.coolsense.tcp.TcpClient;
import com.rentalix.gops.coolsense.util.ApiRequest;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.Constants;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.ResponseCallback;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the MessageListener for every TcpClient it creates, so TCP data and link events arrive
 * in onMessage. MQTT traffic and connection changes are routed into onMqttMessage by the callback
 * installed in connectMqtt.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements MessageListener {
    /**
     * Single MQTT client for the process. It is static so publishMessage can reach it without an
     * instance. connectMqtt replaces it, and disconnectMqtt and onDestroy set it to null, so every
     * user checks it for null first.
     */
    public static org.eclipse.paho.android.service.MqttAndroidClient mqttClient;
    /**
     * Firmware folder inside the cache directory, set in onCreate before any fetch starts. The
     * firmware check and FirmwareDownloader write only inside it.
     */
    public static String firmwarePath;
    /**
     * Broker URI and login filled by connectMqtt from the stored server details, and kept for its
     * callbacks and connect options.
     */
    String serverUri;
    String mqttUsername;
    String mqttPassword;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FloatingActionButton fabSettings;
    private LinearLayout fabAddLayout;
    private LinearLayout fabGroupLayout;
    /**
     * True while the add-device and group buttons are shown; collapseFabMenu sets it back to
     * false.
     */
    private boolean fabExpanded = false;
    /**
     * Kept from onCreateOptionsMenu so the status icon can be changed later. It is null until the
     * menu exists, which is why every icon update checks it.
     */
    private Menu optionsMenu;
    /**
     * The most recent UDP discovery task. connectAll cancels and flags it before creating a fresh
     * one, because an AsyncTask can only be executed once.
     */
    private UdpDiscoveryTask discoveryTask;
    WifiStateReceiver wifiReceiver;
    /**
     * Set by discovery's onPreExecute to bind the process to Wi-Fi. unbindNetwork releases the
     * binding and unregisters the callback.
     */
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    LinearLayout downloadingLayout;
    TextView downloadPercentage;
    Gson gson = new Gson();

    /**
     * Shared parse target for the service responses. The nested request handlers in
     * fetchDeviceList also write to it.
     */
    JSONObject responseJson;
    String apiKey;
    String userId;
    String userTypeId;
    String secretKey;
    /**
     * Groups parsed from the device list JSON, ordered by orderBy, with one pager tab per entry.
     * The group whose grpId is "0" holds the devices list itself.
     */
    public ArrayList<GroupData> deviceGroups = new ArrayList<>();
    /**
     * Flat list of every device from every group, sorted by display name. deviceConnections and
     * partialMessages use the same indexes, so loadDevices reallocates them whenever this list is
     * rebuilt.
     */
    public ArrayList<DeviceInfo> devices;
    /**
     * Devices added locally and stored under Key_session_pendingDevices until the server accepts
     * them in sendPendingDevices.
     */
    ArrayList<DeviceInfo> pendingDevices;

    /**
     * Device list JSON last given to loadDevices. New server data and the stored copy are compared
     * with it, so the list is only rebuilt when something changed.
     */
    String lastDeviceListJson;
    DevicePagerAdapter pagerAdapter;
    //Device related initial variables
    String[] partialMessages;
    /**
     * Slot i holds the TCP client for devices.get(i), or null if there is none. partialMessages is
     * indexed the same way and holds MQTT data pieces until a CRLF ends the message.
     */
    public static TcpClient[] deviceConnections;
    /**
     * True from discovery's onPreExecute until its onPostExecute. While it is set, a failed or
     * dropped TCP link does not fall back to subscribing the device's MQTT topics.
     */
    public boolean udpActive = false;

    /**
     * Created with the activity on the main thread. It is used only to schedule
     * subscribeTimeoutRunnable.
     */
    Handler handler = new Handler();
    DatagramSocket udpSocket = null;
    /**
     * Local port the discovery socket binds to. Queries are sent to port 41410 instead.
     */
    int udpPort = 4141;

    /**
     * Posted 8 seconds after each MQTT connect event. Any device not on TCP that has not reported
     * online through its status topic by then gets onlineState 3, and its row is redrawn.
     * handleMessage removes a pending copy before posting again, so only the latest timer runs.
     */
    Runnable subscribeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w("MQTT", "subscribe timeout");
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo device = devices.get(i);
                if (device.connectionType != 1 && device.onlineState != 2) {
                    device.onlineState = 3;
                    refreshDevice(device);
                }
            }
        }
    };

    /**
     * Builds the Paho Android client and also stores it in the static mqttClient, so the field is
     * already set when the caller assigns the return value.
     */
    private static org.eclipse.paho.android.service.MqttAndroidClient createMqttClient (Context context, String serverUri, String clientId) {
        org.eclipse.paho.android.service.MqttAndroidClient client;
        client = new org.eclipse.paho.android.service.MqttAndroidClient(context, serverUri, clientId);
        mqttClient = client;
        return client;
    }

    /**
     * Encodes the text as UTF-8 and publishes it at QoS 0, so delivery is not acknowledged. Device
     * commands such as FIRM# and GLOG# reach a device's subTopic this way. Encoding and MQTT
     * errors are only printed.
     */
    public static void publishMessage(String message, String topic) {
        try {
            byte[] encodedPayload = message.getBytes("UTF-8");
            MqttMessage publishMessage = new MqttMessage(encodedPayload);
            publishMessage.setQos(0);
            mqttClient.publish(topic, publishMessage);
            Log.e("MQTT published ", topic + " " + message);
        } catch (MqttException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the client's nested connection objects and returns true only when a socket exists, is
     * not closed and is connected. Every TCP send in this class checks it first, so a null client
     * or a half-built connection counts as not connected.
     */
    public static boolean isConnected(TcpClient client) {
        return client != null && client.connection != null && client.connection.connection != null &&
                client.connection.connection.socket != null && !client.connection.connection.socket.isClosed()
                && client.connection.connection.socket.isConnected();
    }

    /**
     * Position decided by DeviceInfo's equals, or -1 when the device is absent.
     */
    private int indexOfDevice(DeviceInfo device) {
        return devices.indexOf(device);
    }

    /**
     * Asks the service for the user's device groups and chains further requests from the response:
     * the firmware check, whose handler fetches the Firebase token and then runs the app update
     * check. With progress true (first launch or manual refresh) the list is always loaded and
     * connectAll runs afterwards. With progress false the list is reloaded and reconnected only
     * when the JSON differs from lastDeviceListJson.
     */
    private void fetchDeviceList(final boolean progress) {
        // Clears any process binding to Wi-Fi left by discovery before a visible fetch starts.
        if (progress)
            unbindNetwork();

        // Every request carries the same four credentials read in onCreate; action selects the
        // service operation.
        Map<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("uid", userId);
        params.put("utypeid", userTypeId);
        params.put("secretkey", secretKey);
        params.put("action", "showdevice");
        params.put("os", "a");
        Log.d("show device list param", String.valueOf(params.keySet()));

        ApiRequest.postRequest(MainActivity.this, progress, MainActivity.this, "https://devices-api.example/service/adddevice/", params, new ResponseCallback() {
            @Override
            public void onResponse(String responseTemp) {

                try {
                    Log.d("tag", "show device response: " + responseTemp);
                    responseJson = new JSONObject(responseTemp);
                    String message = responseJson.optString("message");
                    int status = responseJson.optInt("status");

                    Map<String, String> firmmwareParams = new HashMap<>();
                    firmmwareParams.put("key", apiKey);
                    firmmwareParams.put("uid", userId);
                    firmmwareParams.put("utypeid", userTypeId);
                    firmmwareParams.put("secretkey", secretKey);
                    firmmwareParams.put("action", "checkfirmwareupdate");
                    Log.e("Check for firmware update", String.valueOf(firmmwareParams.keySet()));

                    // The firmware check is sent for every device list response, whatever its
                    // status.
                    ApiRequest.postRequest(MainActivity.this, progress, MainActivity.this, "https://devices-api.example/service/firmwareupdate/index.php/", firmmwareParams, new ResponseCallback() {
                        @Override
                        public void onResponse(String ResponseTemp) {

                            try {
                                // Checkforupdate parameters
                                FirebaseApp.initializeApp(MainActivity.this);
                                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                                instanceId.getInstanceId().addOnSuccessListener(MainActivity.this, new com.google.android.gms.tasks.OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                        final String deviceid = instanceIdResult.getToken();
                                        PrefsStore.putString(MainActivity.this, "FirebaseToken", deviceid);

                                        // One-element arrays filled inside the try. If the package
                                        // lookup fails they stay null and 0 and are sent that way.
                                        final String[] appVersion = {null};
                                        final int[] appVersionCode = {0};

                                        try {
                                            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                                            appVersion[0] = pInfo.versionName;
                                            appVersionCode[0] = pInfo.versionCode;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                        Map<String, String> updateparams = new HashMap<>();
                                        updateparams.put("key", apiKey);
                                        updateparams.put("uid", userId);
                                        updateparams.put("utypeid", userTypeId);
                                        updateparams.put("secretkey", secretKey);
                                        updateparams.put("action", "getdevice");
                                        updateparams.put("appversion", appVersion[0]);
                                        updateparams.put("devicemodelname", AppUtils.getDeviceName());
                                        updateparams.put("macaddress", AppUtils.getWifiMacAddress());
                                        updateparams.put("os", "a");
                                        updateparams.put("deviceid", deviceid);
                                        updateparams.put("osversion", AppUtils.getAndroidVersion());
                                        updateparams.put("appversioncode", String.valueOf(appVersionCode[0]));
                                        updateparams.put("email", AppUtils.getAccountEmail(MainActivity.this));

                                        Log.e("Check for update", String.valueOf(updateparams.keySet()));

                                        ApiRequest.postRequest(MainActivity.this, progress, MainActivity.this, "https://devices-api.example/service/device/", updateparams, new ResponseCallback() {
                                            @Override
                                            public void onResponse(String ResponseTemp) {
                                                try {
                                                    Log.d("tag", "Checkfor update: " + ResponseTemp);
                                                    responseJson = new JSONObject(ResponseTemp);
                                                    String message = responseJson.optString("message");
                                                    int status = responseJson.optInt("status");
                                                    int islatest = responseJson.optInt("islatest");
                                                    int isforceupdate = responseJson.optInt("isforceupdate");
                                                    final String playstorelink = responseJson.optString("playstorelink");

                                                    // Status 1 with islatest 0 shows a dialog that back
                                                    // and outside touches cannot dismiss. Update opens
                                                    // playstorelink as a new task, and Cancel just
                                                    // closes the dialog. Any other status shows the
                                                    // server message.
                                                    if (status == 1) {
                                                        if (islatest == 0) {
                                                            final MainActivity dialogActivity = MainActivity.this;
                                                            new AlertDialog.Builder(dialogActivity)
                                                                    .setTitle("App Update available!")
                                                                    .setMessage(message)
                                                                    .setCancelable(false)
                                                                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            Intent i = new Intent(Intent.ACTION_VIEW,
                                                                                    Uri.parse(playstorelink));
                                                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                            dialogActivity.startActivity(i);
                                                                        }
                                                                    })
                                                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                        }
                                                                    }).create().show();
                                                        }
                                                    } else {
                                                        UiMessages.showErrorDialog(MainActivity.this, message);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                });

                                // Checkfirmware update response
                                Log.d("tag", "Checkfor firmware: " + ResponseTemp);
                                responseJson = new JSONObject(ResponseTemp);
                                int status = responseJson.optInt("status");

                                if (status == 1) {
                                    // getJSONArray throws when firmware is missing. The catch at
                                    // the end of this handler then ends it quietly.
                                    JSONArray jsonArray = responseJson.getJSONArray("firmware");

                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject firmwareData = jsonArray.getJSONObject(i);
                                            // Each entry overwrites User_Firmware, so after the
                                            // loop it holds the last entry.
                                            PrefsStore.putString(getApplicationContext(), "User_Firmware", firmwareData.toString());
                                            final String firmwareFile = firmwareData.optString("file");
                                            // The local name is the version plus .bin, so version
                                            // 2.1 becomes 2.1.bin inside firmwarePath. Entries
                                            // whose name would resolve outside that folder are
                                            // skipped.
                                            String firmwareVersion = firmwareData.optString("version") + ".bin";
                                            File file = new File(firmwarePath, firmwareVersion);
                                            if (!isInsideFolder(new File(firmwarePath), file))
                                                continue;

                                            // A missing file means a version not yet cached. Every
                                            // file in the folder is deleted first, so only one
                                            // firmware file is kept, and then FirmwareDownloader
                                            // fetches this one under firmwareVersion.
                                            if (!file.exists()) {

                                                File dir = new File(firmwarePath);
                                                File[] files = dir.listFiles();
                                                for (File f : files) {
                                                    f.delete();
                                                }

                                                Log.w("File", "not Exist downloading ---------------------");
                                                new FirmwareDownloader().execute(new String[]{Constants.serverUrl("https://devices-api.example/" + String.valueOf(firmwareFile)), firmwareVersion});
                                            } else {
                                                Log.e("File size E", file.length() + "");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });


                    // The device list's own status decides what happens next: 1 with a non-empty
                    // result array updates the list, and any other status shows the server
                    // message.
                    if (status == 1) {
                        JSONArray jsonArray = responseJson.getJSONArray("result");

                        if (jsonArray != null && jsonArray.length() > 0) {
                            // responseTemp is replaced by only the result array. That array is
                            // what loadDevices parses and what is stored as the session copy.
                            responseTemp = jsonArray.toString();

                            // Save current time in milliseconds
                            PrefsStore.putLong(getApplicationContext(), "lastsyncTime", System.currentTimeMillis());

                            // Server details are stored by id: id 1 under
                            // Entity_HardwareserverDetails, and id 2 under
                            // Entity_AndroidserverDetails, which connectMqtt reads for the broker
                            // settings.
                            JSONArray serverdetail = responseJson.getJSONArray("serverdetail");
                            for (int index = 0; index < serverdetail.length(); index++) {
                                JSONObject object = serverdetail.getJSONObject(index);
                                if (object.optString("id").equals("1")) { // ID equal to 1 belong to hardware related info
                                    PrefsStore.putString(getApplicationContext(), "Entity_HardwareserverDetails", object.toString());
                                } else if (object.optString("id").equals("2")) // ID equal to 2 belong to App related info
                                {
                                    PrefsStore.putString(getApplicationContext(), "Entity_AndroidserverDetails", object.toString());
                                }
                            }

                            // A visible fetch always reloads. A quiet one reloads and reconnects
                            // only when the array differs from lastDeviceListJson, so an unchanged
                            // list keeps its live connections.
                            if (progress)
                                loadDevices(responseTemp);
                            else if (lastDeviceListJson == null || !lastDeviceListJson.equals(responseTemp)) {
                                Log.w("Not match", "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                                loadDevices(responseTemp);
                                connectAll();
                            }
                        }
                    } else {
                        UiMessages.showErrorDialog(MainActivity.this, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Outside the try, so after a visible fetch devices are reconnected even when
                // parsing failed or the status was not 1.
                if (progress)
                    connectAll();
            }
        });
    }
    /**
     * Rebuilds devices and deviceGroups from a JSON array of groups, stores it as the session copy
     * and rewires the pager. resetDeviceStates runs before devices.clear, so the old TCP clients
     * and subscriptions are released while their indexes still match deviceConnections.
     */
    public void loadDevices(String alldevices) {
        resetDeviceStates();
        devices.clear();

        PrefsStore.putString(getApplicationContext(), "Key_session_showDevices", alldevices);
        // Reading back the stored string keeps lastDeviceListJson equal to exactly what onResume
        // compares against.
        lastDeviceListJson = PrefsStore.getString(getApplicationContext(), "Key_session_showDevices", null);

        Type groupListType = new com.google.gson.reflect.TypeToken<ArrayList<GroupData>>() {}.getType();
        deviceGroups = gson.fromJson(alldevices, groupListType);

        // orderBy is compared as an integer, so "10" sorts after "9". A non-numeric orderBy throws
        // NumberFormatException out of loadDevices.
        Collections.sort(deviceGroups, new Comparator<GroupData>() {
            @Override
            public int compare(GroupData group1, GroupData group2) {
                return Integer.valueOf(Integer.parseInt(group1.orderBy)).compareTo(
                        Integer.valueOf(Integer.parseInt(group2.orderBy)));
            }
        });

        // Flattens every group's devices into devices. Each one is marked uploadState 1, which
        // discovery and MQTT subscription both require, and gets its group's id and name. Groups
        // with null deviceData add nothing.
        for (int i = 0; i < deviceGroups.size(); i++) {
            if (deviceGroups.get(i).deviceData != null) {
                for (int j = 0; j < deviceGroups.get(i).deviceData.size(); j++) {
                    DeviceInfo object = deviceGroups.get(i).deviceData.get(j);
                    object.uploadState = 1;
                    object.grpId = deviceGroups.get(i).grpId;
                    object.groupName = deviceGroups.get(i).groupName;
                }
                devices.addAll(deviceGroups.get(i).deviceData);
            }

        }

        // Case-insensitive sort by display name, so devices from different groups are interleaved
        // alphabetically.
        Collections.sort(devices, new Comparator<DeviceInfo>() {
            @Override
            public int compare(DeviceInfo a, DeviceInfo b) {
                return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
            }
        });

        // The group with grpId "0" is given the devices list itself rather than a copy. Its tab
        // therefore lists every device and sees every state change made through that list.
        for (int i = 0; i < deviceGroups.size(); i++) {
            if (deviceGroups.get(i).grpId.equals("0")) {
                deviceGroups.get(i).deviceData = devices;
            }
        }

        Log.e("TAG", "show size" + deviceGroups.size());

        // Fresh arrays sized to the new list. All slots start null, so findConnection no longer
        // finds the old clients.
        partialMessages = new String[devices.size()];
        deviceConnections = new TcpClient[devices.size()];

        // Give the TabLayout the ViewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Setting the adapter again and relinking the tabs makes the pager pick up the new group
        // count and titles.
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UiMessages.showToast(MainActivity.this, "Cleick");
                return false;
            }
        });

        // Keeps the pager in step with taps on tabs; the other two callbacks only log.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                Log.d("TAG", "onTabSelected: " + tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d("TAG", "onTabUnselected: " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("TAG", "onTabReselected: " + tab.getPosition());
            }
        });
    }

    /**
     * Called by a TcpClient with args[0] set to the client's host:port, and args[1] set to either
     * the data or one of the markers $Conn$, $fail$ and $disconnect$. The work moves to the UI
     * thread because it changes devices and redraws rows. Every event is first rebroadcast with
     * msgType 1 to any registered receiver.
     */
    @Override
    public void onMessage(final String... args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Data Received Device", args[0] + " " + args[1] + " " + args[1].length());

                Intent intent = new Intent("MainActivity_BROADCAST_ACTION");
                intent.putExtra("msgType", 1);
                intent.putExtra("TCPIP", args[0]);
                intent.putExtra("TCPDATA", args[1]);
                sendBroadcast(intent);

                // $Conn$ means the device is now on TCP and online. FIRM# starts the exchange that
                // handleDeviceMessage continues with GLOG#.
                if (args[1].equals("$Conn$")) {
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceInfo device = devices.get(i);
                        if ((devices.get(i).ip + ":" + devices.get(i).port).equals(args[0])) {
                            device.connectionType = 1;
                            device.onlineState = 2;
                            refreshDevice(device);

                            TcpClient client = findConnection(args[0]);
                            if (isConnected(client)) {
                                client.send("FIRM#");
                                device.infoState = 1;
                            }
                        }
                    }
                } else if (args[1].equals("$fail$")) {
                    // $fail$ means the TCP link could not be made. The device is marked offline
                    // and falls back to its MQTT topics, unless discovery is still running.
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceInfo device = devices.get(i);
                        if ((devices.get(i).ip + ":" + devices.get(i).port).equals(args[0])) {
                            device.connectionType = 0;
                            device.onlineState = 3;
                            refreshDevice(device);

                            Log.w("Topic", "" + device.pubTopic);

                            if (!udpActive && !device.pubTopic.equals(""))
                                subscribeTopic(device.pubTopic+"/#");
                        }
                    }
                } else if (args[1].equals("$disconnect$")) {
                    // $disconnect$ gets the same fallback as $fail$. While discovery runs, though,
                    // the device goes back to onlineState 1 instead of 3.
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceInfo device = devices.get(i);
                        if ((devices.get(i).ip + ":" + devices.get(i).port).equals(args[0])) {
                            device.connectionType = 0;
                            device.onlineState = 3;

                            if (!udpActive) {
                                if (!device.pubTopic.equals(""))
                                    subscribeTopic(device.pubTopic + "/#");
                            } else
                                device.onlineState = 1;

                            refreshDevice(device);
                        }
                    }
                } else {
                    // Any other non-empty text is a device reply, keyed by host:port.
                    if (args[1].length() > 0)
                        handleDeviceMessage(args[0], args[1]);
                }
            }
        });
    }

    /**
     * Subscribes at QoS 0 and only logs the outcome. It does nothing without a connected client,
     * which is why handleMessage subscribes all devices again on every connect event. Callers pass
     * pubTopic/#, which under MQTT wildcard rules covers both pubTopic itself and pubTopic/status.
     */
    public void subscribeTopic(final String topic) {
        Log.e("Device", "Subscribing... "+String.valueOf(topic));

        if (mqttClient == null || !mqttClient.isConnected())
            return;

        try {
            mqttClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken) {
                    Log.e("Device", "Subscribe done " + topic);

                }

                @Override
                public void onFailure(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken, Throwable throwable) {
                    Log.e("Device", "Subscribe Failed " + topic + " " + throwable.getMessage());
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single entry point for MQTT traffic: real messages from the client callback, and the
     * Connection events this class generates for link changes.
     */
    public void onMqttMessage(String topic, String message) {
        Log.e("MqttMessageService", topic + " --> " + message + " --> " + message.length());
        handleMessage(topic, message);
    }

    /**
     * The pseudo-topic Connection carries $MQTT_Conn$, $MQTT_disconnect$ and $MQTT_fail$. Any
     * other topic is matched against each device's pubTopic, either as its status topic or as its
     * data topic.
     */
    private void handleMessage(String topic, String message) {
        if (topic.equals("Connection")) {
            broadcastMqttData(topic, message);
            // On connect the icon turns orange, and every uploaded device that is not on TCP and
            // has a topic is subscribed. Then the 8 second timeout restarts. Because the session
            // is clean, this also restores the subscriptions after each automatic reconnect.
            if (message.equals("$MQTT_Conn$")) {
                if (optionsMenu != null) {
                    MenuItem connPortState = optionsMenu.findItem(R.id.action_status);
                    if (connPortState != null)
                        connPortState.setIcon(R.mipmap.conn_state_orange);
                }
                Log.w("UDP is Running", "" + udpActive);
                for (int i = 0; i < devices.size(); i++) {
                    DeviceInfo device = devices.get(i);
                    if (device.uploadState == 1 && device.connectionType != 1 && !device.pubTopic.equals(""))
                        subscribeTopic(device.pubTopic + "/#");
                }
                handler.removeCallbacks(subscribeTimeoutRunnable);
                handler.postDelayed(subscribeTimeoutRunnable, 8000L);
            } else if (message.equals("$MQTT_disconnect$") || message.equals("$MQTT_fail$")) {
                // On loss or failure the icon turns red. Unless discovery is running, every
                // non-TCP device goes to onlineState 3, and each row is redrawn.
                if (optionsMenu != null) {
                    MenuItem connPortState = optionsMenu.findItem(R.id.action_status);
                    if (connPortState != null)
                        connPortState.setIcon(R.mipmap.conn_state_red);
                }
                if (!udpActive) {
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceInfo device = devices.get(i);
                        if (device.connectionType != 1)
                            device.onlineState = 3;
                        refreshDevice(device);
                    }
                }
            }
        } else {
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo device = devices.get(i);
                // Status topic. online makes the device MQTT-connected (type 2) and online, and
                // asks for FIRM# on its subTopic. offline sets onlineState 3. Devices already on
                // TCP ignore both messages, and any other status text is ignored.
                if (topic.equals(device.pubTopic + "/status")) {
                    broadcastMqttData(topic, message);
                    if (message.equals("online")) {
                        if (device.connectionType == 1)
                            continue;
                        device.connectionType = 2;
                        device.onlineState = 2;
                        publishMessage("FIRM#", device.subTopic);
                        device.infoState = 1;
                    } else {
                        if (!message.equals("offline") || device.connectionType == 1)
                            continue;
                        device.connectionType = 2;
                        device.onlineState = 3;
                    }
                    refreshDevice(device);
                } else if (topic.equals(device.pubTopic) && device.onlineState == 2 && message.length() >= 2) {
                    // Device data may arrive in parts; a complete message ends with CRLF
                    if (!message.substring(message.length() - 2).equals("\r\n")) {
                        // Pieces are appended to partialMessages[i] until one ends with CRLF. For
                        // example, "abc" then "def\r\n" gives "abcdef", which is broadcast and
                        // handled, and then the slot is cleared. Data is only taken while the
                        // device is online and at least two characters long.
                        if (partialMessages[i] == null)
                            partialMessages[i] = message;
                        else
                            partialMessages[i] = partialMessages[i] + message;
                    } else {
                        String lastPart = message.substring(0, message.length() - 2);
                        if (partialMessages[i] == null)
                            partialMessages[i] = lastPart;
                        else
                            partialMessages[i] = partialMessages[i] + lastPart;

                        // An empty assembled message, such as a lone CRLF, is dropped, but it
                        // still clears the slot.
                        if (partialMessages[i].length() > 0) {
                            broadcastMqttData(topic, partialMessages[i]);
                            handleDeviceMessage(topic, partialMessages[i]);
                        }
                        partialMessages[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Uses the same broadcast action as onMessage, but with msgType 2 and MQTT-specific extras, so
     * receivers tell the channels apart by msgType.
     */
    private void broadcastMqttData(String topic, String data) {
        Intent intent = new Intent("MainActivity_BROADCAST_ACTION");
        intent.putExtra("msgType", 2);
        intent.putExtra("MQTTTOPIC", topic);
        intent.putExtra("MQTTTDATA", data);
        sendBroadcast(intent);
    }

    /**
     * Mirror of subscribeTopic: it does nothing without a connected client, and the result is only
     * logged.
     */
    public void unsubscribeTopic(final String topic) {
        if (mqttClient == null || !mqttClient.isConnected())
            return;
        try {
            mqttClient.unsubscribe(topic).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken) {
                    Log.w("Device", "Unsubscribe done " + topic);
                }

                @Override
                public void onFailure(org.eclipse.paho.client.mqttv3.IMqttToken iMqttToken, Throwable throwable) {
                    Log.w("Device", "unubscribe Failed " + topic + " " + throwable.getMessage());
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies one complete reply to every device whose key equals clientData. The key is host:port
     * for a device on TCP and pubTopic otherwise, so a reply only counts on the channel the device
     * currently uses. Recognised replies set commandDone and redraw the row; unknown ones are
     * skipped without a redraw. Any exception is printed and ends handling of this message.
     */
    public void handleDeviceMessage(String clientData, String message) {

        try {
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo device = devices.get(i);
                String deviceIP;
                if (device.connectionType == 1) {
                    deviceIP = device.ip + ":" + device.port;
                }
                else
                    deviceIP = device.pubTopic;

                if (deviceIP != null && deviceIP.equals(clientData)) {
                    // A FIRM# reply stores the rest of the text as firmware and sends GLOG# on the
                    // same channel. infoState 2 turns repeat replies into no-ops until
                    // resetDeviceStates sets it back to 1.
                    if (message.length() >= 5 && message.substring(0, 5).equals("FIRM#")) {
                        String firmware = message.substring(5);


                        if (device.infoState == 2) continue;

                        device.infoState = 2;
                        device.firmware = firmware;
                        device.commandDone = true;
                        if (device.connectionType == 1) {
                            TcpClient client = findConnection(deviceIP);
                            if (isConnected(client)) {
                                client.send("GLOG#");
                                device.statusState = 1;
                            }
                        } else if (device.connectionType == 2) {
                            publishMessage("GLOG#", device.subTopic);
                            device.statusState = 1;
                        }
                    } else if (message.length() >= 5 && message.substring(0, 5).equals("GLOG#")) {
                        // GLOG# carries semicolon-separated fields read by index: 0 temperature, 2
                        // armedState, 5 current, 6 mode, 7 signal, 8 relay, 9 humidity. For
                        // example, 25;x;1;x;x;0.50;2;-60;1;45.5 gives 25°C, armed 1, 0.50A, mode
                        // 2, signal -60, relay on and 45.5%. The values -1 and -1.00 show N/A.
                        // Fewer than ten fields throws to the outer catch.
                        device.statusState = 2;

                        String[] info = message.substring(5).split(";");
                        device.armedState = info[2];
                        device.current = info[5].equals("-1.00") ? "N/A" : info[5] + "A";
                        device.temperature = info[0].equals("-1") ? "N/A" : info[0] + "°C";
                        // NumberFormat uses the default locale, so 45.5 can appear as 45,5 on some
                        // devices.
                        device.humidity = info[9].equals("-1.00") ? "N/A" : NumberFormat.getInstance().format(Double.valueOf(info[9])) + "%";
                        device.mode = info[6];
                        // A bad signal field is only printed. signalStrength keeps its previous
                        // value and the other fields still apply.
                        try {
                            device.signalStrength = Integer.parseInt(info[7]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        device.relayOn = info[8].equals("1");
                        device.commandDone = true;
                    } else if (message.equals("SLOD#1")) {
                        // SLOD#1 and SLOD#0 confirm the relay state.
                        device.relayOn = true;
                        device.commandDone = true;
                    } else if (message.equals("SLOD#0")) {
                        device.relayOn = false;
                        device.commandDone = true;
                    } else if (message.equals("FIRC#INVID")) {
                        // The two FIRC# errors redraw the row and show a toast here, then
                        // continue, so the shared redraw at the end is not repeated.
                        device.commandDone = true;
                        refreshDevice(device);

                        UiMessages.showToast(this, "IR Command not available, Please learn IR command first");
                        continue;
                    } else if (message.equals("FIRC#ERR0")) {
                        device.commandDone = true;
                        refreshDevice(device);

                        UiMessages.showToast(this, getResources().getString(R.string.error_internal_memory));
                        continue;
                    } else if (message.equals("FIRC#OK")) {
                        device.commandDone = true;
                    } else if (message.equals("AD#OK")) {
                        // AD#OK and DD#OK set armedState to "1" and "0".
                        device.commandDone = true;
                        device.armedState = "1";
                    } else if (message.equals("DD#OK")) {
                        device.commandDone = true;
                        device.armedState = "0";
                    } else {
                        continue;
                    }
                    refreshDevice(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search of deviceConnections by host:port. Returns null for a null key, before any
     * list has been loaded, or when no client matches.
     */
    public static TcpClient findConnection(String ip) {
        if (ip == null || deviceConnections == null)
            return null;
        for (int index = 0; index < deviceConnections.length; index++) {
            if (deviceConnections[index] != null &&
                    (deviceConnections[index].host+":"+deviceConnections[index].port).equals(ip))
                return deviceConnections[index];
        }
        return null;
    }

    /**
     * Matches on both staMac and chipId, the pair the server reports back, and returns -1 when
     * nothing matches. pendingDevices must already be loaded.
     */
    public final int findPendingDeviceIndex(String macstation, String chipid) {
        for (int index = 0; index < pendingDevices.size(); index++) {
            if (pendingDevices.get(index).staMac.equals(macstation) && pendingDevices.get(index).chipId.equals(chipid))
                return index;
        }
        return -1;
    }

    /**
     * Uploads the locally added devices and applies the per-device results in devicestatusdata.
     * Status 0 keeps a device pending with uploadState 2 and the server's msg in groupId. Any
     * other status drops it from pendingDevices and saves the shorter list. If any device was
     * dropped, the full list is fetched again with progress, which also reconnects.
     */
    private void sendPendingDevices(String json) {
        Map<String, String> params = new HashMap<>();
        params.put("key", apiKey);
        params.put("uid", userId);
        params.put("utypeid", userTypeId);
        params.put("secretkey", secretKey);
        params.put("action", "adddevice");
        params.put("devicedata", json);
        params.put("os", "a");
        Log.d("Send device list param", "***********  "+String.valueOf(params.keySet()));

        ApiRequest.postRequest(MainActivity.this, true, MainActivity.this, "https://devices-api.example/service/adddevice/", params, new ResponseCallback() {
            @Override
            public void onResponse(String ResponseTemp) {
                try {
                    Log.d("tag", "Send device response: " + ResponseTemp);
                    JSONObject json = new JSONObject(ResponseTemp);
                    JSONArray array = json.getJSONArray("devicestatusdata");
                    Gson gson = new Gson();
                    Type deviceType = new com.google.gson.reflect.TypeToken<ArrayList<DeviceStatus>>() {}.getType();
                    ArrayList<DeviceStatus> list = gson.fromJson(array.toString(), deviceType);
                    Boolean refresh = false;
                    for (DeviceStatus status : list)
                    {
                        int deleteID = findPendingDeviceIndex(status.mac, status.chipId);
                        if (status.status == 0)
                        {
                            if (deleteID != -1) {
                                DeviceInfo pendingDevice = pendingDevices.get(deleteID);
                                pendingDevice.uploadState = 2;
                                pendingDevice.groupId = status.msg;
                                pendingDevices.set(deleteID, pendingDevice);
                            }
                        }
                        else
                        {
                            refresh = true;
                            if (deleteID != -1)
                                pendingDevices.remove(deleteID);
                            // The list is saved only when a device is removed, so
                            // Key_session_pendingDevices keeps exactly the devices still waiting
                            // to be accepted.
                            String pendingJson = gson.toJson(pendingDevices);
                            PrefsStore.putString(getApplicationContext(), "Key_session_pendingDevices", pendingJson);
                        }
                    }
                    // Redraws the visible tab in every case, so changed upload states show.
                    refreshCurrentFragment();
                    if (refresh) {
                        fetchDeviceList( true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses a 60 second keep-alive, automatic reconnect and a clean session. With a clean session
     * the broker keeps no subscriptions between connections, which is why every connect event
     * leads to subscribing all devices again.
     */
    private static MqttConnectOptions createConnectOptions(String mqttUsername, String mqttPassword) {
        MqttConnectOptions connectoptions;
        connectoptions = new MqttConnectOptions();
        connectoptions.setKeepAliveInterval(60);
        connectoptions.setCleanSession(true);
        connectoptions.setAutomaticReconnect(true);
        connectoptions.setUserName(mqttUsername);
        connectoptions.setPassword(mqttPassword.toCharArray());
        return connectoptions;
    }

    /**
     * Resets every device, then tries both channels. On Wi-Fi a fresh UDP discovery starts. For
     * MQTT, an already connected client gets the connect event replayed, so subscriptions and the
     * timeout restart; otherwise a new client is built.
     */
    public void connectAll() {
        resetDeviceStates();
        Log.i("Update connections", "*********************************************");

        for (int index = 0; index < devices.size(); index++) {
        }

        if (AppUtils.isWifiConnected(this)) {
            // The earlier task is cancelled and flagged to stop. A new object is always created
            // because a finished or running AsyncTask cannot be executed again.
            if (discoveryTask != null) {
                discoveryTask.cancel(true);
                discoveryTask.stopDiscovery();
                discoveryTask = new UdpDiscoveryTask();
            }
            else
                discoveryTask = new UdpDiscoveryTask();
            discoveryTask.execute("");
        }

        if (mqttClient != null && mqttClient.isConnected()) {
            onMqttMessage("Connection", "$MQTT_Conn$");
        }
        else
            connectMqtt();
    }

    /**
     * Replaces the client with a new one built from the stored Android server details and connects
     * asynchronously. It returns without a client when those details have not been stored yet, for
     * example on first launch before fetchDeviceList saves them; Gson returns null for a null
     * string.
     */
    public final void connectMqtt() {
        // Release any previous MQTT client first
        disconnectMqtt();

        // Retrieve MQTT server settings
        String configStr = PrefsStore.getString(this, "Entity_AndroidserverDetails", null);
        MqttConfig mqttConfig = gson.fromJson(configStr, MqttConfig.class);
        if (mqttConfig == null)
            return;

        // Create MQTT client object
        String clientId = secretKey+"_"+ AppUtils.getWifiMacAddress().replaceAll(":", "")+"_"+randomSixDigits();
        // The client id joins secretKey, the Wi-Fi MAC without colons and six random digits, such
        // as abc_A1B2C3D4E5F6_004213, so two launches rarely share an id. The ssl scheme makes the
        // connection use TLS.
        serverUri = "ssl://" + mqttConfig.broker + ":" + mqttConfig.port;
        mqttUsername = mqttConfig.username;
        mqttPassword = mqttConfig.password;
        mqttClient = createMqttClient(getApplicationContext(), serverUri, clientId);

        // Every client event becomes an onMqttMessage call: payloads on their own topic, and link
        // changes as Connection events. connectComplete fires on the first connect and again after
        // each automatic reconnect.
        mqttClient.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallbackExtended() {
            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) {
                final String messageContent = new String(mqttMessage.getPayload());
                onMqttMessage(topic, messageContent);
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.e("MqttMessageService", "Connection lost " + serverUri);
                onMqttMessage("Connection", "$MQTT_disconnect$");
            }

            @Override
            public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken iMqttDeliveryToken) {

            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.e("MqttMessageService", "Connection Complete " + serverUri);
                onMqttMessage("Connection", "$MQTT_Conn$");
            }
        });

        try {
            // onFailure checks isConnected first. A failure reported for a client that is
            // connected only sets the icon to orange, instead of marking devices offline.
            mqttClient.connect(createConnectOptions(mqttUsername, mqttPassword), null, new IMqttActionListener() {
                @Override
                public void onSuccess(org.eclipse.paho.client.mqttv3.IMqttToken asyncActionToken) {
                    Log.e("MqttMessageService", "Success " + mqttClient.isConnected());
                    mqttClient.isConnected();
                }

                @Override
                public void onFailure(org.eclipse.paho.client.mqttv3.IMqttToken asyncActionToken, Throwable exception) {
                    if (mqttClient.isConnected()) {
                        if (optionsMenu != null) {
                            MenuItem connPortState = optionsMenu.findItem(R.id.action_status);
                            if (connPortState!=null)
                                connPortState.setIcon(R.mipmap.conn_state_orange);
                        }
                    } else
                        onMqttMessage("Connection", "$MQTT_fail$");
                    Log.e("MqttMessageService", "Failure " + exception.toString() + " " + mqttClient.isConnected());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws every row of the visible tab only. It does nothing when that tab's fragment or its
     * adapter is not available.
     */
    public void refreshCurrentFragment() {
        if (viewPager != null) {
            DeviceListFragment fr = (DeviceListFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
            if (fr != null && fr.adapter != null)
                fr.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws one row of the visible tab. The row index is the device's position in that tab's
     * group list.
     */
    public void refreshDevice(DeviceInfo device) {
        int index = -1;
        if (deviceGroups.get(viewPager.getCurrentItem()).deviceData != null) {
            index = deviceGroups.get(viewPager.getCurrentItem()).deviceData.indexOf(device);
        }
        DeviceListFragment listfr = (DeviceListFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        if (listfr != null && listfr.adapter != null)
            listfr.adapter.notifyItemChanged(index);
    }


    /**
     * Back moves the task to the background instead of finishing, so the activity keeps its
     * connections and MQTT client.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Create the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // firmwarePath is set before any fetch starts, because the firmware check and the
        // downloader both read it.
        firmwarePath = getCacheDir().toString() + "/Firmware";
        File firmwareDir = new File(getCacheDir(), "Firmware");

        if (!firmwareDir.exists())
            firmwareDir.mkdirs();

        // Keeps the toolbar title in step with Wi-Fi state; onDestroy unregisters the receiver.
        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        // devices and pagerAdapter must exist before loadDevices runs below.
        devices = new ArrayList<>();
        pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager());

        apiKey = PrefsStore.getString(this, "key", null);
        userId = PrefsStore.getString(this, "uid", null);
        userTypeId = PrefsStore.getString(this, "utypeid", null);
        secretKey = PrefsStore.getString(this, "User_SecretKey", null);

        // Check if there are devices saved previously
        lastDeviceListJson = PrefsStore.getString(getApplicationContext(), "Key_session_showDevices", null);
        // A stored list is shown and connected at once, then refreshed quietly. Without one, the
        // fetch shows progress and connectAll follows its response.
        boolean needProgress = false;
        if (lastDeviceListJson != null) {
            needProgress = false;
            loadDevices(lastDeviceListJson);
            connectAll();
        } else
            needProgress = true;
        fetchDeviceList(needProgress);

        downloadPercentage = (TextView) findViewById(R.id.txtDownloadPercentage);
        downloadingLayout = (LinearLayout) findViewById(R.id.ll_downloading);
        fabSettings = (FloatingActionButton) findViewById(R.id.fabSetting);
        fabAddLayout = (LinearLayout) findViewById(R.id.layoutFabAddDevice);
        fabGroupLayout = (LinearLayout) findViewById(R.id.layoutFabGroupManagement);

        fabAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseFabMenu();
                Intent intent = new Intent(MainActivity.this, AP_Wifi_Activity.class);
                startActivity(intent);
            }
        });

        fabGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseFabMenu();
                Intent intent = new Intent(MainActivity.this, GroupManagementActivity.class);
                startActivity(intent);
            }
        });

        fabSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fabExpanded) {
                    collapseFabMenu();
                } else {
                    fabAddLayout.setVisibility(View.VISIBLE);
                    fabGroupLayout.setVisibility(View.VISIBLE);
                    fabSettings.setImageResource(R.drawable.ic_close_black_24dp);
                    fabExpanded = true;
                }
            }
        });
        // Starts with the extra buttons hidden and the add icon shown.
        collapseFabMenu();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_device_list, menu);
        // Stored so the status icon can be changed later.
        optionsMenu = menu;
        return true;
    }

    /**
     * Closes TCP links and subscriptions, unregisters the receiver and disconnects MQTT. All steps
     * share one try, so a failure skips the steps after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            resetDeviceStates();
            unregisterReceiver(wifiReceiver);
            if (mqttClient != null) {
                mqttClient.disconnect();
                mqttClient = null;
                Log.e("MQTT Client", "Disconnect");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            // Refresh reconnects MQTT only when a client exists but is disconnected; otherwise it
            // just sets the orange icon. It then uploads any pending devices and fetches the list
            // with progress, which ends in connectAll.
            case R.id.action_refresh:
                if (mqttClient != null && !mqttClient.isConnected()) {
                    connectMqtt();
                } else {
                    if (optionsMenu != null) {
                        MenuItem connPortState = optionsMenu.findItem(R.id.action_status);
                        if (connPortState!=null)
                            connPortState.setIcon(R.mipmap.conn_state_orange);
                    }
                }

                loadPendingDevices();

                fetchDeviceList(true);
                return true;

            case R.id.action_user_settings:

                // Open General activity
                Intent intent = new Intent(this, General_settings.class);
                startActivity(intent);
                return true;

            case R.id.action_about:
                // Show about activity
                startActivity(new Intent(this, AboutActivity.class));
                return true;

            // Logout asks for confirmation, then tells the service using the stored FirebaseToken
            // and the MAC. Only on status 1 does it clear the mightyTIMER preferences, set
            // isloging to false and open LoginActivity.
            case R.id.action_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("LOGOUT");
                builder.setMessage("Are you sure you want to logout?");
                builder.setCancelable(true);

                builder.setPositiveButton("LOGOUT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String firebaseTokenValue = PrefsStore.getString(MainActivity.this, "FirebaseToken", "");

                        Map<String, String> params = new HashMap<>();
                        params.put("key", apiKey);
                        params.put("uid", userId);
                        params.put("utypeid", userTypeId);
                        params.put("secretkey", secretKey);
                        params.put("deviceid", firebaseTokenValue);
                        params.put("macaddress", AppUtils.getWifiMacAddress());
                        params.put("os", "a");
                        Log.e("logout ", "logout params: " + String.valueOf(params.keySet()));

                        ApiRequest.postRequest(MainActivity.this, true, MainActivity.this, "https://devices-api.example/service/logout/", params, new ResponseCallback() {
                            @Override
                            public void onResponse(String ResponseTemp) {
                                try {
                                    Log.w("logout", "logout response: " + ResponseTemp);
                                    JSONObject json = new JSONObject(ResponseTemp);
                                    String message = json.optString("message");
                                    int status = json.optInt("status");
                                    if (status == 1) {
                                        UiMessages.showToast(MainActivity.this, message);
                                        SharedPreferences settings = getSharedPreferences("mightyTIMER", Context.MODE_PRIVATE);
                                        settings.edit().clear().apply();

                                        PrefsStore.putBoolean(MainActivity.this, "isloging", false);
                                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                                        // NEW_TASK together with CLEAR_TASK empties the existing
                                        // task, so the login screen starts a fresh back stack
                                        // without this screen.
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(loginIntent);
                                        finish();
                                    } else {
                                        UiMessages.showToast(MainActivity.this, message);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                });

                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the KeepScreenON setting each time the screen returns. It reloads and reconnects
     * when the stored device list differs from lastDeviceListJson, then redraws and retries
     * pending uploads.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (PrefsStore.getBoolean(this, "KeepScreenON", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        String lastDevicesStringTemp = PrefsStore.getString(getApplicationContext(), "Key_session_showDevices", null);
        if ((lastDeviceListJson == null ||
                !lastDeviceListJson.equals(lastDevicesStringTemp)) && lastDevicesStringTemp != null) {
            loadDevices(lastDevicesStringTemp);
            connectAll();
        }

        refreshCurrentFragment();
        loadPendingDevices();
    }

    /**
     * Hides the two extra buttons, restores the add icon and clears fabExpanded.
     */
    private void collapseFabMenu() {
        fabAddLayout.setVisibility(View.INVISIBLE);
        fabGroupLayout.setVisibility(View.INVISIBLE);
        fabSettings.setImageResource(R.drawable.ic_add_black_24dp);
        fabExpanded = false;
    }

    /**
     * Puts every device back to its starting states: connectionType 0, the other states 1 and
     * commandSent false. It also disconnects the device's TCP client, unsubscribes its topics and
     * redraws its row. It relies on deviceConnections sharing indexes with devices; a disconnect
     * error is printed and the loop goes on.
     */
    private void resetDeviceStates() {
        for (int index = 0; index < devices.size(); index++) {
            DeviceInfo object = devices.get(index);
            object.connectionType = 0;
            object.onlineState = 1;
            object.infoState = 1;
            object.statusState = 1;
            object.commandSent = false;
            // Close all connections
            try {
                if (deviceConnections[index] != null)
                    deviceConnections[index].disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unsubscribe topics
            unsubscribeTopic(object.pubTopic+"/#");
            refreshDevice(object);
        }
    }

    /**
     * Undoes the Wi-Fi binding made for discovery. API 23 and up use bindProcessToNetwork, and 21
     * and 22 the older static call. The callback is then unregistered so a later network event
     * cannot bind again. Does nothing before the first discovery has set connectivityManager.
     */
    public void unbindNetwork() {
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= 23)
                connectivityManager.bindProcessToNetwork(null);
            else if (Build.VERSION.SDK_INT >= 21)
                ConnectivityManager.setProcessDefaultNetwork(null);

            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (connectivityManager != null && networkCallback != null) {
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                        networkCallback = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the client through unregisterResources and clears the static field, so connectMqtt
     * starts from no client.
     */
    private static void disconnectMqtt() {
        if (mqttClient != null) {
            mqttClient.unregisterResources();
            mqttClient = null;
            Log.e("MqttMessageService", "unregisterResources DONE!");
        }
    }

    /**
     * Reads the locally added devices and merges them into devices, replacing an equal entry or
     * appending a new one. It then uploads the list when it is not empty. Nothing happens when
     * none are stored.
     */
    private void loadPendingDevices() {
        String pendingDevicesStr = PrefsStore.getString(getApplicationContext(), "Key_session_pendingDevices", null);
        if (pendingDevicesStr != null) {
            Type pendingDeviceType = new com.google.gson.reflect.TypeToken<ArrayList<DeviceInfo>>() {}.getType();
            pendingDevices = gson.fromJson(pendingDevicesStr, pendingDeviceType);

            Log.e("Pending Device size", "+++++++++++++ "+pendingDevices.size());

            for (int i = 0; i < pendingDevices.size(); i++) {
                if (!devices.contains(pendingDevices.get(i)))
                    devices.add(pendingDevices.get(i));
                else {
                    int index = indexOfDevice(pendingDevices.get(i));
                    devices.set(index, pendingDevices.get(i));
                }
            }

            // Check whether any pending devices available
            if (pendingDevices.size() > 0) {
                String pendingJson = gson.toJson(pendingDevices);
                sendPendingDevices(pendingJson);
            }
        }
    }

    /**
     * On each Wi-Fi state change, sets the toolbar title to the SSID, or to WiFi Turned Off when
     * not connected. Errors such as a missing action bar are printed.
     */
    final class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                String title;
                if (AppUtils.isWifiConnected(MainActivity.this))
                    title = AppUtils.getWifiSsid(MainActivity.this);
                else
                    title = "WiFi Turned Off";

                try {
                    Objects.requireNonNull(getSupportActionBar()).setTitle(title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds devices on the local network. onPreExecute binds the process to Wi-Fi, the background
     * loop broadcasts queries and reads replies, onProgressUpdate opens a TCP client for each
     * match on the UI thread, and onPostExecute unbinds and turns to MQTT. cancelled is the stop
     * flag the loop checks.
     */
    final class UdpDiscoveryTask extends AsyncTask {
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * Sends one query per uploaded device to the broadcast address on port 41410, then reads
         * replies with a 2 second timeout. Each timeout resends only to devices not yet on TCP.
         * Replies never reset the retry count, so the loop ends after two silent timeouts or once
         * stopDiscovery is called.
         */
        private String runDiscovery() {
            try {
                long startTime = System.currentTimeMillis();
                udpSocket = new DatagramSocket(udpPort);
                udpSocket.setBroadcast(true);
                // Falls back to Constants.broadcastAddress when no broadcast address can be
                // derived.
                InetAddress inet = AppUtils.getBroadcastAddress();
                if (inet == null)
                    inet = InetAddress.getByName(Constants.broadcastAddress());

                for (int i = 0; i < devices.size(); i++) {
                    DeviceInfo object = devices.get(i);
                    if (object.uploadState == 1) {
                        // Each query is the device's staMac followed by CSgetStat.
                        String text = object.staMac + "CSgetStat";
                        byte[] message = text.getBytes();
                        DatagramPacket p = new DatagramPacket(message, message.length, inet, 41410);
                        udpSocket.send(p);
                        Log.w("UDP", "Sent 1 " + text);
                    }
                }


                udpSocket.setSoTimeout(2000);
                int retries = 1;

                while (true) {
                    if (cancelled.get())
                        break;

                    try {
                        // A datagram longer than this 15000 byte buffer is cut to the buffer size
                        // by DatagramSocket.
                        byte[] ab = new byte[15000];
                        DatagramPacket pReceive = new DatagramPacket(ab, ab.length);
                        udpSocket.receive(pReceive);

                        // Each byte is masked to 0..255 and used as one code point, so every byte
                        // becomes exactly one character. For example, byte -23 becomes character
                        // 233, and no decoding error can occur.
                        int[] uns = new int[pReceive.getLength()];
                        for (int i = 0; i < pReceive.getLength(); i++) {
                            int next = ab[i];
                            next = next & 255;
                            uns[i] = next;
                        }
                        String str = new String(uns, 0, pReceive.getLength());
                        // The first element is the sender's address, and onProgressUpdate only
                        // parses the second.
                        publishProgress(new String[]{">>" + pReceive.getAddress().getHostAddress() + ": ",
                                str});

                    } catch (SocketTimeoutException ex) {
                        Log.e("Socket", "Timeout " + retries + " " + cancelled);
                        retries++;

                        if (cancelled.get()) {
                            udpSocket.close();
                            break;
                        }

                        // retries starts at 1. The first timeout makes it 2 and resends; the
                        // second makes it 3, which closes the socket and ends the loop.
                        if (retries > 2) {
                            cancelled.set(true);
                            udpSocket.close();
                            break;
                        }

                        for (int i = 0; i < devices.size(); i++) {
                            DeviceInfo object = devices.get(i);
                            if (object.uploadState == 1 && object.connectionType != 1) {
                                String text = object.staMac + "CSgetStat";
                                byte[] message = text.getBytes();
                                DatagramPacket p = new DatagramPacket(message, message.length, inet, 41410);
                                udpSocket.send(p);
                                Log.w("UDP", "Sent " + retries + " " + text);
                            }
                        }

                        udpSocket.setSoTimeout(2000);
                    }

                }

                udpSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (udpSocket != null)
                udpSocket.close();
            }

            return null;
        }

        /**
         * Only sets the flag. The loop sees it before its next receive or at the next timeout, up
         * to 2 seconds later.
         */
        public final void stopDiscovery() {
            Log.e("UDP", "quite");
            cancelled.set(true);
        }

        @Override
        protected Object doInBackground(Object[] strArr) {
            return runDiscovery();
        }

        /**
         * Runs when the loop ends on its own. It clears the Wi-Fi binding and udpActive, then
         * connects MQTT if a client exists but is down; otherwise it shows the orange icon.
         */
        @Override
        public void onPostExecute(Object obj) {
            super.onPostExecute((String) obj);

            unbindNetwork();
            udpActive = false;
            Log.e("async UDP", "onPostExecute ********************************************");

            if (mqttClient != null && !mqttClient.isConnected()) {
                connectMqtt();
            } else {
                if (optionsMenu != null) {
                    MenuItem connPortState = optionsMenu.findItem(R.id.action_status);
                    if (connPortState!=null)
                        connPortState.setIcon(R.mipmap.conn_state_orange);
                }
            }
        }

        /**
         * Sets udpActive and resets each device like resetDeviceStates does, but without closing
         * links or unsubscribing. A NetworkCallback then binds the whole process to Wi-Fi once it
         * is available, so the broadcast and the TCP clients go over Wi-Fi even when another
         * network is the default.
         */
        @Override
        protected void onPreExecute() {
            udpActive = true;
            for (int index = 0; index < devices.size(); index++) {
                DeviceInfo object = devices.get(index);
                object.connectionType = 0;
                object.onlineState = 1;
                object.infoState = 1;
                object.statusState = 1;
                object.commandSent = false;

                refreshDevice(object);
            }

            Log.e("UDP", "onPreExecution ********************************");
            // A discovery cancelled by connectAll ends without onPostExecute: its callback goes here.
            unbindNetwork();
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 21) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (Build.VERSION.SDK_INT >= 23)
                            connectivityManager.bindProcessToNetwork(network);
                        else if (Build.VERSION.SDK_INT >= 21)
                            ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                };

                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            }
        }

        /**
         * Each reply is JSON with IP, PORT, STAMAC and CHIPID; a missing key throws JSONException
         * and the reply is ignored. A device matching both STAMAC and CHIPID leaves MQTT: its
         * topics are unsubscribed, it becomes connectionType 1 with onlineState 1 until its client
         * reports $Conn$, and the client is stored at the device's own index.
         */
        @Override
        protected void onProgressUpdate(Object[] objArr) {
            String[] strArr = (String[]) objArr;
            super.onProgressUpdate(strArr);
            Log.e("UDP Received", strArr[1]);

            try {
                JSONObject jsonObj = new JSONObject(strArr[1]);
                if (jsonObj.length() > 0) {

                    String deviceip = jsonObj.getString("IP");
                    String deviceport = jsonObj.getString("PORT");
                    String macStation = jsonObj.getString("STAMAC");
                    String chipId = jsonObj.getString("CHIPID");

                    for (int index = 0; index < devices.size(); index++) {
                        DeviceInfo object = devices.get(index);
                        if (object.staMac.equals(macStation) && object.chipId.equals(chipId)) {
                            unsubscribeTopic(object.pubTopic+"/#");
                            Log.e("Device","UDP verify");
                            object.connectionType = 1;
                            object.onlineState = 1;
                            object.ip = deviceip;
                            object.port = deviceport;

                            int port = Integer.parseInt(deviceport);

                            deviceConnections[index] = new TcpClient(deviceip, port, MainActivity.this);
                            deviceConnections[index].connect();


                            refreshDevice(object);
                        }
                    }

                }
            } catch (JSONException e) {
                Log.e("TAG", "Json parsing error: " + e.getMessage());
            }
        }
    }

    /**
     * Downloads one firmware file. strArr[0] is the URL and strArr[1] the target name, and
     * progress is shown in the downloading bar.
     */
    class FirmwareDownloader extends AsyncTask {

        /**
         * Streams into Tempfile.bin and renames it to the target only when the byte count equals
         * the server's content length, so an incomplete download never carries the version name.
         * Returns null on success or the exception text on failure. The target name is checked to
         * lie inside firmwarePath before anything is written.
         */
        private String downloadFile(String... strArr) {
            try {
                URL url = new URL(strArr[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int totalLen = connection.getContentLength();
                Log.e("File size to downloaded", String.valueOf(totalLen));
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                long total = 0;
                File realFile = new File(firmwarePath, strArr[1]);
                if (!isInsideFolder(new File(firmwarePath), realFile))
                    throw new IOException("Invalid firmware file name: " + strArr[1]);
                File tempFile = new File(firmwarePath, "Tempfile.bin");
                OutputStream output = new FileOutputStream(tempFile);

                byte data[] = new byte[1024];

                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // Percentage from bytes read so far: 512 of 2048 bytes gives 25. total is a
                    // long, so total * 100 does not overflow for large files.
                    publishProgress(new Integer[]{(int) ((total * 100) / totalLen)});
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                inputStream.close();

                // Lengths that differ leave the data under Tempfile.bin, and the next download
                // overwrites it.
                if (totalLen == tempFile.length()) {
                    tempFile.renameTo(realFile);
                }

            } catch (Exception e) {
                Log.e("Download Error", e.getMessage());
                e.printStackTrace();
                return e.toString();
            }
            return null; //normal
        }

        @Override
        protected Object doInBackground(Object[] strArr) {
            return downloadFile((String[]) strArr);
        }


        /**
         * Hides the downloading bar whether the download succeeded or failed.
         */
        @Override
        public void onPostExecute(Object obj) {
            String result = (String) obj;
            super.onPostExecute(result);
            Log.e("on Post", "Downloaded ********************************" + String.valueOf(result));
            downloadingLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the bar before the first progress value arrives.
            downloadingLayout.setVisibility(View.VISIBLE);
            downloadPercentage.setText("Downloading...");
        }


        @Override
        protected void onProgressUpdate(Object[] objArr) {
            Integer[] numArr = (Integer[]) objArr;
            super.onProgressUpdate(numArr);
            downloadPercentage.setText("Downloading " + numArr[0] + "%...");
        }

    }

    /**
     * One page per entry of deviceGroups, each a DeviceListFragment created with its position. The
     * page index therefore matches the group index that refreshDevice and refreshCurrentFragment
     * use.
     */
    public final class DevicePagerAdapter extends CachedFragmentPagerAdapter {
        public DevicePagerAdapter(android.support.v4.app.FragmentManager supportManager) {
            super(supportManager);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int pageNumber) {
            return DeviceListFragment.newInstance(pageNumber);
        }

        @Override
        public int getCount() {
            return deviceGroups.size();
        }

        /**
         * Title is the group name plus its device count, such as Kitchen (3); a group with null
         * deviceData shows 0.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            int devicecount = 0;
            if (deviceGroups.get(position).deviceData != null) {
                devicecount = deviceGroups.get(position).deviceData.size();
            }
            return deviceGroups.get(position).groupName + " (" + devicecount + ")";
        }
    }

    /**
     * Compares canonical paths after appending a separator to the base, so ../ and links are
     * resolved first and a sibling like Firmware2 does not count as inside Firmware. For example,
     * base /cache/Firmware with name ../x.bin resolves to /cache/x.bin, which fails.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * nextInt gives 0 to 999999, and %06d pads to six digits, so 4213 becomes 004213.
     */
    private static String randomSixDigits() {
        Random random = new Random();
        int val = random.nextInt(1000000);
        return String.format("%06d", val);
    }
}
