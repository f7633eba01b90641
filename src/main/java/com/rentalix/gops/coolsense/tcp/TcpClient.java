package com.rentalix.gops.coolsense.tcp;

import android.util.Log;

/**
 * TCP socket client
 */
public final class TcpClient implements MessageListener {
    /**
     * Messages go to the listener given to the constructor; this class's own onMessage is not in
     * that path.
     */
    MessageListener listener;
    public String host;
    public int port;
    public ConnectTask connection;


    public TcpClient(String host, int port, MessageListener listener) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        connection = new ConnectTask(this.host, this.port, listener);
    }


    @Override
    public final void onMessage(String... params) {
    }


 public final void connect() {
        // Closes any earlier TcpConnection first so its read loop stops.
        this.disconnect();
        // A read loop that was connected ends once its socket is closed; it is waited for, so that
        // a new thread starts below.
        if (connection.thread != null && connection.connection != null && connection.connection.socket != null
                && connection.connection.socket.isConnected()) {
            try {
                connection.thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A thread still alive, such as one blocked in connect, is left alone and no second thread
        // starts.
        if ((connection.thread == null || connection.thread.getState() == Thread.State.NEW
                || connection.thread.getState() == Thread.State.TERMINATED)) {
            connection.thread = new Thread(connection);
            connection.thread.start();
        }
    }

    /**
     * Send message to socket
     *
     * @param message text to send
     */
    public final void send(final String message) {
        // When not connected, the message is dropped and only logged.
        if (connection != null && connection.connection != null
                && connection.connection.socket != null && connection.connection.socket.isConnected()) {
            connection.connection.send(message);
        } else {
            Log.e("Connection Error", "Connection Lost, Reconnecting");
        }
    }



    /**
     * When not connected, the data is dropped and only logged.
     */
    public final void sendBytes(final byte[] data) {
        if (connection != null && connection.connection != null
                && connection.connection.socket != null && connection.connection.socket.isConnected()) {
            connection.connection.sendBytes(data);
        } else {
            Log.e("Connection Error", "Connection Lost, Reconnecting");
        }
    }

    /**
     * Check TCP Connection is connected or not
     *
     * @return true if the socket is connected and not closed
     */
    public final boolean isConnected() {
        // isClosed is checked too, because a Socket still reports isConnected after it is closed.
        boolean isConnected = (connection != null && connection.connection != null
                && connection.connection.socket != null && connection.connection.socket.isConnected()
                && !connection.connection.socket.isClosed());
        if (!isConnected) {
            Log.e("Connection Error", "Client not connected");
        }
        return isConnected;
    }

    public final void disconnect() {
        if (connection != null && connection.connection != null && connection.connection.socket != null) {
            // Both branches close, which also clears running so the read loop stops.
            if (connection.connection.socket.isConnected()) {
                // disconnect previous connection if still connected
                connection.connection.close();
            } else {
                connection.connection.close();
            }
        }
    }
}
