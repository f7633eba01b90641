package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's cloud server (not the real one): an HTTP server on loopback that keeps
 * accounts, groups, devices, shares, a firmware file and profile pictures in memory, and answers
 * the app's form POSTs (service/&lt;name&gt;/, with action) from that state. GET /&lt;file&gt; serves
 * the firmware (Base64 of AES/CBC, as the app decrypts it) and the pictures.
 */
public final class CloudServer {
    public static final class Account {
        public String uid, phoneCode, contact, password, key, secret, name, email;
        public String utypeid = "2";
    }

    public static final class Group {
        public String grpid, groupname, uid;
        public int orderby;
    }

    public static final class Device {
        public String id, staMac, chipId, name, firmware = "1.0", ip = "", port = "8080", mode = "R";
        /** The Wi-Fi that the device was set up to join. */
        public String ssid = "", pass = "";
        /** The topics the device was set up with (null: CS/PUB/ and CS/SUB/ with its CHIPID). */
        public String pubTopic, subTopic;
        public String owner;
        /** uid -> group id of this device for that user ("0" for none). */
        public final Map<String, String> groupOf = new LinkedHashMap<>();
        /** uid -> role string ("ADMIN" or "USER"). */
        public final Map<String, String> roles = new LinkedHashMap<>();
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    public final List<Account> accounts = new ArrayList<>();
    public final List<Group> groups = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();
    public final List<Map<String, String>> serverDetails = new ArrayList<>();
    public final List<Map<String, String>> countries = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final List<String> requests = new ArrayList<>();
    public String firmwareVersion;
    public List<String> firmwareOldVersions = new ArrayList<>();
    public int latestAppVersionCode = 1;
    public volatile String lastPushToken;
    private int nextId = 100;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        addCountry("1", "IN", "India", "91", 1);
        addCountry("2", "US", "United States", "1", 0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addCountry(String id, String code, String name, String phoneCode, int isDefault) {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("id", id);
        c.put("contrycode", code);
        c.put("country", name);
        c.put("phonecode", phoneCode);
        c.put("isdefault", String.valueOf(isDefault));
        countries.add(c);
    }

    public synchronized Account addAccount(String phoneCode, String contact, String password, String name, String email) {
        Account a = new Account();
        a.uid = String.valueOf(nextId++);
        a.phoneCode = phoneCode;
        a.contact = contact;
        a.password = password;
        a.name = name;
        a.email = email;
        a.key = UUID.randomUUID().toString();
        a.secret = UUID.randomUUID().toString();
        accounts.add(a);
        return a;
    }

    public synchronized Group addGroup(Account a, String name) {
        Group g = new Group();
        g.grpid = String.valueOf(nextId++);
        g.groupname = name;
        g.uid = a.uid;
        g.orderby = 1 + (int) groups.stream().filter(x -> x.uid.equals(a.uid)).count();
        groups.add(g);
        return g;
    }

    public synchronized Device addDevice(Account owner, String staMac, String chipId, String name, String mode) {
        Device d = new Device();
        d.id = String.valueOf(nextId++);
        d.staMac = staMac;
        d.chipId = chipId;
        d.name = name;
        d.mode = mode;
        d.owner = owner.uid;
        d.groupOf.put(owner.uid, "0");
        d.roles.put(owner.uid, "ADMIN");
        devices.add(d);
        return d;
    }

    public synchronized void share(Device d, Account user) {
        d.groupOf.put(user.uid, "0");
        d.roles.put(user.uid, "USER");
    }

    /** Serves the firmware at /firmware/&lt;version&gt;.bin, encrypted as the app expects. */
    public synchronized void setFirmware(String version, byte[] plain, String key, String iv, String... oldVersions) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        files.put("firmware/" + version + ".bin", Base64.getEncoder().encode(cipher.doFinal(plain)));
        firmwareVersion = version;
        firmwareOldVersions = List.of(oldVersions);
    }

