package com.rentalix.gops.coolsense;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import stubs.Boards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IrLearningTest extends DeviceTestBase {
    private Boards.Board ac;
    private Device_Live_stat_Activity device;

    /** Opens the IR board's screen, its Remote tab's edit, and the first command's dialog. */
    private IR_Learn_Layout openLearning(boolean local) throws Exception {
        ac = hosts.board(user, "AABBCCDDEE03", "C3", "AC", "I");
        ac.onLocalNetwork = local;
        device = openDevice(openList());
        await(() -> ac.commands.contains("LIRD#"));
        device.findViewById(R.id.btnIR_Edit).performClick();
        IR_Learn_Layout learn = Robolectric.buildActivity(IR_Learn_Layout.class,
                shadowOf(device).getNextStartedActivity()).setup().get();
        assertEquals(25, learn.adapter.getCount());
        irRow(learn, 0).findViewById(R.id.imgEditIR).performClick();
        return learn;
    }

    private static View irRow(IR_Learn_Layout learn, int index) {
        ListView list = learn.irCommandList;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(index);
    }

    private static boolean marked(IR_Learn_Layout learn) {
        return irRow(learn, 0).findViewById(R.id.imgIRTest).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aCommandIsLearnedTestedSavedFiredAndDeleted() throws Exception {
        IR_Learn_Layout learn = openLearning(true);
        learn.learnButton.performClick();
        await(() -> "Command learn successfully..".equals(learn.messageView.getText().toString()));
        assertTrue(learn.countdownView.getText().toString().contains("10 second"));
        assertTrue(learn.saveButton.isEnabled() && learn.testButton.isEnabled());
        String signal = new String(ac.caught, StandardCharsets.ISO_8859_1);
        assertArrayEquals(ac.caught, IR_Learn_Layout.terminatorBytes);

        learn.testButton.performClick();
        await(() -> ac.commands.contains("TIRC#\u0040\u009c" + signal));

        learn.saveButton.performClick();
        await(() -> marked(learn) && !learn.saveDialog.isShowing());
        assertArrayEquals(ac.caught, ac.learned.get(1));
        assertTrue(device.findViewById(R.id.btnIRON).isEnabled());
        assertFalse(device.findViewById(R.id.btnIROFF).isEnabled());

        irRow(learn, 0).findViewById(R.id.imgIRTest).performClick();
        await(() -> ac.commands.contains("FIRC#\u0001"));

        irRow(learn, 0).findViewById(R.id.imgEditIR).performClick();
        learn.deleteButton.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !marked(learn) && ac.learned.isEmpty());
        assertTrue(ac.commands.contains("DIRC#\u0001\u0000"));
        assertEquals("Command Deleted successfully..", learn.messageView.getText().toString());
        assertFalse(device.findViewById(R.id.btnIRON).isEnabled());
    }

    @Test
    public void aSignalTheBoardCannotReadIsShownAsAnError() throws Exception {
        IR_Learn_Layout learn = openLearning(true);
        ac.memoryFaults.add("SIRC#");
        learn.learnButton.performClick();
        String error = app.getString(R.string.error_internal_memory);
        await(() -> error.equals(learn.messageView.getText().toString()));
        assertTrue(ac.commands.contains("SIRC#"));
        assertEquals(Color.RED, learn.messageView.getCurrentTextColor());
        assertFalse(learn.saveButton.isEnabled());

        app.sendBroadcast(new Intent("RECEIVEDDATA_BROADCAST_ACTION").putExtra("ReceivedData", "OK"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(error, learn.messageView.getText().toString());
    }

    @Test
    public void learningIsRefusedThroughTheBroker() throws Exception {
        IR_Learn_Layout learn = openLearning(false);
        learn.learnButton.performClick();
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(alert.getText().toString().endsWith("You must need a local network connection"));
        assertFalse(ac.commands.contains("LIRC#"));
    }
}
