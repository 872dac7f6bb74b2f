/*
 * A launch screen that makes sure bundled content is unpacked into app storage, then routes the
 * user onward. onCreate calls useBundledData. When content must be unpacked, it clears the storage
 * directory and unzips the raw bundle on a background task. It then writes the app version to a
 * marker file and calls updateOrStartApp. updateOrStartApp chooses onboarding, a first update, an
 * offer to re-fetch failed downloads, or the main screen, sometimes after a language picker. The
 * expansion-file callbacks feed into the same updateOrStartApp. One progress dialog in mProgress
 * is shared by every step.
 */
package uk.co.lanbetro.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.BundleFileManager;
import uk.co.lanbetro.core.cms.ContentDownloader;
import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.language.LanguageSelector;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.updater.FirstUpdateActivity;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.xapk.ExpansionHelper;

@SuppressWarnings("ALL")
public class SplashActivity extends Activity implements ExpansionHelper.ExpansionFileChangeListener {

    public static final String TAG = "SplashActivity";

    /**
     * Holds at most one dialog: showProgress replaces any current one, and dismissProgress clears
     * the field.
     */
    private ProgressDialog mProgress;

    /**
     * Kept so the "download" button in the missing-content dialog can reach the downloader built
     * in updateOrStartApp.
     */
    private ContentDownloader mContentDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is not the root of its task, it closes at once and runs none of the
        // setup below.
        if (!isTaskRoot()) {
            finish();
            return;

        }

        // Taken from getContentLayout, so a subclass can supply a different layout.
        setContentView(getContentLayout());

        TextView textView = (TextView) findViewById(R.id.textView);
        // Guarded because a layout returned by getContentLayout may have no textView.
        if (textView != null) {
            textView.setText(Theme.getInstance().getString("app_name"));
        }

        useBundledData();
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // unused
    private void useExpansionApk() {
        // Order matters: the listener is registered before any download or unpack starts, so each
        // completion callback reaches this activity. The flow goes download, then unpack, then
        // updateOrStartApp.
        ExpansionHelper helper = ExpansionHelper.getInstance(this);
        helper.setExpansionFileStateListener(this);

        if (!helper.isExpansionFilesDownloaded()) {
            // If not downloaded, start download
            showProgress(Localiser.INSTANCE.stringForIdentifier("downloading_xapk"));
            helper.downloadExpansionFile(this.getClass());
        } else if (!helper.isExpansionFileInstalled()) {
            // If downloaded but not installed, start install
            showProgress(Localiser.INSTANCE.stringForIdentifier("installing_content"));
            helper.unpackExpansionFile();
        } else {
            updateOrStartApp();
        }
    }

