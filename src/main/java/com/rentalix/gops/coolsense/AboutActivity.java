/*
 * Shows app and device information and three links. The version line comes from package info. When
 * the launching intent carries Connected set to OK, the firmware line and the title come from
 * static fields of Device_Live_stat_Activity. The three buttons open the store page, the website
 * and the manual with ACTION_VIEW intents.
 */
package com.rentalix.gops.coolsense;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalix.gops.coolsense.util.PrefsStore;

public class AboutActivity extends AppCompatActivity {

    Button checkUpdateButton,websiteButton,manualButton;
    TextView versionText,firmwareText,serialText;
    ImageView logoImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        java.util.Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The screen-on flag follows the stored KeepScreenON preference, which defaults to false.
        if(PrefsStore.getBoolean(this,"KeepScreenON",false))
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText = (TextView) findViewById(R.id.txtVersion);
        // Only versionCode comes from the package, so a versionCode of 7 shows as Version 1.0 (7).
        versionText.setText("Version 1.0 (" + info.versionCode + ")");

        firmwareText = (TextView) findViewById(R.id.txtFirmwareVersion);
        serialText = (TextView) findViewById(R.id.txtSerialNo);

        // Only the exact value OK fills the firmware line and the action bar title; null or any
        // other value leaves the layout defaults.
        String connected = getIntent().getStringExtra("Connected");
        if (connected != null) {
            if (connected.equals("OK")) {
                // Reads values that Device_Live_stat_Activity holds statically, so they reflect
                // whatever that screen last stored.
                firmwareText.setText("Firmware_Version: " + Device_Live_stat_Activity.currentFirmware);
                String deviceName = Device_Live_stat_Activity.deviceName;

                android.support.v7.app.ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setTitle(deviceName);
                }
            }
        }
        logoImage = (ImageView) findViewById(R.id.imgLOGO);
        logoImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Returning false leaves the long press unconsumed, so it has no effect here.
                return false;
            }
        });
        checkUpdateButton = (Button)findViewById(R.id.btnCheck_Update);
        websiteButton = (Button)findViewById(R.id.btnViewWebsite);
        manualButton = (Button)findViewById(R.id.btnDeviceManual);

        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: URI asks a store app for this package; when no app can handle it, a
                // toast is shown instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent gotoMarket = new Intent(Intent.ACTION_VIEW,uri);
                try{
                    startActivity(gotoMarket);
                }catch (ActivityNotFoundException e){
                    Toast.makeText(AboutActivity.this, " unable to find market app",Toast.LENGTH_LONG).show();
                }
            }
        });

        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the site in whichever app handles the link.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.acme.example/"));
                startActivity(i);
            }
        });
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/open?id=1kul7idMlrBdLTzsGVnLks5sX0m514UHn"));
                startActivity(i);
            }
        });

    }

    /**
     * The Up arrow finishes the screen.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
