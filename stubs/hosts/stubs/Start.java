package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.rentalix.gops.coolsense.AppTestBase;
import com.rentalix.gops.coolsense.LoopbackHttp;
import com.rentalix.gops.coolsense.MainActivity;
import com.rentalix.gops.coolsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: brings up the stand-ins (cloud server offering firmware 1.1, broker, three boards at
 * firmware 1.0: two on the local network, one reached through the broker), starts the app from its
 * launcher under Robolectric, logs in with the account given on the command line (-Dphone,
 * -Dpassword; the stand-in server holds it) and shows the device list: its text on standard output
 * and a picture in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        String phone = System.getProperty("phone", "9876543210"), password = System.getProperty("password", "secret");
        CloudServer cloud = new CloudServer();
        CloudServer.Account user = cloud.addAccount("91", phone, password, "Asha", "asha@example.com");
        System.setProperty("coolsense.server", cloud.base());
        System.setProperty("coolsense.device", "127.0.0.1");
        System.setProperty("coolsense.broadcast", "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        Hosts hosts = new Hosts(cloud, app);
        // The current firmware, newer than the boards' 1.0: the device screen offers it as an update.
        cloud.setFirmware("1.1", "Firmware 1.1 placeholder image: no real firmware.".getBytes("UTF-8"),
                "QmhhdXRpayBHYWRo", "QmhhdXRpayBHYWRo", "1.0");
        CloudServer.Group home = cloud.addGroup(user, "Home");
        cloud.addGroup(user, "Office");
        hosts.board(user, "AABBCCDDEE01", "C1", "Living room", "R");
        hosts.board(user, "AABBCCDDEE02", "C2", "Bedroom AC", "I").learned.put(1, new byte[]{1});
        hosts.board(user, "AABBCCDDEE03", "C3", "Server room", "R").onLocalNetwork = false;
        cloud.devices.get(0).groupOf.put(user.uid, home.grpid);
        cloud.devices.get(1).groupOf.put(user.uid, home.grpid);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        LoopbackHttp.await(() -> cloud.requests.size() > 0);
        ((EditText) login.findViewById(R.id.edtMobileNumber)).setText(phone);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        LoopbackHttp.await(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Until every board's row shows its GLOG# values (each row reads "... | 45%") and the firmware is downloaded.
        LoopbackHttp.await(() -> {
            String text = AppTestBase.screenText(main.getWindow().getDecorView());
            return tabs.getTabCount() > 0 && cloud.lastPushToken != null && text.split("45%").length > hosts.boards.boards.size()
                    && new File(MainActivity.firmwarePath, "1.1.bin").exists() && !text.contains("Downloading");
        });

        View screen = main.getWindow().getDecorView();
        System.out.println("---- " + main.getClass().getSimpleName() + " ----\n" + AppTestBase.screenText(screen) + "----");
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
        hosts.stop();
        cloud.stop();
    }
}
