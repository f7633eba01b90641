/*
 * Builds and sends the save frame for one list position: AIRC#, the command's code and the
 * activity's device code, each as bytes from shortToBytes, then the shared terminator bytes. The
 * frame is logged in hex before sendBytes sends it and waits for an AIRC# reply.
 */
package com.rentalix.gops.coolsense;

import android.view.View;

import com.rentalix.gops.coolsense.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SaveClickListener implements View.OnClickListener{

    final IR_Learn_Layout activity;
    final int position;

    public SaveClickListener(IR_Learn_Layout activity,int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {

        byte[] bCmd = "AIRC#".getBytes();
        byte[] bDeviceCode = AppUtils.shortToBytes(activity.deviceCode);


        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(bCmd);
            // The cast to short keeps only the low 16 bits of the code.
            byteStream.write(AppUtils.shortToBytes((short) Device_Live_stat_Activity.commandList.get(position).code));
            byteStream.write(bDeviceCode);
            byteStream.write(IR_Learn_Layout.terminatorBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] frameBytes = byteStream.toByteArray();

        String tempStr = "";
        for (int i = 0; i < frameBytes.length; i++) {
            // toHexString sign-extends negative bytes, so a byte of -1 logs as ffffffff.
            tempStr += " " + Integer.toHexString(frameBytes[i]);
        }
        System.out.println("Test IR " + tempStr);

        activity. sendBytes(frameBytes);
    }


}
