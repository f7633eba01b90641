/*
 * Sends a test frame of TIRC#, the device code bytes and the shared terminator bytes, logging it
 * in hex first. Unlike the save frame, it carries no command code or list position.
 */
package com.rentalix.gops.coolsense;

import android.view.View;

import com.rentalix.gops.coolsense.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class TestClickListener implements View.OnClickListener {

    final IR_Learn_Layout activity;

    public TestClickListener(IR_Learn_Layout activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {


        byte[] bCmd = "TIRC#".getBytes();
        byte[] bDeviceCode = AppUtils.shortToBytes(activity.deviceCode);


        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(bCmd);
            byteStream.write(bDeviceCode);
            byteStream.write(IR_Learn_Layout.terminatorBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] testBytes = byteStream.toByteArray();

        String tempStr = "";
        // Negative bytes print sign-extended, so -1 logs as ffffffff.
        for (int i = 0; i < testBytes.length; i++) {
            tempStr += " " + Integer.toHexString(testBytes[i]);
        }
        System.out.println("Test IR " + tempStr);

        activity.sendBytes(testBytes);
    }
}
