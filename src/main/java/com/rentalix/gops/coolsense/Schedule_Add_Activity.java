/*
 * Lets the user build a new device schedule, or edit or delete an existing one, then sends it to
 * the device and waits for the device's reply. onCreate wires a picker or value dialog to every
 * field. When an existing schedule arrives as JSON in the intent, onCreate fills the fields from
 * it and relabels the main button Update. The add button validates the form and packs it into a
 * binary command that starts with ASCH# or ESCH#, and delete sends a DLSC# string. Either command
 * goes out over the shared TCP client or the MQTT client, as connectionType selects, and
 * showProgress starts a 15 second timeout that responseReceiver cancels when a matching reply
 * broadcast arrives.
 */
package com.rentalix.gops.coolsense;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.gson.Gson;
import com.rentalix.gops.coolsense.model2.Schedule;
import com.rentalix.gops.coolsense.model2.SettingItem;
import com.rentalix.gops.coolsense.tcp.TcpClient;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Screen state lives in instance fields. The short fields below hold the chosen values, with -1
 * meaning not yet set, and the add handler refuses to send while a value it needs is still -1.
 */
public class Schedule_Add_Activity extends AppCompatActivity  {

    /**
     * motionCheck and tempCheck switch a condition on. timeCheck works the other way round:
     * checking it hides the time range and marks the schedule as full day.
     */
    CheckBox motionCheck, tempCheck, timeCheck;
    /**
     * Read only when the weekday byte of a class 1 schedule is built, and filled from the stored
     * schedule in edit mode.
     */
    CheckBox sundayCheck, mondayCheck, tuesdayCheck, wednesdayCheck, thursdayCheck, fridayCheck, saturdayCheck;
    /**
     * When the type byte is built, the text of the checked button in each group is compared with
     * string resources, so the button labels must match those resources.
     */
    RadioGroup motionRadioGroup, tempRadioGroup, relayRadioGroup;
    /**
     * valueInput is reassigned to the number box of whichever value dialog was opened last.
     * increaseValue, decreaseValue and RepeatRunnable all write to whatever it points at now.
     */
    EditText nameInput, valueInput;
    TextView retriggerText, temperatureText, startTimeText, endTimeText, dateText, errorText, irEventText;
    CardView irCommandCard, relayEventCard, specialDateCard;
    LinearLayout timeLayout, motionLayout, tempLayout, weekdaysLayout;
    Button addButton, cancelButton, deleteButton;
    /**
     * Parsed from the Schedule_Data JSON extra only in edit mode; it stays null for a new
     * schedule.
     */
    Schedule scheduleData;
    /**
     * Both connections are copied from static fields of other activities in onCreate; this screen
     * never opens or closes them.
     */
    TcpClient deviceConnection;
    public MqttAndroidClient mqttClient;
    /**
     * Created once in onCreate and shared by showProgress, timeoutRunnable and every reply branch
     * of responseReceiver.
     */
    ProgressDialog progressDialog;

    /**
     * Runs timeoutRunnable on the main thread; removeCallbacks on this handler is how a reply
     * cancels the pending timeout.
     */
    Handler handler = new Handler();
    /**
     * _24HourFormat parses the picker result, and _12HourFormat both writes and reads back the
     * text in the time fields, so 14:5 becomes 2:05 PM in an English locale. The default locale is
     * used, so the AM/PM marker follows the device language.
     */
    SimpleDateFormat _24HourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    SimpleDateFormat _12HourFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Formats the date shown in the date field and is parsed back to seed the date picker the next
     * time it opens.
     */
    SimpleDateFormat _DDMMMYYYY = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
    SimpleDateFormat _DDMMYY = new SimpleDateFormat("ddMMyy", Locale.getDefault());

    /**
     * Position of the schedule on the device, sent in ESCH# and DLSC# commands. It stays 0 for a
     * new schedule.
     */
    int scheduleId = 0;
    /**
     * Bounds for the two value dialogs. Each default also serves as the minimum, so the motion
     * timeout runs from 1 to 99 minutes and the temperature from 10 to 60.
     */
    int defaultMotionTimeout = 1;
    int maxMotionTimeout = 99;
    int defaultTemp = 10;
    int maxTemp = 60;
    /**
     * Working value of the open value dialog. The plus and minus buttons and the text watcher keep
     * it in step with valueInput.
     */
    int currentValue = 1;
    /**
     * Chosen values, where -1 means unset. motionTimeout is kept in minutes and is multiplied by
     * 60 only when the command is built.
     */
    short motionTimeout = -1;
    short temperature = -1;
    short startHour = -1, startMinute = -1;
    short endHour = -1, endMinute = -1;
    /**
     * When set from the date picker, dateMonth runs from 1 to 12 and dateYear is the year minus
     * 2000.
     */
    short dateDay = -1, dateMonth = -1, dateYear = -1;
    /**
     * Code of the chosen learned IR command; it is sent as a single byte.
     */
    short irEventCode = -1;
    /**
     * Drives the long-press auto-repeat. Long clicks set incrementing and decrementing, and the
     * touch listeners clear them on finger up or cancel.
     */
    Handler repeatHandler = new Handler();
    boolean incrementing = false, decrementing = false;

    /**
     * 1 means a weekday schedule and 2 a single-date schedule, taken from the ScheduleClass extra.
     * It decides which card is shown and which fields go into the command.
     */
    int scheduleClass = 1;
    /**
     * 1 sends over TCP and 2 over MQTT; with any other value, add and delete send nothing and
     * start no progress.
     */
    int connectionType = 0;
    String commandType;
    /**
     * Static flag that is true while this screen is created or resumed and false after pause or
     * destroy, so other classes can read it.
     */
    public static boolean isActive = false;

