/*
 * Drives the screen for learning, testing, saving and deleting infrared commands on a connected
 * device, over either a TCP link or MQTT taken from other activities' static fields. Each request
 * goes out through sendCommand or sendBytes, which also show a progress dialog and arm a 15-second
 * timeout. Replies arrive as broadcasts, and the receiver matches their ReceivedData string to
 * cancel the timeout, update the per-command dialog built in showSaveDialog, and sometimes send a
 * follow-up request such as SIRC# or LIRD#. The click listener classes share this activity's
 * fields, including learningMode, the dialog views and timeoutTimer.
 */
package com.rentalix.gops.coolsense;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalix.gops.coolsense.adapter.IrListAdapter;
import com.rentalix.gops.coolsense.tcp.TcpClient;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.util.Objects;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public  class IR_Learn_Layout extends AppCompatActivity {

    public TextView connectedStatus;
    public TextView messageView;
    public TextView infoView;
    public TextView countdownView;

    /**
     * Main-thread handler that holds the single pending timeoutRunnable; showWaitDialog re-posts
     * it and each broadcast removes it.
     */
    Handler handler = new Handler();

    public Button deleteButton;
    public Button learnButton;
    public Button testButton;
    public Button saveButton;

    public ListView irCommandList;

   public  IrListAdapter adapter ;

    /**
     * Copied in onCreate from the live-status activity's static client; used only when
     * connectionMode is 1.
     */
    TcpClient deviceLink;
    public  MqttAndroidClient mqttClient;

    // 1 = local network (TCP), 2 = remote connection (MQTT)
    int connectionMode = 0;

    /**
     * Set by CountdownRunnable when learning starts; the reply branches cancel it so its onFinish
     * does not overwrite their result.
     */
    CountDownTimer timeoutTimer;

    /**
     * HTML line break, since the learn instructions are shown through Html.fromHtml.
     */
    String lineBreak = "<br>";

    /**
     * Replaced by each showSaveDialog call; CloseClickListener and the AIRC#OK branch dismiss it.
     */
    public Dialog saveDialog;



    ProgressDialog progressDialog;

    /**
     * True from LIRC#OK until a learn result arrives or the countdown ends; while it is true,
     * Close and Delete only show a toast.
     */
    boolean learningMode = false;

    /**
     * Static bytes appended to the end of the save and test frames.
     */
    public static byte[] terminatorBytes;

    /**
     * True from onCreate or onResume until onPause, onDestroy or a back press.
     */
    public static boolean isActive = false;

    /**
     * Sent as bytes after the command code in save frames and right after TIRC# in test frames.
     */
    short deviceCode = -25536;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_learn_layout);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The KeepScreenON preference decides, each time the activity is created, whether the
        // window keeps the screen on.
        if(PrefsStore.getBoolean(IR_Learn_Layout.this,"KeepScreenON",false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registered here and unregistered in stopListening; the replies this activity handles
        // arrive as this broadcast.
        registerReceiver(responseReceiver, new IntentFilter("RECEIVEDDATA_BROADCAST_ACTION"));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        isActive = true;

        // The connection objects and mode are read from other activities' statics, so those must
        // be set before this screen opens; with mode 0, sendCommand and sendBytes do nothing.
        deviceLink = Device_Live_stat_Activity.tcpClient;
        mqttClient = MainActivity.mqttClient;
        connectionMode = Device_Live_stat_Activity.connectionType;

        connectedStatus = (TextView) findViewById(R.id.txtIRLearn_Connected_status);

        // Adapter over the shared command list, the same list that the LIRD# branch marks and then
        // redraws.
        adapter = new IrListAdapter(Device_Live_stat_Activity.commandList, IR_Learn_Layout.this);
        irCommandList = (ListView) findViewById(R.id.listview_IR_Learn);

        irCommandList.setAdapter(adapter);

    }

    /**
     * Does nothing when mqttClient is null or isConnected() fails. An MqttException is only
     * logged, so the caller still shows the wait dialog.
     */
    private void publish(byte[] msg,String publishTopic){

        if(mqttClient!=null && mqttClient.isConnected()) {
            try {
                MqttMessage msgPayload = new MqttMessage(msg);
                // QoS 0 means at-most-once delivery, with no acknowledgement from the broker.
                msgPayload.setQos(0);
                mqttClient.publish(publishTopic, msgPayload);
                Log.e("MQTT published ", publishTopic + " " + msg);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    private void showWaitDialog(final String command){
        // Only the SIRC# request gets its own message; sendBytes passes an empty string.
        if (command.equals("SIRC#")) {
            progressDialog.setMessage("Getting command please wait...");
        }else
            progressDialog.setMessage("Please wait...");

        // Removing before posting keeps a single pending timeout, restarted at 15 seconds on every
        // send.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable,15000);
        progressDialog.show();

    }

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Fires only if no broadcast arrived within 15 seconds, because the receiver
                // removes this callback first.
                UiMessages.showAlert(IR_Learn_Layout.this, "Timeout!", IR_Learn_Layout.this.getResources().getString(R.string.response_not_received));

            }catch (Exception ignore){}
        }
    };

    private void stopListening(){

        // Both onBackPressed and onDestroy call this, so the second unregister throws and is
        // caught here.
        try {
            if (responseReceiver != null)
                unregisterReceiver(responseReceiver);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Sends a text request over the current link and shows the wait dialog; if the link is down,
     * it shows an alert whose OK closes the activity.
     */
    public final void sendCommand(String command) {

        // Mode 1 uses the TCP link and mode 2 uses MQTT; any other mode sends nothing and shows
        // nothing.
        if(connectionMode == 1){

            if(deviceLink !=null && deviceLink.isConnected()) {
                deviceLink.send(command);
                showWaitDialog(command);

            }else {
                showAlert("",IR_Learn_Layout.this.getResources().getString(R.string.alert_not_connected_with_device));
            }

        }else if(connectionMode==2){

            if(mqttClient!=null && mqttClient.isConnected()) {
                publish(command.getBytes(), Device_Live_stat_Activity.mqttPublishTopic);
                showWaitDialog(command);
            }else{
                showAlert("",IR_Learn_Layout.this.getResources().getString(R.string.alert_not_connected_with_device));
            }
        }
    }

    /**
     * OK always finishes the activity, so every alert shown through here ends the screen,
     * including the connection alerts from the receiver.
     */
    public final void showAlert(String title,String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                IR_Learn_Layout.this.finish();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Byte-payload twin of sendCommand, used for the save, test and delete frames; the empty
     * command selects the generic wait message.
     */
    public final void sendBytes(byte[] data) {

        if(connectionMode == 1){

            if(deviceLink !=null && deviceLink.isConnected()) {
                deviceLink.sendBytes(data);
                showWaitDialog("");
            }else {
                showAlert("",IR_Learn_Layout.this.getResources().getString(R.string.alert_not_connected_with_device));
            }

        }else if(connectionMode==2){

            if(mqttClient!=null && mqttClient.isConnected()) {
                publish(data, Device_Live_stat_Activity.mqttPublishTopic);
                showWaitDialog("");
            }else{
                showAlert("",IR_Learn_Layout.this.getResources().getString(R.string.alert_not_connected_with_device));
            }
        }
    }

    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connection-state strings and device replies share this one extra.
            String receivedData = intent.getStringExtra("ReceivedData");
            Log.e("Current alert config page data", receivedData);


            // Any broadcast, whether or not it answers the last request, stops the timeout and
            // hides the wait dialog.
            handler.removeCallbacks(timeoutRunnable);

            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            // Connection states are checked in their own chain; none of their strings matches a
            // device-reply branch below, so after the alert nothing else runs.
            if (receivedData.equals("$MQTT_disconnect$") || receivedData.equals("$MQTT_fail$")) {

                showAlert("",getResources().getString(R.string.alert_mqtt_disconnect));

            } else if (receivedData.equals("offline")) {

                showAlert("",getResources().getString(R.string.alert_mqtt_offline));

            } else if(receivedData.equals("$fail$")){

                showAlert("Timeout",getResources().getString(R.string.alert_fail_network_tcp_connection));

            }else if(receivedData.equals("$disconnect$")){

                showAlert("Network Connection Failed",getResources().getString(R.string.alert_disconnect_network_tcp_connection));

            }

            // The device confirmed learning mode: the buttons are locked and the countdown runs
            // until a result arrives or it expires.
            if(receivedData.equals("LIRC#OK")){

                learningMode = true;
                testButton.setEnabled(false);
                learnButton.setEnabled(false);
                saveButton.setEnabled(false);

                String message = "COOLSENSE device is in learning mode." + lineBreak + lineBreak +
                    "1.Do not cover TSOP area in COOLSENSE device" + lineBreak +
                    "2.Fire the IR Command from the remote to TSOP to learn the command.";

                // The receiver runs on the main thread, so the countdown setup runs right away.
                runOnUiThread(new CountdownRunnable(IR_Learn_Layout.this, message));
                return;

            }else if(receivedData.equals("LIRC#ERRNCR")){

                // No IR signal reached the device in time, so learning ends with a retry message.
                learningMode = false;
                learnButton.setEnabled(true);

                countdownView.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText("No command receive please try again..");

                // Cancelling stops the countdown so its onFinish cannot run later.
                timeoutTimer.cancel();

            }else if(receivedData.equals("LIRC#ERR0")){

                learningMode = false;
                learnButton.setEnabled(true);

                countdownView.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText(getResources().getString(R.string.error_internal_memory));

                timeoutTimer.cancel();

            }else if(receivedData.equals("LIRC#LS")){

                // A signal was learned: Save is enabled and SIRC# is sent at once to read it back,
                // with its reply handled by the SIRC# branches.
                learningMode = false;
                learnButton.setEnabled(true);
                saveButton.setEnabled(true);

                countdownView.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.VISIBLE);

                timeoutTimer.cancel();

                sendCommand("SIRC#");

            }else if(receivedData.equals("LIRC#ERRCTL")){

                // The learned signal is too large for the device, so learning ends without
                // enabling Save.
                learningMode = false;
                learnButton.setEnabled(true);

                countdownView.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText("Learned IR Command is too large, Please Try Again");

                timeoutTimer.cancel();

            }else if(receivedData.equals("DIRC#OK")){

                // After a delete, Delete and Save are disabled and LIRD# is sent so the learned
                // marks are refreshed.
                deleteButton.setEnabled(false);
                saveButton.setEnabled(false);

                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(getResources().getColor(R.color.green));
                messageView.setText("Command Deleted successfully..");

                sendCommand("LIRD#");

            }else if(receivedData.equals("DIRC#ERR")){

                UiMessages.showAlert(IR_Learn_Layout.this, "Error", "Error occur to delete command");

            }else if(receivedData.length() >=5 && receivedData.substring(0, 5).equals("LIRD#")){

                int id;

                // Every mark is cleared first, so only the ids listed in this reply stay selected.
                for (int i = 0; i < Device_Live_stat_Activity.commandList.size(); i++) {

                    Device_Live_stat_Activity.commandList.get(i).selected = false;
                }

                // A bare LIRD# means no command is learned, leaving all marks cleared.
                if(!receivedData.equals("LIRD#")) {

                    // payload is a comma separated list of 1-based learned command ids
                    String[] idGroup = receivedData.split("#")[1].split(",");

                    // Example: LIRD#1,3 selects list entries 0 and 2; entries that are not
                    // numbers, or ids outside 1 to the list size, are skipped.
                    for (int i = 0; i < idGroup.length; i++) {

                        try {
                            id = Integer.parseInt(idGroup[i].trim());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        Log.e("Learn ID",String.valueOf(id));

                        if (id < 1 || id > Device_Live_stat_Activity.commandList.size()) {
                            continue;
                        }

                        Device_Live_stat_Activity.commandList.get(id-1).selected = true;
                    }

                }

                // Redraws the list so the marks show.
                adapter.notifyDataSetChanged();

            }else if(receivedData.startsWith("SIRC#ERR0")){

                // No command was read, so Save, which LIRC#LS enabled, is disabled again.
                learningMode = false;
                learnButton.setEnabled(true);
                saveButton.setEnabled(false);

                countdownView.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText(getResources().getString(R.string.error_internal_memory));

                timeoutTimer.cancel();

            }else if(receivedData.startsWith("SIRC#")){

                // Reached only when the reply is not SIRC#ERR0, which the branch above catches
                // first; the text after SIRC# is not parsed.
                learningMode = false;
                learnButton.setEnabled(true);
                saveButton.setEnabled(true);
                testButton.setEnabled(true);

                countdownView.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(getResources().getColor(R.color.green));
                messageView.setText("Command learn successfully..");

                timeoutTimer.cancel();

            }else if(receivedData.equals("AIRC#OK")){

                // Saved: the learned list is requested again and the save dialog is closed.
                sendCommand("LIRD#");



                if(saveDialog.isShowing()){
                    saveDialog.dismiss();
                }

                UiMessages.showToast(IR_Learn_Layout.this, "Command saved successfully!");


            }else if(receivedData.equals("AIRC#INVID")){

                // Save failures only show a message and leave the dialog open for another try.
                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText("Invalid IR ID");

            }else if(receivedData.equals("AIRC#INVLEN")){

                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText("Invalid IR Length");

            }else if(receivedData.equals("ParseError!")){

                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText("Parse error");

            }else if(receivedData.equals("AIRC#OVRF")){

                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText("Maximum no. of commands added, You can not add more commands");

            }else if(receivedData.equals("AIRC#ERR0")){

                messageView.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.RED);
                messageView.setText(getResources().getString(R.string.error_internal_memory));

            }

        }
    };

    public final void showSaveDialog(int position) {

        // A new dialog is built on each call and its views are stored in the activity fields, so
        // those fields point at the latest dialog.
        saveDialog = new Dialog(this);
        saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setContentView(R.layout.dialog_ir_learn);
        // Back and outside touches cannot cancel it; the close button and the AIRC#OK branch
        // dismiss it.
        saveDialog.setCancelable(false);

        infoView = (TextView) saveDialog.findViewById(R.id.txtIRLearnInfo);
        messageView = (TextView) saveDialog.findViewById(R.id.txtIRLearnMessage);
        countdownView = (TextView) saveDialog.findViewById(R.id.txtIRLearnCountdown);
        learnButton = (Button) saveDialog.findViewById(R.id.btnIRLearn);
        testButton = (Button) saveDialog.findViewById(R.id.btnIRTest);
        saveButton = (Button) saveDialog.findViewById(R.id.btnIRSave);
        deleteButton = (Button) saveDialog.findViewById(R.id.btnIRDelete);

        infoView.setText(Device_Live_stat_Activity.commandList.get(position).name);
        testButton.setEnabled(false);
        saveButton.setEnabled(false);
        // Delete is enabled only for a row whose selected flag is set, a flag the LIRD# branch
        // maintains.
        deleteButton.setEnabled(Device_Live_stat_Activity.commandList.get(position).selected);

        learnButton.setOnClickListener(new LearnClickListener(this));
        testButton.setOnClickListener(new TestClickListener(this));
        // Save and Delete capture the row position; Learn and Test use only activity state.
        saveButton.setOnClickListener(new SaveClickListener(this, position));
        deleteButton.setOnClickListener(new DeleteClickListener(this, position));
        saveDialog.findViewById(R.id.btnIRClose).setOnClickListener(new CloseClickListener(this));

        saveDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        isActive = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isActive is cleared and the receiver unregistered; after onBackPressed, this unregister
        // throws and is caught.
        isActive = false;
        stopListening();

    }

    @Override
    public void onBackPressed() {
        Log.d("Backpress", "called");


        // The receiver and the pending timeout are removed before finishing, so no reply or
        // timeout alert reaches a closing screen.
        isActive =false;
        stopListening();

        handler.removeCallbacks(timeoutRunnable);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation only finishes; the receiver is then unregistered in onDestroy.
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }



}
