/*
 * Drives the device info screen against the cloud server. A signed-in MainActivity loads its tabs,
 * and a long press on a device row starts Device_Info_page. The tests then act through its dialogs
 * and check both the screen and the server's records. The first test renames a device, moves it
 * into a group and removes it. The second opens the shared-users list as the device's admin and
 * removes the other user, then checks that a device shared to this user shows no delete icon.
 */
package com.rentalix.gops.coolsense;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import stubs.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends AppTestBase {

    private ActivityController<MainActivity> main;

    /**
     * tabs is the expected tab count, All plus one per group; the wait ensures the device list has
     * loaded before a row is pressed.
     */
    private Device_Info_page longPress(int tabs, int row) throws Exception {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ((TabLayout) main.get().findViewById(R.id.tabs)).getTabCount() == tabs);
        RecyclerView list = DeviceListTest.listOf(main.get(), 0);
        // Lays the list out so the row's child view exists before the long press; the returned
        // texts are not used.
        rows(list, R.id.txtDeviceName);
        list.getChildAt(row).performLongClick();
        // Built from the intent MainActivity recorded, so the screen gets the same extras as in
        // the app.
        return Robolectric.buildActivity(Device_Info_page.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aDeviceIsRenamedMovedToAGroupAndRemoved() throws Exception {
        CloudServer.Group office = cloud.addGroup(user, "Office");
        CloudServer.Device kitchen = cloud.addDevice(user, "AABBCCDDEE01", "C1", "Kitchen", "R");
        kitchen.ssid = "HomeNet";
        kitchen.pass = "wifi-pass";
        Device_Info_page info = longPress(2, 0);
        View screen = info.findViewById(android.R.id.content);
        // The MAC field shows the MAC followed by the chip id in brackets; a device in no group
        // shows None.
        assertEquals("AABBCCDDEE01 (C1)", text(screen, R.id.edtSTAMAC));
        assertEquals("HomeNet", text(screen, R.id.edtSSID));
        assertEquals("wifi-pass", text(screen, R.id.edtPassword));
        assertEquals("Kitchen", text(screen, R.id.txtDeviceName));
        assertEquals("None", text(screen, R.id.txtDeviceGroup));

        info.findViewById(R.id.ll_deviceName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtDeviceName)).setText("Hall");
        rename.findViewById(R.id.txtSave).performClick();
        // The rename goes through the server, so the test waits for the label and then checks the
        // server's record too.
        await(() -> text(screen, R.id.txtDeviceName).equals("Hall"));
        assertEquals("Hall", kitchen.name);

        info.findViewById(R.id.ll_deviceGroup).performClick();
        RecyclerView groups = ShadowDialog.getLatestDialog().findViewById(R.id.recyleview_deviceGroup);
        // The picker lists None first and then the user's groups, so index 1 is Office.
        assertEquals(Arrays.asList("None", "Office"), rows(groups, R.id.txtGroupName));
        groups.getChildAt(1).findViewById(R.id.ll_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtSave).performClick();
        await(() -> text(screen, R.id.txtDeviceGroup).equals("Office"));
        // The server keeps a device's group per user, keyed by uid.
        assertEquals(office.grpid, kitchen.groupOf.get(user.uid));

        TabLayout tabs = main.get().findViewById(R.id.tabs);
        // The list reloads on resume, so each poll pauses and resumes MainActivity until the
        // Office tab counts the moved device.
        await(() -> main.pause().resume() != null && "Office (1)".equals(tabs.getTabAt(1).getText().toString()));
        assertEquals(Collections.singletonList("Hall"), rows(DeviceListTest.listOf(main.get(), 1), R.id.txtDeviceName));

        info.findViewById(R.id.txtRemoveDevice).performClick();
        confirm();
        await(info::isFinishing);
        // Removal finishes the info screen and empties the server's devices; the All page is empty
        // after the next resume.
        assertEquals(Collections.emptyList(), cloud.devices);
        main.pause().resume();
        assertEquals(Collections.emptyList(), rows(DeviceListTest.listOf(main.get(), 0), R.id.txtDeviceName));
    }

    @Test
    public void anAdministratorRemovesASharedUserAndOthersSeeNoDeleteIcon() throws Exception {
        CloudServer.Account ravi = cloud.addAccount("91", "9000000001", "pw", "Ravi", "ravi@example.com");
        CloudServer.Device kitchen = cloud.addDevice(user, "AABBCCDDEE01", "C1", "Kitchen", "R");
        cloud.share(kitchen, ravi);
        cloud.share(cloud.addDevice(ravi, "AABBCCDDEE02", "C2", "Shop", "R"), user);
        Device_Info_page info = longPress(1, 0);
        info.findViewById(R.id.txtViewSharedUser).performClick();
        Device_Shared_users shared = Robolectric.buildActivity(Device_Shared_users.class, shadowOf(info).getNextStartedActivity()).setup().get();
        RecyclerView users = shared.findViewById(R.id.recyleview_sharedUsers);
        // The owner comes first as ADMIN and the shared user second as USER; each number is the
        // phone code and contact joined.
        assertEquals(Arrays.asList("Name: Asha", "Name: Ravi"), rows(users, R.id.txtUserName));
        assertEquals(Arrays.asList("Mobile No.: 919876543210", "Mobile No.: 919000000001"), rows(users, R.id.txtUserNumber));
        assertEquals(Arrays.asList("Email: asha@example.com", "Email: ravi@example.com"), rows(users, R.id.txtUserEmail));
        assertEquals(Arrays.asList("ADMIN", "USER"), rows(users, R.id.txtDeviceAccess));

        // Row 1 is the shared user; removing them leaves only this user's role on the device and
        // one entry in the info screen's static deviceInfo.
        users.getChildAt(1).findViewById(R.id.imgDeleteUser).performClick();
        confirm();
        await(() -> rows(users, R.id.txtUserName).size() == 1);
        assertEquals(Collections.singleton(user.uid), kitchen.roles.keySet());
        assertEquals(1, Device_Info_page.deviceInfo.deviceUsers.size());

        RecyclerView list = DeviceListTest.listOf(main.get(), 0);
        rows(list, R.id.txtDeviceName);
        // The list is sorted by name, so row 1 of All is Shop, the device another account shares
        // with this user.
        list.getChildAt(1).performLongClick();
        Device_Info_page shop = Robolectric.buildActivity(Device_Info_page.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        shop.findViewById(R.id.txtViewSharedUser).performClick();
        shared = Robolectric.buildActivity(Device_Shared_users.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        RecyclerView others = shared.findViewById(R.id.recyleview_sharedUsers);
        // Here the other account owns the device and is listed first.
        assertEquals(Arrays.asList("Name: Ravi", "Name: Asha"), rows(others, R.id.txtUserName));
        for (int i = 0; i < others.getChildCount(); i++) {
            assertEquals(View.GONE, others.getChildAt(i).findViewById(R.id.imgDeleteUser).getVisibility());
        }
        // The earlier list, where this user is admin, still shows the icon on its remaining row,
        // so the hiding follows the role, not the screen.
        assertEquals(View.VISIBLE, users.getChildAt(0).findViewById(R.id.imgDeleteUser).getVisibility());
    }
}
