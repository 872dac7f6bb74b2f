/*
 * Drives the three support links for file logging: switch logging on, share the log, switch it
 * off. Each link arrives as a push message to LanbeTroMessagingService and is confirmed in the
 * dialog it shows. After "on", a log call must create files/logs/lanbetro.log. The share link must
 * start a chooser wrapping an ACTION_SEND whose stream ends in the file name. After "off", a log
 * call must leave the file length unchanged.
 */
package uk.co.lanbetro.core.logging;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;

import trikita.log.Log;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.notifications.LanbeTroMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggingLinksTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());

    @Test
    public void loggingLinksWriteAndShareTheLogFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // This drains every queued started activity, so the chooser is the next one the share link
        // produces.
        while (app.getNextStartedActivity() != null) {
            // Screens the main screen opens by itself are not under test here.
        }
        File logFile = new File(new File(context.getFilesDir(), "logs"), "lanbetro.log");

        // Support sends the links as push messages; each opens no screen, so View runs it in place.
        pushAndView("wt://action-logging-on");
        Log.i("after logging on");
        assertTrue(logFile.exists());

        pushAndView("wt://action-share-log");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().endsWith("lanbetro.log"));

        pushAndView("wt://action-logging-off");
        // The length is taken after logging is off. An equal length afterwards shows the later
        // line was not appended.
        long length = logFile.length();
        Log.i("after logging off");
        assertEquals(length, logFile.length());
    }

    private void pushAndView(String url) {
        // Each message gets a newly built and created service.
        LanbeTroMessagingService service = Robolectric.buildService(LanbeTroMessagingService.class).create().get();
        // The link travels in the message's "url" data entry, alongside a notification with a
        // title and body.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("url", url),
                new RemoteMessage.Notification("Lanbetro Trails", "Support")));
        // This lets the service's posted work run so the confirmation dialog exists before it is
        // read.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This lets the link's action finish before the caller asserts on files or started
        // activities.
        ShadowLooper.idleMainLooper();
    }
}
