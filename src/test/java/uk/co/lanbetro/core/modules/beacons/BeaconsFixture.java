package uk.co.lanbetro.core.modules.beacons;

import android.app.Application;
import android.os.Environment;

import com.estimote.coresdk.recognition.packets.Beacon;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import uk.co.lanbetro.cmsstub.CmsServer;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The beacon tests' setting: the sample content unpacked, app.json with beacons on (the closest
 * place by beacon) and its server URLs on a CMS stand-in at a free localhost port, and the
 * Estimote BeaconManager started as BaseApplication starts it, with the stand-in's configuration.
 */
public final class BeaconsFixture {

    /**
     * The UUID of every beacon seen() builds and of the configured sample beacons.
     */
    public static final UUID SAMPLE_UUID = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");

    public static CmsServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(app, R.raw.bundled);

        int port;
        // Port 0 makes the system choose a free port. The socket is closed so CmsServer can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CmsServer cms = CmsServer.start(new File("stubs/cms-data"), port);
        // Points the server URLs in app.json at that port.
        JSONObject config = new JSONObject(read(app.getAssets().open("app.json")).replace("http://localhost:8080", "http://localhost:" + port));
        config.getJSONObject("modules").getJSONObject("beacons").put("enabled", true);
        config.getJSONObject("menu").put("closest_place_use_beacons", true);
        Theme.getInstance().configureFromString(config.toString());

        // A fresh configuration, so beacons loaded by an earlier test do not remain.
        BeaconManager.INSTANCE.setConfiguration(new BeaconsConfiguration());
        BeaconManager.INSTANCE.setup(app);
        BeaconManager.INSTANCE.updateAndStart();
        // Waits up to 200 × 50 ms = 10 s for the beacons to load from the server. It goes on even
        // if none arrive.
        for (int i = 0; i < 200 && BeaconManager.INSTANCE.getConfiguration().getBeacons().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Runs whatever the last load posted to the main thread.
        ShadowLooper.idleMainLooper();
        return cms;
    }

    /** Ends monitoring and the stand-in server, and puts back the shipped app.json. */
    public static void stop(CmsServer cms) throws Exception {
        // An empty configuration followed by startMonitoring ends monitoring of the test's
        // beacons.
        BeaconManager.INSTANCE.setConfiguration(new BeaconsConfiguration());
        BeaconManager.INSTANCE.startMonitoring();
        ShadowLooper.idleMainLooper();
        cms.stop();
        Theme.getInstance().configureFromFileInAssets(RuntimeEnvironment.getApplication(), "app.json");
    }

    /** A sample beacon (major 100) with the signal of one about 1 m away (near), or 10 m (far). */
    public static List<Beacon> seen(int minor, boolean near) {
        // Measured power stays at -60. The reading is -62 when near and -80 when far.
        return Arrays.asList(new Beacon(SAMPLE_UUID, 100, minor, -60, near ? -62 : -80));
    }

    private static String read(InputStream in) {
        // "\A" makes the whole stream one token. An empty stream makes next() throw
        // NoSuchElementException.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }
}
