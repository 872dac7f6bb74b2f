/*
 * Manages the main expansion archive. It checks whether the archive is on external storage and
 * starts the downloader service when needed. It relays the service's state changes to one
 * registered listener and unzips the archive on a background task. A single shared instance, built
 * from the application context, holds the client stub, the remote service proxy and the listener.
 * Callers set the listener and call downloadExpansionFile; once expansionFileDownloaded arrives,
 * they can call unpackExpansionFile. A marker file named apk_check in the app's external files
 * directory records a finished unpack, so isExpansionFileInstalled stays true across launches.
 */
package uk.co.lanbetro.core.xapk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;

import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.localisation.Localiser;

public class ExpansionHelper implements IDownloaderClient {
    private static final String TAG = "ExpansionHelper";

    /**
     * Created lazily by the first getInstance; later calls return the same object and ignore the
     * context they pass.
     */
    private static ExpansionHelper mInstance;
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the downloader service, set when onServiceConnected runs.
     */
    private IDownloaderService mRemoteService;
    /**
     * Download callbacks skip this listener while it is null.
     */
    private ExpansionFileChangeListener expansionFileStateListener;

    private Context mContext;

    public interface ExpansionFileChangeListener {
        void expansionFileDownloaded();

        void expansionFileFailed();

        void expansionFilePaused();

        void expansionFileUnpacked();

        void expansionFileUnpackProgress(String progress);
    }

