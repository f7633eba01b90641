/*
 * Checks MainActivity's device list against the cloud server. Groups become tabs labelled with
 * their device counts, rows are sorted by name regardless of case, and the list survives a restart
 * with the server stopped. Other tests cover the firmware download into the cache, the push token,
 * the app-update prompt and the upload of devices saved as pending. They also cover logout and the
 * menu and floating-button navigation. openList signs in and waits for the tabs, and listOf finds
 * a page's RecyclerView among the activity's fragments.
 */
package com.rentalix.gops.coolsense;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.rentalix.gops.coolsense.analytics.DeviceListFragment;
import com.rentalix.gops.coolsense.model.DeviceInfo;
import com.rentalix.gops.coolsense.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import stubs.CloudServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppTestBase {

    private ActivityController<MainActivity> controller;

    /**
     * Waits until the tab count matches and at least one request has reached the server, so the
     * assertions that follow see loaded data.
     */
    private MainActivity openList(int groups) throws Exception {
        signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        await(() -> tabs.getTabCount() == groups && !cloud.requests.isEmpty());
        return main;
    }

    static RecyclerView listOf(MainActivity main, int page) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // deviceIndex is the page number: 0 is All, then one page per group in tab order.
            if (f instanceof DeviceListFragment && ((DeviceListFragment) f).deviceIndex == page) return ((DeviceListFragment) f).deviceList;
        }
        throw new AssertionError("no list for page " + page);
    }

    @Test
    public void groupsBecomeTabsWithDevicesSortedByNameAndTheListIsKept() throws Exception {
        CloudServer.Group office = cloud.addGroup(user, "Office");
        cloud.addGroup(user, "Home");
        // groupOf maps a user's uid to a group id, so a device's group is set per user.
        cloud.addDevice(user, "AABBCCDDEE01", "C1", "Kitchen", "R").groupOf.put(user.uid, office.grpid);
        cloud.addDevice(user, "AABBCCDDEE02", "C2", "attic", "I").groupOf.put(user.uid, office.grpid);
        cloud.addDevice(user, "AABBCCDDEE03", "C3", "Bedroom", "R");

        MainActivity main = openList(3);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Each tab shows its name and device count; All counts every device, and an empty group
        // shows 0.
        assertEquals("All (3)", tabs.getTabAt(0).getText().toString());
        assertEquals("Office (2)", tabs.getTabAt(1).getText().toString());
        assertEquals("Home (0)", tabs.getTabAt(2).getText().toString());
        // Sorting ignores case: lowercase attic comes before Bedroom.
        assertEquals(Arrays.asList("attic", "Bedroom", "Kitchen"), rows(listOf(main, 0), R.id.txtDeviceName));

        // With the server stopped, a new MainActivity still shows the same three tabs and rows, so
        // the earlier list is kept across starts.
        cloud.stop();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((TabLayout) again.findViewById(R.id.tabs)).getTabCount());
        assertEquals(Arrays.asList("attic", "Bedroom", "Kitchen"), rows(listOf(again, 0), R.id.txtDeviceName));
    }

    @Test
    public void theListFetchesTheFirmwareAsksForAppUpdatesAndSendsPendingDevices() throws Exception {
        byte[] plain = "firmware 2.0 image".getBytes();
        cloud.setFirmware("2.0", plain, "QmhhdXRpayBHYWRo", "QmhhdXRpayBHYWRo", "1.0");
        // The dialog check below expects this version code to make the app prompt for an update.
        cloud.latestAppVersionCode = 5;
        MainActivity main = openList(1);

        File file = new File(app.getCacheDir(), "Firmware/2.0.bin");
        // The download lands under the cache's Firmware folder named by version and is compared
        // byte for byte with the server's file for firmware/2.0.bin.
        await(() -> file.exists() && file.length() == cloud.files.get("firmware/2.0.bin").length);
        assertArrayEquals(cloud.files.get("firmware/2.0.bin"), Files.readAllBytes(file.toPath()));

        await(() -> cloud.lastPushToken != null);
        // The server must receive the very token the app stored under FirebaseToken.
        assertEquals(PrefsStore.getString(app, "FirebaseToken", null), cloud.lastPushToken);
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> screenText(d.getWindow().getDecorView()).contains("App Update available!")));

        DeviceInfo pending = new DeviceInfo();
        pending.staMac = "AABBCCDDEE09";
        pending.chipId = "C9";
        pending.deviceName = "Garage";
        pending.pubTopic = "CS/PUB/C9";
        // Pending devices are stored as a JSON array; after the resume the app sends them to the
        // server and writes back an empty array.
        PrefsStore.putString(app, "Key_session_pendingDevices", new Gson().toJson(Collections.singletonList(pending)));
        controller.pause().resume();
        await(() -> "[]".equals(PrefsStore.getString(app, "Key_session_pendingDevices", null)));
        assertEquals("C9", cloud.devices.get(0).chipId);
        // The device sent from the pending list then shows up in the All list.
        await(() -> rows(listOf(main, 0), R.id.txtDeviceName).equals(Collections.singletonList("Garage")));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity main = openList(1);
        shadowOf(main).clickMenuItem(R.id.action_logout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming logout clears the stored key, logs a logout request, starts LoginActivity and
        // finishes MainActivity.
        await(() -> PrefsStore.getString(app, "key", null) == null);
        assertTrue(cloud.requests.contains("/service/logout/ null"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theMenuAndTheFloatingButtonOpenTheirScreens() throws Exception {
        MainActivity main = openList(1);
        shadowOf(main).clickMenuItem(R.id.action_user_settings);
        assertEquals(General_settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The floating button opens its menu first, so each item takes two clicks.
        main.findViewById(R.id.fabSetting).performClick();
        main.findViewById(R.id.layoutFabAddDevice).performClick();
        assertEquals(AP_Wifi_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fabSetting).performClick();
        main.findViewById(R.id.layoutFabGroupManagement).performClick();
        assertEquals(GroupManagementActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No further activity was started beyond the four checked above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
