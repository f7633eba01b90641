/*
 * Shows live readings from a connected device on a tab of the live-status screen, and sends the
 * device text commands over TCP or MQTT, chosen by the host screen's connection type. Incoming
 * text arrives through onDeviceData: a GLOG# reply fills the temperature, motion, device clock,
 * current, signal, humidity and armed-status views, while a TIME# reply updates only the clock.
 * Sending a command shows a non-cancelable progress dialog and arms a 15-second timeout, which the
 * next GLOG# or TIME# reply cancels. A tick that repeats every second shows how long ago the last
 * reply came. Visibility and started state are tracked together, so a log request goes out only
 * when the tab is both shown and started.
 */
package com.rentalix.gops.coolsense.analytics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentalix.gops.coolsense.Device_Live_stat_Activity;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.text.NumberFormat;

public final class AnalyticsFragment extends Fragment
{
    /**
     * Set in onCreateView, so any method that reaches it before the view exists throws a
     * NullPointerException.
     */
    Device_Live_stat_Activity activity;

    ProgressDialog progressDialog;
    /**
     * Mirrors the last value given to setUserVisibleHint.
     */
    private boolean isVisibleToUser;
    /**
     * True only between onStart and onStop; it gates log requests and armed-status updates.
     */
    private boolean isStarted;

    /**
     * HTML prefix put before the current reading, drawn small and gray.
     */
    String     currentLabel = "<small><small><font color='gray'>Current: </font></small></small>";
    /**
     * Red, underlined HTML label added after the firmware version while an update is pending.
     */
    private String updateLabel  = "<font color='red'><u>Update</u></font>";

    public TextView     currentTimeView,currentAmpView,statusView,motionView,temperatureView,rssiView,timeAgoView,armedStatusView,poorSignalView,versionView,humidityView;
    public ProgressBar  progressBar;
    ImageView           rssiImage;
    public LinearLayout armedStatusLayout;
    public CardView     timerCard;

    /**
     * Both handlers bind to the looper of the thread that constructs the fragment, so their
     * runnables run on that thread.
     */
    Handler timeoutHandler      = new Handler();
    Handler tickHandler         = new Handler();
    /**
     * Wall-clock milliseconds of the last GLOG# or TIME# reply; the tick measures elapsed time
     * from here.
     */
    long    lastUpdateTime;
    int     poorSignalThreshold = -72;

