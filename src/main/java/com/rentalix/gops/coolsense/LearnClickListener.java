/*
 * Starts learning a command by hiding any previous result and sending LIRC# over the local link,
 * or shows an alert when the activity uses the remote connection.
 */
package com.rentalix.gops.coolsense;

import android.view.View;

import com.rentalix.gops.coolsense.util.UiMessages;

public final class LearnClickListener implements View.OnClickListener {


    final IR_Learn_Layout activity;

    public LearnClickListener(IR_Learn_Layout activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        // learning is only possible over the local network connection
        if (activity.connectionMode == 2) {
            UiMessages.showAlert(activity, "Alert", "You can not learn command from remote connection\n\nYou must need a local network connection");
        } else {

            activity.messageView.setVisibility(View.INVISIBLE);

            // A LIRC#OK reply puts the activity into learning mode and starts the countdown.
            activity.sendCommand("LIRC#");
        }
    }
}
