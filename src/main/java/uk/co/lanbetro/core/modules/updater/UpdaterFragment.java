/*
 * Runs a content update on the screen's first resume as a chain of asynchronous steps: optional
 * authorisation, the server's content date, the content JSON, then a background task that writes
 * changed bundles and collects their assets. Each step starts the next from its callback, and a
 * failure at any of these steps goes to updateFailed instead. The bundle registry is loaded when
 * the layout is set up, versions are registered as each bundle is written, and the new date is
 * stored and saved only after the write task returns a list. The asset downloads then run, and
 * their end opens either the welcome page or MainActivity.
 */
package uk.co.lanbetro.core.modules.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.BadgeBundleWriter;
import uk.co.lanbetro.core.cms.BundleBodyItem;
import uk.co.lanbetro.core.cms.BundleFileManager;
import uk.co.lanbetro.core.cms.BundleWriter;
import uk.co.lanbetro.core.cms.ContentDownloader;
import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.cms.FileManager;
import uk.co.lanbetro.core.cms.LinkScreenBundleWriter;
import uk.co.lanbetro.core.cms.PageBundleWriter;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.cms.RemoteBundleDownloader;
import uk.co.lanbetro.core.cms.RewardWriter;
import uk.co.lanbetro.core.cms.TourBundleWriter;
import uk.co.lanbetro.core.cms.TrailBundleWriter;
import uk.co.lanbetro.core.cms.TreasureHuntBundleWriter;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.ContentThemeBundle;
import uk.co.lanbetro.core.model.DefinedWaypoint;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.LinkScreenBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.Reward;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TreasureHuntBundle;
import uk.co.lanbetro.core.model.TreasureHuntItem;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.home.Feed;
import uk.co.lanbetro.core.modules.home.HomeScreenGroup;
import uk.co.lanbetro.core.modules.home.HomeScreenItem;
import uk.co.lanbetro.core.modules.welcome.WelcomeFragment;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The generic (non-"stmagnus") updater, over RemoteBundleDownloader: authorise, read the content
 * date, download the content JSON, write each changed bundle with the cms writers, register the
 * versions, download the assets with ContentDownloader and go on to MainActivity.
 *
 * The content JSON holds arrays "pages", "trails", "tags", "tours", "linkScreens" and
 * "treasureHunts", and an object "rewards" ({"version", "items"}); each bundle entry has an "id"
 * and a "version", and is written only when that version differs from the registry's.
 */
public class UpdaterFragment extends BaseFragment {

    /**
     * Log tag for write failures in WriteBundlesTask; the full class name, not a short label.
     */
    private static final String TAG = UpdaterFragment.class.getName();

    /**
     * Set by FirstUpdateActivity. A failed first update goes on to MainActivity with the content
     * the app already has, rather than leaving the user on the updater.
     */
    public static final String EXTRA_FIRST_UPDATE = "FIRST_UPDATE";

    /**
     * Registry key for the single rewards bundle, also set as the parent of every reward image
     * asset.
     */
    private static final String REWARDS_BUNDLE_ID = "rewards";

    /**
     * Shows the installing text, or the failure reason once a step fails.
     */
    private TextView mMessageLabel;
    /**
     * Shows ContentDownloader's progress messages; cleared when the layout is set up.
     */
    private TextView mProgressLabel;

    /**
     * These three are built in setupContentLayout and shared by every step, including the
     * background write task.
     */
    private RemoteBundleDownloader mDownloader;
    private PreferencesBundleRegistry mBundleRegistry;
    private FileManager mFileManager;

    /**
     * Guards onResume so the update chain runs at most once for this fragment instance.
     */
    private boolean mStarted = false;

    @Override
    public int getContentLayout() {
        return R.layout.updater_fragment;
    }