    /**
     * Runs only if no reply cancels it within 15 seconds. It closes the progress dialog and alerts
     * the user, and any exception, such as one thrown once the screen is gone, is swallowed.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            try{
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                UiMessages.showAlert(activity, "Timeout!", activity.getResources().getString(R.string.response_not_received));
            }catch (Exception ignored){}
        }
    };

    public Runnable tickRunnable = new Runnable() {
        @Override
        public final void run() {
            // Whole seconds since the last reply; a reply 65,400 ms ago gives 65.
            long sec = (System.currentTimeMillis() - lastUpdateTime) / 1000;
            String html = AppUtils.formatRelativeTime(sec);
            timeAgoView.setText(html);
            // Reposts itself every second until onDeviceData restarts it or onDestroy removes it.
            tickHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_analytics_layout, container, false);

        // The result of getActivity() must be a Device_Live_stat_Activity, or the cast throws.
        activity = (Device_Live_stat_Activity) getActivity();
        // The dialog cannot be cancelled, so only a reply or the timeout closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        armedStatusLayout   = (LinearLayout) view.findViewById(R.id.ll_DeviceArmedStatus);
        timerCard           = (CardView) view.findViewById(R.id.cv_analytic_timer);
        progressBar         = (ProgressBar) view.findViewById(R.id.pb_Analytics);
        statusView          = (TextView) view.findViewById(R.id.txt_Analytics_status);
        currentTimeView     = (TextView) view.findViewById(R.id.txtCurrent_Time);
        versionView         = (TextView) view.findViewById(R.id.txtVersion);
        temperatureView     = (TextView) view.findViewById(R.id.txtTemperature);
        humidityView        = (TextView) view.findViewById(R.id.txtHumidity);
        motionView          = (TextView) view.findViewById(R.id.txtMotionStatus);
        rssiImage           = (ImageView) view.findViewById(R.id.imgRSSI);
        rssiView            = (TextView) view.findViewById(R.id.txtRSSI);
        timeAgoView         = (TextView) view.findViewById(R.id.txtTimeago);
        currentAmpView      = (TextView) view.findViewById(R.id.txtCurrentAmp);
        armedStatusView     = (TextView) view.findViewById(R.id.txtDeviceArmedStatus);
        poorSignalView      = (TextView) view.findViewById(R.id.txtPoorSignalStrengthMsg);

        versionView.setText(Device_Live_stat_Activity.currentFirmware);

        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A tap opens the firmware update dialog; it only gets through while
                // refreshVersionLink has left the view clickable.
                activity.showOtaDialog(false);
            }
        });
        // Set after the listener, since setting one makes the view clickable again.
        refreshVersionLink();

        return view;
    }

    /**
     * While an update is pending, adds the red Update label after the version and makes it
     * tappable; otherwise only clears clickability and leaves the text as it is.
     */
    private void refreshVersionLink(){
        if(activity.firmwareUpdatePending){
            versionView.setClickable(true);
            String version = Device_Live_stat_Activity.currentFirmware +" "+updateLabel;
            versionView.setText(Html.fromHtml(version), TextView.BufferType.SPANNABLE);
        }else{
            versionView.setClickable(false);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, and only a denial: an empty result array or a first
        // result that is not granted.
        if (requestCode == 1) {
            Log.d("OnRequestPermission","OK");
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                // If Android would still show a rationale and the permission is not held on
                // Marshmallow or later, the method returns quietly without a dialog.
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED){
                        return;
                    }
                }else{
                    // Reached when no rationale is offered, which is the state after the user has
                    // chosen never to be asked again, so the only way forward is the app settings
                    // page.
                    Log.d("Permission","Never ask");
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The settings intent is sent only on Marshmallow or later; on older
                            // versions OK just closes the dialog.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("You need to allow location permission to Scan wifi list, Please open settings, go to permissions and allow for location!")
                            .setPositiveButton("OK", dialogClickListener)
                            .setNegativeButton("Cancel", null)
                            .create()
                            .show();
                }
            }

        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Fragment","onCreate ");
    }

    /**
     * The dialog cannot be cancelled, and its OK button finishes the host screen. It is not shown
     * once the screen is finishing, and any failure is only printed.
     */
    private void showErrorDialog(String title, String msg) {
        try{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int arg1) {
                    activity.finish();
                }
            });

            android.support.v7.app.AlertDialog alertDialog = builder.create();

            if(!alertDialog.isShowing() && !activity.isFinishing()){
                Log.d("alert","Not Showing");
                alertDialog.show();
            }
        }catch (Exception e){
            System.out.println(e.toString());
        }

    }

    /**
     * Handles one message from the device, chosen by its first five characters; text shorter than
     * five characters or with any other prefix is ignored. A malformed field throws into the outer
     * catch, so views updated before that field keep their new values and later ones keep their
     * old values.
     */
    public final void onDeviceData(String data)
    {
        Log.w("RefreshLogData","Called");

        try
        {
            // A GLOG# reply is a list of fields separated by semicolons. Fields 0 to 7 and 9 are
            // read, and field 8 is not.
            if(data.length()>=5 && data.substring(0, 5).equals("GLOG#"))
            {
                refreshVersionLink();
                progressBar.setVisibility(View.GONE);
                lastUpdateTime = System.currentTimeMillis();
                // The reply ends the pending command: the timeout is cancelled and the progress
                // dialog closed.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                // Restarting the tick at zero delay makes the elapsed-time text reset at once.
                tickHandler.removeCallbacks(tickRunnable);
                tickHandler.postDelayed(tickRunnable, 0);
                timerCard.setVisibility(View.VISIBLE);
                rssiImage.setVisibility(View.VISIBLE);
                rssiView.setVisibility(View.VISIBLE);

                data = data.substring(5);
                String[] parts              = data.split(";");
                // For example, GLOG#25;1;0;30;... shows Temperature: 25°C and Motion Active: 30
                // Sec.
                String   temperatureOrError = parts[0];

                if(!(temperatureOrError.equals("-1")))
                    temperatureView.setText("Temperature: "+parts[0]+"\u00B0C");
                else
                    temperatureView.setText("Temperature: N/A");

                if(parts[1].equals("1"))
                    motionView.setText("Motion Active: "+parts[3]+" Sec");
                else
                    motionView.setText("Motion Inactive");

                // Kept in a static field so refreshArmedStatus can read it later, even when no
                // reply has just arrived.
                Device_Live_stat_Activity.armedState = parts[2];
                // Field 4 holds six slash-separated parts: the first three are joined in reverse
                // order for the date and the last three with colons for the time, so a/b/c/h/m/s
                // becomes date c/b/a and time h:m:s.
                String[] dateTimeArray    = parts[4].split("/");
                String   dateAsPerDevice  = AppUtils.formatDateShort(dateTimeArray[2] + "/" + dateTimeArray[1] + "/" + dateTimeArray[0]);
                String   timeAsPerDevice  = dateTimeArray[3] + ":" + dateTimeArray[4] + ":" + dateTimeArray[5];
                String   html;
                long     minuteDiff = AppUtils.minutesBetween(dateTimeArray[2]+"/"+dateTimeArray[1]+"/"+dateTimeArray[0]+" "+timeAsPerDevice);

                // The two bounds together mean minuteDiff equals zero; any other difference,
                // earlier or later, takes the red branch.
                if(minuteDiff>=0L && minuteDiff<=0L){
                    currentTimeView.setTextColor(Color.BLACK);
                    html = "<small><small><font color='gray'>" + dateAsPerDevice + "</font></small></small>";
                }
                else{
                    // The auto-sync setting is stored per device, keyed by its MAC and chip id,
                    // and defaults to true. Unless it is turned off, a clock mismatch sends a
                    // set-time command, which opens the progress dialog again.
                    String key = "AutoTimeSync"+Device_Live_stat_Activity.staMac+Device_Live_stat_Activity.chipId;
                    if(PrefsStore.getBoolean(activity,key,true)){
                        sendCommand(AppUtils.getTimestampCommand());
                    }
                    currentTimeView.setTextColor(Color.RED);
                    html = "<small><small><font color='red'>" + dateAsPerDevice + "</font></small></small>";
                }

                // The time is followed by the smaller date, gray when the clock matches and red
                // when it does not.
                currentTimeView.setText(AppUtils.formatTime12hWithSeconds(timeAsPerDevice) + " ", TextView.BufferType.SPANNABLE);
                currentTimeView.append(Html.fromHtml(html));
                currentTimeView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));

                // Only the exact text -1.00 means no reading; -1 would be shown as -1A.
                String current = parts[5].equals("-1.00") ? (currentLabel+"N/A") : (currentLabel+parts[5]+"A");
                currentAmpView.setText(Html.fromHtml(current), TextView.BufferType.SPANNABLE);

                // The mode is kept static and the host screen's tab subtitles are redrawn from it.
                Device_Live_stat_Activity.deviceMode = parts[6];
                activity.updateTabSubtitles();

                // Signal bands: below -70 is Poor, -70 up to -61 is Low, -60 up to -51 is Medium,
                // and -50 or above is High, so -70 gives Low and -71 gives Poor. Only Poor shows
                // the poor-signal message. Text that is not an integer throws here and skips
                // humidity and armed status.
                int RSSI = Integer.parseInt(parts[7]);
                if ( RSSI < -70){
                    rssiImage.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_24dp);
                    rssiView.setText("Poor");
                    rssiView.setTextColor(Color.RED);
                    poorSignalView.setVisibility(View.VISIBLE);
                }
                else if ( (RSSI < -60) && (RSSI >= -70) ){
                    rssiImage.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_24dp);
                    rssiView.setText("Low");
                    rssiView.setTextColor(Color.DKGRAY);
                    poorSignalView.setVisibility(View.GONE);
                }
                else if ( (RSSI < -50) && (RSSI >= -60) ){
                    rssiImage.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_24dp);
                    rssiView.setText("Medium");
                    rssiView.setTextColor(Color.DKGRAY);
                    poorSignalView.setVisibility(View.GONE);
                }
                else if( RSSI >= -50){
                    rssiImage.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp);
                    rssiView.setText("High");
                    rssiView.setTextColor(Color.DKGRAY);
                    poorSignalView.setVisibility(View.GONE);
                }

                if(!parts[9].equals("-1.00"))
                {
                    String formatted;
                    try
                    {
                        // Formatted with the default locale's NumberFormat, which keeps up to
                        // three fraction digits, so 45.6789 becomes 45.679% in an English locale;
                        // text that does not parse is shown as it came.
                        Double value=Double.valueOf(parts[9]);
                        NumberFormat format = NumberFormat.getInstance();
                        formatted = format.format(value)+"%";
                    }
                    catch (Exception e)
                    {
                        formatted = parts[9]+"%";
                    }
                    humidityView.setText("Humidity: " + formatted);
                }
                else
                {
                    humidityView.setText("Humidity: N/A");
                }
                // Called after armedState has been stored above, so the row matches this reply.
                refreshArmedStatus();
            }
            else if(data.length()>=5 && data.substring(0, 5).equals("TIME#"))
            {
                // A TIME# reply carries only the device's date and time. It updates the clock,
                // resets the tick and ends a pending command, but never sends an auto-sync.
                lastUpdateTime = System.currentTimeMillis();
                tickHandler.removeCallbacks(tickRunnable);
                tickHandler.postDelayed(tickRunnable, 0);
                timeoutHandler.removeCallbacks(timeoutRunnable);
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                // The text after the first # must be a date and a time separated by one space; the
                // date is formatted, and the time is passed on as it is.
                String  dateTime = data.split("#")[1];
                String[] parts    = dateTime.split(" ");
                String   date     = AppUtils.formatDateShort(parts[0]);
                String   time     = parts[1];

                String html;
                long minuteDiff = AppUtils.minutesBetween(dateTime);

                // Same zero-difference test as in the GLOG# branch.
                if(minuteDiff >= 0L && minuteDiff <= 0L){
                    currentTimeView.setTextColor(Color.BLACK);
                    html = "<small><small><font color='gray'>" + date + "</font></small></small>";
                }
                else{
                    currentTimeView.setTextColor(Color.RED);
                    html = "<small><small><font color='red'>" + date + "</font></small></small>";
                }

                currentTimeView.setText(AppUtils.formatTime12hWithSeconds(time) + " ", TextView.BufferType.SPANNABLE);
                currentTimeView.append(Html.fromHtml(html));
                currentTimeView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if(this.isVisibleToUser && isStarted){
            Log.e("Analytics Fragment","isVisibleToUser true");
            refreshArmedStatus();
            requestLog();
        }else{
            if (isStarted)
                Log.e("Fragment","isVisibleToUser false");
        }
    }

    /**
     * With device info known, sends GLOG# through this fragment, which shows progress and arms the
     * timeout; otherwise asks the host screen to send FIRM#. Nothing is sent while the tab is
     * hidden.
     */
    public final void requestLog(){
        if(isVisibleToUser) {
            if (Device_Live_stat_Activity.hasDeviceInfo) {
                System.out.println("Request for Log...");
                sendCommand("GLOG#");
            }
            else
                activity.sendCommand("FIRM#");

            refreshArmedStatus();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        Log.e("Fragment","onStart ");

        // Making the tab visible before onStart sends nothing, and onStart does not send the
        // request either; one goes out at the next visibility change while started.
        isStarted = true;

        if(isVisibleToUser){
            Log.e("Fragment","onStart visible ");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        isStarted = false;
        Log.e("Analytics Fragment","onStop ");
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.e("Analytics Fragment","onPause ");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The clock stops reposting and a pending timeout is dropped with the screen.
        tickHandler.removeCallbacks(tickRunnable);
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Connection type 1 sends over the TCP client and type 2 publishes to the MQTT topic; any
     * other type sends nothing and shows no error. When not connected, the error dialog's OK
     * closes the host screen.
     */
    private void sendCommand(String command){
        if(Device_Live_stat_Activity.connectionType==1){
            if(Device_Live_stat_Activity.tcpClient != null && Device_Live_stat_Activity.tcpClient.isConnected()){
                Device_Live_stat_Activity.tcpClient.send(command);
                showCommandProgress(command);
            }
            else
                showErrorDialog("",activity.getResources().getString(R.string.alert_not_connected_with_device));
        }
        else if(Device_Live_stat_Activity.connectionType == 2){
            if(activity.mqttService != null && activity.mqttService.isConnected()){
                activity.publishMqtt(command,Device_Live_stat_Activity.mqttPublishTopic);
                showCommandProgress(command);
            }
            else
                showErrorDialog("",activity.getResources().getString(R.string.alert_not_connected_with_device));
        }
    }

    /**
     * Commands reaching here must be at least five characters long, since anything other than
     * GLOG# is checked by its first five characters.
     */
    private void showCommandProgress(String command){
        if(command.equals("GLOG#"))
            progressDialog.setMessage("Getting log info...");
        else{
            if(command.substring(0,5).equals("STME#"))
                progressDialog.setMessage("Updating time...");
            else
                progressDialog.setMessage("Please wait...");
        }

        // Removing the earlier timeout first keeps only one pending, so each new command restarts
        // the 15-second window.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 15000L);
        progressDialog.show();
    }

    /**
     * Only updates while started. armedState must be non-null here, and "0" shows the
     * armed-status row.
     */
    public final void refreshArmedStatus(){
        if(isStarted){
            if(Device_Live_stat_Activity.armedState.equals("0"))
                armedStatusLayout.setVisibility(View.VISIBLE);
            else
                armedStatusLayout.setVisibility(View.GONE);
        }
    }
}
