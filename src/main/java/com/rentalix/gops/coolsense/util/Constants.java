package com.rentalix.gops.coolsense.util;

/**
 * Global Application Constants.
 */
public final class Constants {

    /**
     * The prefix is "CSCH#" followed by the single character whose code is 3.
     */
    public static final String sessionPrefix = "CSCH#" + AppUtils.intToChar(3);

    /**
     * The cloud server's URLs name several placeholder hosts of one server; the system property
     * "coolsense.server" (such as http://127.0.0.1:8099) takes the place of their scheme and host.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("coolsense.server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    /**
     * The device's address on its own access point ("coolsense.device").
     */
    public static String deviceAddress() {
        return System.getProperty("coolsense.device", "192.168.4.1");
    }

    /**
     * Where discovery is sent when no Wi-Fi broadcast address is found ("coolsense.broadcast").
     */
    public static String broadcastAddress() {
        return System.getProperty("coolsense.broadcast", "255.255.255.255");
    }
}
