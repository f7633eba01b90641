/*
 * Checks the user settings screen. It must show the profile taken from the cloud, say how long ago
 * the last sync was, and upload pending devices when Sync is pressed. It must also apply
 * keep-screen-on to its own window and to the list after a resume. Finally, destroying it must
 * stop its periodic label updater. The test seeds the cloud and the preferences first, then opens
 * the screen from the list's menu.
 */
package com.rentalix.gops.coolsense;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalix.gops.coolsense.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest extends AppTestBase {

    @Test
    public void theProfileShowsTheServersValuesAndSyncRefreshesTheTime() throws Exception {
        user.name = "Asha Rao";
        user.email = "asha.rao@example.com";
        cloud.files.put("profile/" + user.uid + ".png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8DA8B+MgBgAHfAD/dPQfSYAAAAASUVORK5CYII="));
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // One tab means the list has loaded with no groups, so the menu can be used.
        await(() -> ((TabLayout) main.get().findViewById(R.id.tabs)).getTabCount() == 1);
        // The last sync is set two hours back, so the label must read "2 hour ago".
        long before = System.currentTimeMillis() - 2 * 3600_000L;
        PrefsStore.putLong(app, "lastsyncTime", before);
        shadowOf(main.get()).clickMenuItem(R.id.action_user_settings);
        ActivityController<General_settings> screen = Robolectric.buildActivity(General_settings.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        General_settings settings = screen.get();
        TextView ago = settings.findViewById(R.id.txtSyncTimeAgo);

        await(() -> ((TextView) settings.findViewById(R.id.txtEmail)).getText().toString().equals("asha.rao@example.com"));
        assertEquals("Asha Rao", ((TextView) settings.findViewById(R.id.txtName)).getText().toString().trim());
        assertEquals("919876543210", ((TextView) settings.findViewById(R.id.txtMobileNumber)).getText().toString());
        await(() -> ((ImageView) settings.findViewById(R.id.img_profile_image)).getDrawable() != null);
        assertEquals("2 hour ago", ago.getText().toString());

        // One pending device is queued as JSON; pressing Sync must upload it to the cloud and move
        // lastsyncTime past the old value.
        PrefsStore.putString(app, "Key_session_pendingDevices",
                "[{\"STAMAC\":\"AABBCCDDEE09\",\"CHIPID\":\"C9\",\"devicename\":\"Garage\"}]");
        settings.findViewById(R.id.imgSync).performClick();
        await(() -> cloud.devices.size() == 1 && PrefsStore.getLong(app, "lastsyncTime") > before);
        assertEquals("Garage", cloud.devices.get(0).name);
        // One second of looper time lets the updater refresh the label, which then shows "Just
        // now" or a count of seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ago.getText().toString(), ago.getText().toString().matches("Just now|\\d+ second ago"));

        settings.findViewById(R.id.sw_KeepScreenOn).performClick();
        // The switch saves the preference and also sets FLAG_KEEP_SCREEN_ON on this window at
        // once.
        assertTrue(PrefsStore.getBoolean(app, "KeepScreenON", false));
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        main.pause().resume();
        // The list reads the preference on resume and sets the same flag.
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        screen.pause().stop().destroy();
        // Once the screen is destroyed, the updater must no longer be queued on the handler.
        assertFalse(settings.handler.hasCallbacks(settings.syncTimeUpdater));
    }
}
