/*
 * Serves one fixed reply on a single loopback path and records what the client sent. Tests read
 * base() for the URL, make the app call it, then read lastBody and lastContentType. The static
 * await lets work posted to the main looper run while the test waits.
 */
package com.rentalix.gops.coolsense;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a one-path HTTP server on loopback that keeps the last request body, and a wait
 * that runs the main looper until a condition holds.
 */
public final class LoopbackHttp {
    public final HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, so volatile makes the
     * latest values visible there.
     */
    public volatile byte[] lastBody;
    public volatile String lastContentType;

    public LoopbackHttp(String path, int status, String reply) throws IOException {
        // Port 0 lets the system choose a free port; base() reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            lastBody = exchange.getRequestBody().readAllBytes();
            byte[] out = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Gives up with an AssertionError after 15 seconds; between checks it runs the pending
     * main-looper tasks, then sleeps 20 ms.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