    private void showProgress(String message) {
        if (mProgress != null) {
            // A second call dismisses the current dialog and shows a fresh one with the new
            // message. After that dismiss, mProgress is null, so the block below runs.
            dismissProgress();
        }

        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setMessage(message);
            // Not cancelable, so the user cannot dismiss the dialog while unpacking or downloading
            // is still running.
            mProgress.setCancelable(false);
            mProgress.show();
        }
    }

    private void dismissProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private void updateOrStartApp() {
        MediaLibrary.INSTANCE.setup(this, Theme.getInstance().getBoolean("media_library_disabled"));

        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(this);
        registry.load();

        // The downloader is built on every call. Its failed-asset list decides whether to offer a
        // re-download.
        ContentDownloader downloader = new ContentDownloader(this, new BundleFileManager(this, StorageManager.INSTANCE.getDir(this).getAbsolutePath()));

        List<DownloadableAsset> failedAssetsList = downloader.getFailedAssetsList();

        // With the updater enabled, a required first update or a changed language takes precedence
        // over retrying failed assets. Only with an empty failed list does the app start directly.
        if (Theme.getInstance().getBoolean("modules.updater.enabled")) {
            if (registry.isFirstUpdateRequired() || Localiser.INSTANCE.getLanguageChanged()) {
                startInitialUpdate();
            } else if (failedAssetsList.size() > 0) {
                askToDownloadPreviousFailedAssets(downloader);
            } else {
                startApp();
            }
        }
        else if (Theme.getInstance().getBoolean("modules.onboarding.enabled") && registry.isFirstUpdateRequired()) {
            Intent intent = new Intent(this, OnboardingActivity.class);
            // CLEAR_TASK with NEW_TASK removes the splash from the back stack, so Back cannot
            // return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {
            startApp();
        }
    }

    private void askToDownloadPreviousFailedAssets(ContentDownloader downloader) {
        mContentDownloader = downloader;

        new AlertDialog.Builder(this)
                .setTitle(Localiser.INSTANCE.stringForIdentifier("splash_missing_content_title"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("splash_missing_content_body"))
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("splash_missing_content_download"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                downloadPreviouslyFailedAssets();
                            }
                        })
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("splash_missing_content_later"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startApp();
                            }
                        })
                .show();
    }

    private void downloadPreviouslyFailedAssets() {
        showProgress(Localiser.INSTANCE.stringForIdentifier("splash_downloading_missing_content"));

        // The listener is set before downloadContent starts, so the finish callback cannot be
        // missed. The app starts whether or not the downloads succeeded.
        mContentDownloader.setListener(new ContentDownloader.ContentDownloaderListener() {
            @Override
            public void downloadsFinished(boolean success) {
                dismissProgress();

                startApp();
            }

            @Override
            public void progress(String progressMessage) {

            }
        });

        // The failed list is read again from the downloader at this point, not taken from the list
        // checked in updateOrStartApp.
        mContentDownloader.downloadContent(mContentDownloader.getFailedAssetsList());
    }

    private void startInitialUpdate() {

        // Onboarding, when enabled, replaces FirstUpdateActivity entirely, including the language
        // step below.
        if (Theme.getInstance().getBoolean("modules.onboarding.enabled")) {
            Intent intent = new Intent(this, OnboardingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else {
            final Intent intent = new Intent(this, FirstUpdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            LanguageSelector languageSelector = new LanguageSelector(this);

            // The picker is shown only if it is enabled and no language is stored yet. Its
            // callback launches the update screen once a choice is made.
            if (!languageSelector.languageSet() && Theme.getInstance().getBoolean("modules.language_selector.enabled")) {
                languageSelector.presentUi(SplashActivity.this, new Function0<Unit>() {
                                @Override
                                public Unit invoke() {
                                    startActivity(intent);

                                    return null;
                                }
                            }
                );
            }
            else {
                startActivity(intent);
            }
        }
    }

    private void startApp() {

        final Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A "url" extra in the launching intent is forwarded to MainActivity under the key "URL".
        if (getIntent() != null && getIntent().getExtras() != null) {
            String link = getIntent().getExtras().getString("url", null);
            if (link != null) {
                mainActivityIntent.putExtra("URL", link);
            }
        }

        LanguageSelector languageSelector = new LanguageSelector(this);

        // The same language gate as in startInitialUpdate: MainActivity opens only after a
        // language is chosen, when the picker is enabled and none is set.
        if (Theme.getInstance().getBoolean("modules.language_selector.enabled") && !languageSelector.languageSet()) {
            languageSelector.presentUi(SplashActivity.this, new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            startActivity(mainActivityIntent);

                            return null;
                        }
                    }
            );
        }
        else {
            startActivity(mainActivityIntent);
        }
    }

    @Override
    public void expansionFileDownloaded() {
        // When expansion file finishes downloading, install it
        ExpansionHelper helper = ExpansionHelper.getInstance(this);
        // The listener is re-registered on the shared helper, so the unpack callbacks that follow
        // also arrive here.
        helper.setExpansionFileStateListener(this);

        if (!helper.isExpansionFileInstalled()) {
            showProgress(Localiser.INSTANCE.stringForIdentifier("installing_content"));
            helper.unpackExpansionFile();
        } else {
            updateOrStartApp();
        }
    }

    @Override
    public void expansionFileFailed() {
        // Go back to home screen
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Localiser.INSTANCE.stringForIdentifier("xapk_download_failed"));
        // Confirming sends the user to the home screen. This activity is not finished here.
        builder.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SplashActivity.this.startActivity(startMain);
            }});
        builder.show();
    }

    @Override
    public void expansionFilePaused() {

    }

    @Override
    public void expansionFileUnpacked() {
        // The progress dialog closes before updateOrStartApp, which may open a dialog or another
        // activity.
        dismissProgress();

        updateOrStartApp();
    }

    @Override
    public void expansionFileUnpackProgress(String message) {
        // Each progress call shows a fresh dialog with the fixed installing text, through
        // showProgress's replace-then-show logic.
        showProgress(Localiser.INSTANCE.stringForIdentifier("installing_content"));
    }

    private void useBundledData() {
        if (needToUnpackContent()) {
            // Unpacking needs mounted external storage. Otherwise the state is only logged and
            // nothing further is started.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showProgress(Localiser.INSTANCE.stringForIdentifier("installing_content"));
                // The storage directory is wiped first, so files from an earlier bundle cannot mix
                // with the new one. The marker file goes with it until onPostExecute writes it
                // again.
                removeAllFiles(StorageManager.INSTANCE.getDir(this));
                // The unzip runs off the main thread; onPostExecute continues the flow on the main
                // thread.
                new UnzipBundledDataTask().execute();
            }
            else {
                Log.d(TAG, "No external storage mounted");
            }
        }
        else {
            Log.d(TAG, "Bundled data already installed");
            updateOrStartApp();
        }
    }

    private File bundledCheckFile() {
        // Marker file: its presence means the bundle was unpacked, and its first line holds the
        // app version that did it.
        return new File(StorageManager.INSTANCE.getDir(this), "bundled_check");
    }

    /**
     * A missing marker forces unpacking. With the updater enabled, an existing marker is enough,
     * whatever version it records. Otherwise the stored version must match the installed one: a
     * marker holding "1.2" under version "1.3" gives true.
     */
    private boolean needToUnpackContent() {
        if (!bundledCheckFile().exists()) {
            return true;
        }
        else if (Theme.getInstance().getBoolean("modules.updater.enabled")) {
            return false;
        }
        else {
            // A read failure or an empty marker returns null, which never equals the version name,
            // so content is unpacked again.
            return !getVersionName().equals(versionWhichLastUnpackedContent());
        }
    }
    private void removeAllFiles(File rootDir) {
        // Depth-first: a directory's contents are deleted before the directory itself, because
        // File.delete does not remove a non-empty directory. rootDir itself is kept.
        for (File f : rootDir.listFiles())
            if (f.isDirectory())
            {
                removeAllFiles(f);
                f.delete();
            }
            else
            {
                f.delete();
            }
    }

    private String versionWhichLastUnpackedContent() {
        String version = null;
        try {
            // Only the first line is read and trimmed. Any IOException leaves the result null.
            BufferedReader reader = new BufferedReader(new FileReader(bundledCheckFile()));
            version = reader.readLine();
            if (version != null) {
                version = version.trim();
            }
            reader.close();
        } catch (IOException ignored) {}

        return version;
    }

    private String getVersionName() {
        String version = null;
        try {
            // String.valueOf turns a null versionName into the text "null" rather than null.
            version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    private void saveVersionName() {
        String version = getVersionName();

        try {
            // FileWriter creates or truncates the marker, so the file then holds only the current
            // version.
            BufferedWriter writer = new BufferedWriter(new FileWriter(bundledCheckFile()));
            writer.write(version);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Unable to write version name to bundled_check file");
        }
    }

    /**
     * The File parameters are unused; the task is started with no arguments and unzips the raw
     * bundle resource into app storage.
     */
    private class UnzipBundledDataTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... files) {
            new Unzipper().unzip(SplashActivity.this, R.raw.bundled);
            return null;
        }

        protected void onPostExecute(Void result) {
            // The version is saved before moving on, so the next launch skips unpacking unless
            // needToUnpackContent finds a mismatch.
            saveVersionName();
            dismissProgress();
            updateOrStartApp();
        }
    }


    public int getContentLayout() {
        return R.layout.activity_downloader;
    }
}