    @Override
    public void setupContentLayout(View contentView, Bundle savedInstanceState) {
        mMessageLabel = contentView.findViewById(R.id.messageLabel);
        mProgressLabel = contentView.findViewById(R.id.progressLabel);
        // Cleared so no stale text shows before the first progress message.
        mProgressLabel.setText("");

        Context context = getContext();
        mBundleRegistry = new PreferencesBundleRegistry(context);
        // Loading here means the version checks in writeBundles compare against the versions
        // stored by earlier updates.
        mBundleRegistry.load();
        // Rooted at the absolute path of the app's storage folder; the bundle writers and
        // ContentDownloader both write through this one manager.
        mFileManager = new BundleFileManager(context, StorageManager.INSTANCE.getDir(context).getAbsolutePath());

        Theme theme = Theme.getInstance();
        // Instance, key, auth URL and download URL all come from theme strings.
        mDownloader = new RemoteBundleDownloader(theme.getString("modules.updater.instance"),
                theme.getString("modules.updater.key"),
                theme.getString("modules.updater.auth_url"),
                theme.getString("modules.updater.download_url"),
                null);
    }

    /**
     * The update starts on the first resume only, so coming back to the screen does not start it
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!mStarted) {
            // Set before startUpdate so a resume during the update cannot start a second chain.
            mStarted = true;
            mMessageLabel.setText(Theme.getInstance().getString("modules.updater.installing_text"));
            startUpdate();
        }
    }

    // Steps
    // ---------------------------------------------

    /**
     * As MainActivity's check: no auth URL means no authorisation.
     */
    private void startUpdate() {
        String authUrl = Theme.getInstance().getString("modules.updater.auth_url");
        // A null and an empty auth URL are treated alike and go straight to the content date.
        if (authUrl == null || authUrl.equals("")) {
            checkContentDate();
            return;
        }

        mDownloader.authorize(new RemoteBundleDownloader.AuthorizeListener() {
            @Override
            public void authorizeCompleted(boolean success, String errorMessage, VolleyError volleyError) {
                // Only a successful authorisation moves on; the listener's error message becomes
                // the failure reason.
                if (success) {
                    checkContentDate();
                } else {
                    updateFailed(errorMessage);
                }
            }
        });
    }

    /**
     * The server's content date is what the registry keeps, so MainActivity's next check compares
     * like with like.
     */
    private void checkContentDate() {
        mDownloader.checkForWhenDataLastUpdated(new RemoteBundleDownloader.DataLastUpdatedListener() {
            @Override
            public void dataLastUpdated(Date lastUpdated, String errorMessage, VolleyError volleyError) {
                // A null date is the only failure test here; the error message is passed on as
                // given, possibly null.
                if (lastUpdated == null) {
                    updateFailed(errorMessage);
                } else {
                    downloadContent(lastUpdated);
                }
            }
        });
    }

    /**
     * The date is carried through to the write task, so it is stored only after the bundles are
     * written and never before.
     */
    private void downloadContent(final Date lastUpdated) {
        mDownloader.downloadData(new RemoteBundleDownloader.DownloadListener() {
            @Override
            public void dataDownloaded(JSONObject result, String errorMessage, VolleyError volleyError) {
                if (result == null) {
                    updateFailed(errorMessage);
                } else {
                    // Writing runs on an AsyncTask so file work and JSON parsing stay off the main
                    // thread; the callback only hands over the result.
                    new WriteBundlesTask(lastUpdated).execute(result);
                }
            }
        });
    }

    /**
     * Writes the bundles off the main thread, then stores the date and downloads the assets.
     */
    private class WriteBundlesTask extends AsyncTask<JSONObject, Void, List<DownloadableAsset>> {
        /**
         * Kept from checkContentDate until onPostExecute stores it in the registry.
         */
        private final Date mLastUpdated;
        /**
         * Written in doInBackground and read in onPostExecute; set only when writing threw.
         */
        private String mError;

        WriteBundlesTask(Date lastUpdated) {
            mLastUpdated = lastUpdated;
        }

        @Override
        protected List<DownloadableAsset> doInBackground(JSONObject... content) {
            // Any exception, including a missing required JSON key, ends the whole write and
            // returns null rather than a partial list.
            try {
                return writeBundles(content[0]);
            } catch (Exception e) {
                Log.e(TAG, "Could not write the downloaded content", e);
                mError = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<DownloadableAsset> assets) {
            // Null means the write threw. An empty list means nothing changed; that case still
            // stores the date and goes on to the downloads.
            if (assets == null) {
                updateFailed(mError);
                return;
            }
            // The stored date moves only once every changed bundle has been written, so a failed
            // write leaves the old date in place.
            mBundleRegistry.updateLastModifiedDate(mLastUpdated);
            mBundleRegistry.save();

            // An empty list still goes to ContentDownloader, whose finish callback carries the
            // flow on.
            downloadAssets(assets);
        }
    }

