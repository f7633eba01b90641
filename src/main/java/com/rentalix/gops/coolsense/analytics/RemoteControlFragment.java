/*
 * Drives a device's remote-control screen: buttons turn into short text commands such as "SLOD#1"
 * or "FIRC#" plus an IR id, and sendCommand routes each one by
 * Device_Live_stat_Activity.connectionType to either the TCP client or an MQTT publish. A wait
 * dialog then blocks the screen until handleResponse receives a reply or timeoutTask fires after
 * 15 seconds. Learned IR commands are kept as selected flags in the activity's static commandList;
 * handleResponse rewrites those flags from an "LIRD#" reply, and refreshButtonStates turns them
 * into enabled buttons and the temperature step list. onCreateView must run before sendCommand,
 * handleResponse or showModePanel, because all three use the views and waitDialog it creates.
 */
package com.rentalix.gops.coolsense.analytics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalix.gops.coolsense.Config_CS_Device_Activity;
import com.rentalix.gops.coolsense.Device_Live_stat_Activity;
import com.rentalix.gops.coolsense.IR_Learn_Layout;
import com.rentalix.gops.coolsense.R;
import com.rentalix.gops.coolsense.model2.SettingItem;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.util.ArrayList;

/**
 * One screen serves two remote kinds, chosen by Device_Live_stat_Activity.deviceMode: a relay
 * layout for "R" and an IR layout for "I". Commands go out over TCP or MQTT, and replies come back
 * through handleResponse(String).
 */
public final class RemoteControlFragment extends Fragment
{
    public LinearLayout relayRemoteLayout, irRemoteLayout;
    public Button deviceAddButton, relayOnButton, relayOffButton, irEditButton;
    public TextView tempValueText, messageText;
    ProgressDialog waitDialog;
    public Button irOnButton, irOffButton, fanAutoButton, fanHighButton, fanMediumButton, fanLowButton, irSwingOnButton, irSwingOffButton;
    public Button tempDownButton, tempUpButton;
    /**
     * The learned temperature steps, taken in order from commandList indices 2 to 18 and rebuilt
     * by refreshButtonStates on each "LIRD#" reply.
     */
    ArrayList<SettingItem> irCommands = new ArrayList<>();
    Device_Live_stat_Activity activity;
    private boolean started;
    private boolean visibleToUser;
    Handler handler = new Handler();
    int temperature = -72;
    /**
     * Position in irCommands of the temperature step last shown; -1 means no step has been chosen
     * yet.
     */
    int selectedIndex = -1;

    /**
     * Fires only if no reply arrives within the delay set in showWaitDialog; handleResponse and
     * onDestroy remove it first. Exceptions are swallowed, so a dialog or activity that is already
     * gone causes no crash.
     */
    Runnable timeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (waitDialog.isShowing())
                    waitDialog.dismiss();

