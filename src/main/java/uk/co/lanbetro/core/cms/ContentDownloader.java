/*
 * Downloads a batch of assets with Volley and reports progress and completion to a listener.
 * Assets with no usable URL or with an ignored extension are dropped at once. Assets already on
 * disk first get a ContentUpdatedVolleyRequest check and are fetched only if the remote copy is
 * newer or a different size. A shared counter of outstanding assets goes down once per asset
 * whatever the outcome, and at zero the failed assets are saved to shared preferences as JSON. The
 * listener must be set before downloadContent, because completion handling runs only when one is
 * set.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

import trikita.log.Log;

import uk.co.lanbetro.core.helpers.AppUpdatedHelper;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.theme.Theme;

public class ContentDownloader {

    private final FileManager mFileManager;
    private final Context mContext;
    private final RequestQueue mRequestQueue;
    private ContentDownloaderListener mListener;
    /**
     * Outstanding assets in the current batch; reaching zero is what triggers completion.
     */
    private int mAssetsDownloading;
    /**
     * Set on any failed request or null body; nothing in this class clears it.
     */
    private boolean mError;
    private List<String> mIgnoreExtensions;
    /**
     * Collects failures across every batch run on this instance, and the whole list is saved on
     * completion.
     */
    private List<DownloadableAsset> mFailedAssets;
    private static String FAILED_ASSETS_PREFS = "FAILED_ASSETS_PREFS";
    private static String FAILED_ASSETS_PREF = "FAILED_ASSETS";
    private SimpleDateFormat lastModifierFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    public ContentDownloader(Context context, FileManager fileManager) {
        mFileManager = fileManager;
        mRequestQueue = Volley.newRequestQueue(context);
        mContext = context.getApplicationContext();
        mFailedAssets = new ArrayList<>();

        if (Theme.getInstance().has("modules.updater.ignore_extensions")) {
            mIgnoreExtensions = Theme.getInstance().getList("modules.updater.ignore_extensions", String.class);
        } else {
            mIgnoreExtensions = new ArrayList<>();
        }
    }


    public void downloadContent(List<DownloadableAsset> assets) {
        // Set to the full count before any request is queued, so callbacks can't bring it to zero
        // while assets are still being added. Example: five assets with two dropped leaves three.
        // If every asset is dropped the count is zero, and the call below reports completion at
        // once.
        mAssetsDownloading = assets.size();

        for (final DownloadableAsset asset : assets) {
            if (!addDownloadToQueue(asset)) {
                mAssetsDownloading--;
            }
        }

        checkIfAllCompleted();
    }

    private boolean addDownloadToQueue(final DownloadableAsset asset) {

        // The literal string null is treated like a missing URL.
        if (asset.getUrl() == null || asset.getUrl().equals("") || asset.getUrl().equals("null")) {
            Log.d(ContentDownloader.class.getName(), "Not adding null/empty URL for download to " + asset.getPath());
            return false;
        }

        boolean ignore = false;
        for (String ext : mIgnoreExtensions) {
            // A plain case-sensitive suffix match, so .mp4 doesn't match a URL ending in .MP4.
            if (asset.getUrl().endsWith(ext)) {
                ignore = true;
                break;
            }
        }

        if (ignore) {
            return false;
        }

        // Existing local copies are only re-downloaded if the remote one has changed
        if (mFileManager.existsAtPath(asset.getPath()) || new File(asset.getPath()).exists()) {
            queueHeadRequest(asset);
        } else {
            queueDownloadRequest(asset);
        }

        return true;
    }

    private void queueHeadRequest(final DownloadableAsset asset) {
        Log.d(ContentDownloader.class.getName(), "Adding URL " + asset.getUrl() + " to see if has been updated");
        ContentUpdatedVolleyRequest mediaDownloadRequest = new ContentUpdatedVolleyRequest(asset.getUrl(), new Response.Listener<Pair<Date, Long>>() {
            @Override
            public void onResponse(Pair<Date, Long> response) {

                Date lastModified = mFileManager.lastModifiedAtPath(asset.getPath());
                long fileSize = mFileManager.sizeAtPath(asset.getPath());
                // Null means the file manager couldn't find the file, so the date and size are
                // read from the direct path instead, matching the second check used when queueing.
                if (lastModified == null) {
                    lastModified = new Date(new File(asset.getPath()).lastModified());
                    fileSize = new File(asset.getPath()).length();
                }

                Date remoteLastModifiedDate = response.getFirst();
                Long remoteSize = response.getSecond();


                // Either test triggers a download: a remote copy of 1200 bytes against 1000 local
                // bytes is fetched even if its date is older. remoteSize is unboxed, so this
                // compares values.
                if (remoteLastModifiedDate.after(lastModified) || remoteSize != fileSize) {
                    Log.d(ContentDownloader.class.getName(), asset.getUrl() + " added to download queue as newer than local copy");
                    queueDownloadRequest(asset);
                } else {
                    Log.d(ContentDownloader.class.getName(), asset.getUrl() + " not newer than local copy");
                    mAssetsDownloading--;
                    checkIfAllCompleted();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed check counts as finished for this asset and marks the batch as failed.
                mFailedAssets.add(asset);
                Log.e(ContentDownloader.class.getName(), "Head request failed " + asset.getUrl());
                mAssetsDownloading--;
                mError = true;
                checkIfAllCompleted();
            }
        });

        mRequestQueue.add(mediaDownloadRequest);

    }

    private void queueDownloadRequest(final DownloadableAsset asset) {
        Log.d(ContentDownloader.class.getName(), "Adding URL " + asset.getUrl() + " for download to " + asset.getPath());
        InputStreamVolleyRequest mediaDownloadRequest = new InputStreamVolleyRequest(Request.Method.GET, asset.getUrl(), new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                Log.d(ContentDownloader.class.getName(), "Downloaded URL " + asset.getUrl() + ", saving to " + asset.getPath() + " :" + response.length);
                // The counter goes down even when save gets no data, so one bad body can't stall
                // completion.
                save(response, asset.getPath());
                mAssetsDownloading--;
                checkIfAllCompleted();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mFailedAssets.add(asset);
                Log.e(ContentDownloader.class.getName(), "Download failed " + asset.getUrl());
                mAssetsDownloading--;
                mError = true;
                checkIfAllCompleted();
            }
        });

        mRequestQueue.add(mediaDownloadRequest);

    }

    private void save(byte[] data, String relativePath) {
        if (data == null) {
            // A null body is recorded as an error and nothing is written.
            mError = true;
        } else {
            mFileManager.writeToFile(data, relativePath);
        }
    }

    /**
     * With no listener set nothing happens here, not even storing the failed list. At zero it
     * saves the failures, sends the final message and records the app version. Only then does it
     * report success, which is true only if no error was seen.
     */
    private synchronized void checkIfAllCompleted() {
        if (mListener != null) {
            if (mAssetsDownloading == 0) {
                storeFailedAssetsList();

                mListener.progress(Localiser.INSTANCE.stringForIdentifier("DownloaderAllMediaDownloaded"));
                new AppUpdatedHelper(mContext).storeCurrentAppVersion();
                mListener.downloadsFinished(!mError);
            } else {
                // Example: with three left, 3 is substituted into the localised remaining-files
                // string.
                mListener.progress(String.format(Localiser.INSTANCE.stringForIdentifier("DownloaderMediaFilesRemaining"), mAssetsDownloading));
            }
        }
    }

    public void storeFailedAssetsList() {
        //Handle failed assets
        Gson gson = new Gson();
        // Gson serialises the fields of each asset, and the stored string replaces any earlier
        // list; apply writes it in the background.
        String jsonString = gson.toJson(mFailedAssets);

        SharedPreferences prefs = mContext.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(FAILED_ASSETS_PREF, jsonString).apply();
    }

    public List<DownloadableAsset> getFailedAssetsList() {
        SharedPreferences prefs = mContext.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(FAILED_ASSETS_PREF, null);
        if (jsonString == null) {
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        // The TypeToken keeps the element type that erasure would lose, so Gson builds
        // DownloadableAsset objects rather than maps.
        Type type = new TypeToken<ArrayList<DownloadableAsset>>() {
        }.getType();
        return gson.fromJson(jsonString, type);
    }

    public void setListener(ContentDownloaderListener listener) {
        mListener = listener;
    }

    public interface ContentDownloaderListener {
        void progress(String message);

        /**
         * success is false if any asset failed or had a null body during this downloader's
         * lifetime.
         */
        void downloadsFinished(boolean success);
    }

}
