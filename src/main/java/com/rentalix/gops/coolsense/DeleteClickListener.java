package com.rentalix.gops.coolsense;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.UiMessages;

/**
 * Asks for confirmation before sending a delete for the command at position. A "DIRC#OK" reply
 * then triggers a list refresh.
 */
public final class DeleteClickListener implements View.OnClickListener {

    final IR_Learn_Layout activity;
    final int position;

    public DeleteClickListener(IR_Learn_Layout activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {


        // Deleting is refused while the device is learning, because learning replies are still
        // expected.
        if (activity.learningMode) {

            UiMessages.showToast(activity, "Please wait device is in learning mode");
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.a("Confirmation!");
        builder.b("Are you sure you want to delete this saved IR Command?");
        builder.a();
        builder.a("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                activity.sendCommand("DIRC#" + AppUtils.shortToBytes(Device_Live_stat_Activity.commandList.get(position).id));

            }
        });

        // The No handler does nothing.
        builder.b("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.c();


    }

}
