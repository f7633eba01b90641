/*
 * Opens every screen of the app once and checks that each one inflates a view it is known by. Each
 * test points the coolsense.server and coolsense.device system properties at a fresh stub
 * CloudServer and at loopback. They are cleared afterwards so the next test starts clean. Screens
 * that need input get it from Intent extras or from values written to PrefsStore before they are
 * built.
 */
package com.rentalix.gops.coolsense;

import android.app.Activity;
import android.content.Intent;

import com.rentalix.gops.coolsense.OTA_Update.OTA_Update_Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloudServer;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String DEVICE = "{\"id\":\"5\",\"CHIPID\":\"C1\",\"STAMAC\":\"AABBCCDDEE01\",\"FIRMWARE\":\"1.0\","
            + "\"IP\":\"127.0.0.1\",\"PORT\":\"8080\",\"PUBTOPIC\":\"CS/PUB/C1\",\"SUBTOPIC\":\"CS/SUB/C1\","
            + "\"devicename\":\"Hall\",\"devicerolestr\":\"ADMIN\",\"grpid\":\"0\",\"deviceuser\":[],\"mode\":\"R\"}";
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        System.setProperty("coolsense.server", server.base());
        System.setProperty("coolsense.device", "127.0.0.1");
    }

    @After
    public void tearDown() {
        // Stops the server and clears both properties so that no later test sees this run's
        // addresses.
        server.stop();
        System.clearProperty("coolsense.server");
        System.clearProperty("coolsense.device");
    }

    /**
     * Extras come as key/value pairs. An Integer value is put as an int extra; any other value is
     * cast to String. For example, "ConnectionType", 1 adds the int 1.
     */
    private void opens(Class<? extends Activity> screen, int viewId, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // setup() runs create, start and resume, so a layout that fails to inflate fails here. The
        // check below names the screen when a view is missing.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertNotNull(screen.getSimpleName(), activity.findViewById(viewId));
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        opens(LoginActivity.class, R.id.btnLogin);
        opens(MainActivity.class, R.id.tabs);
        opens(Device_Live_stat_Activity.class, R.id.viewpager, "DeviceConnectionMode", 2, "DeviceDetails", DEVICE);
        opens(AP_Wifi_Activity.class, R.id.btnDeviceAdd);
        opens(Config_CS_Device_Activity.class, R.id.btnSubmit);
        opens(Device_Info_page.class, R.id.txtDeviceName, "DeviceDetails", DEVICE);
        opens(Device_Shared_users.class, R.id.recyleview_sharedUsers, "DeviceDetails", DEVICE);
        opens(Device_History_Activity.class, R.id.listview_history, "ConnectionType", 1);
        opens(Setting_page_activity.class, R.id.ll_main_setting, "ConnectionType", 1);
        opens(Schedule_Add_Activity.class, R.id.btn_AddSchedule, "ScheduleClass", 1);
        opens(IR_Learn_Layout.class, R.id.listview_IR_Learn);
        // Written before group management is built, so a one-group list holding DEVICE is already
        // stored while that screen sets up.
        com.rentalix.gops.coolsense.util.PrefsStore.putString(RuntimeEnvironment.getApplication(), "Key_session_showDevices",
                "[{\"grpid\":\"0\",\"groupname\":\"All\",\"orderby\":\"0\",\"devicedata\":[" + DEVICE + "]}]");
        opens(GroupManagementActivity.class, R.id.recyleview_GroupList);
        // A stored profile is written the same way before the general settings screen opens.
        com.rentalix.gops.coolsense.util.PrefsStore.putString(RuntimeEnvironment.getApplication(), "User_Profile",
                "{\"name\":\"Asha\",\"contact\":\"9876543210\",\"email\":\"asha@example.com\",\"phonecode\":\"91\"}");
        opens(General_settings.class, R.id.txtName);
        opens(AboutActivity.class, R.id.txtVersion);
        opens(OTA_Update_Dialog.class, R.id.btn_Update, "File", "fw.bin", "Version", "1.0", "Folder", "firmware", "connIP", "127.0.0.1");
    }
}
