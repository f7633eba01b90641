/*
 * Checks ApiRequest.postRequest against a LoopbackHttp server that answers one path with a fixed
 * status and body. Each test points the "coolsense.server" system property at the server's base. A
 * request addressed to another host but the same path must then still reach the loopback server.
 * The callback result and the toast are awaited rather than read at once, because the reply
 * arrives off the test thread.
 */
package com.rentalix.gops.coolsense.util;

import android.app.Activity;

import com.rentalix.gops.coolsense.LoopbackHttp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private LoopbackHttp http;

    @After
    public void tearDown() {
        // Runs after each test, so every test must assign http. Stopping the server and clearing
        // the property keeps one test's server from serving the next.
        http.server.stop(0);
        System.clearProperty("coolsense.server");
    }

    @Test
    public void postsFormToTheServerSettingAndHandsBackTheBody() throws Exception {
        http = new LoopbackHttp("/service/adddevice/", 200, "{\"status\":1}");
        System.setProperty("coolsense.server", http.base());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> params = new HashMap<>();
        params.put("action", "showdevice");
        params.put("uid", "7");
        AtomicReference<String> got = new AtomicReference<>();

        // The URL's host differs from the server's, yet the assertions expect the loopback server
        // to receive the form and its reply body to come back through got::set.
        ApiRequest.postRequest(activity, false, activity, "https://config.example/service/adddevice/", params, got::set);

        // Polls until the callback has run, because the reply comes back asynchronously.
        LoopbackHttp.await(() -> got.get() != null);
        assertEquals("{\"status\":1}", got.get());
        String body = new String(http.lastBody, "UTF-8");
        // Checks only that both pairs appear in the form body, not their order, since the
        // parameters come from a HashMap.
        assertTrue(body, body.contains("action=showdevice") && body.contains("uid=7"));
    }

    @Test
    public void anUnauthorisedReplyShowsTheServersErrorText() throws Exception {
        http = new LoopbackHttp("/service/logout/", 401, "{\"error\":\"Session expired\"}");
        System.setProperty("coolsense.server", http.base());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A 401 reply must show the "error" field of the JSON body as a toast. The callback is
        // left empty because only the toast is checked.
        ApiRequest.postRequest(activity, true, activity, "https://devices-api.example/service/logout/", new HashMap<>(), r -> { });

        LoopbackHttp.await(() -> "Session expired".equals(ShadowToast.getTextOfLatestToast()));
    }
}
