package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hosts around the app under Robolectric: the broker (serverdetail id 1 for the boards, id 2
 * for the app), the boards, and the phone's own part: Wi-Fi joined to a home network, a media
 * player that plays the app's sounds, and Paho's MqttService bound as Android binds a service.
 */
public final class Hosts {
    public final Broker broker;
    public final Boards boards;
    private final CloudServer cloud;
    private final Application app;

    public Hosts(CloudServer cloud, Application app) throws Exception {
        this.cloud = cloud;
        broker = new Broker(Map.of("app", "app-secret", "board", "board-secret"));
        cloud.setBroker("1", "127.0.0.1", broker.tcpPort, "board", "board-secret");
        cloud.setBroker("2", "127.0.0.1", broker.sslPort, "app", "app-secret");
        boards = new Boards(System.getProperty("coolsense.broadcast"), "tcp://127.0.0.1:" + broker.tcpPort, "board", "board-secret");

        this.app = app;
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        joinWifi("Home");

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));

        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(new Intent()));
    }

    /** The phone joins a Wi-Fi network; Android tells it with a sticky broadcast. */
    public void joinWifi(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** A board that the account holds: registered with the cloud server and powered on. */
    public Boards.Board board(CloudServer.Account owner, String staMac, String chipId, String name, String mode) throws Exception {
        cloud.addDevice(owner, staMac, chipId, name, mode);
        return boards.add(staMac, chipId, mode);
    }

    public void stop() throws Exception {
        boards.stop();
        broker.stop();
    }
}