    /**
     * Each branch cancels the pending timeout and hides the progress dialog before reporting.
     * Branches that call showMessageDialog end the screen once OK is pressed. Branches that call
     * UiMessages.showAlert skip that path, so the user can correct the form and send again.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching is exact except in the ParseError branch. A string that matches no branch
            // is ignored, and the timeout keeps running.
            String receivedData = intent.getStringExtra("ReceivedData");
            Log.e("Current alert config page data", receivedData);
            // $MQTT_disconnect$ and $MQTT_fail$ both show the same disconnect text.
            if (receivedData.equals("$MQTT_disconnect$"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("", getResources().getString(R.string.alert_mqtt_disconnect));
            }
            else if (receivedData.equals("$MQTT_fail$"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("", getResources().getString(R.string.alert_mqtt_disconnect));
            }
            else if (receivedData.equals("offline"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("", getResources().getString(R.string.alert_mqtt_offline));
            }
            else if (receivedData.equals("$fail$"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("Timeout", getResources().getString(R.string.alert_fail_network_tcp_connection));
            }
            else if (receivedData.equals("$disconnect$"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("Network Connection Failed", getResources().getString(R.string.alert_disconnect_network_tcp_connection));
            }
            else if (receivedData.equals("ASCH#OK"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("", "Schedule added successfully");
            }
            else if (receivedData.equals("DLSC#OK"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("", "Schedule deleted successfully");
            }
            else if(receivedData.equals("ESCH#OK"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("", "Schedule updated successfully");
            }
            else if(receivedData.contains("ParseError"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "Parse error occur");
            }
            else if (receivedData.equals("ASCH#INVID"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "IR id is invalid");
            }
            else if (receivedData.equals("ASCH#OVRF"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessageDialog("", "Maximum number of schedule are already added");
            }
            else if (receivedData.equals("ASCH#ERR"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "Invalid field values");
            }
            else if (receivedData.equals("ASCH#ERR0"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", getResources().getString(R.string.error_internal_memory));
            }
            else if (receivedData.equals("DLSC#INVPOS"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "Delete schedule position is invalid!");
            }
            else if (receivedData.equals("DLSC#INVSCL"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "Delete schedule class invalid");
            }
            else if (receivedData.equals("DLSC#ERR"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "Delete schedule Error");
            }
            else if(receivedData.equals("ESCH#INVPOS"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "Update schedule position is invalid!");
            }
            else if(receivedData.equals("ESCH#INVID"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "IR id is invalid");
            }
            else if(receivedData.equals("ESCH#INVSCL"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "Update schedule class invalid");
            }
            else if(receivedData.equals("ESCH#ERR"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", "Invalid field values");
            }
            else if(receivedData.equals("ESCH#ERR0"))
            {
                handler.removeCallbacks(timeoutRunnable);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "", getResources().getString(R.string.error_internal_memory));
            }
        }
    };

    /**
     * Linear search of the shared learned-command list that returns the name of the first entry
     * whose code matches. It returns an empty string when nothing matches, for example when the
     * command has been removed since the schedule was saved.
     */
    private static String getDeviceName(int code)
    {
        for (int i = 0; i < Device_Live_stat_Activity.commandList.size(); i++) {
            if (code == Device_Live_stat_Activity.commandList.get(i).code)
            {
                return Device_Live_stat_Activity.commandList.get(i).name;
            }
        }
        return "";
    }

