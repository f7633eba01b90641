/*
 * Shows the device's schedules in a list, fetched on demand over whichever link the host activity
 * holds open: a TCP client when connectionType is 1, an MQTT service when it is 2.
 * requestSchedules sends the request through sendCommand, which shows a blocking progress dialog
 * and arms a 15-second timeout. parseSchedules, given the reply text, cancels that timeout, clears
 * the shared static list and refills it from the "$"-separated entries that follow the "VSCH#"
 * prefix. Adding or long-pressing an entry opens the schedule editor with request code 3, and a
 * "DONE" result from it triggers a fresh request. While the fragment is started, any change of
 * user visibility wipes the list and brings back the fetch button.
 */
package com.rentalix.gops.coolsense.analytics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalix.gops.coolsense.Device_Live_stat_Activity;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.Schedule_Add_Activity;
import com.rentalix.gops.coolsense.adapter.ScheduleAdapter;
import com.rentalix.gops.coolsense.model2.Schedule;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.util.ArrayList;

public final class ScheduleFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares one list and its contents outlive the
     * views. The adapter wraps this same object, so each change to it is followed by
     * notifyDataSetChanged. The add button reads its size to enforce the 50-entry cap.
     */
    public static final ArrayList<Schedule> scheduleList = new ArrayList<>();

    /**
     * Created with no looper argument, so it posts to the thread that builds the fragment; it only
     * ever carries timeoutRunnable.
     */
    Handler handler = new Handler();
    boolean scheduleReplyReceived = false;
    boolean scheduleRequestFailed = false;
    public ScheduleAdapter scheduleAdapter;
    public ListView scheduleListView;
    Device_Live_stat_Activity deviceActivity;
    /**
     * Set true in onStart and false in onStop; setUserVisibleHint touches views only while it is
     * true.
     */
    private boolean resumed;
    /**
     * Mirrors the last visibility hint; requestSchedules sends nothing while it is false.
     */
    private boolean userVisible;
    public Button getScheduleButton;
    public LinearLayout mainLayout;
    public LinearLayout emptyStatusLayout;
    public TextView statusText;
    public FloatingActionButton addButton;
    ProgressDialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedules, group, false);

        // The cast requires the host to be Device_Live_stat_Activity, otherwise it throws
        // ClassCastException; the static connection fields and the instance MQTT service are both
        // read through that class.
        deviceActivity = (Device_Live_stat_Activity) getActivity();
        progressDialog = new ProgressDialog(deviceActivity);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so only a parsed reply or the timeout can close it.
        progressDialog.setCancelable(false);

        addButton = (FloatingActionButton) view.findViewById(R.id.fab);
        emptyStatusLayout = (LinearLayout) view.findViewById(R.id.ll_Schedule_status);
        statusText = (TextView) view.findViewById(R.id.txtStatus);
        mainLayout = (LinearLayout) view.findViewById(R.id.ll_main);
        scheduleAdapter = new ScheduleAdapter(scheduleList, getContext());
        scheduleListView = (ListView) view.findViewById(R.id.listview_schedule);
        getScheduleButton = (Button) view.findViewById(R.id.btnGetSchedule);
        scheduleListView.setAdapter(scheduleAdapter);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cap counts entries currently in the list: with 49 the editor opens, with 50
                // the alert appears instead.
                if (scheduleList.size() < 50)
                {

                    Intent intent = new Intent(getActivity(), Schedule_Add_Activity.class);
                    // A new schedule carries no list_position or Schedule_Data extras, unlike the
                    // long-press path, which passes both.
                    intent.putExtra("ScheduleClass", 1);

                    // The editor opens only over a live link. If connectionType is neither 1 nor
                    // 2, a tap does nothing at all.
                    if(Device_Live_stat_Activity.connectionType==1)
                    {
                        if (Device_Live_stat_Activity.tcpClient != null && Device_Live_stat_Activity.tcpClient.isConnected()) {
                            startActivityForResult(intent, 3);
                        }
                        else
                        {
                            // The OK button of showAlert finishes the host activity, so an offline
                            // tap leaves the device screen.
                            showAlert("", deviceActivity.getResources().getString(R.string.alert_not_connected_with_device));
                        }
                    }
                    else if(Device_Live_stat_Activity.connectionType==2)
                    {
                        if (deviceActivity.mqttService != null && deviceActivity.mqttService.isConnected()) {
                            startActivityForResult(intent, 3);
                        }
                        else
                        {
                            showAlert("", deviceActivity.getResources().getString(R.string.alert_not_connected_with_device));
                        }
                    }
                }
                else
                {
                    UiMessages.showAlert(deviceActivity,"Alert","You can not add more than 50 Schedules");
                }
            }
        });

        // Because the list is static, the first layout reflects whatever an earlier fetch left in
        // it rather than always starting empty.
        if (scheduleList.size() == 0) {
            scheduleListView.setVisibility(View.GONE);
            emptyStatusLayout.setVisibility(View.VISIBLE);
        } else {
            scheduleListView.setVisibility(View.VISIBLE);
            emptyStatusLayout.setVisibility(View.GONE);
        }

        scheduleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Gson gson = new Gson();
                Log.d("Listview", "Longpress");

                Intent intent = new Intent(deviceActivity, Schedule_Add_Activity.class);
                intent.putExtra("ScheduleClass", 1);
                // The position indexes the static list directly, which is the same order the
                // adapter displays.
                intent.putExtra("list_position", position);
                // The schedule is sent to the editor as a JSON string produced by Gson from the
                // Schedule object's fields.
                intent.putExtra("Schedule_Data", gson.toJson(scheduleList.get(position)));
                startActivityForResult(intent, 3);

                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        getScheduleButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                requestSchedules();
            }
        });
        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("OnactivityResult", "Called");
        // Results from any other request code are ignored; both editor launches use 3.
        if (requestCode != 3) {
            return;
        }

        try {
            // A null data intent or a missing MESSAGE extra throws a NullPointerException, which
            // the catch below swallows, so nothing is refreshed. Only a result whose MESSAGE is
            // "DONE" triggers a new request.
            String key = data.getStringExtra("MESSAGE");
            if (key.equals("DONE")) {
                requestSchedules();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void parseSchedules(String data) {
        try {
            // Shorter replies, and any reply without the "VSCH#" prefix, are ignored entirely,
            // leaving the dialog, the timeout and the views exactly as they were.
            if (data.length() >= 5) {
                String leadingChars = data.substring(0, 5);

                if (leadingChars.equals("VSCH#")) {
                    // Cancelling first keeps the timeout alert from appearing after a reply has
                    // already arrived.
                    handler.removeCallbacks(timeoutRunnable);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // The reply replaces the list rather than appending to it; clearing also
                    // empties the view right away when the reply turns out to be bare.
                    scheduleList.clear();
                    scheduleAdapter.notifyDataSetChanged();

                    mainLayout.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                    getScheduleButton.setVisibility(View.GONE);
                    addButton.show();

                    // A bare prefix means the device reports zero schedules, so the empty-status
                    // panel is shown and parsing stops here.
                    if (data.equals("VSCH#")) {
                        emptyStatusLayout.setVisibility(View.VISIBLE);
                        scheduleListView.setVisibility(View.GONE);
                        return;
                    } else {
                        scheduleListView.setVisibility(View.VISIBLE);
                        emptyStatusLayout.setVisibility(View.GONE);
                    }

                    int count = 0;

                    String scheduleStrings[] = null;
                    String fields[] = null;


                    String schedules = data.substring(5);
                    // The regex is escaped because "$" alone would match end of input;
                    // String.split also drops trailing empty strings, so a closing "$" adds no
                    // extra entry.
                    scheduleStrings = schedules.split("\\$");

                    Schedule schedule = null;

                    // Each entry: two hex flag bytes, name, day bits, then the fields the flags enable
                    for (int i = 0; i < scheduleStrings.length; i++) {
                        String scheduleString = scheduleStrings[i];
                        // count always equals i, and it advances for deleted entries as well.
                        Log.e("schedule " + count, scheduleString);
                        fields = scheduleString.split(",");
                        // Characters 0-1 and 2-3 of field 0 give the two flag strings; the
                        // indexing below reads positions 0..7, so each needs at least eight
                        // characters or the exception ends parsing at this entry, keeping those
                        // already added.
                        String binaryFlags1 = AppUtils.toBinaryString(fields[0].substring(0, 2));
                        char[] binaryFlags1a = binaryFlags1.toCharArray();
                        Log.e("Binary flags 1", binaryFlags1);

                        String binaryFlags2 = AppUtils.toBinaryString(fields[0].substring(2, 4));
                        char[] binaryFlags2a = binaryFlags2.toCharArray();
                        Log.e("Binary flags 2", binaryFlags2);

                        String scheduleName = fields[1];
                        // Bit 7 of the first flag byte marks a deleted slot. Its fields are still
                        // decoded, but no Schedule is built for it.
                        boolean isDeleted = AppUtils.isOne(binaryFlags1a[7]);
                        boolean typeBit7 = AppUtils.isOne(binaryFlags2a[0]);
                        boolean motionEnabled = AppUtils.isOne(binaryFlags2a[1]);
                        boolean motionChoice = AppUtils.isOne(binaryFlags2a[2]);
                        boolean hasTimeRange = AppUtils.isOne(binaryFlags2a[3]);
                        boolean tempEnabled = AppUtils.isOne(binaryFlags2a[4]);
                        boolean temperatureChoice = AppUtils.isOne(binaryFlags2a[5]);
                        boolean relayEvent = AppUtils.isOne(binaryFlags2a[6]);
                        boolean relayOn = AppUtils.isOne(binaryFlags2a[7]);
                        Log.e("Flags stat", "" + typeBit7 + motionEnabled + motionChoice + hasTimeRange + tempEnabled + temperatureChoice + relayEvent + relayOn);
                        String DaysFlag = AppUtils.toBinaryString(fields[2]);
                        char[] dayFlags = DaysFlag.toCharArray();


                        // Day position 0 is not read; positions 1..6 map to Monday through
                        // Saturday and 7 to Sunday, the bits the editor writes.
                        boolean sun = AppUtils.isOne(dayFlags[7]);
                        boolean mon = AppUtils.isOne(dayFlags[1]);
                        boolean tue = AppUtils.isOne(dayFlags[2]);
                        boolean wed = AppUtils.isOne(dayFlags[3]);
                        boolean thu = AppUtils.isOne(dayFlags[4]);
                        boolean fri = AppUtils.isOne(dayFlags[5]);
                        boolean sat = AppUtils.isOne(dayFlags[6]);

                        if (!isDeleted) {
                            schedule = new Schedule();
                            // The id is the 1-based slot in the reply, not the list position. For
                            // example, if the second entry is deleted, the third gets id 3 but
                            // sits at list position 1.
                            schedule.id = i + 1;

                            schedule.deleted = isDeleted;
                            schedule.typeBit7 = typeBit7;
                            schedule.motionEnabled = motionEnabled;
                            schedule.motionChoice = motionChoice;
                            schedule.hasTimeRange = hasTimeRange;
                            schedule.tempEnabled = tempEnabled;
                            schedule.temperatureChoice = temperatureChoice;
                            schedule.relayEvent = relayEvent;
                            schedule.relayOn = relayOn;

                            schedule.name = scheduleName;

                            schedule.sunday = (sun);
                            schedule.monday = (mon);
                            schedule.tuesday = (tue);
                            schedule.wednesday = (wed);
                            schedule.thursday = (thu);
                            schedule.friday = (fri);
                            schedule.saturday = (sat);

                            // After the name (1) and day bits (2), fields are positional and each
                            // enabled one shifts the rest: the temperature if tempEnabled, four time
                            // fields if hasTimeRange, the motion timeout if motionEnabled, then the IR
                            // command id unless relayEvent. For example, with tempEnabled and
                            // hasTimeRange set, motionEnabled and relayEvent clear, the time fields
                            // are at 4..7 and the IR command id is at 8.
                            if (tempEnabled) {
                                // Temperature occupies field 3 only when enabled; otherwise the
                                // later fields start one index earlier, which is why this branch
                                // is mirrored below.
                                schedule.temperature = fields[3];

                                if (hasTimeRange) {
                                    String startTime = fields[4] + ":" + fields[5];
                                    String endTime = fields[6] + ":" + fields[7];

                                    schedule.startTime = (startTime);
                                    schedule.endTime = (endTime);

                                    if (motionEnabled) {
                                        schedule.motionTimeout = fields[8];
                                        if (!relayEvent) {
                                            schedule.irEventId = fields[9];
                                        }

                                    } else if (!relayEvent) {
                                        schedule.irEventId = fields[8];
                                    }

                                } else {

                                    if (motionEnabled) {

                                        // Without a time range, motion timeout follows the
                                        // temperature directly at 4, and the IR command id moves
                                        // to 5.
                                        schedule.motionTimeout = fields[4];
                                        if (!relayEvent) {
                                            schedule.irEventId = fields[5];
                                        }

                                    } else {
                                        if (!relayEvent) {

                                            schedule.irEventId = fields[4];
                                        }

                                    }

                                }


                            } else {

                                if (hasTimeRange) {
                                    // With temperature off, the four time fields start at 3
                                    // instead of 4; hours and minutes are joined as "hh:mm" text
                                    // without any validation.
                                    String startTime = fields[3] + ":" + fields[4];
                                    String endTime = fields[5] + ":" + fields[6];

                                    schedule.startTime = (startTime);
                                    schedule.endTime = (endTime);

                                    if (motionEnabled) {
                                        schedule.motionTimeout = fields[7];
                                        if (!relayEvent) {
                                            schedule.irEventId = fields[8];
                                        }

                                    } else {

                                        if (!relayEvent) {
                                            schedule.irEventId = fields[7];
                                        }

                                    }


                                } else {


                                    if (motionEnabled) {
                                        // With neither temperature nor time range set, the motion
                                        // timeout takes field 3 and the IR command id field 4. A
                                        // relay event leaves irEventId unset.
                                        schedule.motionTimeout = fields[3];
                                        if (!relayEvent) {
                                            schedule.irEventId = fields[4];
                                        }

                                    } else {
                                        if (!relayEvent) {
                                            schedule.irEventId = fields[3];
                                        }

                                    }
                                }
                            }

                            // Entries are appended in reply order, so list positions stay
                            // consistent with what the long-press handler sends to the editor.
                            scheduleList.add(schedule);

                        }
                        count = count + 1;

                    }

                    // One notification after the loop redraws all the added entries at once.
                    scheduleAdapter.notifyDataSetChanged();


                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The list shows the entries read before the one that failed.
            scheduleAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stored even when not started, so a later requestSchedules call sees the current
        // visibility.
        userVisible = isVisibleToUser;

        // Both branches reset the screen the same way whenever the fragment is started, whether it
        // is being shown or hidden, so schedules appear only after a fresh fetch. Before onStart
        // nothing happens, which also covers the case where these views may not exist yet.
        if (userVisible && resumed) {
            scheduleListView.setVisibility(View.GONE);
            scheduleList.clear();
            scheduleAdapter.notifyDataSetChanged();
            mainLayout.setVisibility(View.GONE);
            getScheduleButton.setVisibility(View.VISIBLE);
            addButton.hide();
        } else if (resumed) {
            try {
                scheduleListView.setVisibility(View.GONE);
                scheduleList.clear();
                scheduleAdapter.notifyDataSetChanged();
                mainLayout.setVisibility(View.GONE);
                getScheduleButton.setVisibility(View.VISIBLE);

                addButton.hide();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs 15 seconds after showLoadingState unless a "VSCH#" reply or onDestroy removes it first.
     * It closes the dialog and restores the fetch button so the user can retry.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                statusText.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                getScheduleButton.setVisibility(View.VISIBLE);

                // This alert comes from UiMessages, not from this fragment's showAlert, so it does
                // not finish the activity.
                UiMessages.showAlert(deviceActivity, "Timeout!", deviceActivity.getResources().getString(R.string.response_not_received));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public final void requestSchedules() {
        // The call silently does nothing while hidden or before the host has device info. This
        // includes the refresh after an editor "DONE" result.
        if (userVisible) {
            if (Device_Live_stat_Activity.hasDeviceInfo) {
                System.out.println("Request for Schedules...");
                // The command is the same prefix that parseSchedules recognises in the reply,
                // followed by AppUtils.intToChar(1).
                sendCommand("VSCH#" + AppUtils.intToChar(1));
            }
        }
    }

    /**
     * The message is routed by the host's connectionType; any value other than 1 or 2 sends
     * nothing and leaves the UI unchanged.
     */
    private void sendCommand(String command) {
        if (Device_Live_stat_Activity.connectionType == 1) {
            if (Device_Live_stat_Activity.tcpClient != null && Device_Live_stat_Activity.tcpClient.isConnected()) {
                Device_Live_stat_Activity.tcpClient.send(command);
                // The loading state is entered only after a send, so the timeout runs only when a
                // request actually went out.
                showLoadingState();
            } else {
                // When offline, the status text is shown and an alert is raised whose OK button
                // finishes the host activity.
                showEmptyStatus();
                showAlert("", deviceActivity.getResources().getString(R.string.alert_not_connected_with_device));
            }
        } else if (Device_Live_stat_Activity.connectionType == 2) {
            if (deviceActivity.mqttService != null && deviceActivity.mqttService.isConnected()) {
                // Over MQTT the command goes out on the host's publish topic; the reply reaching
                // parseSchedules is handled outside this fragment.
                deviceActivity.publishMqtt(command, Device_Live_stat_Activity.mqttPublishTopic);
                showLoadingState();
            } else {
                showEmptyStatus();
                showAlert("", deviceActivity.getResources().getString(R.string.alert_not_connected_with_device));
            }
        }
    }

    /**
     * Every alert built here is non-cancelable, and its only button finishes the host activity.
     * Errors while building or showing the dialog are printed and otherwise dropped.
     */
    public final void showAlert(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(deviceActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    deviceActivity.finish();
                }
            });

            AlertDialog dialog = builder.create();

            // Showing a dialog on an activity that is finishing can fail with a bad window token,
            // so it is shown only while the host is still live.
            if (!dialog.isShowing() && !deviceActivity.isFinishing()) {
                Log.d("alert", "Not Showing");
                dialog.show();
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private void showLoadingState() {
        // Removing before posting restarts the 15-second window on repeated requests, so only one
        // timeout is ever pending.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 15000L);
        // The message replaces the "Please wait..." text set in onCreateView, and it persists for
        // later shows of the same dialog.
        progressDialog.setMessage("Getting schedules...");
        progressDialog.show();
        statusText.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        getScheduleButton.setVisibility(View.GONE);
        scheduleReplyReceived = false;
        scheduleRequestFailed = false;
    }

    /**
     * The status text stays visible until the next loading state or reply hides it again.
     */
    private void showEmptyStatus() {
        statusText.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        getScheduleButton.setVisibility(View.GONE);
    }


    @Override
    public final void onStart() {
        super.onStart();
        // Set here rather than in onResume, so the flag means started; onStop clears it again.
        resumed = true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        resumed = false;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A pending timeout is dropped with the screen.
        handler.removeCallbacks(timeoutRunnable);
    }
}
