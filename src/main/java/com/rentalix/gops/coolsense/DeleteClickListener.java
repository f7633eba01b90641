/*
 * Asks the user to confirm deletion of one saved command and, on confirm, sends a DIRC# frame
 * carrying that command's code. The activity's receiver handles the reply, and on DIRC#OK it
 * refreshes the list with LIRD#.
 */
package com.rentalix.gops.coolsense;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.UiMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class DeleteClickListener implements View.OnClickListener {

    final IR_Learn_Layout activity;
    final int position;

    public DeleteClickListener(IR_Learn_Layout activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {


        // Deleting is refused while a learn is in progress, as in the close listener.
        if (activity.learningMode) {

            UiMessages.showToast(activity, "Please wait device is in learning mode");
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Confirmation!");
        builder.setMessage("Are you sure you want to delete this saved IR Command?");
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                try {
                    byteStream.write("DIRC#".getBytes());
                    // The code is looked up in the shared list at click time and cast to short,
                    // keeping only its low 16 bits, so 65537 becomes 1.
                    byteStream.write(AppUtils.shortToBytes((short) Device_Live_stat_Activity.commandList.get(position).code));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // sendBytes also shows the wait dialog and starts the reply timeout.
                activity.sendBytes(byteStream.toByteArray());

            }
        });

        // No only dismisses; nothing is sent.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();


    }

}