                UiMessages.showAlert(activity, "Timeout!", activity.getResources().getString(R.string.response_not_received));
            }
            catch (Exception ignored)
            {

            }
        }
    };

    // Shows the wait dialog and arms a 15 second response timeout
    private void showWaitDialog()
    {
        waitDialog.setMessage("Please wait...");
        // Removing the old callback first keeps at most one timeout pending, so a second command
        // restarts the 15-second window instead of adding a second alert.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 15000);
        waitDialog.show();
    }

    /**
     * Maps commandList flags to buttons by fixed index: 0 is IR on, 1 is IR off, 19 to 22 are the
     * fan speeds and 23 and 24 are swing on and off. commandList must therefore hold at least 25
     * entries.
     */
    private void refreshButtonStates()
    {
        irOnButton.setEnabled(Device_Live_stat_Activity.commandList.get(0).selected);
        irOffButton.setEnabled(Device_Live_stat_Activity.commandList.get(1).selected);

        fanAutoButton.setEnabled(Device_Live_stat_Activity.commandList.get(19).selected);
        fanHighButton.setEnabled(Device_Live_stat_Activity.commandList.get(20).selected);
        fanMediumButton.setEnabled(Device_Live_stat_Activity.commandList.get(21).selected);
        fanLowButton.setEnabled(Device_Live_stat_Activity.commandList.get(22).selected);

        irSwingOnButton.setEnabled(Device_Live_stat_Activity.commandList.get(23).selected);
        irSwingOffButton.setEnabled(Device_Live_stat_Activity.commandList.get(24).selected);

        boolean hasLearnedTempStep = false;
        irCommands = new ArrayList<>();
        // Indices 2 to 18 inclusive give up to 17 temperature steps, kept in list order, so
        // irCommands position 0 is the lowest learned index.
        for (int i = 2; i < 19; i++)
        {
            if (Device_Live_stat_Activity.commandList.get(i).selected)
            {
                irCommands.add(Device_Live_stat_Activity.commandList.get(i));
                hasLearnedTempStep = true;
            }
        }

        // A shorter list than before keeps the selected step within it.
        selectedIndex = Math.min(selectedIndex, irCommands.size() - 1);

        // Both temperature buttons are enabled only when at least one step was learned, so their
        // listeners never index an empty irCommands.
        tempUpButton.setEnabled(hasLearnedTempStep);
        tempDownButton.setEnabled(hasLearnedTempStep);
    }

    /**
     * Unlike UiMessages.showAlert, this dialog cannot be cancelled, and its only button closes the
     * host activity. It is used when a command cannot be sent because there is no connection.
     */
    private void showAlert(String title, String message)
    {
        try
        {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            activity.finish();
                        }
                    });

            android.support.v7.app.AlertDialog alertDialog = builder.create();

            // The dialog is shown only while the activity is not already finishing. Any failure is
            // printed instead of thrown.
            if (!alertDialog.isShowing() && !activity.isFinishing())
            {
                Log.d("alert", "Not Showing");
                alertDialog.show();
            }
        }
        catch (Exception err)
        {
            System.out.println(err.toString());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_remote_layout, container, false);
        activity = (Device_Live_stat_Activity) getActivity();
        // Because the dialog cannot be cancelled, only handleResponse or timeoutTask closes it
        // once a command has been sent.
        waitDialog = new ProgressDialog(activity);
        waitDialog.setMessage("Please wait...");
        waitDialog.setCancelable(false);

        relayRemoteLayout = (LinearLayout) view.findViewById(R.id.ll_Relay_Remote);
        irRemoteLayout = (LinearLayout) view.findViewById(R.id.ll_IR_Remote);
        deviceAddButton = (Button) view.findViewById(R.id.btnDeviceAdd);
        relayOnButton = (Button) view.findViewById(R.id.btnRelayON);
        relayOffButton = (Button) view.findViewById(R.id.btnRelayOFF);
        irEditButton = (Button) view.findViewById(R.id.btnIR_Edit);

        tempValueText = (TextView) view.findViewById(R.id.txtTempValue);
        messageText = (TextView) view.findViewById(R.id.txtMessage);

        irOnButton = (Button) view.findViewById(R.id.btnIRON);
        irOffButton = (Button) view.findViewById(R.id.btnIROFF);
        tempDownButton = (Button) view.findViewById(R.id.btnTempDecrement);
        tempUpButton = (Button) view.findViewById(R.id.btnTempIncrement);
        fanAutoButton = (Button) view.findViewById(R.id.btnFanAuto);
        fanHighButton = (Button) view.findViewById(R.id.btnFanHigh);
        fanMediumButton = (Button) view.findViewById(R.id.btnFanMedium);
        fanLowButton = (Button) view.findViewById(R.id.btnFanLow);
        irSwingOnButton = (Button) view.findViewById(R.id.btnIRSwingON);
        irSwingOffButton = (Button) view.findViewById(R.id.btnIRSwingOFF);

        // Any other deviceMode leaves both layouts as the layout file sets them.
        if (Device_Live_stat_Activity.deviceMode.equals("I"))
        {
            relayRemoteLayout.setVisibility(View.GONE);
            irRemoteLayout.setVisibility(View.VISIBLE);
        }
        else if (Device_Live_stat_Activity.deviceMode.equals("R"))
        {
            relayRemoteLayout.setVisibility(View.VISIBLE);
            irRemoteLayout.setVisibility(View.GONE);
        }

        if (Device_Live_stat_Activity.connectionMode == 1)
            deviceAddButton.setVisibility(View.VISIBLE);

        else
            deviceAddButton.setVisibility(View.GONE);


        irEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), IR_Learn_Layout.class);
                startActivity(intent);
            }
        });
        relayOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // handleResponse treats a reply of "SLOD#1" like "GLOD#1", disabling On and
                // enabling Off, and "SLOD#0" the other way round.
                sendCommand( "SLOD#1");
            }
        });
        relayOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand( "SLOD#0");
            }
        });


        irOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // intToChar takes the 1-based IR id, which is the commandList index plus one. For
                // example, index 0 is sent as id 1 and index 19 as id 20. This matches the learnID
                // - 1 lookup in handleResponse(String).
                String command = "FIRC#" + AppUtils.intToChar(1);
                sendCommand(command);
            }
        });

        irOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String command = "FIRC#" + AppUtils.intToChar(2);
                sendCommand(command);
            }
        });

        fanAutoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Fan and swing ids 20 to 25 are commandList indices 19 to 24, which are the same
                // entries refreshButtonStates uses to enable these buttons.
                String command = "FIRC#" + AppUtils.intToChar(20);
                sendCommand(command);
            }
        });

        fanHighButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String command = "FIRC#" + AppUtils.intToChar(21);
                sendCommand(command);
            }
        });

        fanMediumButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String command = "FIRC#" + AppUtils.intToChar(22);
                sendCommand(command);
            }
        });

        fanLowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String command = "FIRC#" + AppUtils.intToChar(23);
                sendCommand(command);
            }
        });

        irSwingOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String command = "FIRC#" + AppUtils.intToChar(24);
                sendCommand(command);
            }
        });

        irSwingOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String command = "FIRC#" + AppUtils.intToChar(25);
                sendCommand(command);
            }
        });

        tempUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Moves one step up unless already on the last step; at the top it resends the top
                // step. From -1 with three steps, a press goes to 0. With selectedIndex at 2 of
                // three steps, it stays at 2 and resends that step.
                if (selectedIndex < (irCommands.size() - 1))
                {
                    Log.e("Selected", "true " + selectedIndex);
                    selectedIndex++;
                    tempValueText.setText(irCommands.get(selectedIndex).value);
                }

                // The IR id sent is the step's own code, not its position in irCommands.
                String command = "FIRC#" + AppUtils.intToChar(irCommands.get(selectedIndex).code);
                sendCommand(command);
            }
        });

        tempDownButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.e("Selected", "" + selectedIndex);
                // From -1 the first press selects the lowest step. A later press moves down one
                // step, and at 0 it stays there and resends step 0. For example, 2 becomes 1, 1
                // becomes 0, and 0 stays 0.
                if (selectedIndex == -1)
                {
                    selectedIndex = 0;
                    tempValueText.setText(irCommands.get(selectedIndex).value);
                }
                else if (selectedIndex > 0)
                {
                    Log.e("Selected", "" + selectedIndex);
                    selectedIndex--;
                    tempValueText.setText(irCommands.get(selectedIndex).value);
                }

                String command = "FIRC#" + AppUtils.intToChar(irCommands.get(selectedIndex).code);
                sendCommand(command);
            }
        });

        deviceAddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
                Intent intent = new Intent(activity, Config_CS_Device_Activity.class);
                // Because this goes through the activity rather than the fragment, the result for
                // request code 2 is delivered to the activity's onActivityResult.
                activity.startActivityForResult(intent, 2);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle p1)
    {
        super.onCreate(p1);
        Log.e("Remote Fragment", "onCreate ");
    }

    /**
     * Clears the last result message, then sends over TCP when connectionType is 1 or publishes to
     * mqttPublishTopic when it is 2. Any other value sends nothing and shows nothing. The wait
     * dialog and timeout start only after a send. A missing or closed connection leads to
     * showAlert, whose OK button closes the activity.
     */
    public void sendCommand(String command)
    {
        messageText.setText("");

        if (Device_Live_stat_Activity.connectionType == 1)
        {
            if (Device_Live_stat_Activity.tcpClient != null && Device_Live_stat_Activity.tcpClient.isConnected())
            {
                Device_Live_stat_Activity.tcpClient.send(command);
                showWaitDialog();
            }
            else
                showAlert("", activity.getResources().getString(R.string.alert_not_connected_with_device));
        }
        else if (Device_Live_stat_Activity.connectionType == 2)
        {
            if (activity.mqttService != null && activity.mqttService.isConnected())
            {
                activity.publishMqtt(command, Device_Live_stat_Activity.mqttPublishTopic);
                showWaitDialog();
            }
            else
                showAlert("", activity.getResources().getString(R.string.alert_not_connected_with_device));
        }
    }

    @Override
    public void setUserVisibleHint(boolean p1)
    {
        super.setUserVisibleHint(p1);

        // Visibility is stored here and only logged; nothing on this screen is refreshed by it.
        visibleToUser = p1;

        if (visibleToUser && started)
            Log.e("Remote Fragment", "isVisibleToUser true");

        else if (started)
            Log.e("Remote Fragment", "isVisibleToUser false");
    }

    /**
     * Every reply, recognised or not, first cancels the timeout and closes the wait dialog. An
     * unrecognised string changes nothing else. Exceptions, such as a non-numeric id in an "LIRD#"
     * list, are printed and stop the rest of the handling.
     */
    public void handleResponse(String receivedData)
    {
        Log.w("RefreshLogData", "Called");
        try
        {
            handler.removeCallbacks(timeoutTask);
            
            if(waitDialog.isShowing())
            	waitDialog.dismiss();
            	

            if (receivedData.equals("GLOD#1"))
            {
                relayOnButton.setEnabled(false);
                relayOffButton.setEnabled(true);
            }
            else if (receivedData.equals("GLOD#0"))
            {
                relayOnButton.setEnabled(true);
                relayOffButton.setEnabled(false);
            }
            else if (receivedData.equals("SLOD#1"))
            {
                relayOnButton.setEnabled(false);
                relayOffButton.setEnabled(true);
            }
            else if (receivedData.equals("SLOD#0"))
            {
                relayOnButton.setEnabled(true);
                relayOffButton.setEnabled(false);
            }
            else if (receivedData.length() >= 5 && receivedData.substring(0, 5).equals("LIRD#"))
            {
                // All flags are cleared first, so the reply replaces the learned set instead of
                // adding to it.
                for (int i = 0; i < Device_Live_stat_Activity.commandList.size(); i++)
                {
                    Device_Live_stat_Activity.commandList.get(i).selected = false;
                }

                String[] parts = null;
                // A bare "LIRD#" means nothing is learned, and refreshButtonStates then disables
                // every IR button. The equality check is also needed because "LIRD#".split("#")
                // yields only "LIRD" and would have no parts[1]. For example, "LIRD#1,3,20" gives
                // ids 1, 3 and 20, which set indices 0, 2 and 19: the On button, one temperature
                // step and Fan Auto.
                if (!receivedData.equals("LIRD#"))
                {
                    parts = receivedData.split("#");

                    // Comma-separated list of learned IR ids (1-based)
                    parts = parts[1].split(",");
                    for (int i = 0; i < parts.length; i++)
                    {
                        int learnID = Integer.parseInt(parts[i]);
                        Log.e("Learn ID", String.valueOf(learnID));
                        // An id of 0, or one above commandList's size, throws here. The catch
                        // below absorbs it, but flags set before it stay set and
                        // refreshButtonStates is skipped.
                        Device_Live_stat_Activity.commandList.get(learnID - 1).selected = true;
                    }
                }

                refreshButtonStates();
            }
            else if (receivedData.equals("FIRC#INVID"))
            {
                messageText.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                messageText.setTextColor(Color.RED);
                messageText.setText("Invalid IR ID");
            }
            else if (receivedData.equals("FIRC#ERR0"))
            {
                messageText.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                messageText.setTextColor(Color.RED);
                messageText.setText(getResources().getString(R.string.error_internal_memory));
            }
            else if (receivedData.equals("FIRC#OK"))
            {
                messageText.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                messageText.setTextColor(getResources().getColor(R.color.green));
                messageText.setText("Command fire successfully!");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the device for its current state for this deviceMode: the learned IR list for "I", or
     * the relay state for "R".
     */
    public void showModePanel()
    {
        // For any other deviceMode, nothing is shown or sent.
        if (Device_Live_stat_Activity.deviceMode.equals("I"))
        {
            relayRemoteLayout.setVisibility(View.GONE);
            irRemoteLayout.setVisibility(View.VISIBLE);
            sendCommand("LIRD#");
        }
        else if (Device_Live_stat_Activity.deviceMode.equals("R"))
        {
            relayRemoteLayout.setVisibility(View.VISIBLE);
            irRemoteLayout.setVisibility(View.GONE);
            sendCommand("GLOD#");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.e("Remote Fragment", "onStart ");
        // Clears any result left from before, so an old command outcome is not shown when the
        // screen returns.
        messageText.setText("");
        started = true;
        
        if(visibleToUser)
        	Log.e("Remote Fragment", "onStart visible ");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        started = false;
        Log.e("Remote Fragment", "onStop ");
    }

    @Override
    public void onPause()
    {
		// Unlike onStop, this leaves started set, so the flag stays true while the fragment is
		// only paused.
		super.onPause();
        Log.e("Remote Fragment", "onPause ");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A pending timeout is dropped with the screen.
        handler.removeCallbacks(timeoutTask);
    }
}
