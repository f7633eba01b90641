package com.rentalix.gops.coolsense.tcp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * State of one socket connection. ConnectTask fills in socket and streams, and close() sets
 * running to false so its read loop stops.
 */
public final class TcpConnection {
    String address;
    String tag = "TCPClient";
    String host = null;
    int port = 0;
    PrintWriter writer;
    BufferedReader reader;
    public Socket socket;
    DataOutputStream output;
    Listener listener = null;
    boolean running = false;
    private boolean keepAlive = false;
    private boolean initialized = false;
    Boolean closed = false;
    DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    // One worker, so the messages reach the socket in call order; it ends when idle.
    private final ExecutorService sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Handles connections
     *
     * @param listener Callback interface for messages
     * @param host     IP
     * @param port     Port
     */
    TcpConnection(Listener listener, String host, int port) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        address = this.host + ":" + this.port;
    }

    /**
     * Close socket connection
     */
    final void close() {
        // Flags are set before the socket closes, so a connect attempt that fails because of this
        // close sees closed and reports no "$fail$".
        running = false;
        closed = true;
        keepAlive = false;
        initialized = false;
        if (socket != null && socket.isConnected()) {
            Log.d(tag, "Connection closed " + address);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Send message to socket
     *
     * @param message text to send
     */
    final void send(final String message) {
        // The sender writes the messages one at a time, in the order they are sent.
        sender.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    byte[] buffer = message.getBytes();
                    // Until ConnectTask opens the streams, output is null and the message is
                    // dropped without notice.
                    if (output != null) {
                        output.write(buffer);
                        Log.d(tag, "Send MSG" + message.length() + " " + address + " " + message);
                        output.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    final synchronized void sendBytes(final byte[] data) {
        // The array is read only when the sender runs this, so changing it after this call can
        // change what is sent.
        sender.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Until ConnectTask opens the streams, or after a failed connect, output is
                    // null and the data is dropped, as send() does.
                    if (output == null) return;
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream( );

                    byteStream.write( data );
                    byte[] buffer = byteStream.toByteArray();

                    output.write(buffer, 0, buffer.length);
                    output.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Socket event listeners
     */
    public interface Listener {
        /**
         * params[0] is the "host:port" address; params[1] is the received text or an event marker.
         */
        public void onMessage(String... params);
    }


}
