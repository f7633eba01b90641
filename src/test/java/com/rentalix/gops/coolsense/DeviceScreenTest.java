package com.rentalix.gops.coolsense;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.rentalix.gops.coolsense.OTA_Update.OTA_Update_Dialog;
import com.rentalix.gops.coolsense.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.stream.IntStream;

import stubs.Boards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest extends DeviceTestBase {

    @Test
    public void aTapOnALinkedRowOpensTheScreenWithItsTabsAndBackAsksFirst() throws Exception {
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        Device_Live_stat_Activity screen = openDevice(openList());

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Hall", toolbar.getTitle().toString());
        assertEquals(app.getString(R.string.devicemode_relay_title), toolbar.getSubtitle().toString());
        TabLayout tabs = screen.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_title)).getText()).append(';');
        }
        assertEquals("Remote;Analytics;Schedule;Special Schedule;", titles.toString());
        await(() -> hall.commands.contains("GLOD#"));
        shadowOf(screen).clickMenuItem(R.id.action_Update);
        assertEquals("File not downloaded! Please sync data and try again!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_Update_Status)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        screen.onBackPressed();
        await(() -> screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Are you sure you want to Exit?"));
    }

    @Test
    public void theRemoteSwitchesARelayOverTcpAndFiresALearnedIrKeyThroughTheBroker() throws Exception {
        Boards.Board lamp = hosts.board(user, "AABBCCDDEE01", "C1", "A lamp", "R");
        Boards.Board ac = hosts.board(user, "AABBCCDDEE02", "C2", "B ac", "I");
        ac.onLocalNetwork = false;
        ac.learned.put(1, new byte[]{1});
        ac.learned.put(5, new byte[]{5});
        ac.learned.put(6, new byte[]{6});
        MainActivity main = openList();
        await(() -> text(main, 1, R.id.txtDeviceStatus).equals("R") && text(main, 1, R.id.txtCurrent).length() > 0);

        Device_Live_stat_Activity screen = openDevice(main);
        await(() -> screen.findViewById(R.id.btnRelayON).isEnabled() && !screen.findViewById(R.id.btnRelayOFF).isEnabled());
        screen.findViewById(R.id.btnRelayON).performClick();
        await(() -> lamp.relayOn && screen.findViewById(R.id.btnRelayOFF).isEnabled());
        screen.findViewById(R.id.btnRelayOFF).performClick();
        await(() -> !lamp.relayOn && screen.findViewById(R.id.btnRelayON).isEnabled());
        screen.finish();

        row(main, 1).performClick();
        Device_Live_stat_Activity remote = Robolectric.buildActivity(Device_Live_stat_Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> remote.findViewById(R.id.btnIRON).isEnabled() && remote.findViewById(R.id.btnTempIncrement).isEnabled());
        assertFalse(remote.findViewById(R.id.btnIROFF).isEnabled());
        remote.findViewById(R.id.btnTempIncrement).performClick();
        await(() -> ((TextView) remote.findViewById(R.id.txtMessage)).getText().toString().equals("Command fire successfully!"));
        assertEquals("18˙C", ((TextView) remote.findViewById(R.id.txtTempValue)).getText().toString());
        assertTrue(ac.commands.contains("FIRC#\u0005"));
        remote.findViewById(R.id.btnTempIncrement).performClick();
        await(() -> ac.commands.contains("FIRC#\u0006"));
        assertEquals("19˙C", ((TextView) remote.findViewById(R.id.txtTempValue)).getText().toString());

        ac.learned.remove(6);
        shadowOf(remote).clickMenuItem(R.id.action_refresh);
        await(() -> !Device_Live_stat_Activity.commandList.get(5).selected);
        int fired = ac.commands.size();
        remote.findViewById(R.id.btnTempIncrement).performClick();
        await(() -> ac.commands.subList(fired, ac.commands.size()).contains("FIRC#\u0005"));
    }

    @Test
    public void theAnalyticsTabShowsTheBoardsValuesAndSetsAClockMinutesOff() throws Exception {
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        hall.armed = false;
        hall.clockOffsetMillis = -7 * 60000;
        Device_Live_stat_Activity screen = openDevice(openList());
        await(() -> hall.commands.contains("GLOD#"));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        TextView time = screen.findViewById(R.id.txtCurrent_Time);
        await(() -> Math.abs(hall.clockOffsetMillis) < 60000 && time.getCurrentTextColor() == Color.BLACK);
        assertTrue(hall.commands.stream().anyMatch(c -> c.startsWith("STME#")));
        assertEquals("Temperature: 24°C|Humidity: 45%|Current: 1.25A|Medium|Motion Inactive", String.join("|", text(screen, R.id.txtTemperature),
                text(screen, R.id.txtHumidity), text(screen, R.id.txtCurrentAmp), text(screen, R.id.txtRSSI), text(screen, R.id.txtMotionStatus)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_DeviceArmedStatus).getVisibility());
        String shown = time.getText().toString();
        assertTrue(shown, IntStream.rangeClosed(0, 30).anyMatch(back -> shown.startsWith(
                AppUtils.formatTime12hWithSeconds(hall.clock().minusSeconds(back).format(DateTimeFormatter.ofPattern("HH:mm:ss"))) + " ")));

        deviceScreen.pause().stop().destroy();
        screen.analyticsFragment.timeAgoView.setText("gone");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("gone", screen.analyticsFragment.timeAgoView.getText().toString());
    }

    @Test
    public void theUpdateUploadsTheServersFirmwareDecryptedToTheBoardWhichThenReboots() throws Exception {
        byte[] plain = "firmware 2.0 image \u0000\u00ff".getBytes("ISO-8859-1");
        cloud.setFirmware("2.0", plain, "QmhhdXRpayBHYWRo", "QmhhdXRpayBHYWRo", "1.0");
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        MainActivity main = openList();
        await(() -> new File(MainActivity.firmwarePath, "2.0.bin").exists());
        Device_Live_stat_Activity screen = openDevice(main);

        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtSave) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Current Version:\n1.0|New Available Version:\n2.0", ((TextView) popup.findViewById(R.id.txtHardwareVersion)).getText()
                + "|" + ((TextView) popup.findViewById(R.id.txtAvailableVersion)).getText());
        popup.findViewById(R.id.txtSave).performClick();
        await(() -> screen.progressDialog.isShowing() && shadowOf(screen.progressDialog).getMessage().toString().contains("Now Device is Rebooting"));
        assertArrayEquals(plain, hall.uploadedFirmware);
    }

    @Test
    public void anUpdateOnlyDeviceGetsTheAppsOwnFirmwareAndTheScreenWaitsForItsReboot() throws Exception {
        Boards.Board bare = hosts.boards.add("AABBCCDDEE05", "C5", "R");
        System.setProperty("coolsense.device", bare.ip);
        signIn();
        Intent intent = new Intent(app, Device_Live_stat_Activity.class);
        intent.putExtra("DeviceOTAType", 2);
        intent.putExtra("DeviceConnectionMode", 1);
        intent.putExtra("DeviceDetails", "GEN_OTA_0.9");
        Device_Live_stat_Activity screen = Robolectric.buildActivity(Device_Live_stat_Activity.class, intent).setup().get();

        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        OTA_Update_Dialog ota = Robolectric.buildActivity(OTA_Update_Dialog.class, started.intent).setup().get();
        ota.findViewById(R.id.btn_Update).performClick();
        await(ota::isFinishing);
        assertEquals("Reboot", shadowOf(ota).getResultIntent().getStringExtra("result"));
        assertArrayEquals("Placeholder firmware image: plain bytes, no real firmware.".getBytes("UTF-8"), bare.uploadedFirmware);
        shadowOf(screen).receiveResult(started.intent, shadowOf(ota).getResultCode(), shadowOf(ota).getResultIntent());
        assertTrue(shadowOf(screen.progressDialog).getMessage().toString().contains("Now Device is Rebooting"));

        started.intent.putExtra("File", "V0.0.bin");
        OTA_Update_Dialog missing = Robolectric.buildActivity(OTA_Update_Dialog.class, started.intent).setup().get();
        missing.findViewById(R.id.btn_Update).performClick();
        TextView status = missing.findViewById(R.id.txt_Update_Status);
        await(() -> status.getText().toString().equals("Update failed! Please try again!"));
    }

    @Test
    public void aboutOpensFromTheListAndFromTheScreenWhereItShowsTheDevicesFirmware() throws Exception {
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        hall.firmware = "1.3";
        MainActivity main = openList();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity plain = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("", ((TextView) plain.findViewById(R.id.txtFirmwareVersion)).getText().toString());

        Device_Live_stat_Activity screen = openDevice(main);
        shadowOf(screen).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Firmware_Version: 1.3", ((TextView) about.findViewById(R.id.txtFirmwareVersion)).getText().toString());
        assertEquals("Hall", about.getSupportActionBar().getTitle().toString());
    }

    private static String text(Device_Live_stat_Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
