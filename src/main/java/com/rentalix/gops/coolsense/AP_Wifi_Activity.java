/*
 * Adds a device over its own Wi-Fi access point. onCreate wires the views, registers
 * WifiStateReceiver and starts the location check. That check shows either the Wi-Fi panel or a
 * location card, which asks to turn location on through Play services (request code 199) or
 * through app settings. The receiver relabels the connected SSID on each network change and
 * enables the add button only for networks shaped like a device access point. A tap on that button
 * binds the process to Wi-Fi, asks the device address for /version or /getStat through Volley, and
 * hands the reply to Device_Live_stat_Activity. onDestroy unregisters the receiver and any network
 * callback.
 */
package com.rentalix.gops.coolsense;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.Constants;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.UiMessages;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AP_Wifi_Activity extends AppCompatActivity {

    WifiManager wifiManager;

    LinearLayout wifiScanLayout;
    CardView locationCard;

    Button addDeviceButton;
    Button goToWifiButton;
    Button enableLocationButton;

    TextView ssidText;

    /**
     * Last connection info read; getConnectedSsid and the receiver both overwrite it before they
     * read it.
     */
    WifiInfo wifiInfo;
    /**
     * Set by the latest add-button tap on API 21+ and null until then; the next tap and onDestroy
     * unregister it.
     */
    ConnectivityManager.NetworkCallback networkCallback;
    ConnectivityManager connectivityManager;

    WifiStateReceiver wifiStateReceiver;
    /**
     * Shared by both requests: it is shown before each request and closed through dismissProgress
     * in every listener.
     */
    ProgressDialog progressDialog;

    LocationManager locationManager;

    /**
     * Compared with the connected SSID on each tap: a match sends /version, and anything else
     * sends /getStat.
     */
    String deviceSsid = "AcmeHomeGENOTA";
    /**
     * Together with deviceSsid, this must equal the MAC that AppUtils.getWifiMacAddress returns
     * for the receiver to enable the add button on a network that does not match the CS pattern.
     */
    String deviceMac = "20:A6:0C:8B:1F:92";

    String devicePassword = "1234567890";
    /**
     * Host for both requests, read once when the activity object is created.
     */
    String deviceIp = Constants.deviceAddress();

    /**
     * Rebuilt on every tap, so it holds the URL of the latest request.
     */
    String url;

    /**
     * Collects only the location permissions not yet held and requests them with code 1, which
     * onRequestPermissionsResult matches. When both are already granted, no dialog appears and the
     * view state is set at once.
     */
    private void requestLocationPermission() {
        int permissionCheckFineLocation = ContextCompat.checkSelfPermission(AP_Wifi_Activity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        List<String> permissionsList = new ArrayList<>();
        if (permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissionCheckCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!permissionsList.isEmpty()) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 1);
        } else {
            updateLocationVisibility();
        }
    }

    /**
     * Shows the location card and asks to turn location on only when a GPS provider exists and is
     * off. A device with no GPS provider, or with GPS on, gets the Wi-Fi panel straight away.
     */
    private void updateLocationVisibility() {
        if (isGpsProviderAvailable() && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            wifiScanLayout.setVisibility(View.GONE);
            locationCard.setVisibility(View.VISIBLE);
            requestLocationSettings();
        } else {
            wifiScanLayout.setVisibility(View.VISIBLE);
            locationCard.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false instead of throwing when the manager or its provider list is null.
     */
    private boolean isGpsProviderAvailable() {
        if (locationManager == null) {
            return false;
        }
        List<String> providers = locationManager.getAllProviders();
        if (providers == null) {
            return false;
        }

        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Builds a fresh client and asks Play services whether a high-accuracy request (10 s interval,
     * 5 s fastest) can be served. Only RESOLUTION_REQUIRED changes anything: it opens the system
     * dialog, and the answer comes back in onActivityResult. The other status codes only log, and
     * the views keep the state that updateLocationVisibility set.
     */
    private void requestLocationSettings() {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public final void onResult(LocationSettingsResult result) {
                // Each check makes its own client, which is done once the result is in.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("Location Service", "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("Location Service", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // 199 must match the case in onActivityResult, which reveals the Wi-Fi
                            // panel on RESULT_OK.
                            status.startResolutionForResult(AP_Wifi_Activity.this, 199);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("Location Service", "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("Location Service", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });

    }

    /*
     * Checking for location permission and location is on or off
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                Log.d("OnRequestPermission", "OK");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    updateLocationVisibility();
                } else {
                    // A false rationale right after a denial is taken as don't-ask-again, so the
                    // else branch offers the app settings page.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(AP_Wifi_Activity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int permissionCheckFineLocation = ContextCompat.checkSelfPermission(AP_Wifi_Activity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                            if (permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED) {

                            }
                        }
                    } else {
                        Log.d("Permission", "Never ask");

                        DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Below API 23 the OK button does nothing, because this intent is
                                // only sent on M and later.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package:<name> URI points the app-details screen at this
                                    // app.
                                    Uri uri = Uri.fromParts("package",
                                            getApplicationContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }
                        };

                        new android.app.AlertDialog.Builder(AP_Wifi_Activity.this).setMessage("You need to allow location permission to Scan wifi list, Please open settings, go to permissions and allow for location!")
                                .setPositiveButton("OK", listenerYes).setNegativeButton("Cancel", null).create().show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 199, from requestLocationSettings, is handled. On RESULT_OK the card gives way to
        // the Wi-Fi panel; on cancel the card stays, so enableLocationButton can run the check
        // again.
        switch (requestCode) {
            case 199:
                switch (resultCode) {
                    case RESULT_OK:
                        wifiScanLayout.setVisibility(View.VISIBLE);
                        locationCard.setVisibility(View.GONE);
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_wifi);

        // Throws NullPointerException if getSupportActionBar() returns null.
        java.util.Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The screen-on flag follows the stored KeepScreenON preference, which defaults to false.
        if (PrefsStore.getBoolean(this, "KeepScreenON", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progressDialog = new ProgressDialog(this);
        // Not cancellable, so it stays until dismissProgress runs in a response or error listener.
        progressDialog.setCancelable(false);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        addDeviceButton = (Button) findViewById(R.id.btnDeviceAdd);
        goToWifiButton = (Button) findViewById(R.id.btngotowifi);
        ssidText = (TextView) findViewById(R.id.txtConnectedSSID);
        wifiScanLayout = (LinearLayout) findViewById(R.id.ll_wifiScan);
        locationCard = (CardView) findViewById(R.id.cv_location);
        enableLocationButton = (Button) findViewById(R.id.btnEnableLocationService);


        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fetched again on every tap; onDestroy uses the last one to unregister the
                // callback.
                connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Binds the whole process to the next available Wi-Fi network. Plain HTTP to
                    // deviceIp then goes over Wi-Fi even when that network has no internet. The
                    // callback of an earlier tap is replaced, so it is unregistered first.
                    if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
                    // API 23+ uses bindProcessToNetwork; API 21–22 use the older static setter.
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                connectivityManager.bindProcessToNetwork(network);
                            } else {
                                //This method was deprecated in API level 23
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                        }
                    };

                    // Matches any network with Wi-Fi transport, not a particular SSID.
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                    connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
                }

                try {
                    // Blocks the main thread for 150 ms before the SSID is read; an interrupt is
                    // only printed.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String connectedSsid = getConnectedSsid();

                // Example: an SSID equal to deviceSsid goes to /version, while a CS(...) access
                // point, or any other network, goes to /getStat.
                if (connectedSsid.equals(deviceSsid)) {
                    try {
                        url = "http://" + deviceIp + "/version";

                        progressDialog.setMessage("Please wait...");
                        progressDialog.show();

                        Request mRequest_version = new StringRequest(Request.Method.GET, url,

                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        String version = (String) response;

                                        dismissProgress();

                                        try {
                                            Log.d("tag", "version response: " + version);

                                            // A reply containing GEN_OTA opens the live-stat
                                            // screen with OTA type 2 and the raw reply as
                                            // DeviceDetails, then closes this screen. Any other
                                            // reply disables the add button until the receiver
                                            // enables it again.
                                            if (version.contains("GEN_OTA")) {
                                                Intent intent = new Intent(AP_Wifi_Activity.this, Device_Live_stat_Activity.class);
                                                intent.putExtra("DeviceOTAType", 2);
                                                intent.putExtra("DeviceConnectionMode", 1);
                                                intent.putExtra("DeviceDetails", version);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                addDeviceButton.setEnabled(false);
                                                UiMessages.showToast(AP_Wifi_Activity.this, "Please connect with CoolSense Device");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },

                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        dismissProgress();
                                        // Reached after the retry is spent: the dialog closes and
                                        // an alert asks to try again, leaving the button state
                                        // unchanged.
                                        UiMessages.showAlert(AP_Wifi_Activity.this, "", "Please try again!");
                                    }
                                });

                        // 12500 ms timeout with one retry. Volley grows the timeout by the default
                        // multiplier of 1, so the retry waits 25000 ms and an unreachable device
                        // fails after about 37.5 s.
                        mRequest_version.setRetryPolicy(new DefaultRetryPolicy(12500, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        // Each tap builds its own request queue.
                        Volley.newRequestQueue(AP_Wifi_Activity.this).add(mRequest_version);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        url = "http://" + deviceIp + "/getStat";

                        progressDialog.setMessage("Please wait...");
                        progressDialog.show();

                        Request mRequest_getStat = new StringRequest(Request.Method.GET, url,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        String strResp = (String) response;

                                        dismissProgress();
                                        try {
                                            Log.d("tag", "getstat response: " + strResp);

                                            Gson gson = new Gson();

                                            JSONObject jsonResp;

                                            // A reply that is not JSON throws here and lands in
                                            // the catch below, which asks to try again.
                                            jsonResp = new JSONObject(strResp);

                                            // getString throws if "DM" is absent. The catch below
                                            // then asks to try again, as a failed request does.
                                            String mode = jsonResp.getString("DM");

                                            // The whole reply is parsed into DeviceInfo.
                                            // connectionType is then overwritten with 1 and mode
                                            // with the DM value before the object is serialized
                                            // again.
                                            DeviceInfo deviceInfo = gson.fromJson(jsonResp.toString(), DeviceInfo.class);
                                            deviceInfo.connectionType = 1;
                                            deviceInfo.mode = mode;

                                            String DeviceDetails = gson.toJson(deviceInfo);

                                            Log.e("Data", DeviceDetails);

                                            Intent intent = new Intent(AP_Wifi_Activity.this, Device_Live_stat_Activity.class);
                                            // OTA type 1 marks the getStat path; connection mode 1
                                            // is set on both paths.
                                            intent.putExtra("DeviceOTAType", 1);
                                            intent.putExtra("DeviceConnectionMode", 1);
                                            intent.putExtra("DeviceDetails", DeviceDetails);
                                            startActivity(intent);

                                            // finish() closes this screen, which leads to
                                            // onDestroy unregistering the receiver and the
                                            // callback.
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            UiMessages.showAlert(AP_Wifi_Activity.this, "", "Please try again!");
                                        }
                                    }
                                },

                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        dismissProgress();
                                        UiMessages.showAlert(AP_Wifi_Activity.this, "", "Please try again!");
                                    }
                                });

                        mRequest_getStat.setRetryPolicy(new DefaultRetryPolicy(12500, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        Volley.newRequestQueue(AP_Wifi_Activity.this).add(mRequest_getStat);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Opens the system Wi-Fi settings; once a network is joined, the receiver updates the
        // label and the button.
        goToWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        wifiStateReceiver = new WifiStateReceiver();
        // Registered here and unregistered in onDestroy; each NETWORK_STATE_CHANGED broadcast runs
        // onReceive.
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        enableLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
            }
        });

        // Runs the location check once at start; enableLocationButton repeats it from the card.
        requestLocationPermission();
    }

    public final String getConnectedSsid() {
        String s_wifiSSID;

        wifiInfo = wifiManager.getConnectionInfo();
        String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && !ipAddress.equals("0.0.0.0")) {
            Log.e("checkConnectedSSID", "Connected with " + wifiInfo.getSSID());
            s_wifiSSID = wifiInfo.getSSID().replace("\"", "");
        } else {
            s_wifiSSID = "Not connected with WiFi";
        }
        return s_wifiSSID;
    }

    /**
     * Runs on each network state change: it relabels the SSID and sets whether addDeviceButton is
     * enabled.
     */
    final class WifiStateReceiver extends BroadcastReceiver {
        WifiStateReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.e("Network ", "Changed");

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                ssidText.setText("SSID - " + getConnectedSsid());
                Log.e("checkConnectedSSIDMH", "Checking");

                wifiInfo = wifiManager.getConnectionInfo();
                String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                boolean isDeviceAp = false;
                if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && !ipAddress.equals("0.0.0.0")) {
                    String SSID = wifiInfo.getSSID().replace("\"", "");

                    // A length over 15 keeps charAt(15) in range. The pattern needs CS( at the
                    // start and ) at index 15, so CS(ABCDEF123456), with 16 characters, passes,
                    // and longer names pass if index 15 is ).
                    if (SSID.length() > 15) {
                        Log.e("Connected SSID", SSID);

                        if (SSID.substring(0, 2).equals("CS") && SSID.charAt(2) == '(' && SSID.charAt(15) == ')') {
                            Log.e("checkConnectedSSIDMT", "Connected with " + wifiInfo.getSSID());
                            isDeviceAp = true;
                        }
                    }
                }

                if (isDeviceAp) {
                    addDeviceButton.setEnabled(true);
                } else {
                    // If the network does not match the pattern, the button is enabled only when
                    // the SSID equals deviceSsid and the MAC from AppUtils equals deviceMac; every
                    // other case disables it.
                    if (getConnectedSsid().equals(deviceSsid)) {
                        if (deviceMac.equals(AppUtils.getWifiMacAddress()))
                            addDeviceButton.setEnabled(true);
                        else
                            addDeviceButton.setEnabled(false);
                    } else {
                        addDeviceButton.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * The Up arrow, enabled in onCreate, just finishes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks for null and for showing first, so repeated calls or an already closed dialog are
     * ignored.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Unregisters the callback (set only after a tap on API 21+) and then the receiver. Exceptions
     * are printed and ignored, and a failure on the first call skips the second.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("Wifi list page destroy");
        try {
            if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
