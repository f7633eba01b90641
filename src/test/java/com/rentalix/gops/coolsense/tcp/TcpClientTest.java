/*
 * Drives TcpClient against a real loopback ServerSocket that plays the board. Each test links a
 * client through link(), then writes or reads raw bytes on the accepted peer socket. Every report
 * the client passes to its callback is reduced to the array's second element and queued in got.
 * next() takes those reports in arrival order, so the assertions check both their text and their
 * sequence. The peer field holds the socket accepted by the latest link() call.
 */
package com.rentalix.gops.coolsense.tcp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    /**
     * Filled from the client's callback and drained by the test thread. The blocking queue hands
     * the reports across threads in the order they arrive.
     */
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private Socket peer;

    private String next() throws InterruptedException {
        // Waits up to 10 seconds and gives null on timeout, so a missing report fails the next
        // assertEquals instead of hanging the test.
        return got.poll(10, TimeUnit.SECONDS);
    }

    /** A client linked to the peer on loopback, its output open. */
    private TcpClient link(ServerSocket server) throws Exception {
        // The callback keeps only p[1], the element that the assertions compare with the markers
        // and reply lines.
        TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort(), p -> got.add(p[1]));
        client.connect();
        // The connection is accepted only after connect() has been called; the listen backlog of 1
        // queues it until then.
        peer = server.accept();
        assertEquals("$Conn$", next());
        while (client.connection.connection.output == null) Thread.sleep(10);
        return client;
    }

    @Test
    public void connectsSplitsRepliesAtCrlfJoinsPiecesAndReportsTheClose() throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the peer off
        // the other interfaces.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            TcpClient client = link(server);

            // Expects the command bytes unchanged on the wire: one read into the 16-byte buffer
            // must give exactly the five characters, with no line ending added.
            client.send("FIRM#");
            // Bounds the peer's blocking reads, so a client that sends nothing fails the test
            // after 10 seconds.
            peer.setSoTimeout(10000);
            InputStream in = peer.getInputStream();
            byte[] buf = new byte[16];
            assertEquals("FIRM#", new String(buf, 0, in.read(buf)));

            OutputStream out = peer.getOutputStream();
            out.write("FIRM#2.1\r\n".getBytes());
            out.flush();
            assertEquals("FIRM#2.1", next());
            // Three writes 200 ms apart cut lines mid-message: "GLOG#25" and ";1" must be joined,
            // and the second piece also carries a whole "AD#OK" line and the start of "DD#". One
            // report is expected per CRLF-terminated line, without the CRLF.
            for (String piece : new String[]{"GLOG#25", ";1\r\nAD#OK\r\nDD#", "OK\r\n"}) {
                out.write(piece.getBytes());
                out.flush();
                Thread.sleep(200);
            }
            assertEquals("GLOG#25;1", next());
            assertEquals("AD#OK", next());
            assertEquals("DD#OK", next());

            // Closing the peer's end must produce the "$disconnect$" report.
            peer.close();
            assertEquals("$disconnect$", next());
        }
    }

    @Test
    public void messagesReachTheBoardInTheOrderTheyAreSent() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            TcpClient client = link(server);

            // A 4 MiB frame (4 << 20 = 4,194,304 zero bytes) followed by "END". Reading
            // frame.length + 3 bytes and finding "END" at offset frame.length shows that the text
            // neither overtook the frame nor mixed into it.
            byte[] frame = new byte[4 << 20];
            client.sendBytes(frame);
            client.send("END");
            peer.setSoTimeout(10000);
            byte[] all = peer.getInputStream().readNBytes(frame.length + 3);
            assertEquals("END", new String(all, frame.length, 3));
        }
    }

    @Test
    public void connectingAgainWhileConnectedOpensANewLink() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // Bounds the second accept(), so the test fails instead of waiting forever if no new
            // connection arrives.
            server.setSoTimeout(10000);
            TcpClient client = link(server);
            Thread.sleep(200);

            // A second connect() on a linked client must first report "$disconnect$" for the old
            // link, then "$Conn$" for the new one, and leave the client connected.
            client.connect();
            assertEquals("$disconnect$", next());
            server.accept();
            assertEquals("$Conn$", next());
            assertTrue(client.isConnected());
        }
    }

    @Test
    public void reportsFailWhenNothingListens() throws Exception {
        int port;
        // Opens and closes a server only to get a free port, so the connect below meets a closed
        // port and must report "$fail$".
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        new TcpClient("127.0.0.1", port, p -> got.add(p[1])).connect();
        assertEquals("$fail$", next());
    }
}
