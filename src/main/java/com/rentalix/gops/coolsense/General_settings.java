/*
 * Settings screen that shows the signed-in user's profile, the last sync time and a keep-screen-on
 * switch, and lets the user start a sync. onCreate reads the session credentials from PrefsStore
 * once and reuses them for both the pending-device upload and the profile request. The profile is
 * drawn first from the cached "User_Profile" JSON, then fetched again from the server; on status 1
 * the reply is written back to that cache and loadProfile draws it again. A self-reposting
 * runnable on the shared handler rewrites the relative sync time every second from onCreate until
 * onDestroy removes it.
 */
package com.rentalix.gops.coolsense;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.model.Person;
import com.rentalix.gops.coolsense.util.ApiRequest;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.Constants;
import com.rentalix.gops.coolsense.util.PrefsStore;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class General_settings extends AppCompatActivity {

    ImageView profileImage,  syncImage;
    TextView nameText, emailText, mobileText, syncTimeAgoText,syncTimeText;
    Switch keepScreenSwitch;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity (the main thread), where the text views may be updated.
     */
    Handler handler = new Handler();
    Gson gson = new Gson();

    /**
     * Session credentials read once in onCreate; the stored "User_SecretKey" is sent under the
     * parameter name "secretkey".
     */
    String key, uid, utypeId, secretKey;

    // Refreshes the "time since last sync" text every second
    public Runnable syncTimeUpdater = new Runnable() {
        @Override
        public void run() {
            long lastSyncTime = PrefsStore.getLong(General_settings.this,"lastsyncTime");
            long now = System.currentTimeMillis();
            // Integer division drops the remainder: with 125 400 ms elapsed, diffInSeconds is 125.
            long diffInSeconds = (now - lastSyncTime) / 1000;
            String formattedTime = AppUtils.formatRelativeTime(diffInSeconds);
            syncTimeAgoText.setText(formattedTime);
            // Reposting itself keeps the loop alive until onDestroy removes the callback.
            handler.postDelayed(this, 1000);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_setting_page);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Applies the stored flag to this window on entry, using the same "KeepScreenON" key that
        // the switch below writes.
        if (PrefsStore.getBoolean(this, "KeepScreenON", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        key = PrefsStore.getString(this, "key", null);
        uid = PrefsStore.getString(this, "uid", null);
        utypeId = PrefsStore.getString(this, "utypeid", null);
        secretKey = PrefsStore.getString(this, "User_SecretKey", null);

        profileImage = findViewById(R.id.img_profile_image);
        nameText = findViewById(R.id.txtName);
        mobileText = findViewById(R.id.txtMobileNumber);
        emailText = findViewById(R.id.txtEmail);

        syncTimeAgoText = findViewById(R.id.txtSyncTimeAgo);
        syncTimeText = findViewById(R.id.txtSyncTime);
        syncImage = findViewById(R.id.imgSync);

        keepScreenSwitch =  findViewById(R.id.sw_KeepScreenOn);
        // The saved state is set before the listener is attached, so restoring it does not fire
        // the listener or rewrite the preference.
        keepScreenSwitch.setChecked(PrefsStore.getBoolean(this,"KeepScreenON",false));
        keepScreenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The choice is saved first, then applied to this window at once; the group screen
            // reads the same key in its own onCreate.
            PrefsStore.putBoolean(this,"KeepScreenON",isChecked);
            if (isChecked) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });


        syncImage.setOnClickListener(v->
            {
                String pendingDevicesJson = PrefsStore.getString(getApplicationContext(),"Key_session_pendingDevices",null);
                // A null value means no device list is cached, so the upload step is skipped.
                if (pendingDevicesJson !=null){

                    Type listType = new TypeToken<ArrayList<DeviceInfo>>() {}.getType();
                    ArrayList<DeviceInfo> pendingDevicesList = gson.fromJson(pendingDevicesJson, listType);
                    Log.e("Pending Device size","+++++++++++++ "+pendingDevicesList.size());

                    if (pendingDevicesList.size()>0) {
                        // The parsed list is serialised again and sent as a single "devicedata"
                        // parameter.
                        String jsonList = gson.toJson(pendingDevicesList);

                        Map<String, String> params = new HashMap<>();
                        params.put("key", key);
                        params.put("uid", uid);
                        params.put("utypeid", utypeId);
                        params.put("secretkey", secretKey);
                        params.put("action", "adddevice");
                        params.put("devicedata", jsonList);
                        params.put("os", "a");
                        Log.d("Send device list param", "***********  " + params.keySet());
                        // The reply callback is empty, so the upload result is not checked on this
                        // screen.
                        ApiRequest.postRequest(General_settings.this, true, General_settings.this,  "https://api.devicehub.example/service/adddevice/", params, response -> { });
                    }
                }
                // Runs on every tap, whether or not an upload was sent, and is not chained to the
                // upload's reply.
                AppUtils.fetchDeviceList(General_settings.this,false);
            }
        );


        long lastSyncTime = PrefsStore.getLong(this, "lastsyncTime");
        // 12-hour time with an AM/PM marker, then day, abbreviated month and year, formatted in
        // the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a dd-MMM-yyyy");
        String formattedTime = sdf.format(new Date(lastSyncTime));
        syncTimeText.setText(formattedTime);

        // Removing first ensures at most one copy of the updater is queued before it is started at
        // once.
        handler.removeCallbacks(syncTimeUpdater);
        handler.postDelayed(syncTimeUpdater, 0);


        // The cached profile is shown right away; the request below may replace it.
        loadProfile();
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("uid", uid);
        params.put("utypeid", utypeId);
        params.put("secretkey", secretKey);
        params.put("action", "getprofile");
        params.put("os", "a");
        ApiRequest.postRequest(this, false, this, "https://api.devicehub.example/service/profile/", params, response -> {
            try {
                Log.e("Change Device Name", " response: " + response);
                JSONObject json = new JSONObject(response);
                String message = json.optString("message");
                int status = json.optInt("status");
                // Only status 1 updates the cache; any other status leaves the shown profile as it
                // was.
                if (status == 1) {

                    // getJSONObject throws if "profile" is absent; the catch below then leaves the
                    // cached profile untouched.
                    JSONObject profileJson = json.getJSONObject("profile");
                    PrefsStore.putString(getApplicationContext(), "User_Profile", profileJson.toString());
                    loadProfile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The updater stops reposting when the screen goes.
        handler.removeCallbacks(syncTimeUpdater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow enabled in onCreate simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void loadProfile() {
        // Reads the cached profile JSON into a Person and copies its fields into the text views.
        String  userProfileString = PrefsStore.getString(this, "User_Profile", null);
        Person userProfile = new Gson().fromJson(userProfileString, Person.class);
        String name = userProfile.name;
        String lname = userProfile.lastName;
        String mobileNumber = userProfile.contact;
        String email = userProfile.email;
        String originalUrl = userProfile.profilePic;
        // profilePic is appended to the server base path before being passed to
        // Constants.serverUrl.
        String profileImageUrl =Constants.serverUrl("https://api.devicehub.example/"+originalUrl);
        String countryCode = userProfile.phoneCode;


        nameText.setText(name + " " + lname);
        // The phone code and number are joined with no separator, e.g. "+1" and "5550100" give
        // "+15550100".
        mobileText.setText( countryCode + mobileNumber);
        emailText.setText(email);

        Log.e("Profile URL", profileImageUrl);
        // Glide loads the image in the background and ties the request to this activity's
        // lifecycle.
        Glide.with(this)
                .load(profileImageUrl)
                .into(profileImage);
    }

}