    private void downloadAssets(List<DownloadableAsset> assets) {
        // The fragment may have been detached while the task ran, in which case there is no
        // context to download with.
        if (!isAdded()) {
            return;
        }
        // Uses the same file manager as the writers, so each asset's path set by placeAssets
        // resolves under the same storage folder.
        ContentDownloader contentDownloader = new ContentDownloader(getContext(), mFileManager);
        contentDownloader.setListener(new ContentDownloader.ContentDownloaderListener() {
            @Override
            public void progress(String message) {
                // ContentDownloader's message is shown as given.
                mProgressLabel.setText(message);
            }

            /**
             * Assets that failed are kept by ContentDownloader and offered again at the next
             * start, so the update goes on either way.
             */
            @Override
            public void downloadsFinished(boolean success) {
                // The mere presence of the theme key chooses the welcome page; its value is not
                // read here.
                if (Theme.getInstance().has("modules.post_update_welcome.page")) {
                    // Replaces this fragment in the activity's content frame, so the updater is
                    // gone from the screen.
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new WelcomeFragment()).commit();
                } else {
                    startMainActivity();
                }
            }
        });
        contentDownloader.downloadContent(assets);
    }

    private void startMainActivity() {
        // A detached fragment has no context; the call then does nothing and no activity starts.
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        // Clearing the task drops the updater screen, so back does not return to a finished
        // update.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows the reason; OK leaves the updater screen (a first update goes on to MainActivity). In
     * MainActivity's drawer the fragment stays.
     */
    private void updateFailed(String reason) {
        final Activity activity = getActivity();
        // With no live activity there is no window for a dialog, so the failure shows nowhere, not
        // even in the label.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The label keeps the reason after the dialog is closed.
        mMessageLabel.setText(reason);
        // Not cancelable, so the OK button is the only way to close it and its branch always runs.
        new AlertDialog.Builder(activity)
                .setTitle(Theme.getInstance().getString("modules.updater.title"))
                .setMessage(reason)
                .setCancelable(false)
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is read from the fragment arguments and defaults to false when
                        // absent.
                        if (getArgumentBoolean(EXTRA_FIRST_UPDATE, false)) {
                            startMainActivity();
                        } else if (activity instanceof UpdaterActivity) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    // Writing bundles
    // ---------------------------------------------

    /**
     * Writes every bundle whose version changed and registers it. Returns the assets of the
     * written bundles, each with its path under the storage folder.
     */
    private List<DownloadableAsset> writeBundles(JSONObject content) throws JSONException {
        // Every writer gets the same current language, read once for the whole update.
        String language = Localiser.INSTANCE.getCurrentLanguage();
        // Gathers the assets of all written bundles in order: pages, trails, tours, link screens,
        // rewards, then treasure hunts.
        List<DownloadableAsset> assets = new ArrayList<>();

        // Pages and places. Every place is kept for the badge groups, written or not.
        PageBundleWriter pageWriter = new PageBundleWriter(mFileManager);
        pageWriter.language = language;
        List<PageBundle> places = new ArrayList<>();
        JSONArray pages = optArray(content, "pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            // Built before the version check because the badge groups need every place, unchanged
            // ones included.
            PageBundle bundle = pageBundleFromJson(page);
            if (bundle.isPlace()) {
                places.add(bundle);
            }
            // An unchanged page has already been added to places; it is only the writing that is
            // skipped.
            if (!bundleChanged(page)) {
                continue;
            }

            List<DownloadableAsset> pageAssets = new ArrayList<>();
            JSONArray gallery = optArray(page, "gallery");
            for (int g = 0; g < gallery.length(); g++) {
                JSONObject image = gallery.getJSONObject(g);
                // Gallery images are named by their URL's last segment and go to the images
                // folder.
                DownloadableAsset asset = asset(image.getString("url"), DownloadableAsset.ContentType.TopGalleryImage);
                // A missing caption leaves the caption null.
                asset.setCaption(image.optString("caption", null));
                pageAssets.add(asset);
            }
            List<BundleBodyItem> bodyItems = new ArrayList<>();
            JSONArray body = optArray(page, "body");
            for (int b = 0; b < body.length(); b++) {
                // Each body item is parsed on its own and brings its own assets, which join the
                // gallery ones in writing order.
                BundleBodyItem item = BundleBodyItem.Companion.fromJson(body.getJSONObject(b));
                bodyItems.add(item);
                pageAssets.addAll(item.getAssets());
            }
            if (page.has("badge")) {
                // The badge is always saved as badge.png; as an Icon it is placed in the language
                // folder.
                pageAssets.add(new DownloadableAsset("badge.png", page.getString("badge"), DownloadableAsset.ContentType.Icon));
            }

            // The writer returns the folders it laid out for this bundle, keyed by path type,
            // which placeAssets needs.
            Map<BundleWriter.PathType, String> paths = pageWriter.writeBundle(bundle, bodyItems, pageAssets);
            assets.addAll(placeAssets(pageAssets, paths, bundle.getBundleId()));
            // Registered only after the write returned; an exception before this point leaves the
            // page unregistered.
            register(page);
        }

        // Trails
        TrailBundleWriter trailWriter = new TrailBundleWriter(mFileManager);
        trailWriter.language = language;
        JSONArray trails = optArray(content, "trails");
        for (int i = 0; i < trails.length(); i++) {
            JSONObject trail = trails.getJSONObject(i);
            // Unlike pages, trails are checked before being built, since nothing else needs
            // unchanged ones.
            if (!bundleChanged(trail)) {
                continue;
            }
            TrailBundle bundle = trailBundleFromJson(trail);

            List<DownloadableAsset> trailAssets = new ArrayList<>();
            if (trail.has("route")) {
                // Fixed names for route, icon and banner: the KML and icon fall through to the
                // language folder, the banner goes to images.
                trailAssets.add(new DownloadableAsset("trail.kml", trail.getString("route"), DownloadableAsset.ContentType.KML));
            }
            if (trail.has("icon")) {
                trailAssets.add(new DownloadableAsset("icon@2x.png", trail.getString("icon"), DownloadableAsset.ContentType.Icon));
            }
            if (trail.has("banner")) {
                trailAssets.add(new DownloadableAsset("banner.png", trail.getString("banner"), DownloadableAsset.ContentType.Image));
            }

            Map<BundleWriter.PathType, String> paths = trailWriter.writeBundle(bundle);
            assets.addAll(placeAssets(trailAssets, paths, bundle.getBundleId()));
            register(trail);
        }

        // Badge groups: one file for all tags, rewritten on every update.
        if (content.has("tags")) {
            BadgeBundleWriter badgeWriter = new BadgeBundleWriter(mFileManager);
            badgeWriter.language = language;
            // Written even when no place exists; the "tags" value must be an array or the whole
            // update fails.
            badgeWriter.writeBundle(places, content.getJSONArray("tags"), true);
        }

        // Tours (content themes)
        TourBundleWriter tourWriter = new TourBundleWriter(mFileManager);
        tourWriter.language = language;
        JSONArray tours = optArray(content, "tours");
        for (int i = 0; i < tours.length(); i++) {
            JSONObject tour = tours.getJSONObject(i);
            if (!bundleChanged(tour)) {
                continue;
            }
            // The id is required; a tour without one throws and ends the write.
            ContentThemeBundle bundle = new ContentThemeBundle(null, tour.getString("id"), ContentThemeBundle.Companion.getCONTAINER());
            bundle.setTitle(tour.optString("title", null));
            bundle.setDescription(tour.optString("description", null));
            bundle.setSubtitle(tour.optString("subtitle", null));
            List<DownloadableAsset> tourAssets = new ArrayList<>();
            if (tour.has("image")) {
                DownloadableAsset image = asset(tour.getString("image"), DownloadableAsset.ContentType.Image);
                // The bundle stores the image's local name, the last segment of its URL, not the
                // URL itself.
                bundle.setImage(image.getRelativePath());
                tourAssets.add(image);
            }

            Map<BundleWriter.PathType, String> paths = tourWriter.writeBundle(bundle);
            assets.addAll(placeAssets(tourAssets, paths, bundle.getBundleId()));
            register(tour);
        }

        // Link screens
        LinkScreenBundleWriter linkScreenWriter = new LinkScreenBundleWriter(mFileManager);
        linkScreenWriter.language = language;
        JSONArray linkScreens = optArray(content, "linkScreens");
        for (int i = 0; i < linkScreens.length(); i++) {
            JSONObject linkScreen = linkScreens.getJSONObject(i);
            if (!bundleChanged(linkScreen)) {
                continue;
            }
            LinkScreenBundle bundle = new LinkScreenBundle(null, linkScreen.getString("id"), LinkScreenBundle.Companion.getCONTAINER());
            // A missing title becomes an empty string, while tours keep null for missing texts.
            bundle.setTitle(linkScreen.optString("title", ""));
            List<DownloadableAsset> linkScreenAssets = new ArrayList<>();
            JSONArray groups = optArray(linkScreen, "groups");
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.getJSONObject(g);
                JSONArray items = optArray(group, "items");
                // Sized from the items array, so every slot is filled by the loop below.
                HomeScreenItem[] groupItems = new HomeScreenItem[items.length()];
                for (int n = 0; n < items.length(); n++) {
                    JSONObject item = items.getJSONObject(n);
                    // Each item needs both "image" and "link"; a missing one throws and fails the
                    // whole update.
                    DownloadableAsset image = asset(item.getString("image"), DownloadableAsset.ContentType.Image);
                    linkScreenAssets.add(image);
                    groupItems[n] = new HomeScreenItem(image.getRelativePath(), item.optString("description", ""), item.getString("link"));
                }
                // A group without a title gets a null title.
                bundle.getGroups().add(new HomeScreenGroup(group.optString("title", null), groupItems));
            }
            JSONArray feeds = optArray(linkScreen, "feeds");
            for (int f = 0; f < feeds.length(); f++) {
                JSONObject feed = feeds.getJSONObject(f);
                // The id, title and limit are required; each of the three feed URLs is null when
                // absent.
                bundle.getFeeds().add(new Feed(feed.getString("id"), feed.getString("title"),
                        feed.optString("rss1.0", null), feed.optString("rss0.9", null), feed.optString("atom1.0", null),
                        feed.getInt("limit")));
            }

            Map<BundleWriter.PathType, String> paths = linkScreenWriter.writeBundle(bundle);
            assets.addAll(placeAssets(linkScreenAssets, paths, bundle.getBundleId()));
            register(linkScreen);
        }

        // Rewards: one bundle for all of them. Their images sit in its contents folder.
        JSONObject rewards = content.optJSONObject("rewards");
        // The rewards bundle is version-checked like the others, under REWARDS_BUNDLE_ID; a
        // missing version is read as an empty string.
        if (rewards != null && mBundleRegistry.hasBundleChanged(REWARDS_BUNDLE_ID, rewards.optString("version"))) {
            RewardWriter rewardWriter = new RewardWriter(mFileManager);
            rewardWriter.language = language;
            // Gson maps the items array into Reward objects; a missing items array yields an empty
            // list and an empty bundle.
            List<Reward> rewardList = new Gson().fromJson(optArray(rewards, "items").toString(), new TypeToken<List<Reward>>() {
            }.getType());
            List<DownloadableAsset> rewardAssets = new ArrayList<>();
            for (Reward reward : rewardList) {
                if (reward.getImage() != null) {
                    DownloadableAsset image = asset(reward.getImage(), DownloadableAsset.ContentType.Image);
                    // The URL on the reward is replaced by its local name before writing, so the
                    // written bundle points at the downloaded file.
                    reward.setImage(image.getRelativePath());
                    rewardAssets.add(image);
                }
            }

            Map<BundleWriter.PathType, String> paths = rewardWriter.writeBundle(rewardList);
            assets.addAll(placeAssets(rewardAssets, paths, REWARDS_BUNDLE_ID));
            // Registered with the same version that was checked above.
            mBundleRegistry.registerBundle(REWARDS_BUNDLE_ID, rewards.optString("version"));
        }

        // Treasure hunts
        TreasureHuntBundleWriter huntWriter = new TreasureHuntBundleWriter(mFileManager);
        huntWriter.language = language;
        JSONArray hunts = optArray(content, "treasureHunts");
        for (int i = 0; i < hunts.length(); i++) {
            JSONObject hunt = hunts.getJSONObject(i);
            if (!bundleChanged(hunt)) {
                continue;
            }
            TreasureHuntBundle bundle = new TreasureHuntBundle(null, hunt.getString("id"), TreasureHuntBundle.Companion.getCONTAINER());
            bundle.setTitle(hunt.optString("title", null));
            bundle.setInstructions(hunt.optString("instructions", null));
            // The reward id links the hunt to an entry of the rewards bundle; null when absent.
            bundle.setRewardId(hunt.optString("reward", null));
            List<DownloadableAsset> huntAssets = new ArrayList<>();
            List<TreasureHuntItem> huntItems = new ArrayList<>();
            JSONArray items = optArray(hunt, "items");
            for (int n = 0; n < items.length(); n++) {
                JSONObject item = items.getJSONObject(n);
                // Each hunt item needs an image, and its id, name and url further on; any missing
                // key fails the update.
                DownloadableAsset image = asset(item.getString("image"), DownloadableAsset.ContentType.Image);
                huntAssets.add(image);
                // The beacon is optional and null when absent.
                huntItems.add(new TreasureHuntItem(item.getString("id"), item.getString("name"), image.getRelativePath(),
                        item.getString("url"), item.optString("beacon", null)));
            }
            bundle.setItems(huntItems);

            Map<BundleWriter.PathType, String> paths = huntWriter.writeBundle(bundle);
            assets.addAll(placeAssets(huntAssets, paths, bundle.getBundleId()));
            register(hunt);
        }

        // The front end reads the new bundles, not cached ones.
        LanbeTroBundleManager.clearCache();

        // The returned assets already carry their final paths and parents from placeAssets.
        return assets;
    }

    private PageBundle pageBundleFromJson(JSONObject page) throws JSONException {
        // Only the id is required here; the other fields are filled from the JSON below.
        PageBundle bundle = new PageBundle(null, page.getString("id"), 0, 0L, false);
        bundle.setTitle(page.optString("title", ""));
        bundle.setOrder(page.optInt("order", 0));
        bundle.setSection(page.optString("section", null));
        bundle.setApplicableContentThemeIds(stringList(page.optJSONArray("tour")));
        // Only a "type" equal to PageBundle.TYPE_PLACE makes a place; a missing or other type
        // makes a plain page.
        if (PageBundle.TYPE_PLACE.equals(page.optString("type"))) {
            bundle.setType(PageBundle.PAGE_TYPE_PLACE);
            // A place must have latitude and longitude; without them getDouble throws and the
            // update fails.
            bundle.setLatitude(page.getDouble("latitude"));
            bundle.setLongitude(page.getDouble("longitude"));
            bundle.setTriggerRadius(page.optDouble("triggerRadius", 0));
            bundle.setHasBadge(page.optBoolean("hasBadge", false));
            // Places appear on the default map unless "onMap" is false.
            bundle.setIncludeInDefaultMap(page.optBoolean("onMap", true));
            bundle.setPinOnly(page.optBoolean("pinOnly", false));
            // A missing badgeGroups array gives an empty array rather than null.
            bundle.setBadgeGroups(stringList(page.optJSONArray("badgeGroups")).toArray(new String[0]));
            bundle.setPinName(page.optString("pinName", null));
            bundle.setBeaconId(page.optString("beacon", null));
            bundle.setSubtitle(page.optString("subtitle", null));
        } else {
            bundle.setType(PageBundle.PAGE_TYPE_PAGE);
        }
        return bundle;
    }

    /**
     * Each waypoint may name its place; those that do fill the waypoint-place map.
     */
    private TrailBundle trailBundleFromJson(JSONObject trail) throws JSONException {
        // Only the id is required; the remaining fields have defaults below.
        TrailBundle bundle = new TrailBundle(null, trail.getString("id"), 0, 0L);
        bundle.setTitle(trail.optString("title", ""));
        bundle.setDescription(trail.optString("description", null));
        bundle.setSummary(trail.optString("summary", null));
        bundle.setDistance(trail.optString("distance", ""));
        bundle.setTimeTaken(trail.optString("time", ""));
        // A trail with no position keeps 0 for latitude and longitude.
        bundle.setLatitude(trail.optDouble("latitude", 0));
        bundle.setLongitude(trail.optDouble("longitude", 0));
        bundle.setPin(trail.optString("pin", null));
        bundle.setOrder(trail.optInt("order", 0));
        bundle.setSection(trail.optString("section", null));
        bundle.setIncludeInDefaultMap(trail.optBoolean("onMap", true));
        // Badge groups are set only when present, so a trail without them keeps what the bundle's
        // constructor gave.
        if (trail.has("badgeGroups")) {
            bundle.setBadgeGroups(stringList(trail.getJSONArray("badgeGroups")).toArray(new String[0]));
        }
        bundle.setApplicableContentThemeIds(stringList(trail.optJSONArray("tour")));

        List<DefinedWaypoint> waypoints = new ArrayList<>();
        // Keyed by the waypoint's index in the array. For waypoints A, B naming place "p1", and C,
        // the map holds only 1 to "p1".
        Map<Integer, String> waypointPlaceMap = new HashMap<>();
        JSONArray waypointsJson = optArray(trail, "waypoints");
        for (int i = 0; i < waypointsJson.length(); i++) {
            JSONObject waypointJson = waypointsJson.getJSONObject(i);
            DefinedWaypoint waypoint = new DefinedWaypoint(waypointJson.optString("name", ""), waypointJson.optString("summary", ""),
                    waypointJson.getDouble("latitude"), waypointJson.getDouble("longitude"));
            String place = waypointJson.optString("place", null);
            if (place != null) {
                waypoint.setPlaceBundleId(place);
                waypointPlaceMap.put(i, place);
            }
            waypoints.add(waypoint);
        }
        bundle.setDefinedWaypoints(waypoints);
        bundle.setWaypointPlaceMap(waypointPlaceMap);
        return bundle;
    }

    // Helpers
    // ---------------------------------------------

    private boolean bundleChanged(JSONObject bundleJson) throws JSONException {
        // A missing version is read as an empty string. With "3" registered for this id, an
        // incoming "3" is skipped and a "4" is written.
        return mBundleRegistry.hasBundleChanged(bundleJson.getString("id"), bundleJson.optString("version"));
    }

    private void register(JSONObject bundleJson) throws JSONException {
        // Stores the id and version just written, so the next update skips this bundle until its
        // version changes.
        mBundleRegistry.registerBundle(bundleJson.getString("id"), bundleJson.optString("version"));
    }

    /**
     * An asset named by the last part of its URL.
     */
    private DownloadableAsset asset(String url, DownloadableAsset.ContentType contentType) {
        // A URL ending in /media/pic.jpg gives an asset named pic.jpg, which later becomes its
        // file name in the type's folder.
        return new DownloadableAsset(Uri.parse(url).getLastPathSegment(), url, contentType);
    }

    /**
     * Gives each asset its path in the folder for its type, as the writer laid it out: images,
     * audio, video and documents in their folders, icons and routes in the language folder.
     */
    private List<DownloadableAsset> placeAssets(List<DownloadableAsset> assets, Map<BundleWriter.PathType, String> paths, String bundleId) {
        // Changes the given assets in place and returns the same list, ready for addAll.
        for (DownloadableAsset asset : assets) {
            BundleWriter.PathType pathType;
            switch (asset.getContentType()) {
                case Image:
                case TopGalleryImage:
                    pathType = BundleWriter.PathType.Images;
                    break;
                case Audio:
                    pathType = BundleWriter.PathType.Audio;
                    break;
                case Video:
                    pathType = BundleWriter.PathType.Video;
                    break;
                case Document:
                    pathType = BundleWriter.PathType.Documents;
                    break;
                default:
                    // Icon and KML assets, and any other type not named above, go to the language
                    // folder.
                    pathType = BundleWriter.PathType.EnBase;
                    break;
            }
            // Joins the writer's folder for the type with the asset's local name, for example an
            // images folder plus pic.jpg gives that folder's pic.jpg.
            asset.setPath(new File(paths.get(pathType), asset.getRelativePath()).getPath());
            // Records which bundle owns the asset; rewards pass REWARDS_BUNDLE_ID here.
            asset.setParent(bundleId);
        }
        return assets;
    }

    private static JSONArray optArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        // A missing key, or one whose value is not an array, gives an empty array, so the callers'
        // loops simply run zero times.
        return array == null ? new JSONArray() : array;
    }

    private static List<String> stringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        // A null array, as from optJSONArray on a missing key, gives an empty list.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
