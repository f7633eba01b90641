/*
 * Base for tests that reach boards. Before each test it builds the simulated hosts over the shared
 * cloud and app, and records every list activity that gets created. After each test it waits until
 * every recorded list has ended its UDP discovery, then stops the hosts, so no discovery runs on
 * into the next test. Helpers open the list after sign-in, read its rows and open the first
 * device.
 */
package com.rentalix.gops.coolsense;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.Hosts;

import static org.robolectric.Shadows.shadowOf;

/** Tests of jobs that reach boards: the broker, the boards and the phone's Wi-Fi come up too. */
public abstract class DeviceTestBase extends AppTestBase {
    /**
     * Boards, broker and phone Wi-Fi, created anew for each test.
     */
    protected Hosts hosts;
    /** The screen that openDevice opened last. */
    protected ActivityController<Device_Live_stat_Activity> deviceScreen;

    /** Every list that the test opens: its discovery ends within the test, not in the next one. */
    private final List<MainActivity> lists = new ArrayList<>();

    @Before
    public void startHosts() throws Exception {
        hosts = new Hosts(cloud, app);
        // Lists are caught through lifecycle callbacks, so even lists a test builds directly are
        // waited for at teardown.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { if (a instanceof MainActivity) lists.add((MainActivity) a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    @After
    public void stopHosts() throws Exception {
        // Discovery must finish before the hosts stop, or its sockets would be talking to closed
        // hosts.
        for (MainActivity main : lists) await(() -> !main.udpActive);
        hosts.stop();
    }

    protected MainActivity openList() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The recycler view appears only after the list has loaded, so the test waits for it.
        await(() -> main.findViewById(R.id.recyleview_deviceList) != null);
        return main;
    }

    protected static View row(MainActivity main, int index) {
        RecyclerView list = DeviceListTest.listOf(main, 0);
        // rows is called for its effect before reading a child; the names it returns are not used
        // here.
        rows(list, R.id.txtDeviceName);
        return list.getChildAt(index);
    }

    protected static String text(MainActivity main, int index, int id) {
        return ((TextView) row(main, index).findViewById(id)).getText().toString();
    }

    /** Waits until the list's first row is linked and has its values, then opens it with a tap. */
    protected Device_Live_stat_Activity openDevice(MainActivity main) throws Exception {
        // The row is opened only once its current reading is filled and discovery has ended, so
        // the device screen starts with a linked board.
        await(() -> text(main, 0, R.id.txtCurrent).length() > 0 && !main.udpActive);
        row(main, 0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Kept in deviceScreen so a test can drive the screen's lifecycle later.
        deviceScreen = Robolectric.buildActivity(Device_Live_stat_Activity.class, intent).setup();
        return deviceScreen.get();
    }
}
