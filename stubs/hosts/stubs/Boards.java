package stubs;

import com.google.gson.Gson;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
 * HTTP on port 80 of its address (the setup pages /getStat, /version and /SET, which keeps what it is
 * given and reboots the board into it). A new board can be powered on at the address of its own
 * access point, with no home Wi-Fi and no broker until /SET gives them. Every answer comes from the
 * board's state.
 */
public final class Boards {
    public static final class Board {
        public final String staMac, chipId, ip;
        public volatile int port = 8080;
        public String mode, firmware = "1.0", pubTopic, subTopic;
        public volatile boolean relayOn, armed = true, onLocalNetwork = true;
        /** The setup that /SET keeps: home Wi-Fi, broker (null: the one the boards were given, "": none), own access point. */
        public volatile String staSsid = "Home", staPass = "home-pass", broker, brokerPort, mqttUser, mqttPass,
                hostname = "", apPass = "12345678", timeZone = "+05:30";
        /** Current sensor calibration (29, 48 or 95), -1 for none. */
        public volatile int sensor = -1;
        /** Answers /version as a board that only takes firmware updates. */
        public volatile boolean updateOnly;
        public volatile LocalDateTime bootTime = LocalDateTime.now();
        public volatile String temperature = "24", humidity = "45.00", current = "1.25", rssi = "-55";
        public volatile long clockOffsetMillis;
        /** The firmware that the last update uploaded, as the board received it. */
        public volatile byte[] uploadedFirmware;
        /** The board's upload path before it is spelled out (hex; /u/p/d/a/t/e gives it coded). */
        final String uploadKey;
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
        /** Commands that the board takes and does not answer. */
        public final Set<String> silent = ConcurrentHashMap.newKeySet();
        /** Schedules by class (1 weekly, 2 on a date); a schedule's id is its place in its class + 1. */
        public final Map<Integer, List<Schedule>> schedules = new TreeMap<>(Map.of(1, new CopyOnWriteArrayList<>(), 2, new CopyOnWriteArrayList<>()));
        /** The event log that SEH# gives, oldest first: index;action;trigger;time;humidity;temperature;motion;value;current. */
        public final List<String> events = new CopyOnWriteArrayList<>();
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
            uploadKey = String.format("%012x", new java.util.Random().nextLong() & 0xffffffffffffL);
        }

        public LocalDateTime clock() {
            return LocalDateTime.now().plusNanos(clockOffsetMillis * 1000000);
        }

