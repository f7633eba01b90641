/*
 * Drives the board settings screen and the setup of a new board over its own access point, end to
 * end, against the simulated boards, broker and cloud that the base class starts. The helpers
 * chain like a user's path: a list leads to a device screen, either by a tap or through the Wi-Fi
 * screen, and from there to settings and the password-guarded mode choice. Each helper returns the
 * next screen. Board objects are the shared state: a test sets their fields before a screen opens,
 * then waits with await for the fields the app's commands change. Waiting is needed because every
 * screen reaches the board asynchronously.
 */
package com.rentalix.gops.coolsense;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.rentalix.gops.coolsense.util.Constants;
import com.rentalix.gops.coolsense.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import stubs.Boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest extends DeviceTestBase {

    /**
     * Reads a view's text as a String; the cast fails if the id does not name a TextView in that
     * activity.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button of the newest dialog, which must be a support AlertDialog. Tests
     * call it right after an action that asks for confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Setting_page_activity openSettings(Device_Live_stat_Activity live) throws Exception {
        shadowOf(live).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent the menu click started;
        // getNextStartedActivity consumes that intent, so it can be read only once.
        Setting_page_activity settings = Robolectric.buildActivity(Setting_page_activity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        // The screen fills in after the board answers, so the access-point name starting with
        // "CS(" is the sign that values have arrived.
        await(() -> text(settings, R.id.txtAPName).startsWith("CS("));
        return settings;
    }

    /** The device-mode choice, behind its password. */
    private static Dialog modeDialog(Setting_page_activity settings) {
        // Tapping the mode row first opens a password dialog rather than the choice itself.
        settings.findViewById(R.id.ll_deviceMode).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.edtPassword)).setText("1234567890");
        password.findViewById(R.id.btnSave).performClick();
        // Whatever dialog is newest after the password is saved is returned, and callers treat it
        // as the mode choice.
        return ShadowDialog.getLatestDialog();
    }

    /** From the list's floating button to the device's screen on its own access point. */
    private Device_Live_stat_Activity openOnAccessPoint(MainActivity main, Boards.Board board) throws Exception {
        // Location permission is granted up front, and GPS is switched off so the Wi-Fi screen
        // must show its location card before scanning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider stays off until after the screen is set up, so the location card is visible
        // on first layout; it is switched on only afterwards.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.fabSetting).performClick();
        main.findViewById(R.id.layoutFabAddDevice).performClick();
        ActivityController<AP_Wifi_Activity> wifiScreen = Robolectric.buildActivity(AP_Wifi_Activity.class, shadowOf(main).getNextStartedActivity()).setup();
        AP_Wifi_Activity wifi = wifiScreen.get();
        assertEquals(View.VISIBLE, wifi.findViewById(R.id.cv_location).getVisibility());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS now on, pressing the enable button must swap the location card for the scan
        // view.
        wifi.findViewById(R.id.btnEnableLocationService).performClick();
        assertEquals(View.VISIBLE, wifi.findViewById(R.id.ll_wifiScan).getVisibility());
        assertEquals("SSID - Home", text(wifi, R.id.txtConnectedSSID));
        // Add stays disabled while the phone is on the home network; only a network named after
        // the board's MAC enables it.
        assertFalse(wifi.findViewById(R.id.btnDeviceAdd).isEnabled());

        hosts.joinWifi("CS(" + board.staMac + ")");
        // Idling the main looper delivers the connectivity change to the screen before the SSID
        // label is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("SSID - CS(" + board.staMac + ")", text(wifi, R.id.txtConnectedSSID));
        wifi.findViewById(R.id.btnDeviceAdd).performClick();
        // A one-element array lets the lambda store the started intent, since a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(wifi).getNextStartedActivity()) != null);
        // The live screen is expected to receive connection mode 1; 0 is only the default when the
        // extra is missing.
        assertEquals(1, next[0].getIntExtra("DeviceConnectionMode", 0));
        wifiScreen.pause().stop().destroy();
        // Destroying the Wi-Fi screen must unregister its network callback, or it would keep
        // receiving changes after the screen is gone.
        assertFalse(shadowOf(wifi.connectivityManager).getNetworkCallbacks().contains(wifi.networkCallback));
        Device_Live_stat_Activity live = Robolectric.buildActivity(Device_Live_stat_Activity.class, next[0]).setup().get();
        // The options menu must exist, and the progress dialog must be gone, before tests click
        // menu items.
        await(() -> live.optionsMenu != null && !live.progressDialog.isShowing());
        return live;
    }

    @Test
    public void settingsShowTheBoardsValuesAndChangeIt() throws Exception {
        Boards.Board hall = hosts.board(user, "AABBCCDDEE01", "C1", "Hall", "R");
        // The sensor value is set before the screen opens, so the sensor line has a known value to
        // show.
        hall.sensor = 48;
        Setting_page_activity settings = openSettings(openDevice(openList()));
        assertEquals("CS(AABBCCDDEE01)", text(settings, R.id.txtAPName));
        assertEquals("12345678", text(settings, R.id.txtAPPass));
        assertEquals("GMT +05:30", text(settings, R.id.txtTimeZone));
        assertEquals(app.getString(R.string.devicemode_relay_title), text(settings, R.id.txtDeviceMode));
        assertEquals(app.getString(R.string.CurrentSource_single_phase_current) + " (" + app.getString(R.string.CurrentSensorType_50A) + ")",
                text(settings, R.id.txtSensorConfiguration));
        assertEquals(hall.bootTime.format(DateTimeFormatter.ofPattern("dd-MMM-yy h:mm:ss a")), text(settings, R.id.txtBootTime));
        Switch enabled = settings.findViewById(R.id.sw_DeviceEnableDisable);
        assertTrue(enabled.isChecked());

        // Switching off needs a confirmation and disarms the board; switching back on below needs
        // none.
        enabled.performClick();
        confirm();
        await(() -> !hall.armed && !enabled.isChecked());
        enabled.performClick();
        await(() -> hall.armed && enabled.isChecked());

        Switch sync = settings.findViewById(R.id.sw_Autotimesync);
        sync.performClick();
        // The preference key is "AutoTimeSync" followed by MAC and chip id, here
        // AutoTimeSyncAABBCCDDEE01C1. The default of true makes reading false proof that the write
        // happened.
        assertFalse(PrefsStore.getBoolean(app, "AutoTimeSyncAABBCCDDEE01C1", true));
        // The board is set an hour behind, so turning sync back on must correct it to within 60
        // 000 ms and cancel the pending timeout task.
        hall.clockOffsetMillis = -3600000;
        sync.performClick();
        await(() -> Math.abs(hall.clockOffsetMillis) < 60000 && !settings.timeoutHandler.hasCallbacks(settings.timeoutTask));
        assertFalse(settings.progressDialog.isShowing());
        // Advancing 16 seconds checks that the cancelled timeout never pops up a "response not
        // received" message later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.response_not_received)));

        settings.findViewById(R.id.ll_ApNameConfiguration).performClick();
        Dialog ap = ShadowDialog.getLatestDialog();
        EditText pass = ap.findViewById(R.id.edtAP_Pass);
        ((EditText) ap.findViewById(R.id.edtAP_Name)).setText("kitchen");
        pass.setText("short");
        ap.findViewById(R.id.txtSave).performClick();
        // A five-character password is refused locally, so nothing reaches the board and its
        // hostname stays empty.
        assertEquals("Password must be atleast 8 character", pass.getError().toString());
        assertEquals("", hall.hostname);
        pass.setText("kitchen-pass");
        ap.findViewById(R.id.txtSave).performClick();
        // Changing the access point's name and password leaves the screen waiting for a reboot.
        await(() -> hall.hostname.equals("kitchen") && hall.apPass.equals("kitchen-pass") && settings.rebootPending);
    }

    @Test
    public void onItsAccessPointTheSensorAndTheModeChange() throws Exception {
        // The new board sits at the default device address and belongs to no user, as a factory
        // board would.
        Boards.Board fresh = hosts.boards.addAt(Constants.deviceAddress(), "AABBCCDDEE05", "C5", "R");
        // The board ignores "VSTN#", so the first read returns nothing and the mode dialog opens
        // with no button checked.
        fresh.silent.add("VSTN#");
        Device_Live_stat_Activity live = openOnAccessPoint(openList(), fresh);
        shadowOf(live).clickMenuItem(R.id.action_settings);
        Setting_page_activity settings = Robolectric.buildActivity(Setting_page_activity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        await(() -> fresh.commands.contains("VSTN#"));
        Dialog unknown = modeDialog(settings);
        assertEquals(-1, ((RadioGroup) unknown.findViewById(R.id.radioGroupDeviceMode)).getCheckedRadioButtonId());
        unknown.findViewById(R.id.btnSave).performClick();
        unknown.dismiss();
        // Once the silence is lifted, a refresh must load the values; the sensor line then shows
        // "-".
        fresh.silent.clear();
        shadowOf(settings).clickMenuItem(R.id.action_refresh);
        await(() -> text(settings, R.id.txtAPName).startsWith("CS("));
        assertEquals("-", text(settings, R.id.txtSensorConfiguration));

        settings.findViewById(R.id.ll_SensorConfiguration).performClick();
        Dialog sensor = ShadowDialog.getLatestDialog();
        sensor.findViewById(R.id.rb_singlePhaseCurrent).performClick();
        sensor.findViewById(R.id.rb_type_100A).performClick();
        sensor.findViewById(R.id.btnSave).performClick();
        confirm();
        // Saving the sensor choice after confirming must change the board's sensor value and
        // update the shown type to 100A.
        await(() -> fresh.sensor == 95 && text(settings, R.id.txtSensorConfiguration).contains(app.getString(R.string.CurrentSensorType_100A)));

        Dialog mode = modeDialog(settings);
        mode.findViewById(R.id.rb_IRMode).performClick();
        mode.findViewById(R.id.btnSave).performClick();
        confirm();
        await(() -> fresh.mode.equals("I") && settings.rebootPending);
        // A command starting with the session prefix must have been sent during the mode change.
        assertTrue(fresh.commands.contains(Constants.sessionPrefix));
    }

    @Test
    public void aNewDeviceGetsTheHomeNetworkAndTheBrokerAndJoinsTheList() throws Exception {
        signIn();
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        // The hardware-server details must be cached before setup, since the configuration screen
        // sends broker values taken from them.
        await(() -> PrefsStore.getString(app, "Entity_HardwareserverDetails", null) != null);
        Boards.Board fresh = hosts.boards.addAt(Constants.deviceAddress(), "AABBCCDDEE05", "C5", "R");
        Device_Live_stat_Activity live = openOnAccessPoint(list.get(), fresh);

        live.findViewById(R.id.btnDeviceAdd).performClick();
        Config_CS_Device_Activity config = Robolectric.buildActivity(Config_CS_Device_Activity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        // The configuration screen shows the board's MAC followed by its chip id in brackets once
        // it has read them.
        await(() -> text(config, R.id.edtSTAMAC).equals("AABBCCDDEE05 (C5)"));
        ((EditText) config.findViewById(R.id.edtDeviceName)).setText("Porch");
        ((EditText) config.findViewById(R.id.edtSSID)).setText("Home");
        ((EditText) config.findViewById(R.id.edtPassword)).setText("home-pass");
        config.findViewById(R.id.rb_IRMode).performClick();
        config.findViewById(R.id.btnSubmit).performClick();
        confirm();
        // configSaved turns true only after the board has accepted the submitted configuration.
        await(() -> config.configSaved);

        assertTrue(fresh.commands.contains(Constants.sessionPrefix));
        assertEquals("Home", fresh.staSsid);
        assertEquals("home-pass", fresh.staPass);
        // The board gets the stub broker's loopback address and TCP port, along with the MQTT user
        // and password that the cloud hands out.
        assertEquals("127.0.0.1", fresh.broker);
        assertEquals(String.valueOf(hosts.broker.tcpPort), fresh.brokerPort);
        assertEquals("board", fresh.mqttUser);
        assertEquals("board-secret", fresh.mqttPass);
        // Topics join "CS/PUB/" or "CS/SUB/" with chip id then MAC, e.g. C5 + AABBCCDDEE05 gives
        // CS/PUB/C5AABBCCDDEE05.
        assertEquals("CS/PUB/C5AABBCCDDEE05", fresh.pubTopic);
        assertEquals("CS/SUB/C5AABBCCDDEE05", fresh.subTopic);
        assertEquals("I", fresh.mode);
        // Until the phone is back online the new board is held in a local pending list, stored as
        // JSON.
        assertTrue(PrefsStore.getString(app, "Key_session_pendingDevices", "").contains("\"CHIPID\":\"C5\""));

        hosts.joinWifi("Home");
        // Rejoining the home network and resuming the list uploads the pending board. The cache
        // then becomes "[]" and the board appears in the cloud and in the list.
        list.pause().resume();
        await(() -> "[]".equals(PrefsStore.getString(app, "Key_session_pendingDevices", null)));
        assertEquals("CS/PUB/C5AABBCCDDEE05", cloud.devices.get(0).pubTopic);
        await(() -> rows(DeviceListTest.listOf(list.get(), 0), R.id.txtDeviceName).equals(Collections.singletonList("Porch")));
    }
}
