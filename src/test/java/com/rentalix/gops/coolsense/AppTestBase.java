/*
 * Prepares every test with a new CloudServer on loopback holding one account. The
 * coolsense.server, coolsense.device and coolsense.broadcast properties are pointed at it and at
 * the loopback address before the test body builds any screen. @After stops the server and clears
 * those properties, so each test starts clean. signIn writes the session a login would, so tests
 * can open MainActivity directly, while rows and screenText read what a laid-out view shows.
 */
package com.rentalix.gops.coolsense;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalix.gops.coolsense.util.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.CloudServer;

/**
 * Tests of the app's jobs: the cloud server's stand-in on loopback with one account, the address
 * settings pointed at it, and helpers to read what a screen shows.
 */
public abstract class AppTestBase {
    protected CloudServer cloud;
    protected CloudServer.Account user;
    protected Application app;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer();
        user = cloud.addAccount("91", "9876543210", "secret", "Asha", "asha@example.com");
        System.setProperty("coolsense.server", cloud.base());
        System.setProperty("coolsense.device", "127.0.0.1");
        System.setProperty("coolsense.broadcast", "127.0.0.1");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.clearProperty("coolsense.server");
        System.clearProperty("coolsense.device");
        System.clearProperty("coolsense.broadcast");
    }

    /** The session values that LoginActivity writes after a good login. */
    protected void signIn() {
        PrefsStore.putString(app, "key", user.key);
        PrefsStore.putString(app, "uid", user.uid);
        PrefsStore.putString(app, "utypeid", user.utypeid);
        PrefsStore.putString(app, "User_SecretKey", user.secret);
        PrefsStore.putString(app, "User_Profile", "{\"name\":\"Asha\",\"contact\":\"9876543210\",\"email\":\"asha@example.com\",\"phonecode\":\"91\"}");
        // The flag goes last, after the values it stands for, in the same order LoginActivity
        // writes them.
        PrefsStore.putBoolean(app, "isloging", true);
    }

    protected static void await(Callable<Boolean> done) throws Exception {
        LoopbackHttp.await(done);
    }

    /** Lays the list out as a screen would and gives the text of each row's view with that id. */
    protected static List<String> rows(RecyclerView list, int id) {
        // A RecyclerView outside a window has no child rows until measured and laid out; only rows
        // that fit the 1080 by 4000 frame are created and therefore returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with that id, or the lookup or cast fails.
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Every text of a view tree that is on the screen, one per line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view drops its whole subtree, and so does one with no visible rectangle, so
        // text off the screen isn't reported.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        // Empty texts add no blank lines; a view's own text comes before its children's, depth
        // first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
