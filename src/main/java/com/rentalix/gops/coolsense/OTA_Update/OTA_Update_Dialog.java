/*
 * Activity shown as a dialog that decides from launch extras whether a bundled firmware file may
 * be sent to a device. On Update it fetches an encoded upload path from the device, decodes it
 * with HexBinaryCodec, decrypts the bundled asset and posts it with HttpFileUploader in a
 * background task. The button's text ("Update", "Ok", "OK") doubles as state for its click
 * handler. Outcomes return through setResult as a "result" extra of "OK", "Reboot" or "cancel",
 * and the process is bound to Wi-Fi while the screen lives.
 */
package com.rentalix.gops.coolsense.OTA_Update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.util.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OTA_Update_Dialog extends Activity
{

    InputStream firmwareStream;
    String fileName=null;
    String availableVersion;
    private TextView versionText,fileNameText,statusText;
    private Button updateButton,cancelButton;
    String otaUrl;
    /**
     * The fallback base address; it is replaced from the "connIP" extra whenever extras are
     * present.
     */
    String url = "http://" + Constants.deviceAddress() + "/";
    ProgressBar progressBar;
    HttpFileUploader uploader;
    /**
     * decryptAes uses the UTF-8 bytes of these strings directly, so the IV must stay 16 bytes and
     * the key 16, 24 or 32 bytes.
     */
    String aesKey = "QmhhdXRpayBHYWRo";
    String aesIv = "QmhhdXRpayBHYWRo";
    /**
     * Static flag that is true from onCreate until onDestroy, readable from other classes without
     * an instance.
     */
    public static boolean isActive;
    String folder;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;


    @Override
    public void onBackPressed() {
        // Does not call super, so Back never closes the screen; it closes only through the buttons
        // or the result paths.
        Log.d("OTA Backpress", "called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_update_dialog);

        // Allows network I/O on the main thread, which the Update click handler needs because it
        // fetches the path there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // A tap outside the window does not close it.
        setFinishOnTouchOutside(false);

        OTA_Update_Dialog.isActive = true;


        //Bind Network to wifi
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When a Wi-Fi network becomes available, the whole process is bound to it, so later
            // connections to the device go over Wi-Fi. Android M and later use
            // bindProcessToNetwork and Lollipop uses setProcessDefaultNetwork; the callback stays
            // registered until onDestroy.
            networkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public final void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        connectivityManager.bindProcessToNetwork(network);
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = builder.build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }


        //Registering views
        versionText     =   (TextView)findViewById(R.id.txt_version);
        fileNameText    =   (TextView)findViewById(R.id.txt_FileName);
        statusText      =   (TextView)findViewById(R.id.txt_Update_Status);
        progressBar     =   (ProgressBar)findViewById(R.id.pb_OTA_Update);
        updateButton    =   (Button)findViewById(R.id.btn_Update);


        //data from launcher activity
        Bundle extras=getIntent().getExtras();
        // Without extras, fileName and folder stay null and the button keeps its layout text.
        if(extras != null)
        {
            fileName=extras.getString("File");
            // Drops the first character and ".bin"; "/MightyTimer-B_1.4.bin" shows as
            // "MightyTimer-B_1.4".
            availableVersion = fileName.substring(1, fileName.length()).replace(".bin", "");
            String version = extras.getString("Version");
            // The device version is sorted by substring into four cases, and only GEN_OTA, and
            // MightyTimer-B with a matching file, can leave the button able to upload.
            if(version.contains("HotspotToSerial"))
            {
                //Version not Compatible
                versionText.setText("Current Version:\n" + version);
                fileNameText.setText("Updates not applicable!");
                updateButton.setText("Ok");
                // In auto mode an update that does not apply returns "OK" at once, without waiting
                // for the user.
                if(extras.getBoolean("auto")) {
                    Intent return_result = new Intent();
                    return_result.putExtra("result","OK");
                    setResult(Activity.RESULT_OK, return_result);
                    finish();
                }
            }
            else if(version.contains("GEN_OTA"))
            {
                String deviceversion = version;
                if(fileName != null) fileName.substring(1).replace(".ino.generic.bin", "");
                // The launcher passes this exact text as the file name when it has no file, and
                // the update is then disabled.
                if(fileName != null && fileName.equals("File not found!")){
                    updateButton.setEnabled(false);
                    versionText.setText("Current Version:\n" + deviceversion);
                    fileNameText.setText(fileName);
                }
                else {
                    updateButton.setEnabled(true);
                    versionText.setText("Current Version:\n" + deviceversion);
                    fileNameText.setText("Available Version:\n" + availableVersion);
                }
            }
            else if(version.contains("MightyTimer-B"))
            {
                // The device version is the text after the first underscore, so
                // "MightyTimer-B_1.3" gives "1.3".
                String deviceVersion = version.split("_")[1];

                //Version compatible
                if(fileName.contains("MightyTimer-B")) {
                    String App_Version = null;
                    // "/MightyTimer-B_1.4.bin" becomes "MightyTimer-B_1.4", and its second
                    // underscore part is "1.4".
                    if (fileName != null) App_Version = fileName.substring(1).replace(".bin", "").split("_")[1];
                    Log.d("App version", App_Version);

                    try
                    {
                        FirmwareVersion currentVersion = new FirmwareVersion(deviceVersion);
                        FirmwareVersion targetVersion = new FirmwareVersion(App_Version);

                        // equals uses the numeric comparison, so "1.4" and "1.4.0" count as the
                        // same version.
                        if (currentVersion.equals(targetVersion)) {
                            //Device version is same as updating version
                            versionText.setText("Current Version:\n" + version);
                            fileNameText.setText("Available Version:\n" + availableVersion + " is up to date");
                            updateButton.setText("Update");
                            if(extras.getBoolean("auto")) {
                                Intent return_result = new Intent();
                                return_result.putExtra("result","OK");
                                setResult(Activity.RESULT_OK, return_result);
                                finish();
                            }
                        } else if (currentVersion.compareVersions(targetVersion) == -1) {
                            //Device version is less than updating version
                            versionText.setText("Current Version:\n" + version);
                            fileNameText.setText("Available Version:\n" + availableVersion);
                        } else if (currentVersion.compareVersions(targetVersion) == 1) {
                            //Device version is greater than updating version
                            versionText.setText("Current Version:\n" + version);
                            fileNameText.setText("Available Version:\n"+ availableVersion + " is not eligible to update");
                            updateButton.setText("Ok");
                            if(extras.getBoolean("auto")) {
                                Intent return_result = new Intent();
                                return_result.putExtra("result","OK");
                                setResult(Activity.RESULT_OK, return_result);
                                finish();
                            }
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Version string could not be parsed
                        versionText.setText("Current Version:\n" + version);
                        fileNameText.setText("Error - Invalid version format!");
                        updateButton.setText("Ok");
                        if(extras.getBoolean("auto")) {
                            Intent return_result = new Intent();
                            return_result.putExtra("result","OK");
                            setResult(Activity.RESULT_OK, return_result);
                            finish();
                        }
                    }
                }
                else
                {
                    versionText.setText("Current Version:\n" + version);
                    fileNameText.setText("Updates not applicable!");
                    updateButton.setText("Ok");
                    if(extras.getBoolean("auto")) {
                        Intent return_result = new Intent();
                        return_result.putExtra("result","OK");
                        setResult(Activity.RESULT_OK, return_result);
                        finish();
                    }
                }
            }
            else
            {
                //Version not Compatible
                versionText.setText("Current Version:\n" + version);
                fileNameText.setText("Updates not applicable!");
                updateButton.setText("Ok");
                if(extras.getBoolean("auto")) {
                    Intent return_result = new Intent();
                    return_result.putExtra("result","OK");
                    setResult(Activity.RESULT_OK, return_result);
                    finish();
                }
            }
            // Runs even after finish() in the branches above, because finish only schedules the
            // close and onCreate goes on.
            folder=extras.getString("Folder");
            url="http://"+extras.getString("connIP")+"/";
        }

        updateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // "Ok" only closes the screen. "OK" is set only after a successful update and also
                // returns "Reboot".
                if(updateButton.getText().equals("Ok") || updateButton.getText().equals("OK"))
                {
                    if(updateButton.getText().equals("OK")) {
                        Intent return_result = new Intent();
                        return_result.putExtra("result", "Reboot");
                        setResult(Activity.RESULT_OK, return_result);
                    }
                    finish();
                }
                else {
                    BufferedReader in = null;
                    try {
                        // The device answers at this path with the encoded upload path, one entry
                        // per line.
                        URL OTA_URL = new URL(url + "u/p/d/a/t/e");
                        Log.d("URL", OTA_URL.toString());
                        URLConnection conn = OTA_URL.openConnection();
                        conn.setConnectTimeout(2500);
                        // This read runs on the screen's thread, so a device that does not answer
                        // gives up as a connect does.
                        conn.setReadTimeout(2500);
                        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String AES_encryted_url = null;
                        // Each line starts its own task. With SERIAL_EXECUTOR the tasks run one
                        // after another, and each reads the shared otaUrl field when it runs, not
                        // when it was queued.
                        while ((AES_encryted_url = in.readLine()) != null) {
                            // binaryToHex keeps the first 8 bits of each 12-character group,
                            // swapChars reorders the hex, and hexToBinary expands it back into
                            // 12-character groups; the result is appended to the base address.
                            otaUrl = url + HexBinaryCodec.hexToBinary(HexBinaryCodec.swapChars(HexBinaryCodec.binaryToHex(AES_encryted_url)));
                            Log.d("OTA_URL", otaUrl);
                            new FirmwareLoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }

                    } catch (Exception e) {
                        // Any failure here, whether connect, read timeout or decoding, shows the
                        // same "Path Not Found" message.
                        Log.d("Exception", e.toString());
                        statusText.setTextColor(Color.RED);
                        statusText.setText("Failed to Update! Path Not Found!");
                        statusText.setVisibility(View.VISIBLE);
                    }
                    finally {
                        // in is null when the connection failed; the NullPointerException from
                        // close is swallowed by the empty catch.
                        try {
                            in.close();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In auto mode a cancel is reported as "cancel"; otherwise the screen closes
                // without setting a result.
                if(extras.getBoolean("auto")) {
                    Intent return_result = new Intent();
                    return_result.putExtra("result", "cancel");
                    setResult(Activity.RESULT_OK, return_result);
                }
                finish();
            }
        });


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OTA_Update_Dialog.isActive = false;
        System.out.println("OTA Update page destroy");
        // Unregister the network callback on activity destroy.
        try{
            // The same version guard as at registration, since the callback exists only on
            // Lollipop and later; it is cleared so it is not unregistered twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (connectivityManager != null && networkCallback != null)
                {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    networkCallback=null;
                }
            }
        }
        catch(Exception e) {}
    }




    /**
     * Runs the whole decrypt and upload in doInBackground. The uploader's status strings reach
     * onProgressUpdate on the UI thread through publishProgress, and the returned uploader is
     * always null.
     */
    public final class FirmwareLoadTask extends AsyncTask<Void, String, HttpFileUploader>
    {
        @Override
        protected HttpFileUploader doInBackground(Void... v) {
            return loadFirmware();
        }

        @Override
        protected void onProgressUpdate(String... status) {
            super.onProgressUpdate(status);
            Log.d("Async", status[0]);
            // Dispatches on exact strings. "Start" locks both buttons, "Update Success" closes
            // with "Reboot", and "Update Failed" and any other text, such as an error name or a
            // server reply, are shown in red with the buttons enabled again.
            if(status[0].equals("Start"))
            {
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                updateButton.setEnabled(false);
                cancelButton.setEnabled(false);
            }
            else if(status[0].equals("Update Success"))
            {
                progressBar.setVisibility(View.GONE);
                statusText.setTextColor(Color.GREEN);
                statusText.setText("Firmware Successfully Updated, Now device is rebooting please connect again!");
                statusText.setVisibility(View.VISIBLE);
                updateButton.setText("OK");
                updateButton.setEnabled(true);
                cancelButton.setEnabled(true);

                Intent return_result = new Intent();
                return_result.putExtra("result","Reboot");
                setResult(Activity.RESULT_OK, return_result);
                // The screen closes right after success, so the "OK" text set above is seen only
                // briefly.
                finish();
            }
            else if(status[0].equals("Update Failed"))
            {
                progressBar.setVisibility(View.GONE);
                statusText.setTextColor(Color.RED);
                statusText.setText("Update failed! Please try again!");
                statusText.setVisibility(View.VISIBLE);
                updateButton.setEnabled(true);
                cancelButton.setEnabled(true);
            }
            else
            {
                progressBar.setVisibility(View.GONE);
                statusText.setTextColor(Color.RED);
                statusText.setText(status[0]);
                statusText.setVisibility(View.VISIBLE);
                updateButton.setEnabled(true);
                cancelButton.setEnabled(true);
            }
        }

        private HttpFileUploader loadFirmware() {
            uploader = new HttpFileUploader(new HttpFileUploader.ProgressListener() {
                @Override
                public void onProgress(String status) {
                    // The listener is called on the background thread inside uploadStream, so
                    // publishProgress is what moves each status to the UI thread.
                    FirmwareLoadTask.this.publishProgress(status);
                }
            }, otaUrl, "my file title", "my file description");

            try {
                // Loads the asset from the APK at "folder/fileName", both taken from the launch
                // extras.
                firmwareStream = getApplicationContext().getAssets().open(folder + "/" + fileName);
                int sizeOfEncryFile=firmwareStream.available();
                byte[] encryptedBuffer = new byte[sizeOfEncryFile];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Reads until -1, so the whole asset is copied even if available() did not cover
                // it.
                for (int length = 0; (length = firmwareStream.read(encryptedBuffer)) != -1; ) {
                    bos.write(encryptedBuffer, 0, length);
                }
                firmwareStream.close();

                byte[] encryptedData = bos.toByteArray();

                byte[] decyptedData;
                // If decryption fails, decryptAes returns null, and the .length read below throws,
                // which ends in "Update Failed".
                decyptedData = decryptAes(aesKey, aesIv, encryptedData);

                Log.e("File Size decoded", "" + decyptedData.length);

                InputStream decryptedFirmwareStream = new ByteArrayInputStream(decyptedData);

                // Blocks this background thread until the body is sent and the device's reply has
                // been read.
                uploader.uploadStream(decryptedFirmwareStream);

            } catch (Exception e) {
                e.printStackTrace();
                // An asset that cannot be read or decrypted fails the update in the dialog.
                publishProgress("Update Failed");
            }
            return null;
        }

    }


    /**
     * The input is Base64 text, decoded with android.util.Base64 DEFAULT and then decrypted as
     * AES/CBC with PKCS5 padding. Any failure, such as bad Base64, a wrong key or bad padding, is
     * printed and gives null, so callers must handle null.
     */
    public static byte[] decryptAes(String skey, String sIv, byte[] input) {
        try {
            IvParameterSpec iv = new IvParameterSpec(sIv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(skey.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);


            byte[] encrypted = android.util.Base64.decode(input, android.util.Base64.DEFAULT);

            return cipher.doFinal(encrypted);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
