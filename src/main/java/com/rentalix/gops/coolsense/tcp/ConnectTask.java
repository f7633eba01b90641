/*
 * Opens a TCP connection on its own thread and turns the incoming bytes into messages for a
 * MessageListener. run builds a fresh TcpConnection, tries to connect twice, then opens the output
 * stream that TcpConnection's send methods write to, and loops on blocking reads until the stream
 * ends, a read fails or the socket is closed. Events reach the listener as "$Conn$",
 * "$disconnect$" or "$fail$" paired with the "host:port" address, and data arrives the same way.
 * TcpClient starts run on a new thread and reaches the socket through the connection field.
 */
package com.rentalix.gops.coolsense.tcp;

import android.util.Log;

import com.rentalix.gops.coolsense.IR_Learn_Layout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public final class ConnectTask implements Runnable {
    public Thread thread;
    int retryCount = 0;
    public TcpConnection connection;
    public String host;
    public int port;
    private MessageListener listener;

    public ConnectTask(String host, int port, MessageListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Each run replaces connection with a new TcpConnection, so closed starts false and a
        // close() on the previous one does not affect this one.
        connection = new TcpConnection(new TcpConnection.Listener() {
            @Override
            public final void onMessage(String... params) {
                listener.onMessage(params);
            }
        }, host, port);
        // running is checked only at the top of the read loop; a blocked read ends when close()
        // closes a connected socket and the read throws.
        connection.running = true;
        try {
            InetAddress serverAddr = InetAddress.getByName(connection.host);
            boolean connected = false;
            // Two attempts with a 3000 ms connect timeout each, so the connect calls take up to
            // about six seconds before "$fail$" is reported.
            for (int i = 1; i <= 2; i++) {
                try {
                    Log.d(connection.tag, "C: Connecting..." + connection.address + " - " + i);
                    connection.socket = new Socket();
                    long startTime = System.currentTimeMillis();
                    connection.socket.connect(new InetSocketAddress(serverAddr, connection.port), 3000);
                    long endTime = System.currentTimeMillis();
                    Log.e("Time", connection.address + " " + String.valueOf(endTime - startTime));
                    // notify listener if connected
                    if (connection.listener != null) {
                        connection.listener.onMessage(connection.address, "$Conn$");
                    }
                    connected = true;
                    break;
                } catch (Exception ex) {
                    Log.d(connection.tag, "attempt " + i + " failed");
                    // connection already closed
                    if (connection.closed) {
                        throw new Exception();
                    }

                    // throw error when the second attempt failed
                    if (i == 2) {
                        throw new Exception();
                    }

                    // try to connect again
                }
            }
            if (connected) {
                try {
                    // TcpConnection.send and sendBytes drop their data while output is null, so
                    // nothing is written before this line.
                    connection.output = new DataOutputStream(connection.socket.getOutputStream());
                    connection.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(connection.socket.getOutputStream())), true);
                    connection.reader = new BufferedReader(new InputStreamReader(connection.socket.getInputStream()));
                    String partial = null;
                    InputStream is = connection.socket.getInputStream();
                    // receive calback from socket
                    while (connection.running) {
                        // One read returns at most 4096 bytes, and a message may span several
                        // reads, which the CRLF joining below reassembles.
                        byte[] buff = new byte[4096];
                        try {
                            int size = is.read(buff);
                            if (size < 0) {
                                throw new IOException("End of stream");
                            }
                            int[] intArray = new int[size];
                            byte[] bytes=new byte[size];
                            Log.d("Byte readed",String.valueOf(size));
                            for (int i=0; i<size; i++) {
                                bytes[i]  = buff[i];
                                intArray[i] = buff[i] & 0xff;
                            }

                            // Each byte becomes one char with the same value, 0 to 255, with no
                            // charset decoding: byte 0xC3 becomes U+00C3, and msg.length() equals
                            // size.
                            String msg = new String(intArray, 0, size);
                            Log.e("TAG read",msg);
                            // The prefix is checked per read, not per line: such a read goes to
                            // the listener whole, skips the CRLF buffer and leaves any pending
                            // partial text as it was.
                            if (msg.length() > 5 && msg.substring(0, 5).equals("SIRC#")) {
                                listener.onMessage(connection.address,msg);
                                System.out.println("Buffer size " + intArray.length + " " + bytes.length);
                                // Keeps the bytes from index 7 onward: a 10-byte read stores bytes
                                // 7 to 9, and a 6-byte read stores an empty array.
                                IR_Learn_Layout.terminatorBytes=Arrays.copyOfRange(bytes,Math.min(7, bytes.length),bytes.length);
                                continue;
                            }
                            // Reads are joined and split at each CRLF: "AB" then "C\r\nD" delivers
                            // "ABC" and keeps "D" for the next read.
                            partial = (partial == null) ? msg : partial + msg;
                            for (int end; (end = partial.indexOf("\r\n")) >= 0; ) {
                                String recieved = partial.substring(0, end);
                                partial = partial.substring(end + 2);
                                if (recieved.length() > 0) {
                                    listener.onMessage(connection.address,recieved);

                                }
                            }
                            if (partial.isEmpty()) partial = null;
                        } catch (IOException ex) {
                            // End of stream, a read error and a socket closed by close() all land
                            // here, so a deliberate close also reports "$disconnect$".
                            Log.e("TAG", "disconnected", ex);
                            // notify caller where device has been disconnnected
                            if (connection.listener != null) {
                                connection.listener.onMessage(connection.address,"$disconnect$");
                            }
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // log error
                    Log.d(connection.tag, "S: Error " + ex);
                    // notify caller where device has been disconnnected
                    if (connection.listener != null) {
                        connection.listener.onMessage(connection.address,"$disconnect$");
                    }
                } finally {
                    try {
                        // Runs on every exit from the read phase, including after "$disconnect$"
                        // has been reported.
                        connection.socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Reached when the host cannot be resolved or both connect attempts failed; after
            // close() nothing is reported.
            if (!connection.closed) {
                if (connection.listener != null) {
                    connection.listener.onMessage(connection.address,"$fail$");
                }
                Log.d(connection.tag, "C: Error " + e);
            }
        }
    }
}
