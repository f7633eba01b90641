/*
 * Fetches a device's date-based special schedules and shows them in a list. requestSchedules sends
 * a request over the host activity's link: TCP when connectionType is 1, MQTT when it is 2.
 * sendCommand then shows a progress dialog and arms a 15-second timeout. parseSchedules takes the
 * reply text, cancels that timeout, rebuilds the static scheduleList and switches the layouts. The
 * floating button and a long press open Schedule_Add_Activity with request code 3, and a "DONE"
 * result starts a fresh fetch. setUserVisibleHint, gated by the started flag set in onStart and
 * cleared in onStop, resets the list and shows the fetch button.
 */
package com.rentalix.gops.coolsense.analytics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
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

public final class SpecialScheduleFragment extends Fragment {
    /**
     * Static, so one list is shared by every instance of this fragment and survives view
     * recreation. The adapter built in onCreateView wraps this same list, so every clear or add
     * here is followed by notifyDataSetChanged to keep the ListView in step.
     */
    public static final ArrayList<Schedule> scheduleList = new ArrayList<>();
    public ListView scheduleListView;
    
    public LinearLayout statusLayout;
    public TextView statusText;
    public LinearLayout mainLayout;
    
    public Button fetchButton;
    public ScheduleAdapter adapter;
    public FloatingActionButton fab;
    
    Device_Live_stat_Activity activity;
    ProgressDialog progressDialog;
    /**
     * Last value passed to setUserVisibleHint; requestSchedules sends nothing while it is false,
     * so a fetch from a hidden page is dropped.
     */
    private boolean visibleToUser;
    private boolean started;
    
