package uk.co.lanbetro.core.modules.updater;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import uk.co.lanbetro.cmsstub.CmsServer;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

/**
 * The CMS stand-in serving a copy of stubs/cms-data (so a test may change it) on a free port, with
 * app.json's updater turned on, of the given type, and pointed at it.
 */
public class CmsFixture {

    public final File data;
    private final CmsServer server;
    private final String appJson;

    public CmsFixture(String updaterType) throws Exception {
        int port;
        // Port 0 gets a free port from the system. The socket is closed so the CMS stub can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        data = Files.createTempDirectory("cms-data").toFile();
        // Every copied file has localhost:8080 rewritten to the chosen port.
        copy(new File("stubs/cms-data"), data, "localhost:" + port);
        server = CmsServer.start(data, port);

        Context context = RuntimeEnvironment.getApplication();
        appJson = AssetReader.readFileAsString(context, "app.json");
        // Only the first block with "enabled": false followed by "type": "generic" is switched on;
        // $1 keeps the whitespace between them. If app.json has another shape, the updater stays
        // off.
        Theme.getInstance().configureFromString(appJson.replace("localhost:8080", "localhost:" + port)
                .replaceFirst("\"enabled\": false,(\\s*)\"type\": \"generic\"", "\"enabled\": true,$1\"type\": \"" + updaterType + "\"")
                // The welcome page after an update is WelcomeFragmentTest's; here an update goes on to the main screen.
                .replace("\"post_update_welcome\"", "\"post_update_welcome_off\""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowApplication app = Shadow.extract(context);
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void stop() throws Exception {
        server.stop();
        // Restores the unmodified app.json so later tests see the original theme.
        Theme.getInstance().configureFromString(appJson);
    }

    /** Runs the main looper, with time for background work, until the value shows (150 s at most). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // 150,000 ms from now. Returns null if the value never shows; each turn sleeps 50 ms so
        // background threads can progress.
        long deadline = System.currentTimeMillis() + 150_000;
        T result = null;
        while (result == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            result = value.get();
            Thread.sleep(50);
        }
        return result;
    }

    /** The intent of the next activity the app starts. */
    public static Intent nextActivity() throws InterruptedException {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // Each started intent is returned once; waits until one is queued.
        return await(app::getNextStartedActivity);
    }

    private static void copy(File from, File to, String host) throws IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                copy(file, target, host);
            } else {
                // ISO-8859-1 maps every byte to one char and back, so non-ASCII and binary files
                // survive the replace unchanged.
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                Files.write(target.toPath(), text.replace("localhost:8080", host).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }
}