    /**
     * Opens a 12-hour time picker, seeded from the field text when that end already has a time and
     * from the current clock otherwise. On selection it stores 24-hour values in startHour and
     * startMinute, or in endHour and endMinute, which the add handler writes into the command. The
     * field then shows the 12-hour form.
     */
    public void showTimePicker(Boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date time;
            if (isStart)
            {
                // The field text is parsed only once a time has been chosen for that end. A parse
                // failure is printed, and the picker then opens at the current time.
                if (startHour != -1 && startMinute != -1)
                {
                    time = _12HourFormat.parse(startTimeText.getText().toString());
                    calendar.setTime(time);
                }
            }
            else
            {
                if (endHour != -1 && endMinute != -1)
                {
                    time = _12HourFormat.parse(endTimeText.getText().toString());
                    calendar.setTime(time);
                }
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Create and show the TimePickerDialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                // The hour and minute are joined without padding, so 9 and 5 give 9:5. HH:mm still
                // parses this, and h:mm a then formats it as 9:05 AM in an English locale.
                String selectedTime = selectedHour + ":" + selectedMinute;
                try {
                    Date time24 = _24HourFormat.parse(selectedTime);
                    if (isStart)
                    {
                        startTimeText.setText(_12HourFormat.format(time24));
                        startHour = (short) selectedHour;
                        startMinute = (short) selectedMinute;
                    }
                    else
                    {
                        endTimeText.setText(_12HourFormat.format(time24));
                        endHour = (short) selectedHour;
                        endMinute = (short) selectedMinute;
                    }
                    System.out.println(_12HourFormat.format(time24));
                    Log.d("Selected Time", selectedTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, hour, minute, false);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * Shows a dialog that cannot be cancelled. Its OK button returns result code 3 with MESSAGE
     * set to DONE to the caller and finishes the screen, so every path that uses it ends the
     * activity once the user acknowledges it.
     */
    public void showMessageDialog(String title, String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("MESSAGE", "DONE");
                setResult(3, resultIntent);
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * max is an inclusive upper bound, so at max the call does nothing. setText also triggers the
     * dialog's text watcher, which checks the range again.
     */
    public void increaseValue(int max) {
        if (currentValue < max) {
            currentValue++;
            valueInput.setText(""+currentValue);
            valueInput.clearFocus();
        }
    }

    /**
     * min is an inclusive lower bound. The dialogs pass their default value here, for example 10
     * for temperature.
     */
    public void decreaseValue(int min) {
        if (currentValue > min) {
            currentValue--;
            valueInput.setText(""+currentValue);
            valueInput.clearFocus();
        }
    }

    /**
     * Repeats one step every 20 ms while a button is held. step holds the bound handed to
     * increaseValue or decreaseValue, not the size of a step, so holding plus in the temperature
     * dialog climbs one degree per tick until 60. Each run queues a fresh runnable, and the chain
     * stops at the first run that finds both flags false.
     */
    final class RepeatRunnable implements Runnable {
        int step;
        RepeatRunnable(int step) {
            this.step = step;
        }
        @Override
        public void run() {
            // incrementing is checked first, so if both flags were set the value would only count
            // up.
            if (incrementing) {
                increaseValue(step);
                repeatHandler.postDelayed(new RepeatRunnable(step), 20);
            } else if (decrementing) {
                decreaseValue(step);
                repeatHandler.postDelayed(new RepeatRunnable(step), 20);
            }
        }
    }

    /**
     * Call this right after a command is sent. Removing any pending timeout first means only one
     * timeout is ever queued, so a reply within 15 seconds cancels it completely.
     */
    public void showProgress() {
        progressDialog.setMessage("Please wait...");
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 15 * 1000);
        progressDialog.show();
    }

    /**
     * Fires 15 seconds after showProgress unless a reply branch has removed it. It shows an alert
     * and leaves the screen open, and any exception thrown while dismissing or showing is caught
     * and dropped.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UiMessages.showAlert(Schedule_Add_Activity.this, "Timeout!", getResources().getString(R.string.response_not_received));
            } catch (Exception e) {

            }

        }
    };

    /**
     * Setup runs in a fixed order. The receiver and progress dialog exist before anything can be
     * sent, then the shared connections and device mode are read, views are bound and listeners
     * attached. Edit-mode values are loaded last, so their setChecked calls fire the visibility
     * listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_add);

        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Keep-screen-on follows the saved KeepScreenON preference, which defaults to off.
        boolean keepScreenOn = PrefsStore.getBoolean(Schedule_Add_Activity.this, "KeepScreenON", false);
        if (keepScreenOn)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Replies over both TCP and MQTT arrive as this broadcast, carrying a ReceivedData extra.
        // Registering here, before anything is sent, lets responseReceiver see every reply until
        // onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter("RECEIVEDDATA_BROADCAST_ACTION");
        registerReceiver(responseReceiver, intentFilter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        isActive = true;

        // Read once at creation, so if those static fields later hold a different connection this
        // screen keeps the old one.
        deviceConnection = Device_Live_stat_Activity.tcpClient;
        mqttClient = MainActivity.mqttClient;
        commandType = Device_Live_stat_Activity.deviceMode;
        connectionType = Device_Live_stat_Activity.connectionType;

        motionRadioGroup = findViewById(R.id.radioGroupMotion);
        tempRadioGroup = findViewById(R.id.radioGroupTemp);
        relayRadioGroup = findViewById(R.id.radioGroupRelay);
        motionCheck = findViewById(R.id.chkMotionSelect);
        tempCheck = findViewById(R.id.chkTempSelect);
        timeCheck = findViewById(R.id.chkTimeSelect);
        mondayCheck = findViewById(R.id.chkMonday);
        tuesdayCheck = findViewById(R.id.chkTuesday);
        wednesdayCheck = findViewById(R.id.chkWednesday);
        thursdayCheck = findViewById(R.id.chkThursday);
        fridayCheck = findViewById(R.id.chkFriday);
        saturdayCheck = findViewById(R.id.chkSaturday);
        sundayCheck = findViewById(R.id.chkSunday);
        nameInput = findViewById(R.id.edt_Schedule_Name);
        errorText = findViewById(R.id.txtError);
        retriggerText = findViewById(R.id.txtRetriggertime);
        temperatureText = findViewById(R.id.txtTemperature);
        startTimeText = findViewById(R.id.txtStartTime);
        endTimeText = findViewById(R.id.txtEndTime);
        dateText = findViewById(R.id.txt_SpecialSchedule_Date);
        irEventText = findViewById(R.id.txtIREvent);

        timeLayout = findViewById(R.id.ll_time_pera);
        motionLayout = findViewById(R.id.ll_motion_pera);
        tempLayout = findViewById(R.id.ll_temp_pera);
        weekdaysLayout = findViewById(R.id.ll_weekdays);
        irCommandCard = findViewById(R.id.cv_IRCommand);
        relayEventCard = findViewById(R.id.cv_RelayEvent);
        specialDateCard = findViewById(R.id.cv_special_date);
        deleteButton = findViewById(R.id.btnDelete);
        cancelButton = findViewById(R.id.btn_Cancel);
        addButton = findViewById(R.id.btn_AddSchedule);

        Intent intent = getIntent();
        // ScheduleClass defaults to 1 and list_position to -1. A value of -1 means a new schedule;
        // any other value means edit mode, with Schedule_Data holding the JSON.
        scheduleClass = intent.getIntExtra("ScheduleClass", 1);
        int listPosition = intent.getIntExtra("list_position", -1);
        String dataJson = intent.getStringExtra("Schedule_Data");

        if (commandType.equals("R"))
        {
            relayEventCard.setVisibility(View.VISIBLE);
            irCommandCard.setVisibility(View.GONE);
        }
        else if (commandType.equals("I"))
        {
            relayEventCard.setVisibility(View.GONE);
            irCommandCard.setVisibility(View.VISIBLE);
        }

        // In edit mode, the stored schedule's isDateBased flag can later override this choice.
        if (scheduleClass == 1)
        {
            specialDateCard.setVisibility(View.GONE);
            weekdaysLayout.setVisibility(View.VISIBLE);
        }
        else if (scheduleClass == 2)
        {
            specialDateCard.setVisibility(View.VISIBLE);
            weekdaysLayout.setVisibility(View.GONE);
        }

        motionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                motionLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        tempCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tempLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Inverted on purpose: checked means full day, so the time fields are hidden.
        timeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timeLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        irEventText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first pass only checks whether any learned command is marked selected, so the
                // picker never opens with an empty list.
                boolean commandListAvailable = false;
                for (int i = 0; i < Device_Live_stat_Activity.commandList.size(); i++) {
                    if (Device_Live_stat_Activity.commandList.get(i).selected) {
                        commandListAvailable = true;
                        break;
                    }
                }
                if (commandListAvailable) {
                    OptionsPickerView<String> eventPicker = new OptionsPickerView<>(Schedule_Add_Activity.this);
                    ArrayList<String> eventNames = new ArrayList<>();
                    ArrayList<SettingItem> eventCommands = new ArrayList<>();
                    // eventNames and eventCommands are filled in the same order, so the index the
                    // picker returns maps straight to the chosen command.
                    for (int i = 0; i < Device_Live_stat_Activity.commandList.size(); i++) {
                        if (Device_Live_stat_Activity.commandList.get(i).selected) {
                            eventNames.add(Device_Live_stat_Activity.commandList.get(i).name);
                            eventCommands.add(Device_Live_stat_Activity.commandList.get(i));
                        }
                    }

                    // Single-column picker: only the first wheel gets items, the other two are hidden
                    eventPicker.setPicker(eventNames);
                    eventPicker.setTitle("Select Event");
                    eventPicker.setCyclic(false);
                    eventPicker.setSelectOptions(0);
                    eventPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            irEventText.setText(eventNames.get(options1));
                            // The code is narrowed to a short here and to a byte when the command
                            // is written.
                            irEventCode = (short) eventCommands.get(options1).code;
                        }
                    });
                    eventPicker.show();
                }
                else
                {
                    UiMessages.showAlert(Schedule_Add_Activity.this, "Alert", "Learned command list not available, please learn first and try again..");
                }

            }
        });

        retriggerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog's limits, with the default also acting as the floor, give a range of
                // 1 to 99 minutes.
                int maxValue = maxMotionTimeout, defaultValue = defaultMotionTimeout;
                final Dialog either_dialog = new Dialog(Schedule_Add_Activity.this);
                either_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                either_dialog.setContentView(R.layout.dialog_offset_setting);

                TextView title = either_dialog.findViewById(R.id.title);
                Button increase_btn = either_dialog.findViewById(R.id.increment);
                Button decrease_btn = either_dialog.findViewById(R.id.decrement);
                // Reassigning the shared field points increaseValue, decreaseValue and
                // RepeatRunnable at this dialog's number box.
                valueInput =  either_dialog.findViewById(R.id.display);

                title.setText("Select Motion Timeout in Minute");
                // Starts from the saved value, or from 1 minute when none is set yet.
                currentValue = (motionTimeout == -1) ? defaultMotionTimeout : (int) motionTimeout;
                valueInput.setText(""+currentValue);

                // A long press starts the auto-repeat, and the touch listener below ends it on
                // finger up or cancel. Both listeners return false, so the button still handles
                // the events itself.
                increase_btn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        incrementing = true;
                        repeatHandler.post(new RepeatRunnable(maxValue));
                        return false;
                    }
                });
                increase_btn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction()==MotionEvent.ACTION_UP || event.getAction() ==
                                MotionEvent.ACTION_CANCEL) {
                            if (incrementing) {
                                incrementing = false;
                            }
                        }
                        return false;
                    }
                });
                increase_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        increaseValue(maxValue);
                    }
                });
                decrease_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decreaseValue(defaultValue);
                    }
                });
                decrease_btn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        decrementing = true;
                        repeatHandler.post(new RepeatRunnable(defaultValue));
                        return false;
                    }
                });
                decrease_btn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction()==MotionEvent.ACTION_UP || event.getAction() ==
                                MotionEvent.ACTION_CANCEL) {
                            if (decrementing) {
                                decrementing = false;
                            }
                        }
                        return false;
                    }
                });
                // Clamps typed input, so 150 becomes 99 and 0 becomes 1. setText re-enters this
                // watcher, and on that second pass the value is in range and is stored in
                // currentValue. An empty box sets currentValue to 0 until something is typed, and
                // text that is not a number is caught and printed.
                valueInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        try
                        {
                            if (s.length() != 0)
                            {
                                if (Integer.parseInt(valueInput.getText().toString()) > maxValue)
                                {
                                    valueInput.setText(String.valueOf(maxValue));
                                }
                                else if (Integer.parseInt(valueInput.getText().toString()) < defaultValue)
                                {
                                    valueInput.setText(String.valueOf(defaultValue));
                                }
                                else
                                {
                                    currentValue = Integer.parseInt(valueInput.getText().toString());
                                }
                            }
                            else
                            {
                                currentValue = 0;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Button setBtn =  either_dialog.findViewById(R.id.btn_set_DeviceCode);
                Button cancelBtn =  either_dialog.findViewById(R.id.btn_cancel_Counter);
                // Saves only when the box holds text, so an empty box keeps the previous timeout.
                // The field then shows the whole minutes, for example 5 min.
                setBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (valueInput.getText().length() != 0)
                        {
                            motionTimeout = Short.parseShort(valueInput.getText().toString());
                            retriggerText.setText(motionTimeout + " min");
                        }
                        either_dialog.dismiss();
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        either_dialog.dismiss();
                    }
                });
                either_dialog.show();
            }
        });

        // Same dialog layout and behaviour as the motion timeout dialog, but with the temperature
        // range of 10 to 60 and °C shown in the field.
        temperatureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int maxValue = maxTemp, defaultValue = defaultTemp;
                final Dialog either_dialog = new Dialog(Schedule_Add_Activity.this);
                either_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                either_dialog.setContentView(R.layout.dialog_offset_setting);

                TextView title = either_dialog.findViewById(R.id.title);
                Button increase_btn = either_dialog.findViewById(R.id.increment);
                Button decrease_btn = either_dialog.findViewById(R.id.decrement);
                valueInput =  either_dialog.findViewById(R.id.display);

                title.setText("Select Temperature");
                // Starts at the saved temperature, or at 10 when none is set.
                currentValue = (temperature == -1) ? defaultTemp : (int) temperature;
                valueInput.setText(""+currentValue);

                increase_btn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        incrementing = true;
                        repeatHandler.post(new RepeatRunnable(maxValue));
                        return false;
                    }
                });
                increase_btn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction()==MotionEvent.ACTION_UP || event.getAction() ==
                                MotionEvent.ACTION_CANCEL) {
                            if (incrementing) {
                                incrementing = false;
                            }
                        }
                        return false;
                    }
                });
                increase_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        increaseValue(maxValue);
                    }
                });
                decrease_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decreaseValue(defaultValue);
                    }
                });
                decrease_btn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        decrementing = true;
                        repeatHandler.post(new RepeatRunnable(defaultValue));
                        return false;
                    }
                });
                decrease_btn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction()==MotionEvent.ACTION_UP || event.getAction() ==
                                MotionEvent.ACTION_CANCEL) {
                            if (decrementing) {
                                decrementing = false;
                            }
                        }
                        return false;
                    }
                });
                // Typing 75 becomes 60 and typing 5 becomes 10, through the same re-entry as the
                // motion watcher.
                valueInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        try
                        {
                            if (s.length() != 0)
                            {
                                if (Integer.parseInt(valueInput.getText().toString()) > maxValue)
                                {
                                    valueInput.setText(String.valueOf(maxValue));
                                }
                                else if (Integer.parseInt(valueInput.getText().toString()) < defaultValue)
                                {
                                    valueInput.setText(String.valueOf(defaultValue));
                                }
                                else
                                {
                                    currentValue = Integer.parseInt(valueInput.getText().toString());
                                }
                            }
                            else
                            {
                                currentValue = 0;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Button setBtn =  either_dialog.findViewById(R.id.btn_set_DeviceCode);
                Button cancelBtn =  either_dialog.findViewById(R.id.btn_cancel_Counter);
                setBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (valueInput.getText().length() != 0)
                        {
                            // Kept as a short and later written as a single byte, and any value
                            // from 10 to 60 fits in one byte.
                            temperature = Short.parseShort(valueInput.getText().toString());
                            temperatureText.setText(temperature + "°C");
                        }
                        either_dialog.dismiss();
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        either_dialog.dismiss();
                    }
                });
                either_dialog.show();
            }
        });

        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(true);
            }
        });

        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(false);
            }
        });

        // Seeds the picker from the current field text; when that text does not parse, the
        // calendar stays at today.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(_DDMMMYYYY.parse(dateText.getText().toString()));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(Schedule_Add_Activity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // The outer calendar is reused here only to build the text shown
                                // in the field.
                                calendar.set(year, month, dayOfMonth);
                                dateText.setText(_DDMMMYYYY.format(calendar.getTime()));
                                dateDay = (short)dayOfMonth;
                                // DatePicker months are 0-based, so 1 is added before storing. The
                                // month in the log line below stays 0-based.
                                dateMonth = (short)(month + 1);
                                // Two-digit year for the command; a year ending in 31 gives 31.
                                // The maximum date set below keeps this value at 99 or less.
                                dateYear = (short)(year -2000);
                                Log.d("Selected date", dayOfMonth + "/" + month + "/" + year);
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                // Setting the minimum to now blocks earlier days from being picked.
                Calendar minDateCalendar = Calendar.getInstance();
                datePickerDialog.getDatePicker().setMinDate(minDateCalendar.getTimeInMillis());

                // Only day, month and year are changed, so the upper bound is the last day of 2099
                // at the current time of day.
                Calendar maxDateCalendar = Calendar.getInstance();
                maxDateCalendar.set(Calendar.DAY_OF_MONTH, 31);
                maxDateCalendar.set(Calendar.MONTH, 11);
                maxDateCalendar.set(Calendar.YEAR, 2099);
                datePickerDialog.getDatePicker().setMaxDate(maxDateCalendar.getTimeInMillis());
                Log.d("Max Date", datePickerDialog.getDatePicker().getMaxDate()+"");

                datePickerDialog.show();
            }
        });

        // Leaves without setting a result, unlike showMessageDialog, which returns code 3.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Asks for confirmation first. The command is the text DLSC# followed by the class and the
        // position, each turned into a character by AppUtils.intToChar.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Schedule_Add_Activity.this)
                        .setTitle("Delete?")
                        .setMessage("Are you sure you want to delete this schedule?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String delete = "DLSC#" + AppUtils.intToChar(scheduleClass) + AppUtils.intToChar(scheduleId);
                                // Over TCP the string is sent as is. Over MQTT its UTF-8 bytes are
                                // published with QoS 0 to the topic held by
                                // Device_Live_stat_Activity.
                                if (connectionType == 1) {
                                    if (deviceConnection != null && deviceConnection.isConnected()) {
                                        deviceConnection.send(delete);
                                        showProgress();
                                    } else {
                                        showMessageDialog("", getResources().getString(R.string.alert_not_connected_with_device));
                                    }
                                } else if (connectionType == 2) {
                                    if (mqttClient != null && mqttClient.isConnected()) {
                                        String publishTopic = Device_Live_stat_Activity.mqttPublishTopic;
                                        if (mqttClient != null && mqttClient.isConnected()) {
                                            byte[] encodedPayload;
                                            try {
                                                encodedPayload = delete.getBytes("UTF-8");
                                                MqttMessage message = new MqttMessage(encodedPayload);
                                                message.setQos(0);
                                                mqttClient.publish(publishTopic, message);
                                                Log.e("MQTT published ", publishTopic + " " + delete);
                                            } catch (UnsupportedEncodingException | MqttException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The progress dialog and timeout start even if publishing
                                        // threw, so a failed publish ends in the timeout alert.
                                        showProgress();
                                    } else {
                                        showMessageDialog("", getResources().getString(R.string.alert_not_connected_with_device));
                                    }
                                }
                            }
                        })
                        .create()
                        .show();
            }
        });

        // Validates in stages and builds the binary command as it goes. Any failed check writes a
        // message to errorText and returns before sending, and the partly written stream is
        // discarded.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorText.setText("");
                if(nameInput.getText().length() != 0)
                {
                    String name = nameInput.getText().toString();
                    // The name must be one or more ASCII letters, digits or spaces. matches tests
                    // the whole string, so a single other character rejects it.
                    if (!name.matches("^[a-zA-Z0-9 ]+"))
                    {
                        nameInput.setError("Schedule name doesn't allow special character it allow only [A-Z] [a-z] [0-9] and space");
                        errorText.setText("Schedule name doesn't allow special character it allow only [A-Z] [a-z] [0-9] and space");
                        return;
                    }

                    // findViewById on a group's checked id gives the selected button. Each button
                    // is read only when its condition is ticked or, for the relay, when the mode
                    // is R.
                    int selectedMotionId = motionRadioGroup.getCheckedRadioButtonId();
                    final RadioButton motionButton = findViewById(selectedMotionId);
                    int selectedTempId = tempRadioGroup.getCheckedRadioButtonId();
                    final RadioButton tempButton = findViewById(selectedTempId);
                    int selectedRelayId = relayRadioGroup.getCheckedRadioButtonId();
                    final RadioButton relayButton = findViewById(selectedRelayId);

                    // Schedule type flags, one bit each, packed into the first type byte
                    int[] selection = new int[8];
                    // Bit 7 is always set. For example, motion on with the active option, full
                    // day, no temperature, and relay mode with on sets bits 7, 6, 5, 4, 1 and 0,
                    // which gives 0xF3.
                    selection[7] = 1;
                    selection[6] = motionCheck.isChecked() ? 1 : 0;
                    selection[5] = motionCheck.isChecked() ? motionButton.getText().equals(getResources().getString(R.string.rb_motion_active)) ? 1 : 0 : 0;
                    selection[4] = timeCheck.isChecked() ? 0 : 1;
                    selection[3] = tempCheck.isChecked() ? 1 : 0;
                    selection[2] = tempCheck.isChecked() ? tempButton.getText().equals(getResources().getString(R.string.rb_temp_above)) ? 1 : 0 : 0;
                    selection[1] = commandType.equals("R") ? 1 : 0;
                    selection[0] = commandType.equals("R") ? relayButton.getText().equals(getResources().getString(R.string.rb_relay_on)) ? 1 : 0 : 0;
                    // The second type byte is 0 for a weekday schedule and 1 for a date schedule.
                    byte[] scheduleTypeByte = new byte[2];
                    for (int i = 0; i < 8; i++) {
                        // Bit i is set by shifting and then casting. For bit 7 the cast gives a
                        // negative byte, and the OR still keeps it as the high bit.
                        scheduleTypeByte[0] |= (byte) (selection[i] << i);
                    }
                    if (scheduleClass == 2)
                    {
                        scheduleTypeByte[1] = (byte) 1;
                    }
                    // Weekday bits: bit 0 is Sunday, bits 6..1 are Monday..Saturday
                    int[] weekdays = new int[8];
                    weekdays[7] = 0;
                    weekdays[6] = mondayCheck.isChecked() ? 1 : 0;
                    weekdays[5] = tuesdayCheck.isChecked() ? 1 : 0;
                    weekdays[4] = wednesdayCheck.isChecked() ? 1 : 0;
                    weekdays[3] = thursdayCheck.isChecked() ? 1 : 0;
                    weekdays[2] = fridayCheck.isChecked() ? 1 : 0;
                    weekdays[1] = saturdayCheck.isChecked() ? 1 : 0;
                    weekdays[0] = sundayCheck.isChecked() ? 1 : 0;
                    // Monday and Friday alone set bits 6 and 2, which gives 0x44. Bit 7 is always
                    // 0.
                    byte[] weekdaysByte = new byte[1];
                    for (int i = 0; i < 8; i++) {
                        weekdaysByte[0] |= (byte) (weekdays[i] << i);
                    }
                    // Rejects a schedule that has no motion condition, no temperature condition
                    // and full day; at least a time range or a condition is required.
                    if (!motionCheck.isChecked() && !tempCheck.isChecked() && timeCheck.isChecked())
                    {
                        errorText.setText("In time based schedule only, you must have to set time, you can not select full day");
                        return;
                    }

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try {
                        // The button text set in onCreate decides the command: ASCH# for a new
                        // schedule, or ESCH# followed by raw class and position bytes for an
                        // update.
                        if (addButton.getText().equals("Add Schedule"))
                        {
                            byteArrayOutputStream.write("ASCH#".getBytes());
                        }
                        else if(addButton.getText().equals("Update"))
                        {
                            byteArrayOutputStream.write("ESCH#".getBytes());
                            byteArrayOutputStream.write((byte) scheduleClass);
                            byteArrayOutputStream.write((byte) scheduleId);
                        }

                        // The fields follow in a fixed order: the two type bytes, weekdays for
                        // class 1, temperature, start and end hour and minute, motion timeout, the
                        // name with a 0 terminator, the IR code, then year, month and day for
                        // class 2. A section whose option is off is left out.
                        byteArrayOutputStream.write(scheduleTypeByte[0]);
                        byteArrayOutputStream.write(scheduleTypeByte[1]);
                        if (scheduleClass == 1)
                        {
                            byteArrayOutputStream.write(weekdaysByte[0]);
                        }
                        // The temperature must be set only when its box is ticked.
                        if (tempCheck.isChecked())
                        {
                            if (temperature == -1)
                            {
                                errorText.setText("Must set Temperature");
                                return;
                            }
                            else
                            {
                                byteArrayOutputStream.write((byte)temperature);
                            }
                        }
                        // Full day, with timeCheck checked, skips the time section entirely.
                        // Otherwise both ends must be set, and the start is checked first.
                        if (!timeCheck.isChecked())
                        {
                            if (startHour == -1  || startMinute == -1)
                            {
                                errorText.setText("Must set from Time");
                                return;
                            }
                            else
                            {
                                if (endHour == -1 || endMinute == -1)
                                {
                                    errorText.setText("Must set to Time");
                                    return;
                                }
                                else
                                {
                                    byteArrayOutputStream.write((byte)startHour);
                                    byteArrayOutputStream.write((byte)startMinute);
                                    byteArrayOutputStream.write((byte)endHour);
                                    byteArrayOutputStream.write((byte)endMinute);
                                }
                            }
                        }
                        if (motionCheck.isChecked())
                        {
                            if (motionTimeout == -1)
                            {
                                errorText.setText("Must set Motion Timeout");
                                return;
                            }
                            else
                            {
                                // Minutes become seconds here, so 5 minutes gives 300. The 99
                                // minute maximum gives 5940, which fits in a short.
                                // AppUtils.shortToBytes supplies the bytes that are written.
                                int totalTimeout = motionTimeout * 60;
                                byte[] timeoutBytes = AppUtils.shortToBytes((short)totalTimeout);
                                byteArrayOutputStream.write(timeoutBytes);
                            }
                        }
                        // The regex above limits the name to ASCII characters, which encode to one
                        // byte each, and the 0 byte marks where the name ends.
                        byteArrayOutputStream.write(name.getBytes());
                        byteArrayOutputStream.write(0);
                        // IR mode appends the chosen command code. Relay mode carries its on or
                        // off choice in bit 0 of the first type byte instead.
                        if (commandType.equals("I"))
                        {
                            if (irEventCode != -1)
                            {
                                byteArrayOutputStream.write((byte) irEventCode);
                            }
                            else
                            {
                                errorText.setText("Must Select Event");
                                return;
                            }
                        }
                        // A date schedule needs all three date parts, which are written as year,
                        // month and day.
                        if (scheduleClass == 2)
                        {
                            if (dateDay != -1 && dateMonth != -1 && dateYear != -1)
                            {
                                byteArrayOutputStream.write((byte) dateYear);
                                byteArrayOutputStream.write((byte) dateMonth);
                                byteArrayOutputStream.write((byte) dateDay);
                            }
                            else
                            {
                                errorText.setText("Must select date");
                                return;
                            }
                        }
                    }
                    catch (IOException i)
                    {
                        i.printStackTrace();
                    }
                    // The finished command is logged as hex before sending.
                    Log.e("Add schedule", AppUtils.bytesToHex(byteArrayOutputStream.toByteArray()));
                    byte[] addMessage = byteArrayOutputStream.toByteArray();

                    if (connectionType == 1)      //TCP
                    {
                        if (deviceConnection != null && deviceConnection.isConnected()) {
                            // sendBytes sends the raw binary, whereas the delete path sends a
                            // string.
                            deviceConnection.sendBytes(addMessage);
                            showProgress();
                        } else {
                            Schedule_Add_Activity.this.showMessageDialog("", Schedule_Add_Activity.this.getResources().getString(R.string.alert_not_connected_with_device));
                        }
                    } else if (connectionType == 2)   //MQTT
                    {
                        if (mqttClient != null && mqttClient.isConnected()) {
                            String publishTopic = Device_Live_stat_Activity.mqttPublishTopic;
                            if (mqttClient != null && mqttClient.isConnected()) {
                                try {
                                    MqttMessage message = new MqttMessage(addMessage);
                                    message.setQos(0);
                                    mqttClient.publish(publishTopic, message);
                                    Log.e("MQTT published ", publishTopic + " " + addMessage);
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                }
                            }
                            // As with delete, the progress dialog and timeout start even if
                            // publish threw.
                            showProgress();
                        } else {
                            Schedule_Add_Activity.this.showMessageDialog("", Schedule_Add_Activity.this.getResources().getString(R.string.alert_not_connected_with_device));
                        }
                    }
                }
                else
                {
                    // With an empty name, none of the other checks run.
                    nameInput.setError("Must Enter Schedule Name");
                    errorText.setText("Must Enter Schedule Name");
                    return;
                }
            }
        });

        // Edit mode. The listeners are already attached, so each setChecked below also updates the
        // visibility of the matching layout.
        if (listPosition != -1)
        {
            Gson gson = new Gson();
            scheduleData = gson.fromJson(dataJson, Schedule.class);
            nameInput.setText(scheduleData.name);
            scheduleId = scheduleData.id;
            // isDateBased decides which card is shown here, rather than ScheduleClass. The stored
            // date is split on / into day, month and year; if a part fails to parse, that part and
            // any after it stay -1.
            if (scheduleData.isDateBased) {
                specialDateCard.setVisibility(View.VISIBLE);
                weekdaysLayout.setVisibility(View.GONE);
                dateText.setText(AppUtils.formatDate(scheduleData.date));
                String[] dateArray = scheduleData.date.split("/");
                try {
                    dateDay = Short.parseShort(dateArray[0]);
                    dateMonth = Short.parseShort(dateArray[1]);
                    dateYear = Short.parseShort(dateArray[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                specialDateCard.setVisibility(View.GONE);
                weekdaysLayout.setVisibility(View.VISIBLE);
                // Each weekday box is set straight from its stored flag, and the add handler reads
                // them back into the weekday byte.
                sundayCheck.setChecked(scheduleData.sunday);
                mondayCheck.setChecked(scheduleData.monday);
                tuesdayCheck.setChecked(scheduleData.tuesday);
                wednesdayCheck.setChecked(scheduleData.wednesday);
                thursdayCheck.setChecked(scheduleData.thursday);
                fridayCheck.setChecked(scheduleData.friday);
                saturdayCheck.setChecked(scheduleData.saturday);

            }

            if (scheduleData.motionEnabled)
            {
                motionCheck.setChecked(true);
                // The stored timeout is in seconds. It is shown through AppUtils.formatDuration
                // and divided by 60 into whole minutes, so 300 gives 5. The first radio button
                // stands for motionChoice being true.
                int timeout = Integer.parseInt(scheduleData.motionTimeout);
                retriggerText.setText(AppUtils.formatDuration(timeout));
                motionTimeout = (short) (timeout / 60);
                ((RadioButton) (scheduleData.motionChoice ? motionRadioGroup.getChildAt(0) : motionRadioGroup.getChildAt(1))).setChecked(true);
            }
            else
            {
                motionCheck.setChecked(false);
                motionTimeout = -1;
            }

            if (scheduleData.tempEnabled)
            {
                tempCheck.setChecked(true);
                // The stored temperature text becomes both the label and the short value; the
                // first radio button stands for temperatureChoice being true.
                int temp = Integer.parseInt(scheduleData.temperature);
                temperatureText.setText(temp + "°C");
                temperature = (short) temp;
                ((RadioButton) (scheduleData.temperatureChoice ? tempRadioGroup.getChildAt(0) : tempRadioGroup.getChildAt(1))).setChecked(true);
            }
            else
            {
                tempCheck.setChecked(false);
                temperature = -1;
            }

            // When hasTimeRange is true, timeCheck is unchecked so the time fields show. Times are
            // stored as H:M text and split on the colon into 24-hour hour and minute values.
            if (scheduleData.hasTimeRange)
            {
                timeCheck.setChecked(false);
                startTimeText.setText(AppUtils.formatTime12h(scheduleData.startTime));
                endTimeText.setText(AppUtils.formatTime12h(scheduleData.endTime));
                startHour = (Short.parseShort(scheduleData.startTime.split(":")[0]));
                startMinute = (Short.parseShort(scheduleData.startTime.split(":")[1]));
                endHour = (Short.parseShort(scheduleData.endTime.split(":")[0]));
                endMinute = (Short.parseShort(scheduleData.endTime.split(":")[1]));
            }
            else
            {
                timeCheck.setChecked(true);
                startHour = -1;
                startMinute = -1;
                endHour = -1;
                endMinute = -1;
            }

            // relayEvent chooses the card and overrides the choice made earlier from commandType.
            // For IR, the stored id becomes irEventCode and its name is looked up in the learned
            // list; the label is empty if the command is no longer there.
            if (scheduleData.relayEvent)
            {
                relayEventCard.setVisibility(View.VISIBLE);
                irCommandCard.setVisibility(View.GONE);
                ((RadioButton) (scheduleData.relayOn ? relayRadioGroup.getChildAt(0) : relayRadioGroup.getChildAt(1))).setChecked(true);
            }
            else
            {
                relayEventCard.setVisibility(View.GONE);
                irCommandCard.setVisibility(View.VISIBLE);
                irEventCode = Short.parseShort(scheduleData.irEventId);
                irEventText.setText(getDeviceName(irEventCode));
            }

            // The add handler checks this text to decide whether to send ESCH# instead of ASCH#.
            addButton.setText("Update");
            deleteButton.setVisibility(View.VISIBLE);
        }
        else
        {
            addButton.setText("Add Schedule");
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * The unregister call is wrapped in a try block because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
        try {
            if (responseReceiver != null) {
                unregisterReceiver(responseReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The action bar's up arrow closes the screen, just as Cancel does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * isActive is cleared while the screen is not in the foreground and set again on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }
}