    boolean hasStatus = false;
    boolean hasSchedules = false;
    Handler timeoutHandler = new Handler();
    /**
     * Fires only when no "VSCH#" reply cancelled it within the delay armed by showLoading. It
     * hides the content, brings back the fetch button so the user can retry, and shows an alert.
     * Any exception, for example views not yet created, is printed and ignored.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public final void run() {
            try {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                
                statusText.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                fetchButton.setVisibility(View.VISIBLE);
                UiMessages.showAlert(activity, "Timeout!", activity.getResources().getString(R.string.response_not_received));
            } catch (Exception e) {e.printStackTrace();}
        }
    };
    
    private void showLoading() {
        // Removing before posting keeps at most one pending timeout, so a repeated request
        // restarts the 15000 ms window instead of stacking two timeout alerts.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, 15000L);
        this.progressDialog.setMessage("Getting special schedules...");
        this.progressDialog.show();
        
        statusText.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        fetchButton.setVisibility(View.GONE);
        // The chained assignment sets both flags to false.
        hasSchedules = hasStatus = false;
    }
    
    private void showStatus() {
        statusText.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        fetchButton.setVisibility(View.GONE);
    }
    
    /**
     * Sends only when the selected link reports connected, then enters the loading state.
     * Otherwise it shows the status text and an alert whose OK closes the host activity. For any
     * connectionType other than 1 or 2 nothing is sent and the UI is left unchanged.
     */
    private void sendCommand(String command) {
        if (Device_Live_stat_Activity.connectionType == 1) {
            if (Device_Live_stat_Activity.tcpClient != null && Device_Live_stat_Activity.tcpClient.isConnected()) {
                Device_Live_stat_Activity.tcpClient.send(command);
                showLoading();
                return;
            }
            showStatus();
            showAlert("", activity.getResources().getString(R.string.alert_not_connected_with_device));
            
        } else if (Device_Live_stat_Activity.connectionType == 2) {
            if (activity.mqttService != null && activity.mqttService.isConnected()) {
                activity.publishMqtt(command, Device_Live_stat_Activity.mqttPublishTopic);
                showLoading();
                return;
            }
            showStatus();
            showAlert("", activity.getResources().getString(R.string.alert_not_connected_with_device));
        }
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SpecialSchedule", "OnCreateView");
        View view = inflater.inflate(R.layout.fragment_specialschedule_layout, container, false);
        
        // The cast ties this fragment to Device_Live_stat_Activity; any other host throws
        // ClassCastException here, before the view is returned.
        this.activity = (Device_Live_stat_Activity) this.getActivity();
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage("Please wait...");
        // Not cancelable, so the dialog stays until parseSchedules or the timeout task dismisses
        // it.
        this.progressDialog.setCancelable(false);
        
        this.fab = (FloatingActionButton) view.findViewById(R.id.fab);
        this.statusLayout = (LinearLayout) view.findViewById(R.id.ll_specialSchedule_status);
        this.statusText = (TextView) view.findViewById(R.id.txtStatus_specialSchedule);
        this.mainLayout = (LinearLayout) view.findViewById(R.id.ll_main_specialSchedual);
        
        // The adapter holds the static list itself, so later clears and adds in parseSchedules
        // show up after notifyDataSetChanged.
        this.adapter = new ScheduleAdapter(scheduleList, getContext());
        this.scheduleListView = (ListView) view.findViewById(R.id.listview_specialschedule);
        this.fetchButton = (Button) view.findViewById(R.id.btnGetSpeSchedule);
        
        this.scheduleListView.setAdapter(adapter);
        
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cap of 50 is checked against the current list, which holds only the
                // date-based records from the last reply.
                if (scheduleList.size() < 50) {
                    // Request code 3 routes the result back to onActivityResult. As in
                    // sendCommand, a connectionType other than 1 or 2 opens nothing and shows no
                    // alert.
                    Intent intent = new Intent(getActivity(), Schedule_Add_Activity.class);
                    intent.putExtra("ScheduleClass", 2);
                    if (Device_Live_stat_Activity.connectionType == 1) {
                        if (Device_Live_stat_Activity.tcpClient != null && Device_Live_stat_Activity.tcpClient.isConnected())
                            startActivityForResult(intent, 3);
                        else SpecialScheduleFragment.this.showAlert("", activity.getResources().getString(R.string.alert_not_connected_with_device));
                    } else if (Device_Live_stat_Activity.connectionType == 2) {
                        if (activity.mqttService != null && activity.mqttService.isConnected())
                            startActivityForResult(intent, 3);
                        else SpecialScheduleFragment.this.showAlert("", activity.getResources().getString(R.string.alert_not_connected_with_device));
                    }
                    
                } else UiMessages.showAlert(activity, "Alert", "You can not add more than 50 Schedules");
            }
        });
        
        // The first visibility comes from whatever the static list still holds, which can be
        // non-empty when the view is recreated after an earlier fetch.
        if (scheduleList.size() == 0) {
            scheduleListView.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            
        } else {
            scheduleListView.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.GONE);
        }
        
        this.scheduleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped position and the Gson JSON of that Schedule so the add screen
                // opens with its data. No connection check or 50 limit is applied before opening
                // here.
                Gson gson = new Gson();
                
                Intent i = new Intent(activity, Schedule_Add_Activity.class);
                i.putExtra("ScheduleClass", 2);
                i.putExtra("list_position", position);
                i.putExtra("Schedule_Data", gson.toJson(scheduleList.get(position)));
                startActivityForResult(i, 3);
                return true;
            }
        });
        
        this.fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecialScheduleFragment.this.requestSchedules();
            }
        });
        
        return view;
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("OnactivityResult", "Called");
        // Only request code 3 is handled. Null data or a missing "MESSAGE" extra throws inside the
        // try and is printed, so any result other than "DONE" leaves the list as it is.
        if (requestCode == 3) {
            try {
                if (data.getStringExtra("MESSAGE").equals("DONE")) requestSchedules();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Special Fragment", "onCreate ");
    }
    
    /**
     * Builds a non-cancelable dialog whose OK button finishes the host activity, so every caller's
     * alert ends the screen once it is acknowledged. Nothing is shown once the activity is
     * finishing.
     */
    public final void showAlert(String title, String message) {
        try {
            android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(activity);
            dlgAlert.setTitle(title);
            dlgAlert.setMessage(message);
            dlgAlert.setCancelable(false);
            dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            android.support.v7.app.AlertDialog dialog = dlgAlert.create();
            if (!dialog.isShowing() && !activity.isFinishing()) {
                Log.d("alert", "Not Showing");
                dialog.show();
            }
            
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
    
    /**
     * Text shorter than five characters, or not starting with "VSCH#", is ignored entirely,
     * leaving the dialog and pending timeout in place. A bare "VSCH#" means no schedules and shows
     * the empty status layout.
     */
    public final void parseSchedules(String data) {
        try {
            if (data.length() >= 5) {
                if (data.substring(0, 5).equals("VSCH#")) {
                    this.timeoutHandler.removeCallbacks(this.timeoutTask);
                    if (this.progressDialog.isShowing()) this.progressDialog.dismiss();
                    
                    // Clearing first makes each reply replace the list rather than append to it.
                    this.scheduleList.clear();
                    this.adapter.notifyDataSetChanged();
                    
                    this.mainLayout.setVisibility(View.VISIBLE);
                    this.statusText.setVisibility(View.GONE);
                    this.fetchButton.setVisibility(View.GONE);
                    this.fab.show();
                    if (data.equals("VSCH#")) {
                        this.statusLayout.setVisibility(View.VISIBLE);
                        this.scheduleListView.setVisibility(View.GONE);
                        
                    } else {
                        this.scheduleListView.setVisibility(View.VISIBLE);
                        this.statusLayout.setVisibility(View.GONE);
                        
                        // Records are separated by '$'; each record starts with two hex flag bytes,
                        // then the name, optional fields selected by the flags, and the date as its last three fields.
                        data = data.substring(5);
                        // The '$' is escaped because split takes a regex, where '$' alone is an
                        // end anchor. Trailing empty strings are dropped by split, so a reply
                        // ending in '$' yields no empty record.
                        String[] Schedules = data.split("\\$");
                        for (int i = 0; i < Schedules.length; i++) {
                            Log.e("schedule ".concat(String.valueOf(i)), Schedules[i]);
                            String[] schedule = Schedules[i].split(",");
                            
                            // The first field must hold four characters, converted two at a time.
                            // Each converted string is indexed up to position 7, so it needs at
                            // least eight characters. A shorter one throws, ending the whole parse
                            // through the catch.
                            String binary1 = AppUtils.toBinaryString(schedule[0].substring(0, 2));
                            char[] flag1 = binary1.toCharArray();
                            Log.e("Binary flags 1", binary1);
                            
                            String binary2 = AppUtils.toBinaryString(schedule[0].substring(2, 4));
                            char[] flag2 = binary2.toCharArray();
                            Log.e("Binary flags 2", binary2);
                            
                            String name = schedule[1];
                            
                            // Only the last character of flag1 is used. The eight characters of
                            // flag2 map in order, index 0 being the leftmost, to the booleans
                            // below.
                            boolean isDateBased       = AppUtils.isOne(flag1[7]);
                            boolean typeBit7          = AppUtils.isOne(flag2[0]);
                            boolean motionEnabled     = AppUtils.isOne(flag2[1]);
                            boolean motionChoice      = AppUtils.isOne(flag2[2]);
                            boolean hasTimeRange      = AppUtils.isOne(flag2[3]);
                            boolean tempEnabled       = AppUtils.isOne(flag2[4]);
                            boolean temperatureChoice = AppUtils.isOne(flag2[5]);
                            boolean relayEvent        = AppUtils.isOne(flag2[6]);
                            boolean relayOn           = AppUtils.isOne(flag2[7]);
                            
                            Log.e("Flags stat", "" + typeBit7 + motionEnabled + motionChoice + hasTimeRange + tempEnabled + temperatureChoice + relayEvent + relayOn);
                            // Weekly records (isDateBased clear) are skipped but still count toward
                            // i, so numbers keep the record's position in the reply. If record 1 is
                            // weekly and record 2 date based, the list shows one schedule with number 2.
                            if (isDateBased) {
                                int fieldCount = schedule.length;
                                // The date joins the last three fields with '/' whatever optional
                                // fields come before them; fields ending "12","05","24" give
                                // "12/05/24".
                                String date = schedule[fieldCount - 3] + "/" + schedule[fieldCount - 2] + "/" + schedule[fieldCount - 1];
                                
                                Schedule model = new Schedule();
                                // The id is 1-based: the first record in the reply gets 1.
                                model.id = i + 1;
                                model.date = date;
                                model.isDateBased = isDateBased;
                                model.typeBit7 = typeBit7;
                                model.motionEnabled = motionEnabled;
                                model.motionChoice = motionChoice;
                                model.hasTimeRange = hasTimeRange;
                                model.tempEnabled = tempEnabled;
                                model.temperatureChoice = temperatureChoice;
                                model.relayEvent = relayEvent;
                                model.relayOn = relayOn;
                                model.name = name;
                                
                                // Field positions depend on the flags. tempEnabled adds a temperature
                                // field at index 2, shifting the rest by one; hasTimeRange adds four
                                // time fields (start hh, mm, end hh, mm); motionEnabled adds a motion
                                // timeout field; relayEvent means no IR command field. With tempEnabled,
                                // hasTimeRange and motionEnabled set and relayEvent clear: 2
                                // temperature, 3-4 start, 5-6 end, 7 motion timeout, 8 IR command.
                                if (tempEnabled) {
                                    // With temperature on, the temperature always takes index 2
                                    // and every later field starts at 3.
                                    model.temperature = schedule[2];
                                    if (hasTimeRange) {
                                        model.startTime = schedule[3] + ":" + schedule[4];
                                        model.endTime = schedule[5] + ":" + schedule[6];
                                        if (motionEnabled) {
                                            model.motionTimeout = schedule[7];
                                            if (!relayEvent) {
                                                model.irEventId = schedule[8];
                                            }
                                        } else if (!relayEvent) model.irEventId = schedule[7];
                                        
                                    } else {
                                        // No time range with temperature on: motion timeout at 3
                                        // and IR command at 4, or the IR command at 3 when motion
                                        // is off. For example, temperature, motion and relay flags
                                        // clear give temperature 2, IR 3.
                                        if (motionEnabled) {
                                            model.motionTimeout = schedule[3];
                                            if (!relayEvent) {
                                                model.irEventId = schedule[4];
                                            }
                                        } else if (!relayEvent) model.irEventId = schedule[3];
                                    }
                                } else {
                                    // Without temperature each position moves down one: times at 2
                                    // to 5, motion timeout 6, IR command 7.
                                    if (hasTimeRange) {
                                        model.startTime = schedule[2] + ":" + schedule[3];
                                        model.endTime = schedule[4] + ":" + schedule[5];
                                        if (motionEnabled) {
                                            model.motionTimeout = schedule[6];
                                            if (!relayEvent) {
                                                model.irEventId = schedule[7];
                                            }
                                        } else if (!relayEvent) model.irEventId = schedule[6];
                                        
                                    } else {
                                        // Neither temperature nor time range: the first optional
                                        // field sits right after the name at index 2.
                                        if (motionEnabled) {
                                            model.motionTimeout = schedule[2];
                                            if (!relayEvent) {
                                                model.irEventId = schedule[3];
                                            }
                                        } else if (!relayEvent) model.irEventId = schedule[2];
                                    }
                                }
                                
                                scheduleList.add(model);
                                this.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            // A malformed record, such as too few fields for its flags, throws out of the loop.
            // Records already added stay in the list and the rest of the reply is lost.
            e.printStackTrace();
        }
    }
    
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        if (this.visibleToUser && this.started) {
            Log.e("Schedules Fragment", "isVisibleToUser true");
            this.scheduleListView.setVisibility(View.GONE);
            this.scheduleList.clear();
            this.adapter.notifyDataSetChanged();
            
            this.mainLayout.setVisibility(View.GONE);
            this.fetchButton.setVisibility(View.VISIBLE);
            this.fab.hide();
            
        } else if (started && !this.visibleToUser) {
            Log.e("Fragment", "isVisibleToUser false");
            try {
                this.scheduleListView.setVisibility(View.GONE);
                this.scheduleList.clear();
                this.adapter.notifyDataSetChanged();
                
                this.mainLayout.setVisibility(View.GONE);
                this.fetchButton.setVisibility(View.VISIBLE);
                this.fab.hide();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void requestSchedules() {
        // Needs the page visible and device info present; otherwise the call does nothing, with no
        // loading dialog or alert.
        if (this.visibleToUser && Device_Live_stat_Activity.hasDeviceInfo) {
            System.out.println("Request for Schedules...");
            // The request starts with the same "VSCH#" prefix that parseSchedules checks on the
            // reply, followed by the character AppUtils.intToChar(2) returns.
            sendCommand("VSCH#" + AppUtils.intToChar(2));
        }
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        Log.e("Special Fragment", "onStart ");
        // Set here and cleared in onStop(), this flag keeps setUserVisibleHint() from touching views
        // while the fragment is not started.
        started = true;
        // Being visible at start triggers nothing beyond the log entry; a fetch still waits for
        // the fetch button.
        if (visibleToUser) {
            Log.e("Special Fragment", "onStart visible ");
            
        }
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        started = false;
        Log.e("Special Fragment", "onStop ");
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        Log.e("Special Fragment", "onPause ");
    }

    @Override
    public final void onDestroy() {
        // The fragment is going away, so the timeout task must not run against it later.
        super.onDestroy();
        // A pending timeout is dropped with the screen.
        timeoutHandler.removeCallbacks(timeoutTask);
    }
}
