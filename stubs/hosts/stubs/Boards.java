package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the boards that the app drives (not their firmware): one program acting as one or
 * more boards, each with its own address, STAMAC, CHIPID, mode, firmware, topics and state. It
 * answers UDP discovery ("&lt;STAMAC&gt;CSgetStat" on 41410), text commands over TCP on the board's
 * port (replies end with CRLF), the same commands through the MQTT broker (status on
 * &lt;PUBTOPIC&gt;/status, commands on SUBTOPIC, replies on PUBTOPIC, long ones in two pieces), and
 * HTTP on port 80 of its address. Every answer comes from the board's state.
 */
public final class Boards {
    public static final class Board {
        public final String staMac, chipId, ip;
        public final int port = 8080;
        public String mode, firmware = "1.0", pubTopic, subTopic;
        public volatile boolean relayOn, armed = true, onLocalNetwork = true;
        public volatile String temperature = "24", humidity = "45.00", current = "1.25", rssi = "-55";
        public volatile long clockOffsetMillis;
        /** Learned IR signals by command id. */
        public final Map<Integer, byte[]> learned = new TreeMap<>();
        /** IR learning: whether a remote is fired at the board while it learns, the signal last
         *  caught, how many signals its memory holds, and the commands whose memory access fails. */
        public volatile boolean remoteFired = true;
        public volatile byte[] caught;
        public volatile int irSlots = 25;
        public final Set<String> memoryFaults = ConcurrentHashMap.newKeySet();
        int catches;
        /** Every command that reached the board, as text (one char per byte). */
        public final List<String> commands = new CopyOnWriteArrayList<>();
        final List<Socket> links = new CopyOnWriteArrayList<>();
        ServerSocket tcp;
        HttpServer http;
        MqttAsyncClient mqtt;

        Board(String ip, String staMac, String chipId, String mode) {
            this.ip = ip;
            this.staMac = staMac;
            this.chipId = chipId;
            this.mode = mode;
            pubTopic = "CS/PUB/" + chipId;
            subTopic = "CS/SUB/" + chipId;
        }

        public LocalDateTime clock() {
            return LocalDateTime.now().plusNanos(clockOffsetMillis * 1000000);
        }
    }

    public final List<Board> boards = new ArrayList<>();
    private final String discoveryAddress, brokerUri, brokerUser, brokerPassword;
    private DatagramSocket udp;
    private volatile boolean running = true;

    /** Boards listen for discovery on discoveryAddress and reach the broker at brokerUri. */
    public Boards(String discoveryAddress, String brokerUri, String brokerUser, String brokerPassword) {
        this.discoveryAddress = discoveryAddress;
        this.brokerUri = brokerUri;
        this.brokerUser = brokerUser;
        this.brokerPassword = brokerPassword;
    }

    /** Powers a board on at 127.0.0.(10 + its number): TCP, HTTP and, with a broker, MQTT. */
    public synchronized Board add(String staMac, String chipId, String mode) throws Exception {
        Board b = new Board("127.0.0." + (10 + boards.size()), staMac, chipId, mode);
        boards.add(b);
        if (udp == null) startDiscovery();
        powerOn(b);
        return b;
    }

