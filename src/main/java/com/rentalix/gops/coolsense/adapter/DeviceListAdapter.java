/*
 * Shows each device from a shared list as a card with its connection state, signal level, mode,
 * readings and ON/OFF buttons, and turns taps into commands or screen changes. onBindViewHolder
 * sets the row in passes: connection type and online state first, then info and status state for
 * online devices, then the pending-command flags, then upload state. Each later pass can override
 * visibility and text set by an earlier one. The ON/OFF listeners write command flags into the
 * list, send the command through MainActivity (by address or by topic), and rebind the row. The
 * adapter also writes relayOn/irOn and command flags into the same DeviceInfo objects it displays.
 */
package com.rentalix.gops.coolsense.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalix.gops.coolsense.Device_Info_page;
import com.rentalix.gops.coolsense.Device_Live_stat_Activity;
import com.rentalix.gops.coolsense.MainActivity;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.UiMessages;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public final class DeviceListAdapter extends RecyclerView.Adapter {

    private static String logTag = "DeviceList_Adapter";
    Context context;
    ArrayList<DeviceInfo> devices;
    /**
     * Same object as context, cast in the constructor, so the adapter must be created with a
     * MainActivity or construction throws ClassCastException.
     */
    MainActivity activity;
    private String currentLabelHtml = "<small><font color='gray'>Current: </font></small>";

    /**
     * Provide a suitable constructor (depends on the kind of dataset)
     */
    public DeviceListAdapter(ArrayList<DeviceInfo> devices, Context context) {
        // The caller's list is kept by reference, not copied, so size and contents always reflect
        // the caller's current list and the adapter's flag writes land in those same DeviceInfo
        // objects.
        this.devices = devices;
        this.context = context;
        this.activity = (MainActivity) this.context;

        // Ids come from getItemId, which returns the position, so an id follows a row slot rather
        // than a particular device.
        this.setHasStableIds(true);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view
    // holder
    public static final class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Shown while a command is pending or an upload is pending/failed, hidden once a sent
         * command is done.
         */
        RelativeLayout mainLayout;
        TextView deviceNameView, statusView, accessView, currentView, modeView;
        ImageView alertIcon;
        LinearLayout rssiLayout;

        Button onButton, offButton;
        ImageView rssiIcon;
        TextView rssiView;
        LinearLayout loadLayout;
        /**
         * commandProgress is only ever hidden here (upload states), while infoProgress is toggled
         * by the online, info and status passes.
         */
        ProgressBar infoProgress, commandProgress;
        ImageView retryIcon;
        AVLoadingIndicatorView processIndicator;


        DeviceViewHolder(View itemView) {
            super(itemView);

            mainLayout = (RelativeLayout) itemView.findViewById(R.id.ll_main);
            deviceNameView = (TextView) itemView.findViewById(R.id.txtDeviceName);
            statusView = (TextView) itemView.findViewById(R.id.txtDeviceStatus);
            accessView = (TextView) itemView.findViewById(R.id.txtDeviceAccess);
            currentView = (TextView) itemView.findViewById(R.id.txtCurrent);
            modeView = (TextView) itemView.findViewById(R.id.txtDeviceMode);
            alertIcon = (ImageView) itemView.findViewById(R.id.img_alert);

            rssiLayout = (LinearLayout) itemView.findViewById(R.id.ll_rssi);

            onButton = (Button) itemView.findViewById(R.id.btnON);
            offButton = (Button) itemView.findViewById(R.id.btnOFF);
            rssiIcon = (ImageView) itemView.findViewById(R.id.imgRSSI);
            rssiView = (TextView) itemView.findViewById(R.id.txtRSSI);

            // Every branch of the first pass hides this, so it is visible only when an online
            // device reaches statusState 2.
            loadLayout = (LinearLayout) itemView.findViewById(R.id.ll_load);

            infoProgress = (ProgressBar) itemView.findViewById(R.id.pb_getInfo);
            commandProgress = (ProgressBar) itemView.findViewById(R.id.pb_sendcommand);
            retryIcon = (ImageView) itemView.findViewById(R.id.img_retry);
            processIndicator = (AVLoadingIndicatorView) itemView.findViewById(R.id.avi_CurrentProcess);
        }

        @Override
        public void onClick(View v) {

        }
    }

    // Return the size of your data-set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Assumes a non-null list; a null list would throw here.
        return devices.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_details, parent, false);
        return new DeviceViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @SuppressLint({"ResourceAsColor", "NewApi"})
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns DeviceViewHolder.
        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
        // - get an element from your dataset at this position
        // - replace the contents of the view with that element
        holder.deviceNameView.setText(devices.get(position).getDisplayName());

        holder.accessView.setText(devices.get(position).deviceRoleStr);

        // onlineState 1 is checked before connection type, so a device still connecting shows the
        // gray "Getting Status" label whatever its type, and its relay/IR flags are reset to off.
        if (devices.get(position).onlineState == 1) {
            holder.loadLayout.setVisibility(View.GONE);
            holder.retryIcon.setVisibility(View.GONE);
            holder.infoProgress.setVisibility(View.VISIBLE);
            holder.processIndicator.setVisibility(View.GONE);
            holder.statusView.setText("Getting Status");
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.gray));
            devices.get(position).relayOn = false;
            devices.get(position).irOn = false;
        } else if (devices.get(position).connectionType == 2) {
            if (devices.get(position).onlineState == 2) {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.GONE);
                holder.infoProgress.setVisibility(View.VISIBLE);
                holder.statusView.setText("R");
                holder.statusView.setBackgroundColor(context.getResources().getColor((R.color.orange)));
            } else {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.GONE);
                holder.infoProgress.setVisibility(View.GONE);
                holder.processIndicator.setVisibility(View.GONE);
                holder.statusView.setText("Off");
                holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.red));
                devices.get(position).relayOn = false;
                devices.get(position).irOn = false;
            }
        } else if (devices.get(position).connectionType == 1) {
            // Local devices (type 1) that are online show a green "L", otherwise the same red
            // "Off" handling.
            if (devices.get(position).onlineState == 2) {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.GONE);
                holder.infoProgress.setVisibility(View.VISIBLE);
                holder.statusView.setText("L");
                holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.green));
            } else {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.GONE);
                holder.infoProgress.setVisibility(View.GONE);
                holder.processIndicator.setVisibility(View.GONE);
                holder.statusView.setText("Off");
                holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.red));
                devices.get(position).relayOn = false;
                devices.get(position).irOn = false;
            }
        } else {
            holder.loadLayout.setVisibility(View.GONE);
            holder.retryIcon.setVisibility(View.GONE);
            holder.infoProgress.setVisibility(View.GONE);
            holder.processIndicator.setVisibility(View.GONE);
            holder.statusView.setText("Off");
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.red));
            devices.get(position).relayOn = false;
            devices.get(position).irOn = false;
        }

        // Online second pass; its settings override the first pass, and the statusState block
        // overrides the infoState block. Example: infoState 3 with statusState 2 shows retry
        // first, then statusState 2 hides retry and shows the load layout.
        if (devices.get(position).onlineState == 2) {
            if (devices.get(position).infoState == 1) {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.GONE);
                holder.infoProgress.setVisibility(View.VISIBLE);
                holder.modeView.setText("");
            } else if (devices.get(position).infoState == 2) {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.GONE);
                holder.infoProgress.setVisibility(View.VISIBLE);
            } else if (devices.get(position).infoState == 3) {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.VISIBLE);
                holder.infoProgress.setVisibility(View.GONE);
                holder.modeView.setText("");
            }

            // statusState 1 means status is loading: spinner and process indicator on, signal row
            // hidden.
            if (devices.get(position).statusState == 1) {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.GONE);
                holder.infoProgress.setVisibility(View.VISIBLE);
                holder.processIndicator.setVisibility(View.VISIBLE);
                holder.rssiLayout.setVisibility(View.GONE);
            } else if (devices.get(position).statusState == 2) {
                holder.loadLayout.setVisibility(View.VISIBLE);
                holder.retryIcon.setVisibility(View.GONE);
                holder.infoProgress.setVisibility(View.GONE);
                holder.rssiLayout.setVisibility(View.VISIBLE);

                // Signal buckets by signalStrength: -75 gives Poor, -70 gives Low, -60 gives
                // Medium, -50 and above gives High; each lower bound belongs to the stronger
                // bucket.
                if (devices.get(position).signalStrength < -70) {
                    holder.rssiIcon.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_24dp);
                    holder.rssiView.setText("Poor");
                    holder.rssiView.setTextColor(Color.RED);
                } else if (devices.get(position).signalStrength < -60 && devices.get(position).signalStrength >= -70) {
                    holder.rssiIcon.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_24dp);
                    holder.rssiView.setText("Low");
                    holder.rssiView.setTextColor(Color.DKGRAY);
                } else if (devices.get(position).signalStrength < -50 && devices.get(position).signalStrength >= -60) {
                    holder.rssiIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_24dp);
                    holder.rssiView.setText("Medium");
                    holder.rssiView.setTextColor(Color.DKGRAY);
                } else if (devices.get(position).signalStrength >= -50) {
                    holder.rssiIcon.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp);
                    holder.rssiView.setText("High");
                    holder.rssiView.setTextColor(Color.DKGRAY);
                }

                // armedState and mode must be non-null or equals throws. A mode other than "I" or
                // "R" shows an empty title. An armedState other than "1" or "0" leaves the mode text
                // from whatever row this view showed before.
                if (devices.get(position).armedState.equals("1")) {
                    String mode = "";
                    if (devices.get(position).mode.equals("I")) {
                        mode = context.getResources().getString(R.string.devicemode_ir_title);
                    } else if (devices.get(position).mode.equals("R")) {
                        mode = context.getResources().getString(R.string.devicemode_relay_title);
                    }

                    holder.modeView.setTextColor(Color.DKGRAY);
                    holder.modeView.setText(mode);
                } else if (devices.get(position).armedState.equals("0")) {
                    holder.modeView.setTextColor(Color.RED);
                    holder.modeView.setText("Device disable");
                }

                // Readings are joined with " | " in the fixed order current, temperature,
                // humidity.
                holder.currentView.setText(devices.get(position).current + "  |  " + devices.get(position).temperature + "  |  " + devices.get(position).humidity);
                holder.processIndicator.setVisibility(View.GONE);

            } else if (devices.get(position).statusState == 3) {
                holder.loadLayout.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.VISIBLE);
                holder.infoProgress.setVisibility(View.GONE);
            } else {
                holder.rssiLayout.setVisibility(View.GONE);
                holder.processIndicator.setVisibility(View.GONE);
            }

            // While a command is sent but not done, the whole row and both buttons are disabled;
            // once done, the overlay hides and everything is re-enabled. With no command sent,
            // neither branch runs and the enabled state of the row itself is not set here.
            if (devices.get(position).commandSent && !devices.get(position).commandDone) {
                holder.mainLayout.setVisibility(View.VISIBLE);
                holder.itemView.setEnabled(false);
                holder.onButton.setEnabled(false);
                holder.offButton.setEnabled(false);

            } else if (devices.get(position).commandSent && devices.get(position).commandDone) {
                holder.mainLayout.setVisibility(View.GONE);
                holder.itemView.setEnabled(true);
                holder.onButton.setEnabled(true);
                holder.offButton.setEnabled(true);
            }

            // Outside a pending command, relay mode allows only the button that changes state
            // (relay off enables ON only, relay on enables OFF only), while IR or any other mode
            // enables both.
            if (devices.get(position).commandSent && !devices.get(position).commandDone) {
                // A pending command keeps both disabled until its reply.
            } else if (devices.get(position).mode.equals("R")) {
                if (!devices.get(position).relayOn) {
                    holder.onButton.setEnabled(true);
                    holder.offButton.setEnabled(false);
                } else {
                    holder.onButton.setEnabled(false);
                    holder.offButton.setEnabled(true);
                }
            } else {
                holder.onButton.setEnabled(true);
                holder.offButton.setEnabled(true);
            }


            // The alert icon follows hasAlert only for online devices; offline ones always hide it
            // below.
            if (devices.get(position).hasAlert) {
                holder.alertIcon.setVisibility(View.VISIBLE);
            } else {
                holder.alertIcon.setVisibility(View.GONE);
            }
        } else {
            // Offline or connecting devices get empty mode and readings text and no signal or load
            // rows; button enablement is not touched on this path.
            holder.modeView.setText("");
            holder.alertIcon.setVisibility(View.GONE);

            holder.currentView.setText("");

            holder.loadLayout.setVisibility(View.GONE);
            holder.rssiLayout.setVisibility(View.GONE);
        }

        // Upload state is applied last, so it overrides the status label and button state from
        // every earlier pass. uploadState 0 shows "Upload Pending"; 2 shows the device's groupId
        // as the label; other values leave earlier settings.
        if (devices.get(position).uploadState == 0) {
            holder.mainLayout.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
            holder.onButton.setEnabled(false);
            holder.offButton.setEnabled(false);
            holder.infoProgress.setVisibility(View.GONE);
            holder.commandProgress.setVisibility(View.GONE);
            holder.statusView.setText("Upload Pending");
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.red));
        } else if (devices.get(position).uploadState == 2) {
            holder.mainLayout.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
            holder.onButton.setEnabled(false);
            holder.offButton.setEnabled(false);
            holder.infoProgress.setVisibility(View.GONE);
            holder.commandProgress.setVisibility(View.GONE);
            holder.statusView.setText(devices.get(position).groupId);
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.red));
        }

        // The listener captures the position at bind time; each rebind replaces it with a new one
        // for the same row.
        holder.onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps on a device that is not online (state 2) are ignored without feedback.
                if (devices.get(position).onlineState == 2) {
                    AppUtils.playOnSound(context);

                    // Flags are set before sending so that the rebind at the end shows the pending
                    // state, with the row and both buttons disabled until commandDone turns true.
                    devices.get(position).commandDone = false;
                    devices.get(position).commandSent = true;
                    String command = "";
                    if (devices.get(position).mode.equals("R")) {
                        // Relay mode sends "SLOD#1" for ON and "SLOD#0" for OFF. IR mode sends
                        // "FIRC#" plus AppUtils.intToChar with 1 for ON and 2 for OFF.
                        // Any other mode sends an empty string.
                        command = "SLOD#1";
                    } else if (devices.get(position).mode.equals("I")) {
                        command = "FIRC#" + AppUtils.intToChar(1);
                    }

                    // local devices are reached by address, remote ones by topic
                    if (devices.get(position).connectionType == 1) {
                        activity.findConnection(devices.get(position).ip + ":" + devices.get(position).port).send(command);
                    } else if (devices.get(position).connectionType == 2) {
                        activity.publishMessage(command, devices.get(position).subTopic);
                    }

                    // refresh this row
                    notifyItemChanged(position);
                }
            }
        });

        // Same flow as the ON button, with the OFF codes for relay and IR mode.
        holder.offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (devices.get(position).onlineState == 2) {
                    AppUtils.playOnSound(context);

                    devices.get(position).commandDone = false;
                    devices.get(position).commandSent = true;
                    String command = "";
                    if (devices.get(position).mode.equals("R")) {
                        command = "SLOD#0";
                    } else if (devices.get(position).mode.equals("I")) {
                        command = "FIRC#" + AppUtils.intToChar(2);
                    }

                    // local devices are reached by address, remote ones by topic
                    if (devices.get(position).connectionType == 1) {
                        activity.findConnection(devices.get(position).ip + ":" + devices.get(position).port).send(command);
                    } else if (devices.get(position).connectionType == 2) {
                        activity.publishMessage(command, devices.get(position).subTopic);
                    }
                    // refresh this row
                    notifyItemChanged(position);
                }
            }
        });

        // Plain taps open live stats only for an online device whose info and status have both
        // loaded (state 2); otherwise a toast explains why not.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.w("Item", "Clicked " + position);

                if (devices.get(position).onlineState == 1) {
                    UiMessages.showToast(context, "Please wait...");
                } else if (devices.get(position).onlineState == 2) {
                    if (devices.get(position).infoState == 2 && devices.get(position).statusState == 2) {
                        // The device travels to the next screen as a Gson JSON string under the
                        // "DeviceDetails" extra.
                        String json = new Gson().toJson(devices.get(position));
                        Log.e("Data", json);

                        Intent i = new Intent(activity, Device_Live_stat_Activity.class);
                        // The connection-mode extra is always 2 here, whatever the device's
                        // connectionType.
                        i.putExtra("DeviceConnectionMode", 2);
                        i.putExtra("DeviceDetails", json);
                        activity.startActivity(i);
                    } else {
                        UiMessages.showToast(context, "Please wait getting device information...");
                    }
                } else {
                    UiMessages.showToast(context, "Device is offline");
                }
            }
        });

        // Long press opens the info page in any state; returning true consumes the event so the
        // plain click handler does not also fire.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String json = new Gson().toJson(devices.get(position));
                Log.e("Data", json);

                Intent i = new Intent(activity, Device_Info_page.class);
                i.putExtra("DeviceDetails", json);
                activity.startActivity(i);

                return true;
            }
        });
    }

    // The position doubles as the view type
    @Override
    public int getItemViewType(int position) {
        // A distinct view type per position means RecyclerView reuses a holder only for the same
        // position, so leftovers from an earlier bind come from that same row.
        return position;
    }

    // The position doubles as the item id
    @Override
    public long getItemId(int position) {
        // Because the id is the position, inserting or removing a device shifts the ids of every
        // later row.
        return position;
    }
}
