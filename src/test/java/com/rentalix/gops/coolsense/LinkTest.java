package com.rentalix.gops.coolsense;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import stubs.Boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends DeviceTestBase {

    @Test
    public void aBoardFoundByUdpIsLinkedOverTcpAndShowsItsValues() throws Exception {
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        MainActivity main = openList();

        await(() -> text(main, 0, R.id.txtDeviceStatus).equals("L") && text(main, 0, R.id.txtCurrent).length() > 0);
        assertEquals("1.25A  |  24°C  |  45%", text(main, 0, R.id.txtCurrent));
        assertEquals("Medium", text(main, 0, R.id.txtRSSI));
        assertEquals(app.getString(R.string.devicemode_relay_title), text(main, 0, R.id.txtDeviceMode));
        assertTrue(hall.commands.contains("FIRM#") && hall.commands.contains("GLOG#"));
    }

    @Test
    public void aBoardOffTheLocalNetworkIsReachedThroughTheBroker() throws Exception {
        Boards.Board far = hosts.board(user, "AABBCCDDEE02", "C2", "Cabin", "R");
        far.onLocalNetwork = false;
        far.temperature = "31";
        MainActivity main = openList();

        await(() -> text(main, 0, R.id.txtDeviceStatus).equals("R") && text(main, 0, R.id.txtCurrent).length() > 0);
        assertEquals("1.25A  |  31°C  |  45%", text(main, 0, R.id.txtCurrent));
    }

    @Test
    public void onAndOffSwitchTheRelayOverTcpAndOverTheBroker() throws Exception {
        Boards.Board near = hosts.board(user, "AABBCCDDEE01", "C1", "A near", "R");
        Boards.Board far = hosts.board(user, "AABBCCDDEE02", "C2", "B far", "R");
        far.onLocalNetwork = false;
        MainActivity main = openList();
        await(() -> text(main, 0, R.id.txtDeviceStatus).equals("L") && text(main, 1, R.id.txtDeviceStatus).equals("R")
                && text(main, 1, R.id.txtCurrent).length() > 0 && text(main, 0, R.id.txtCurrent).length() > 0);

        List<MediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        for (int i = 0; i < 2; i++) {
            Boards.Board board = i == 0 ? near : far;
            int index = i;
            row(main, index).findViewById(R.id.btnON).performClick();
            assertFalse(row(main, index).findViewById(R.id.btnON).isEnabled());
            assertTrue(sounds.get(sounds.size() - 1).isPlaying());
            await(() -> board.relayOn && row(main, index).findViewById(R.id.btnOFF).isEnabled());
            row(main, index).findViewById(R.id.btnOFF).performClick();
            await(() -> !board.relayOn && row(main, index).findViewById(R.id.btnON).isEnabled());
        }
    }

    @Test
    public void anIrBoardAnswersOkForALearnedCommandAndAsksToLearnTheOther() throws Exception {
        Boards.Board ac = hosts.board(user, "AABBCCDDEE03", "C3", "AC", "I");
        ac.learned.put(1, new byte[]{1, 2, 3});
        MainActivity main = openList();
        await(() -> text(main, 0, R.id.txtDeviceStatus).equals("L") && text(main, 0, R.id.txtCurrent).length() > 0);

        row(main, 0).findViewById(R.id.btnON).performClick();
        await(() -> ac.commands.contains("FIRC#\u0001") && row(main, 0).findViewById(R.id.ll_main).getVisibility() != View.VISIBLE);
        row(main, 0).findViewById(R.id.btnOFF).performClick();
        await(() -> "IR Command not available, Please learn IR command first".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(ac.commands.contains("FIRC#\u0002"));
    }

    @Test
    public void aBoardWhoseLinkDropsShowsOffline() throws Exception {
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        MainActivity main = openList();
        await(() -> text(main, 0, R.id.txtDeviceStatus).equals("L") && !main.udpActive);

        hosts.boards.powerOff(hall);
        await(() -> text(main, 0, R.id.txtDeviceStatus).equals("Off"));
    }
}
