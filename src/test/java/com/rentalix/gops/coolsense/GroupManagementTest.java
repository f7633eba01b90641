/*
 * Checks the group management screen against the cloud stub: adding, renaming and deleting groups.
 * Each of these must change both the server's groups and the list, which the test reads through
 * rows. The helpers work on the newest dialog: one names a group, one deletes a row after
 * confirming. Deleting a group that holds a device resets the device's group to "0". After a
 * resume, the main list's tabs must show the remaining groups with device counts. No log line may
 * contain the user's secret.
 */
package com.rentalix.gops.coolsense;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.rentalix.gops.coolsense.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

import stubs.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupManagementTest extends AppTestBase {

    private void nameGroup(String name) {
        // The add and rename actions both open the same naming popup, so one helper serves both.
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtAddGroup)).setText(name);
        popup.findViewById(R.id.txtSave).performClick();
    }

    private void delete(RecyclerView list, int row) {
        // Rows are laid out before a child is fetched by position.
        rows(list, R.id.txtGroupName);
        list.getChildAt(row).findViewById(R.id.imgDeleteGroup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Server group names, joined with commas in server order; empty when none remain.
     */
    private String serverGroups() {
        return cloud.groups.stream().map(g -> g.groupname).collect(Collectors.joining(","));
    }

    @Test
    public void groupsAreAddedRenamedAndDeletedOnTheServerAndInTheList() throws Exception {
        CloudServer.Group office = cloud.addGroup(user, "Office");
        cloud.addGroup(user, "Home");
        // The only device is placed in Office for this user, so deleting Office must move it out.
        cloud.addDevice(user, "AABBCCDDEE01", "C1", "Kitchen", "R").groupOf.put(user.uid, office.grpid);
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = main.get().findViewById(R.id.tabs);
        // Three tabs means All plus the two groups seeded above.
        await(() -> tabs.getTabCount() == 3);
        main.get().findViewById(R.id.fabSetting).performClick();
        main.get().findViewById(R.id.layoutFabGroupManagement).performClick();
        GroupManagementActivity groups = Robolectric.buildActivity(GroupManagementActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        RecyclerView list = groups.findViewById(R.id.recyleview_GroupList);
        assertEquals(Arrays.asList("Office", "Home"), rows(list, R.id.txtGroupName));
        assertEquals(View.GONE, groups.findViewById(R.id.txtNoGroups).getVisibility());

        groups.findViewById(R.id.fabAddGroup).performClick();
        nameGroup("Garden");
        await(() -> rows(list, R.id.txtGroupName).size() == 3);
        rows(list, R.id.txtGroupName);
        // A long press on row 1 (Home) opens the rename popup.
        list.getChildAt(1).findViewById(R.id.ll_main).performLongClick();
        nameGroup("Cottage");
        await(() -> rows(list, R.id.txtGroupName).contains("Cottage"));
        // Row 0 is Office; after the delete, Cottage and Garden remain in that order.
        delete(list, 0);
        await(() -> rows(list, R.id.txtGroupName).size() == 2);
        assertEquals(Arrays.asList("Cottage", "Garden"), rows(list, R.id.txtGroupName));
        assertEquals("Cottage,Garden", serverGroups());
        // The device's group becomes "0" once its group is deleted.
        assertEquals("0", cloud.devices.get(0).groupOf.get(user.uid));

        // The cached device list must drop Office before the resume, or the tabs would be rebuilt
        // from stale data.
        await(() -> !PrefsStore.getString(app, "Key_session_showDevices", "").contains("Office"));
        main.pause().resume();
        assertEquals(3, tabs.getTabCount());
        // All counts the one device, while the two groups hold none.
        assertEquals("All (1)", tabs.getTabAt(0).getText().toString());
        assertEquals("Cottage (0)", tabs.getTabAt(1).getText().toString());
        assertEquals("Garden (0)", tabs.getTabAt(2).getText().toString());

        delete(list, 1);
        await(() -> rows(list, R.id.txtGroupName).size() == 1);
        delete(list, 0);
        await(() -> rows(list, R.id.txtGroupName).isEmpty());
        assertEquals("", serverGroups());
        // Once the last group is gone, the empty-state text shows.
        assertEquals(View.VISIBLE, groups.findViewById(R.id.txtNoGroups).getVisibility());
        // Every log written during the test is checked so the user's secret never appears in one.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(user.secret)));
    }
}
