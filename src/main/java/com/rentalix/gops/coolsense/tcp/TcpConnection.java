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
        // Each message is written on its own new thread, so messages sent close together may reach
        // the socket in either order.
        new Thread(new Runnable() {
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
        }).start();
    }


    final synchronized void sendBytes(final byte[] data) {
        // The array is read only when the new thread runs, so changing it after this call can
        // change what is sent.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream( );

                    byteStream.write( data );
                    byte[] buffer = byteStream.toByteArray();

                    output.write(buffer, 0, buffer.length);
                    output.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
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