    public static ExpansionHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ExpansionHelper(context);
        }

        return mInstance;
    }

    private ExpansionHelper(Context context) {
        // Keeping only the application context stops the long-lived singleton from holding on to
        // an activity passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * notificationHandlerClass is the activity opened from the download notification;
     * FLAG_UPDATE_CURRENT reuses any existing pending intent with request code 0 and replaces its
     * extras.
     */
    public void downloadExpansionFile(Class notificationHandlerClass) {
        PendingIntent pendingIntent = null;
        Intent notifierIntent = new Intent(mContext, notificationHandlerClass);
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        pendingIntent = PendingIntent.getActivity(mContext, 0, notifierIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pendingIntent, GooglePlayDownloaderService.class);
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                // The DownloaderService has started (checking the licence or downloading the
                // files), show progress
                downloadStarted();
            } else {
                // Only NO_DOWNLOAD_REQUIRED means the file is already present; it is reported as
                // downloaded.
                expansionFileDownloadCompleted();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException is only printed, and no listener method is called.
            e.printStackTrace();
        }
    }

    /**
     * The stub is created only here, so connecting, disconnecting and onServiceConnected have
     * nothing to work with until a download has started.
     */
    private void downloadStarted() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GooglePlayDownloaderService.class);
    }

    /**
     * Only checks that the main archive exists at the expected path; its size and contents are not
     * verified.
     */
    public boolean isExpansionFilesDownloaded() {
        String fileName = getExpansionApkPath();
        File file = new File(fileName);
        return file.exists();
    }

    public boolean isExpansionFileInstalled() {
        return expansionFileInstalledFile().exists();
    }

    /**
     * Creates the empty marker file; createNewFile leaves an existing marker as it is, and an
     * IOException is printed and ignored.
     */
    public void recordExpansionFileInstalled() {
        try {
            expansionFileInstalledFile().createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacking needs mounted external storage; otherwise the listener hears expansionFileFailed
     * at once and no task runs.
     */
    public void unpackExpansionFile() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            new UnzipTask().execute(new File(getExpansionApkPath()));
        } else {
            expansionFileStateListener.expansionFileFailed();
        }
    }

    private File expansionFileInstalledFile() {
        return new File(mContext.getExternalFilesDir(null), "apk_check");
    }

    /**
     * Joins a prefix, the fixed number 9 and the package name: main true with package
     * com.example.app gives main.9.com.example.app.obb.
     */
    public String getExpansionAPKFileName(boolean main) {
        return (main ? "main." : "patch.") + 9 + "." + mContext.getPackageName() + ".obb";
    }

    public String getExpansionApkPath() {
        // Gives <external storage>/Android/obb/<package>/<main file name>, the path that both the
        // downloaded check and the unzip task use.
        String expFilePath = Environment.getExternalStorageDirectory() + "/Android/obb/" + mContext.getPackageName() + "/" +getExpansionAPKFileName(true);

        Log.d(TAG, "Expansion APK path = " + expFilePath);

        return expFilePath;
    }

    // Download notifications

    @Override
    public void onServiceConnected(Messenger messenger) {
        // Hands the stub's messenger to the service so it can send state and progress back; the
        // stub exists here because a connection is only made through the stub created in
        // downloadStarted.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int i) {
        // Groups the library's states into three outcomes: completed, any paused reason and any
        // failure reason; every other state is only logged.
        switch (i) {
            case STATE_COMPLETED:
                expansionFileDownloadCompleted();
                break;
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
            case STATE_PAUSED_BY_REQUEST:
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_WIFI_DISABLED:
            case STATE_PAUSED_NEED_WIFI:
            case STATE_PAUSED_ROAMING:
            case STATE_PAUSED_NETWORK_SETUP_FAILURE:
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                expansionFileDownloadPaused();
                break;
        case STATE_FAILED_CANCELED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_SDCARD_FULL:
            case STATE_FAILED:
                expansionFileDownloadFailed();
                break;
            default:
                Log.e(TAG, "Unknown download state change");
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo downloadProgressInfo) {
        // Progress is only logged; the listener hears nothing until the state changes.
        Log.d(TAG, "Download progress " + downloadProgressInfo.mOverallProgress);
    }

    /**
     * Reached both from the STATE_COMPLETED callback and directly from downloadExpansionFile when
     * no download is required.
     */
    public void expansionFileDownloadCompleted() {
        Log.d(TAG, "expansionFileDownloadCompleted");
        if( expansionFileStateListener != null ) {
            expansionFileStateListener.expansionFileDownloaded();
        }
    }

    public void expansionFileDownloadFailed() {
        Log.e(TAG, "expansionFileDownloadFailed");
        if( expansionFileStateListener != null ) {
            expansionFileStateListener.expansionFileFailed();
        }
    }

    public void expansionFileDownloadPaused() {
        Log.d(TAG, "expansionFileDownloadPaused");
        if( expansionFileStateListener != null ) {
            expansionFileStateListener.expansionFilePaused();
        }
    }


    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setExpansionFileStateListener(ExpansionFileChangeListener expansionFileStateListener) {
        this.expansionFileStateListener = expansionFileStateListener;
    }

    // Unpacking

    private class UnzipTask extends AsyncTask<File, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the unzip and passes a localised status message to
            // the listener.
            expansionFileStateListener.expansionFileUnpackProgress(Localiser.INSTANCE.stringForIdentifier("expansion_installing_content"));
        }

        @Override
        protected Void doInBackground(File... files) {
            // Only the first file argument is used.
            File file = files[0];

            if( file.exists() ) {
                Log.d(TAG, "Unzipping " + file);
                new Unzipper().unzip(mContext, file);
                // The marker is written on the background thread right after Unzipper returns,
                // before onPostExecute checks for it.
                recordExpansionFileInstalled();
            }
            else {
                Log.e(TAG, "Was going to unzip " + file + " but it doesn't exist");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only an unpack that wrote the installed marker counts; when the file was missing
            // and nothing was unpacked, the listener is told of a failure.
            if (isExpansionFileInstalled()) {
                expansionFileStateListener.expansionFileUnpacked();
            } else {
                expansionFileStateListener.expansionFileFailed();
            }
        }
    }

    /**
     * No-op until downloadStarted has created the stub; connecting binds it to the downloader
     * service, which then leads to onServiceConnected.
     */
    public void connectDownloaderClientStub() {
        if( mDownloaderClientStub != null ) {
            mDownloaderClientStub.connect(mContext);
        }
    }

    /**
     * Also a no-op when no stub has been created.
     */
    public void disconnectDownloaderClientStub() {
        if( mDownloaderClientStub != null ) {
            mDownloaderClientStub.disconnect(mContext);
        }
    }
}
