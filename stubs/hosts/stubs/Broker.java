package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * A real MQTT broker (Moquette, from Maven Central) on loopback: plain TCP for the boards and TLS
 * for the app, with a self-signed certificate for 127.0.0.1 that this JVM is made to trust, and
 * the user names and passwords it is given.
 */
public final class Broker {
    private static final String PASSWORD = "changeit";
    public final int tcpPort, sslPort = freePort();
    private final Server server = new Server();

    public Broker(Map<String, String> users) throws Exception {
        File dir = new File("target/broker").getAbsoluteFile();
        File keys = new File(dir, "broker.jks"), trust = new File(dir, "trust.jks"), cert = new File(dir, "broker.cer");
        if (!trust.exists()) {
            dir.mkdirs();
            keytool("-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keys.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD, "-storetype", "JKS");
            keytool("-exportcert", "-alias", "broker", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "broker", "-file", cert.getPath(), "-keystore", trust.getPath(),
                    "-storepass", PASSWORD, "-storetype", "JKS");
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "0");
        p.setProperty("ssl_port", String.valueOf(sslPort));
        p.setProperty("jks_path", keys.getPath());
        p.setProperty("key_store_type", "jks");
        p.setProperty("key_store_password", PASSWORD);
        p.setProperty("key_manager_password", PASSWORD);
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("data_path", Files.createTempDirectory(dir.toPath(), "data").toString());
        p.setProperty("netty.epoll", "false");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p), Collections.emptyList(), null,
                (clientId, user, password) -> password != null && new String(password).equals(users.get(user)), null);
        int port = 0;
        // The broker records the port it bound from another thread: wait until it has.
        for (int i = 0; i < 500 && (port = server.getPort()) == 0; i++) Thread.sleep(10);
        tcpPort = port;
    }

    public void stop() {
        server.stopServer();
    }

    /** A free port below the kernel's range for outgoing connections, so none takes it meanwhile. */
    private static int freePort() {
        while (true) {
            int port = 20000 + new Random().nextInt(12000);
            try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (IOException busy) {
                // try another
            }
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
}