        /** Logs what the board did: action 2 relay (value 1/0), 3 schedule (value its id); trigger 4 the app. */
        void event(int action, int trigger, int value) {
            events.add((events.size() + 1) + ";" + action + ";" + trigger + ";"
                    + clock().format(CLOCK) + ";" + humidity + ";"
                    + temperature + ";0;" + value + ";" + current);
        }
    }

    /** One schedule as ASCH# and ESCH# bring it (the type bits, the weekdays or date, and the fields the bits ask for). */
    public static final class Schedule {
        /** Type bits: 7 always, 6 motion, 5 motion active, 4 time window, 3 temperature, 2 above, 1 relay event, 0 relay on. */
        public int type, days, temperature = -1, timeout = -1, ir = -1;
        /** Start hour, minute, end hour, minute; day, month, year (two digits). */
        public int[] window, date;
        public String name;
        public boolean dated;

        /** Reads the record at pos: type, class, weekdays, temperature, window, timeout (s, LE), name, 0, IR id, year, month, day. */
        static Schedule read(String c, int pos) {
            Schedule s = new Schedule();
            s.type = c.charAt(pos++);
            s.dated = (c.charAt(pos++) & 1) != 0;
            if (!s.dated) s.days = c.charAt(pos++);
            if ((s.type & 0x08) != 0) s.temperature = c.charAt(pos++);
            if ((s.type & 0x10) != 0) {
                s.window = new int[]{c.charAt(pos), c.charAt(pos + 1), c.charAt(pos + 2), c.charAt(pos + 3)};
                pos += 4;
            }
            if ((s.type & 0x40) != 0) {
                s.timeout = c.charAt(pos) | c.charAt(pos + 1) << 8;
                pos += 2;
            }
            int end = c.indexOf(0, pos);
            s.name = c.substring(pos, end);
            pos = end + 1;
            if ((s.type & 0x02) == 0) s.ir = c.charAt(pos++);
            if (s.dated) s.date = new int[]{c.charAt(pos + 2), c.charAt(pos + 1), c.charAt(pos)};
            return s;
        }

        /** The record as VSCH# gives it: hex class and type, name, hex weekdays, the fields in order, the date last. */
        String record() {
            StringBuilder r = new StringBuilder(String.format("%02X%02X,%s", dated ? 1 : 0, type, name));
            if (!dated) r.append(String.format(",%02X", days));
            if (temperature >= 0) r.append(",").append(temperature);
            if (window != null) r.append(String.format(",%02d,%02d,%02d,%02d", window[0], window[1], window[2], window[3]));
            if (timeout >= 0) r.append(",").append(timeout);
            if (ir >= 0) r.append(",").append(ir);
            if (dated) r.append(String.format(",%02d,%02d,%02d", date[0], date[1], date[2]));
            return r.toString();
        }
    }

    /** How the board writes its clock in GLOG#, VSTN# and its event log. */
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yy/MM/dd/HH/mm/ss");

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
        return start(new Board("127.0.0." + (10 + boards.size()), staMac, chipId, mode));
    }

    /** Powers a new board on at the given address, on its own access point: no home Wi-Fi, no broker. */
    public synchronized Board addAt(String ip, String staMac, String chipId, String mode) throws Exception {
        Board b = new Board(ip, staMac, chipId, mode);
        b.staSsid = b.staPass = b.broker = "";
        b.onLocalNetwork = false;
        return start(b);
    }

    private Board start(Board b) throws Exception {
        boards.add(b);
        if (udp == null) startDiscovery();
        powerOn(b);
        return b;
    }

    public void powerOn(Board b) throws Exception {
        b.bootTime = b.clock();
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
        String uri = b.broker == null ? brokerUri : b.broker.isEmpty() ? null : "tcp://" + b.broker + ":" + b.brokerPort;
        if (uri != null) {
            b.mqtt = new MqttAsyncClient(uri, "board-" + b.chipId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(b.broker == null ? brokerUser : b.mqttUser);
            options.setPassword((b.broker == null ? brokerPassword : b.mqttPass).toCharArray());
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
        for (Board b : boards) {
            synchronized (b) {
                if (!b.tcp.isClosed()) powerOff(b);
            }
        }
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
        if (b.silent.contains(cmd)) return null;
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
                    + b.clock().format(CLOCK) + ";" + b.current + ";"
                    + b.mode + ";" + b.rssi + ";" + (b.relayOn ? 1 : 0) + ";" + b.humidity;
        } else if (cmd.equals("SLOD#1") || cmd.equals("SLOD#0")) {
            b.relayOn = cmd.endsWith("1");
            b.event(2, 4, b.relayOn ? 1 : 0);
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
        if (cmd.equals("LIRD#")) {
            return "LIRD#" + b.learned.keySet().stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(","));
        } else if (cmd.startsWith("STME#")) {
            LocalDateTime set = LocalDateTime.parse(cmd.substring(5), DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/mm/ss"));
            b.clockOffsetMillis = java.time.Duration.between(LocalDateTime.now(), set).toMillis();
            return "TIME#" + b.clock().format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss"));
        }
        return null;
    }

    /** Schedules and the event history. */
    private String schedules(Board b, String cmd) {
        if (cmd.equals("SEH#")) return "SEH#" + String.join("$", b.events);
        if (cmd.length() < 6) return null;
        String head = cmd.substring(0, 5);
        List<Schedule> list = b.schedules.get((int) cmd.charAt(5));
        int id = cmd.length() > 6 ? cmd.charAt(6) : 0;
        boolean known = list != null && id >= 1 && id <= list.size();
        try {
            switch (head) {
                case "VSCH#":
                    List<String> records = new ArrayList<>();
                    if (list != null) for (Schedule s : list) records.add(s.record());
                    return "VSCH#" + String.join("$", records);
                case "ASCH#":
                case "ESCH#":
                    boolean add = head.equals("ASCH#");
                    if (!add && list == null) return "ESCH#INVSCL";
                    if (!add && !known) return "ESCH#INVPOS";
                    Schedule s = Schedule.read(cmd, add ? 5 : 7);
                    if (s.ir >= 0 && !b.learned.containsKey(s.ir)) return head + "INVID";
                    if (add && b.schedules.get(s.dated ? 2 : 1).size() >= 50) return "ASCH#OVRF";
                    if (add) b.schedules.get(s.dated ? 2 : 1).add(s);
                    else list.set(id - 1, s);
                    return head + "OK";
                case "DLSC#":
                    if (list == null) return "DLSC#INVSCL";
                    if (!known) return "DLSC#INVPOS";
                    list.remove(id - 1);
                    return "DLSC#OK";
                case "EXEC#":
                    if (!known) return "EXEC#INVPOS";
                    Schedule run = list.get(id - 1);
                    if ((run.type & 0x02) != 0) b.relayOn = (run.type & 0x01) != 0;
                    b.event(3, 4, id);
                    return "EXEC#OK";
                case "CSCH#":
                    if (cmd.charAt(5) != 3) return null;
                    for (List<Schedule> l : b.schedules.values()) l.clear();
                    return "CSCH#OK";
                default:
                    return null;
            }
        } catch (IndexOutOfBoundsException e) {
            return head + "ERR";
        }
    }

    /** The device settings' commands. */
    private String settings(Board b, String cmd) {
        if (cmd.equals("VSTN#")) {
            return "VSTN#" + b.bootTime.format(CLOCK) + ";" + b.mode + ";" + b.sensor
                    + ";" + apSsid(b) + ";" + b.apPass + ";" + b.timeZone + ";" + (b.armed ? 1 : 0);
        } else if (cmd.startsWith("ACS#")) {
            String value = cmd.substring(4);
            if (!value.equals("29") && !value.equals("48") && !value.equals("95")) return "ACS#INVVAL";
            b.sensor = Integer.parseInt(value);
            return "ACS#OK";
        } else if (cmd.equals("RCS#")) {
            b.sensor = -1;
            return "RCS#OK";
        }
        return null;
    }

    private static String apSsid(Board b) {
        return "CS(" + b.staMac.replace(":", "") + ")" + b.hostname;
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
        String path = ex.getRequestURI().getPath();
        String reply;
        if (ex.getRequestMethod().equals("GET") && path.equals("/u/p/d/a/t/e")) {
            reply = spell(unswap(b.uploadKey));
        } else if (ex.getRequestMethod().equals("POST") && path.equals("/" + spell(b.uploadKey))) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
            int part = body.indexOf("name=\"uploadedfile\"");
            if (part < 0) return false;
            int start = body.indexOf("\r\n\r\n", part) + 4;
            b.uploadedFirmware = body.substring(start, body.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
            reply = "Update Success! Rebooting...";
        } else {
            return false;
        }
        reply(ex, reply);
        return true;
    }

    /** Each hex pair as the 4 bits of each digit, then each digit's value in two decimals. */
    private static String spell(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            int hi = Character.digit(hex.charAt(i), 16), lo = Character.digit(hex.charAt(i + 1), 16);
            out.append(String.format("%4s%4s%02d%02d", Integer.toBinaryString(hi), Integer.toBinaryString(lo), hi, lo).replace(' ', '0'));
        }
        return out.toString();
    }

    /** Undoes the app's reordering: ends swapped inward by twos, then neighbours from index 1. */
    private static String unswap(String s) {
        char[] c = s.toCharArray();
        for (int i = 0, j = c.length - 1; i < c.length / 2; i += 2, j -= 2) {
            char t = c[i];
            c[i] = c[j];
            c[j] = t;
        }
        for (int i = 1; i < c.length - 2; i += 2) {
            char t = c[i];
            c[i] = c[i + 1];
            c[i + 1] = t;
        }
        return new String(c);
    }

    /** The setup pages (/getStat, /version, /SET); true when it answered. */
    private boolean httpSetup(Board b, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        Map<String, String> out = new LinkedHashMap<>();
        boolean reboot = false;
        if (path.equals("/version")) {
            reply(ex, (b.updateOnly ? "GEN_OTA_" : "CS_") + b.firmware);
            return true;
        } else if (path.equals("/getStat")) {
            out.put("DM", b.mode);
            out.put("APSSID", apSsid(b));
            out.put("CHIPID", b.chipId);
            out.put("FIRMWARE", b.firmware);
            out.put("IP", b.ip);
            out.put("PORT", String.valueOf(b.port));
            out.put("PUBTOPIC", b.pubTopic);
            out.put("STAMAC", b.staMac);
            out.put("STAPASS", b.staPass);
            out.put("STASSID", b.staSsid);
            out.put("SUBTOPIC", b.subTopic);
            out.put("HOSTNAME", b.hostname);
        } else if (path.equals("/SET")) {
            for (String kv : query == null ? new String[0] : query.split("&")) {
                int i = kv.indexOf('=');
                String key = i < 0 ? kv : kv.substring(0, i);
                String value = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                switch (key) {
                    case "STAssid": b.staSsid = value; break;
                    case "STApass": b.staPass = value; break;
                    case "Port": b.port = Integer.parseInt(value); break;
                    case "Broker": b.broker = value; break;
                    case "BrokerPort": b.brokerPort = value; break;
                    case "PubTopic": b.pubTopic = value; break;
                    case "SubTopic": b.subTopic = value; break;
                    case "MQU": b.mqttUser = value; break;
                    case "MQP": b.mqttPass = value; break;
                    case "DM": b.mode = value; break;
                    case "Hostname": b.hostname = value; break;
                    case "APpass": b.apPass = value; break;
                    default: continue;
                }
                reboot = true;
            }
            out.put("STASSID", b.staSsid);
            out.put("STAPASS", b.staPass);
            out.put("PORT", String.valueOf(b.port));
            out.put("BROKER", b.broker == null ? "" : b.broker);
            out.put("BROKERPORT", b.brokerPort == null ? "" : b.brokerPort);
            out.put("PUBTOPIC", b.pubTopic);
            out.put("SUBTOPIC", b.subTopic);
            out.put("MQU", b.mqttUser == null ? "" : b.mqttUser);
            out.put("MQP", b.mqttPass == null ? "" : b.mqttPass);
            out.put("DM", b.mode);
            out.put("HOSTNAME", b.hostname);
            out.put("APPASS", b.apPass);
        } else {
            return false;
        }
        reply(ex, new Gson().toJson(out));
        if (reboot) {
            thread(() -> {
                try {
                    Thread.sleep(200);
                    synchronized (b) {
                        if (!running) return;
                        powerOff(b);
                        b.onLocalNetwork = !b.staSsid.isEmpty();
                        powerOn(b);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        return true;
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
