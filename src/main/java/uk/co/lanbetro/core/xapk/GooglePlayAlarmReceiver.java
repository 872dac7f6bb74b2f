package uk.co.lanbetro.core.xapk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Woken by the downloader library's alarm (GooglePlayDownloaderService names it) to carry on an
 * interrupted expansion-file download: it restarts the download service if a download is still
 * required.
 */
public class GooglePlayAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The download notification opens the app, as it does when ExpansionHelper starts it.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated alarms reuse one PendingIntent,
        // updated to the latest launch intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, GooglePlayDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