    public void setBroker(String id, String host, int port, String user, String password) {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("id", id);
        s.put("broker", host);
        s.put("port", String.valueOf(port));
        s.put("username", user);
        s.put("password", password);
        serverDetails.removeIf(x -> x.get("id").equals(id));
        serverDetails.add(s);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        int code = 200;
        synchronized (this) {
            if (ex.getRequestMethod().equals("GET")) {
                out = files.get(path.substring(1));
                if (out == null) {
                    code = 404;
                    out = new byte[0];
                }
            } else {
                Map<String, String> p = form(ex.getRequestBody().readAllBytes());
                requests.add(path + " " + p.get("action"));
                out = gson.toJson(answer(path, p)).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        String action = p.getOrDefault("action", "");
        if (path.equals("/service/country/")) {
            return done(r, "result", countries);
        }
        if (path.equals("/service/login/")) {
            for (Account a : accounts) {
                if (a.phoneCode.equals(p.get("phonecode")) && a.contact.equals(p.get("contact"))
                        && a.password.equals(p.get("password"))) {
                    r.put("key", a.key);
                    r.put("uid", a.uid);
                    r.put("utypeid", a.utypeid);
                    r.put("secretkey", a.secret);
                    return done(r, "profile", profile(a));
                }
            }
            return refused(r, "Invalid mobile number or password");
        }
        Account a = null;
        for (Account x : accounts) {
            if (x.uid.equals(p.get("uid")) && x.key.equals(p.get("key")) && x.secret.equals(p.get("secretkey"))) a = x;
        }
        if (a == null) return refused(r, "Session expired, please log in again");
        switch (path + action) {
            case "/service/adddevice/showdevice":
                r.put("serverdetail", serverDetails);
                return done(r, "result", deviceList(a));
            case "/service/adddevice/adddevice":
                return done(r, "devicestatusdata", addDevices(a, p.get("devicedata")));
            case "/service/adddevice/changedevicename": {
                Device d = find(p.get("STAMAC"), p.get("CHIPID"));
                if (d == null || !d.roles.containsKey(a.uid)) return refused(r, "Device not found");
                d.name = p.get("devicename");
                return done(r, null, null);
            }
            case "/service/firmwareupdate/index.php/checkfirmwareupdate": {
                List<Object> list = new ArrayList<>();
                if (firmwareVersion != null) {
                    Map<String, Object> f = new LinkedHashMap<>();
                    f.put("file", "firmware/" + firmwareVersion + ".bin");
                    f.put("version", firmwareVersion);
                    f.put("oldversion", firmwareOldVersions);
                    list.add(f);
                }
                return done(r, "firmware", list);
            }
            case "/service/device/getdevice": {
                lastPushToken = p.get("deviceid");
                boolean latest = parse(p.get("appversioncode")) >= latestAppVersionCode;
                r.put("islatest", latest ? 1 : 0);
                r.put("isforceupdate", 0);
                r.put("playstorelink", base() + "/app");
                r.put("message", latest ? "Up to date" : "A new version of the app is available.");
                r.put("status", 1);
                return r;
            }
            case "/service/logout/":
                a.key = UUID.randomUUID().toString();
                return done(r, null, null);
            case "/service/devicegroup/adddevicegroupname": {
                Group g;
                if ("2".equals(p.get("formevent"))) {
                    g = group(a, p.get("id"));
                    if (g == null) return refused(r, "Group not found");
                    g.groupname = p.get("groups");
                } else {
                    for (Group x : groups) {
                        if (x.uid.equals(a.uid) && x.groupname.equalsIgnoreCase(p.get("groups"))) return refused(r, "Group already exists");
                    }
                    g = addGroup(a, p.get("groups"));
                }
                r.put("grpid", g.grpid);
                r.put("groupname", g.groupname);
                r.put("orderby", String.valueOf(g.orderby));
                return done(r, null, null);
            }
            case "/service/devicegroup/removegroupname": {
                Group g = group(a, p.get("groupid"));
                if (g == null) return refused(r, "Group not found");
                groups.remove(g);
                for (Device d : devices) {
                    if (g.grpid.equals(d.groupOf.get(a.uid))) d.groupOf.put(a.uid, "0");
                }
                return done(r, null, null);
            }
            case "/service/devicegroup/singledeviceassign": {
                Device d = null;
                for (Device x : devices) if (x.id.equals(p.get("deviceid")) && x.roles.containsKey(a.uid)) d = x;
                String gid = p.get("groupid");
                if (d == null || (!"0".equals(gid) && group(a, gid) == null)) return refused(r, "Device or group not found");
                d.groupOf.put(a.uid, gid);
                return done(r, null, null);
            }
            case "/service/deviceshare/removedevicefromuser": {
                Device d = find(p.get("mac"), p.get("chipid"));
                if (d == null || !d.roles.containsKey(a.uid)) return refused(r, "Device not found");
                if ("ADMIN".equals(d.roles.get(a.uid))) {
                    devices.remove(d);
                } else {
                    d.roles.remove(a.uid);
                    d.groupOf.remove(a.uid);
                }
                return done(r, null, null);
            }
            case "/service/deviceshare/removeuserfromdevice": {
                Device d = null;
                for (Device x : devices) if (x.id.equals(p.get("id"))) d = x;
                if (d == null || !"ADMIN".equals(d.roles.get(a.uid))) return refused(r, "Only the device's administrator can remove users");
                d.roles.remove(p.get("userid"));
                d.groupOf.remove(p.get("userid"));
                return done(r, null, null);
            }
            case "/service/profile/getprofile":
                return done(r, "profile", profile(a));
            default:
                return refused(r, "Unknown request");
        }
    }

    private List<Object> deviceList(Account a) {
        List<Object> result = new ArrayList<>();
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("grpid", "0");
        all.put("groupname", "All");
        all.put("orderby", "0");
        all.put("devicedata", devicesOf(a, "0"));
        result.add(all);
        for (Group g : groups) {
            if (!g.uid.equals(a.uid)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("grpid", g.grpid);
            m.put("groupname", g.groupname);
            m.put("orderby", String.valueOf(g.orderby));
            m.put("devicedata", devicesOf(a, g.grpid));
            result.add(m);
        }
        return result;
    }

    private List<Object> devicesOf(Account a, String grpid) {
        List<Object> list = new ArrayList<>();
        for (Device d : devices) {
            String role = d.roles.get(a.uid);
            if (role == null || !grpid.equals(d.groupOf.get(a.uid))) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", d.id);
            m.put("APSSID", "CS(" + d.staMac.replace(":", "") + ")");
            m.put("CHIPID", d.chipId);
            m.put("FIRMWARE", d.firmware);
            m.put("IP", d.ip);
            m.put("PORT", d.port);
            m.put("PUBTOPIC", d.pubTopic != null ? d.pubTopic : "CS/PUB/" + d.chipId);
            m.put("STAMAC", d.staMac);
            m.put("STAPASS", d.pass);
            m.put("STASSID", d.ssid);
            m.put("SUBTOPIC", d.subTopic != null ? d.subTopic : "CS/SUB/" + d.chipId);
            m.put("devicerole", role.equals("ADMIN") ? "1" : "2");
            m.put("devicerolestr", role);
            m.put("devicename", d.name);
            String g = d.groupOf.get(a.uid);
            m.put("grpid", g);
            m.put("groupname", g.equals("0") ? "" : group(a, g).groupname);
            m.put("loaddetail", new ArrayList<>());
            List<Object> users = new ArrayList<>();
            for (Map.Entry<String, String> e : d.roles.entrySet()) {
                Account u = account(e.getKey());
                Map<String, String> um = new LinkedHashMap<>();
                um.put("id", u.uid);
                um.put("personname", u.name);
                um.put("contact", u.contact);
                um.put("email", u.email);
                um.put("devicerolestr", e.getValue());
                um.put("strconnectaccess", "Local and remote");
                um.put("phonecode", u.phoneCode);
                users.add(um);
            }
            m.put("deviceuser", users);
            list.add(m);
        }
        return list;
    }

    private List<Object> addDevices(Account a, String json) {
        List<Map<String, Object>> sent = gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : sent) {
            String mac = String.valueOf(s.get("STAMAC")), chip = String.valueOf(s.get("CHIPID"));
            Map<String, Object> st = new LinkedHashMap<>();
            st.put("MAC", mac);
            st.put("CHIPID", chip);
            Device d = find(mac, chip);
            if (d != null && !d.owner.equals(a.uid)) {
                st.put("status", 0);
                st.put("msg", "Device is registered to another user");
            } else {
                if (d == null) d = addDevice(a, mac, chip, String.valueOf(s.get("devicename")), s.get("mode") != null ? String.valueOf(s.get("mode")) : "R");
                else d.name = String.valueOf(s.get("devicename"));
                if (s.get("FIRMWARE") != null) d.firmware = String.valueOf(s.get("FIRMWARE"));
                if (s.get("PORT") != null) d.port = String.valueOf(s.get("PORT"));
                if (s.get("STASSID") != null) d.ssid = String.valueOf(s.get("STASSID"));
                if (s.get("STAPASS") != null) d.pass = String.valueOf(s.get("STAPASS"));
                if (s.get("PUBTOPIC") != null) d.pubTopic = String.valueOf(s.get("PUBTOPIC"));
                if (s.get("SUBTOPIC") != null) d.subTopic = String.valueOf(s.get("SUBTOPIC"));
                st.put("status", 1);
                st.put("msg", "Device added");
            }
            out.add(st);
        }
        return out;
    }

    private Map<String, String> profile(Account a) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("name", a.name);
        m.put("lastname", "");
        m.put("contact", a.contact);
        m.put("email", a.email);
        m.put("profilepic", files.containsKey("profile/" + a.uid + ".png") ? "profile/" + a.uid + ".png" : "");
        m.put("phonecode", a.phoneCode);
        return m;
    }

    private Device find(String mac, String chip) {
        for (Device d : devices) if (d.staMac.equals(mac) && d.chipId.equals(chip)) return d;
        return null;
    }

    private Group group(Account a, String id) {
        for (Group g : groups) if (g.grpid.equals(id) && g.uid.equals(a.uid)) return g;
        return null;
    }

    private Account account(String uid) {
        for (Account a : accounts) if (a.uid.equals(uid)) return a;
        return null;
    }

    private static Map<String, Object> done(Map<String, Object> r, String name, Object value) {
        if (name != null) r.put(name, value);
        r.put("status", 1);
        r.put("message", "Success");
        return r;
    }

    private static Map<String, Object> refused(Map<String, Object> r, String message) {
        r.put("status", 0);
        r.put("message", message);
        return r;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