    public void powerOn(Board b) throws Exception {
        b.tcp = new ServerSocket();
        b.tcp.setReuseAddress(true);
        b.tcp.bind(new InetSocketAddress(b.ip, b.port));
        thread(() -> {
            while (!b.tcp.isClosed()) {
                try {
                    Socket s = b.tcp.accept();
                    b.links.add(s);
                    thread(() -> serve(b, s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        b.http = HttpServer.create(new InetSocketAddress(b.ip, 80), 0);
        b.http.createContext("/", ex -> http(b, ex));
        b.http.start();
        if (brokerUri != null) {
            b.mqtt = new MqttAsyncClient(brokerUri, "board-" + b.chipId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(brokerUser);
            options.setPassword(brokerPassword.toCharArray());
            options.setWill(b.pubTopic + "/status", "offline".getBytes(), 1, true);
            b.mqtt.setCallback(new MqttCallback() {
                public void connectionLost(Throwable cause) {
                }

                public void messageArrived(String topic, MqttMessage message) {
                    byte[] reply = answer(b, new String(message.getPayload(), StandardCharsets.ISO_8859_1));
                    if (reply != null) publishReply(b, reply);
                }

                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            b.mqtt.connect(options).waitForCompletion();
            b.mqtt.subscribe(b.subTopic, 0).waitForCompletion();
            b.mqtt.publish(b.pubTopic + "/status", "online".getBytes(), 1, true).waitForCompletion();
        }
    }

    /** The board goes away: its links drop and the broker tells that it is offline. */
    public void powerOff(Board b) throws Exception {
        b.tcp.close();
        for (Socket s : b.links) s.close();
        b.links.clear();
        b.http.stop(0);
        if (b.mqtt != null) {
            b.mqtt.publish(b.pubTopic + "/status", "offline".getBytes(), 1, true).waitForCompletion();
            b.mqtt.disconnect().waitForCompletion();
            b.mqtt.close();
            b.mqtt = null;
        }
    }

    public void stop() throws Exception {
        running = false;
        if (udp != null) udp.close();
        for (Board b : boards) if (!b.tcp.isClosed()) powerOff(b);
    }

    private void startDiscovery() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getByName(discoveryAddress), 41410));
        thread(() -> {
            byte[] buf = new byte[512];
            while (running) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    String ask = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                    for (Board b : boards) {
                        if (ask.equals(b.staMac + "CSgetStat") && b.onLocalNetwork && !b.tcp.isClosed()) {
                            byte[] out = ("{\"IP\":\"" + b.ip + "\",\"PORT\":\"" + b.port + "\",\"STAMAC\":\"" + b.staMac
                                    + "\",\"CHIPID\":\"" + b.chipId + "\"}").getBytes(StandardCharsets.ISO_8859_1);
                            udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                        }
                    }
                } catch (IOException e) {
                    if (!running) return;
                }
            }
        });
    }

    private void serve(Board b, Socket s) {
        try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                byte[] reply = answer(b, new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                if (reply != null) {
                    synchronized (out) {
                        out.write(reply);
                        out.flush();
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            b.links.remove(s);
        }
    }

    private void publishReply(Board b, byte[] reply) {
        try {
            int half = reply.length > 20 ? reply.length / 2 : reply.length;
            b.mqtt.publish(b.pubTopic, java.util.Arrays.copyOfRange(reply, 0, half), 0, false);
            if (half < reply.length) b.mqtt.publish(b.pubTopic, java.util.Arrays.copyOfRange(reply, half, reply.length), 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The board's answer to one command (text, one char per byte), or null for none. */
    synchronized byte[] answer(Board b, String cmd) {
        b.commands.add(cmd);
        String reply = link(b, cmd);
        if (reply == null) reply = screen(b, cmd);
        if (reply == null) reply = schedules(b, cmd);
        if (reply == null) reply = settings(b, cmd);
        if (reply == null) reply = learning(b, cmd);
        // The caught signal goes as a bare frame: the app keeps every byte after its first seven.
        String end = reply != null && reply.startsWith("SIRC#") && !reply.equals("SIRC#ERR0") ? "" : "\r\n";
        return reply == null ? null : (reply + end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The device list's commands. */
    private String link(Board b, String cmd) {
        String reply;
        if (cmd.equals("FIRM#")) {
            reply = "FIRM#" + b.firmware;
        } else if (cmd.equals("GLOG#")) {
            reply = "GLOG#" + b.temperature + ";0;" + (b.armed ? 1 : 0) + ";0;"
                    + b.clock().format(DateTimeFormatter.ofPattern("yy/MM/dd/HH/mm/ss")) + ";" + b.current + ";"
                    + b.mode + ";" + b.rssi + ";" + (b.relayOn ? 1 : 0) + ";" + b.humidity;
        } else if (cmd.equals("SLOD#1") || cmd.equals("SLOD#0")) {
            b.relayOn = cmd.endsWith("1");
            reply = cmd;
        } else if (cmd.equals("GLOD#")) {
            reply = "GLOD#" + (b.relayOn ? 1 : 0);
        } else if (cmd.equals("AD#") || cmd.equals("DD#")) {
            b.armed = cmd.equals("AD#");
            reply = cmd + "OK";
        } else if (cmd.startsWith("FIRC#") && cmd.length() == 6) {
            reply = b.learned.containsKey((int) cmd.charAt(5)) ? "FIRC#OK" : "FIRC#INVID";
        } else {
            return null;
        }
        return reply;
    }

    /** The device screen's commands (remote, analytics, clock). */
    private String screen(Board b, String cmd) {
        return null;
    }

    /** Schedules and the event history. */
    private String schedules(Board b, String cmd) {
        return null;
    }

    /** The device settings' commands. */
    private String settings(Board b, String cmd) {
        return null;
    }

    /** IR learning. Ids and the carrier are little-endian shorts, one char per byte. */
    private String learning(Board b, String cmd) {
        String name = cmd.length() >= 5 ? cmd.substring(0, 5) : cmd;
        if (b.memoryFaults.contains(name)) return name.equals("DIRC#") ? "DIRC#ERR" : name + "ERR0";
        int id = cmd.length() >= 7 ? (cmd.charAt(5) | cmd.charAt(6) << 8) : -1;
        if (cmd.equals("LIRC#")) {
            // Learning takes a moment: then the signal is caught, or none came.
            b.caught = null;
            thread(() -> {
                sleep(300);
                if (b.remoteFired) {
                    byte[] signal = new byte[24];
                    for (int i = 0; i < signal.length; i++) signal[i] = (byte) (0x90 + 5 * i + b.catches);
                    b.catches++;
                    b.caught = signal;
                }
                push(b, b.caught != null ? "LIRC#LS" : "LIRC#ERRNCR");
            });
            return "LIRC#OK";
        } else if (cmd.equals("SIRC#")) {
            if (b.caught == null) return "SIRC#ERR0";
            return "SIRC#" + (char) 0x40 + (char) 0x9C + new String(b.caught, StandardCharsets.ISO_8859_1);
        } else if (name.equals("TIRC#")) {
            return cmd.length() > 7 ? "TIRC#OK" : "TIRC#INVLEN";
        } else if (name.equals("AIRC#")) {
            if (cmd.length() <= 9) return "AIRC#INVLEN";
            if (id < 1 || id > 25) return "AIRC#INVID";
            if (!b.learned.containsKey(id) && b.learned.size() >= b.irSlots) return "AIRC#OVRF";
            b.learned.put(id, cmd.substring(9).getBytes(StandardCharsets.ISO_8859_1));
            return "AIRC#OK";
        } else if (name.equals("DIRC#")) {
            return b.learned.remove(id) != null ? "DIRC#OK" : "DIRC#ERR";
        } else if (cmd.equals("LIRD#")) {
            StringBuilder ids = new StringBuilder();
            for (int key : b.learned.keySet()) ids.append(ids.length() > 0 ? "," : "").append(key);
            return "LIRD#" + ids;
        }
        return null;
    }

    /** A reply that the board sends later, unasked: on its open links, else through the broker. */
    private void push(Board b, String reply) {
        byte[] out = (reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        if (b.links.isEmpty() && b.mqtt != null) publishReply(b, out);
        for (Socket s : b.links) {
            try {
                OutputStream o = s.getOutputStream();
                synchronized (o) {
                    o.write(out);
                    o.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    private void http(Board b, HttpExchange ex) throws IOException {
        if (httpUpdate(b, ex) || httpSetup(b, ex)) return;
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    /** The firmware update over HTTP; true when it answered. */
    private boolean httpUpdate(Board b, HttpExchange ex) throws IOException {
        return false;
    }

    /** The setup pages (/getStat, /version, /SET); true when it answered. */
    private boolean httpSetup(Board b, HttpExchange ex) throws IOException {
        return false;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
