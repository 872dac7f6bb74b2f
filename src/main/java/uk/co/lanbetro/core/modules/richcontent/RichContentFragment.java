/*
 * Shows one content page or place, loaded from a bundle named by the fragment's arguments, in a
 * WebView, and intercepts the links that page follows. onResume resolves and caches the
 * PageBundle, renders it and refreshes the additional-content bar; onPause and onResume pair the
 * WebView timers and the trail-update receiver. Link taps go through webViewClient, which sends
 * media, images, PDFs, web, SMS, app and mail links to other activities or dialogs. The SMS
 * fields, the cached bundle and the missing-resources flag are shared state, set by loadPage or
 * the link handlers and read later by the handlers that send the SMS or open a PDF.
 */
package uk.co.lanbetro.core.modules.richcontent;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.WebUtil;
import uk.co.lanbetro.core.activities.ImageFaderActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.helpers.FilenameUtils;
import uk.co.lanbetro.core.helpers.UrlString;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContent;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentFragment;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentLauncher;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.tutorial.TutorialFragment;
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;
import uk.co.lanbetro.core.utils.UrlHandlerListener;

public class RichContentFragment extends BaseFragment {
    private WebView mWebView;
    private ViewSwitcher mViewSwitcher;
    private ImageView mFullScreenImage;
    /**
     * Set by handleSmsLink and read by sendSmsDonation, so a send always uses the most recently
     * parsed sms link.
     */
    private String mDonateMobileNumber;
    private String mDonateText;
    private final SDImageLoader mImageLoader = new SDImageLoader();
    /**
     * Holds whatever WebUtil.loadPageBundle returned on the last render and is passed back to it
     * on the next one.
     */
    private String mPreviousHtml = null;
    /**
     * Cached by getPageBundle and replaced by handleAppLink when a link reuses this fragment for
     * another page.
     */
    private PageBundle mPageBundle;
    /**
     * False until the first onResume, so only the first render counts as a view event for
     * analytics.
     */
    private boolean mLoadedPage;
    public static final String TUTORIAL_TAG = "tutorial";
    private boolean mTutorialVisible = false;
    private ViewGroup mAdditionalContentBar;
    private ImageView mAdditionalContentIcon;
    private TextView mAdditionalContentCTATitle;
    private TextView mAdditionalContentCTASubtitle;
    /**
     * Stays null unless the options menu was built with the content-update item, so updateDetected
     * does nothing before then.
     */
    private View mContentUpdateDetectedIndicator = null;
    private ImageView mMissingResources;
    /**
     * Set by loadPage when this page's section is not among the partially synced sections; viewPdf
     * reads it to block opening files that are not on the device.
     */
    private boolean mNotAllResourcesDownloaded;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Theme.getInstance().getBoolean("modules.tutorial.enabled")) {
            String pageId = getArguments().getString(EXTRA_PAGE_ID);
            if (pageId != null) {
                if (pageId.equals(Theme.getInstance().getString("modules.page.show_on_start"))) {
                    setHasOptionsMenu(true);

                    if (!TutorialFragment.Companion.isShownBefore(getContext())) {
                        showTutorial();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getPageBundle();
        loadPage(!mLoadedPage);
        mLoadedPage = true;

        configureContentBar();

        mWebView.resumeTimers();
        mWebView.onResume();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mTrailUpdatedReceiver,
                new IntentFilter(TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST()));
    }

    @Override
    public void onPause() {
        mWebView.onPause();
        mWebView.pauseTimers();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mTrailUpdatedReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_start, menu);

        String pageId = getArguments() == null ? null : getArguments().getString(EXTRA_PAGE_ID);
        boolean shouldShowContentUpdateIcon = pageId != null && pageId.equals(Theme.getInstance().getString("modules.page.show_on_start"));
        if(shouldShowContentUpdateIcon && Theme.getInstance().getBoolean("modules.updater.from_nav_button")) {
            View view = menu.findItem(R.id.action_content_update).getActionView();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getContext(), UpdaterActivity.class);
                    startActivity(i);
                }
            });
            mContentUpdateDetectedIndicator = view.findViewById(R.id.img_content_indicator);
            mContentUpdateDetectedIndicator.setVisibility(View.GONE);
            updateDetected();
        } else {
            menu.removeItem(R.id.action_content_update);
        }

        if(!Theme.getInstance().getBoolean("modules.tutorial.enabled") || !shouldShowContentUpdateIcon) {
            menu.removeItem(R.id.action_show_tutorial);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_show_tutorial) {
            showTutorial();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * mTutorialVisible stops a second TutorialFragment being added while one is shown; the close
     * callback removes the fragment, drops itself and clears the flag so the tutorial can be
     * opened again.
     */
    public void showTutorial() {
        if(mTutorialVisible) {
            return;
        }

        mTutorialVisible = true;

        final TutorialFragment tutorialFragment = TutorialFragment.Companion.newInstance(getContext());
        tutorialFragment.setOnClose(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                getChildFragmentManager().beginTransaction()
                        .remove(tutorialFragment)
                        .commit();

                tutorialFragment.setOnClose(null);
                mTutorialVisible = false;

                return null;
            }
        });
        getChildFragmentManager().beginTransaction()
                .add(R.id.inner_content, tutorialFragment, TUTORIAL_TAG)
                .commit();
    }

    @Override
    public String getRelatedSectionId() {
        String sectionId = null;
        PageBundle pageBundle = getPageBundle();
        if(pageBundle != null) {
            sectionId = pageBundle.getSection();
        }

        return sectionId;
    }

    @Override
    public boolean alwaysShowBluetoothOffMessage() {
        String pageId = getArguments().getString(EXTRA_PAGE_ID);
        if (pageId != null) {
            if (pageId.equals(Theme.getInstance().getString("modules.page.show_on_start"))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_page;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstanceState) {

        mViewSwitcher = (ViewSwitcher)v.findViewById(R.id.viewSwitcher);
        mFullScreenImage = (ImageView) v.findViewById(R.id.imageView);

        mWebView = (WebView)v.findViewById(R.id.webViewMain);
        mAdditionalContentBar = (ViewGroup) v.findViewById(R.id.lytAdditionalContentBar);
        mAdditionalContentIcon = (ImageView) v.findViewById(R.id.imgAdditionalContentType);
        mAdditionalContentCTATitle = (TextView) v.findViewById(R.id.txtAdditionalContentCTATitle);
        mAdditionalContentCTASubtitle = (TextView) v.findViewById(R.id.txtAdditionalContentCTASubtitle);
        mMissingResources = (ImageView) v.findViewById(R.id.imgMissingResources);
        mMissingResources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), PartialSyncActivity.class);
                i.putExtra(PartialSyncActivity.EXTRA_PRESELECT_SECTION, getRelatedSectionId());
                startActivity(i);
            }
        });
    }

    /***
     * Shows the content update indicator when MainActivity has detected a content update.
     */
    public void updateDetected() {
        FragmentActivity activity = getActivity();
        if(activity instanceof MainActivity && mContentUpdateDetectedIndicator != null) {
            if(((MainActivity) activity).isUpdatedDetected()) {
                mContentUpdateDetectedIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    public PageBundle getPageBundle() {
        // Loads at most once per fragment instance; a null page id leaves the cache empty so the
        // next call tries again.
        if(mPageBundle != null) {
            return mPageBundle;
        }

        String pageId = getArguments().getString(RichContentFragment.EXTRA_PAGE_ID);
        if(pageId == null) {
            return null;
        }
        mPageBundle = loadPageBundle(pageId);

        return mPageBundle;
    }

    public PageBundle loadPageBundle(String pageId) {
        // Ids beginning with "place" are read from the "place" section, all others from "page";
        // for example "place12" uses "place" and "intro" uses "page".
        String section = "page";
        if(pageId.startsWith("place")) {
            section = "place";
        }
        return LanbeTroBundleManager.getBundle(getContext(), pageId, "PageBundles", section, PageBundle.class);
    }

    public void loadPage(boolean isViewEvent) {
        // Nothing is rendered until getPageBundle has found a bundle.
        if(mPageBundle == null) {
            return;
        }

        getActivity().setTitle(mPageBundle.getTitle());
        // The WebView is given this fragment's webViewClient, so every link in the page passes
        // through shouldOverrideUrlLoading.
        mPreviousHtml = WebUtil.loadPageBundle(getActivity(), mWebView, webViewClient, new WebChromeClient(), mPageBundle, mPreviousHtml);

        // Only view events are logged: PageViewed for pages, PlaceViewed for places, the latter
        // with from_beacon set when the fragment was opened via a beacon.
        if(mPageBundle.isPage() && isViewEvent) {
            AnalyticsManager.INSTANCE.event(new AnalyticsEvent("PageViewed", getPageBundle().getBundleId(), null));
        } else if(mPageBundle.isPlace() && isViewEvent) {
            Map<String, String> extras = new HashMap<>();
            if(getArgumentBoolean(EXTRA_VIA_BEACON, false)) {
                extras.put("from_beacon", "true");
            }
            AnalyticsManager.INSTANCE.event(new AnalyticsEvent("PlaceViewed", getPageBundle().getBundleId(), extras));
        }

        String section = mPageBundle.getSection();
        // A page shown in this fragment before may have set the flag and hidden the icon.
        mNotAllResourcesDownloaded = false;
        // The icon shows only when partial sync is enabled and the section is not in the saved
        // partial-sync set; a page with no section always hides it.
        if(section != null) {
            AppPreferences preferences = new AppPreferences(getContext());
            if (Theme.getInstance().getBoolean("modules.partial_sync.enabled") && !preferences.getPartialSyncSections().contains(section)) {
                mNotAllResourcesDownloaded = true;
                mMissingResources.setVisibility(View.VISIBLE);
            } else {
                mMissingResources.setVisibility(View.GONE);
            }
        } else {
            mMissingResources.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true from shouldOverrideUrlLoading means the URL was handled here; false lets the
     * WebView load it itself.
     */
    protected WebViewClient webViewClient = new WebViewClient() {
        // Matches on the exact lowercase suffix, so "track.MP3" is not treated as audio.
        private boolean supportedAudioFormat(String url) {
            String[] formats = new String[]{
                    "m4a",
                    "aac",
                    "mp3",
                    "flac",
                    "ogg",
                    "wav"
            };

            for(String format : formats) {
                String suffix = "."+format;
                if (url.endsWith(suffix)) {
                    return true;
                }
            }

            return false;
        }
        // Checked before the audio list, so ".m4a" and ".aac" links, which appear in both lists,
        // open as video.
        private boolean supportedVideoFormat(String url) {
            String[] formats = new String[]{
                    "mp4",
                    "m4a",
                    "3gp",
                    "aac"
            };

            for(String format : formats) {
                String suffix = "."+format;
                if (url.endsWith(suffix)) {
                    return true;
                }
            }

            return false;
        }

        // Only files under the app's storage directory qualify, and only with the suffixes listed;
        // for example ".Jpg" matches none of them.
        private boolean supportedInternalImage(String url) {
            String baseUrl = "file://"+ StorageManager.INSTANCE.getDir(getContext()).getAbsolutePath();
            if(!url.startsWith(baseUrl)) {
                return false;
            }

            String[] formats = new String[] {
                    "jpg",
                    "png",
                    "JPG",
                    "PNG"
            };

            for(String format : formats) {
                String suffix = "."+format;
                if (url.endsWith(suffix)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The branches are tried in order and the first match wins. If starting a video or
            // audio viewer throws, the exception is ignored and the method falls through to return
            // false.
            if (supportedVideoFormat(url)) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/*");
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception ignored) {}
            } else if (supportedAudioFormat(url)) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "audio/*");
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception ignored) {}
            } else if (supportedInternalImage(url)) {
                return viewImageFullScreen(url);
            } else if(url.endsWith(".pdf")) {
                return viewPdf(url);
            } else if (url.startsWith("http") || url.startsWith("www")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return true;
            } else if (url.startsWith("sms::")) {
                handleSmsLink(url);
                return true;
            } else if (url.startsWith("wt:")) {
                handleAppLink(url);
                return true;
            } else if (url.startsWith("mailto:")) {
                handleMailLink(url);
                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("WebViewClient", "WebViewClient Has Finished Loading");
        }
    };

    /**
     * Re-renders the current page after a trail update, passing false so no view is logged.
     */
    private BroadcastReceiver mTrailUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPage(false);
        }
    };

    private String pathFromUrl(String url) {
        String base = "file://";
        return url.substring(base.length());
    }

    private boolean viewImageFullScreen(String url) {
        // Encoded spaces are turned back into spaces before the path is used. A name ending in
        // "_fade" in any case, e.g. "Castle_FADE.png", goes to the fader activity instead of the
        // plain image viewer.
        url = url.replace("%20", " ");
        String nameWithoutExtension = FilenameUtils.removeExtention(url).toLowerCase();

        if(nameWithoutExtension.endsWith("_fade")) {
            return viewImageFader(url);
        }

        Intent i = new Intent(getActivity(), ImageViewActivity.class);
        i.putExtra(ImageViewActivity.INTENT_EXTRA_ASSET_IMAGE, pathFromUrl(url));
        startActivity(i);

        return true;
    }

    private boolean viewPdf(String url) {
        // When the section is not fully downloaded, an alert is shown instead and the link still
        // counts as handled.
        if(mNotAllResourcesDownloaded) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Missing Resource")
                    .setMessage("You don't have this document downloaded. Use Content Update to download the content for this section.")
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();
            return true;
        }

        URI uri = URI.create(url);

        Intent intent;
        // From Android N a content Uri from the FileProvider with authority "<package>.provider"
        // and a read grant is used; older versions pass a file Uri with a PDF type through a
        // chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File actualLocation = new File(uri.getPath());

            Uri uriForFile = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", actualLocation);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uriForFile);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Intent viewPdfIntent = new Intent(Intent.ACTION_VIEW);
            viewPdfIntent.setDataAndType(Uri.fromFile(new File(uri.getPath())), "application/pdf");
            intent = Intent.createChooser(viewPdfIntent, "View PDF");
        }

        // If no activity can open the intent, a dialog explains that a PDF viewer is needed; the
        // method returns true either way.
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException ex) {
            new AlertDialog.Builder(getContext())
                    .setTitle("View PDF")
                    .setMessage("This document is a PDF and you don't appear to have a PDF viewing app installed. You can find PDF viewers from Google Play.")
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();
        }

        return true;
    }

    private boolean viewImageFader(String url) {
        Intent i = new Intent(getActivity(), ImageFaderActivity.class);
        i.putExtra(ImageFaderActivity.EXTRA_IMAGE_PATH, pathFromUrl(url));
        startActivity(i);

        return true;
    }

    /**
     * Expects "sms::number::message::text", which splits into four parts: for
     * "sms::123::Give?::DONATE" the number is "123", the prompt "Give?" and the body "DONATE". Any
     * other part count ignores the link.
     */
    private void handleSmsLink(String url) {
        String[] parts = url.split("::");
        if(parts.length != 4) {
            return;
        }

        String message = null;
        try {
            mDonateMobileNumber = UrlString.decode(parts[1], "UTF-8");
            mDonateText = UrlString.decode(parts[3], "UTF-8");
            message = UrlString.decode(parts[2], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // With no prompt, or if decoding failed before the prompt was read, the SMS is sent at
        // once; otherwise the user is asked first.
        if(message == null || message.equals("")) {
            sendSmsDonation();
        } else {
            confirmSmsDonation(message);
        }
    }

    private void handleAppLink(String url) {
        // Needs mPageBundle set, since its bundle id is passed along. The listener accepts intents
        // that carry a page id and the reuse flag by loading that page into this fragment, without
        // logging a view; it returns false for other intents.
        IntentBuilderKt.handleUrl(getActivity(), true, url, new UrlHandlerListener() {
            @Override
            public boolean handleUrlOpenIntent(@NotNull Intent intent) {
                String pageId = intent.getStringExtra(RichContentFragment.EXTRA_PAGE_ID);
                Boolean shouldReuseFragment = intent.getBooleanExtra(RichContentFragment.EXTRA_REUSE_FRAGMENT, false);
                if (pageId != null && shouldReuseFragment) {
                    // Reuse this fragment for this page
                    mPageBundle = loadPageBundle(pageId);
                    loadPage(false);
                    return true;
                }

                return false;
            }
        }, mPageBundle.getBundleId());

        // After an action link the current page is re-rendered, again without a view event.
        if(url.startsWith("wt://action-")) {
            loadPage(false);
        }
    }

    private void handleMailLink(String url) {
        // The parsed address, body, subject and cc are copied into an ACTION_SEND intent with the
        // message/rfc822 type.
        MailTo m = MailTo.parse(url);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { m.getTo() });
        intent.putExtra(Intent.EXTRA_TEXT, m.getBody());
        intent.putExtra(Intent.EXTRA_SUBJECT, m.getSubject());
        intent.putExtra(Intent.EXTRA_CC, m.getCc());
        intent.setType("message/rfc822");

        startActivity(intent);
    }

    /**
     * Cancel just closes the dialog; only Donate sends the SMS using the number and text stored by
     * handleSmsLink.
     */
    private void confirmSmsDonation(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                .setPositiveButton("Donate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSmsDonation();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void sendSmsDonation() {
        // Opens an SMS composer addressed to the stored number, with the stored text as its body.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + mDonateMobileNumber));
        smsIntent.putExtra("sms_body", mDonateText);
        startActivity(smsIntent);
    }

    /**
     * The bar is hidden when there is no bundle, when no additional items are available, or when
     * the content is location-only and the user is outside the trigger radius.
     */
    private void configureContentBar() {
        PageBundle pageBundle = getPageBundle();
        if(pageBundle == null)  {
            mAdditionalContentBar.setVisibility(View.GONE);
            return;
        }

        AdditionalContent additionalContent = new AdditionalContent(pageBundle.getBundleId());
        if(!additionalContent.areAnyItemsAvailable()) {
            mAdditionalContentBar.setVisibility(View.GONE);
            return;
        }

        // With no known location the distance stays at Double.MAX_VALUE, so location-only content
        // stays hidden; at 30 against a radius of 50 it is shown.
        Double dist = Double.MAX_VALUE;
        if (getLastLocation() != null) {
            dist = pageBundle.getDistanceFrom(getLastLocation());
        }
        Double triggerRadius = pageBundle.getTriggerRadius();
        if(additionalContent.getOnlyOnLocation() && !(dist <= triggerRadius)) {
            mAdditionalContentBar.setVisibility(View.GONE);
            return;
        }

        mAdditionalContentBar.setVisibility(View.VISIBLE);
        // The icon is looked up by drawable name in this app's package.
        mAdditionalContentIcon.setImageResource(getContext().getResources().getIdentifier(
                additionalContent.primaryCTAIconName(), "drawable", getContext().getPackageName()));
        mAdditionalContentCTATitle.setText(additionalContent.primaryCTATitle());
        mAdditionalContentCTASubtitle.setText(additionalContent.primaryCTASubtitle());
        mAdditionalContentBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAdditionalContent();
            }
        });
    }

    private void openAdditionalContent() {
        PageBundle pageBundle = getPageBundle();
        AdditionalContent additionalContent = new AdditionalContent(pageBundle.getBundleId());

        AnalyticsManager.INSTANCE.event(new AnalyticsEvent("AdditionalContentBanner", pageBundle.getBundleId(), null));

        // A single available item is launched directly; otherwise AdditionalContentActivity lists
        // them for this bundle.
        if(additionalContent.availableItemsCount() == 1) {
            new AdditionalContentLauncher(getContext()).launchFirstAvailableItem(additionalContent);
        } else {
            Intent i = new Intent(getContext(), AdditionalContentActivity.class);
            i.putExtra(AdditionalContentFragment.ARG_BUNDLE_ID, getPageBundle().getBundleId());
            startActivity(i);
        }
    }

    @Override
    public void locationUpdated() {
        super.locationUpdated();

        configureContentBar();
        showHideLocationContent();
    }

    /**
     * Only places with a known location are handled; inside the trigger radius it calls the page's
     * showLocationContent() script, otherwise hideLocationContent().
     */
    private void showHideLocationContent() {
        PageBundle pageBundle = getPageBundle();
        if(pageBundle == null) {
            return;
        }

        if(!pageBundle.isPlace()) {
            return;
        }

        Location lastLocation = getLastLocation();
        if(lastLocation == null) {
            return;
        }

        Double distance = pageBundle.getDistanceFrom(lastLocation);
        if(distance <= pageBundle.getTriggerRadius()) {
            mWebView.evaluateJavascript("showLocationContent()", null);
        } else {
            mWebView.evaluateJavascript("hideLocationContent()", null);
        }
    }

    /**
     * Argument and intent keys shared by callers that open this fragment and by the link handlers
     * above.
     */
    public static final String EXTRA_PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID";
    public static final String EXTRA_REUSE_FRAGMENT = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_REUSE_FRAGMENT";
    public static final String EXTRA_VIA_BEACON = "uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON";
}
