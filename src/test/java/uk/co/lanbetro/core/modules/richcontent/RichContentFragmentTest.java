/*
 * Robolectric tests that open rich content and place screens for pages unpacked from the bundled
 * archive, then feed links to the page's web view client and check which screen or intent each
 * link leads to. Before each test, setUp marks external storage as mounted and unpacks
 * R.raw.bundled, so every test reads the same page bundles. open starts an activity with a page id
 * extra and drains the main looper; webOf returns the shadow of the main web view, whose client
 * and last loaded HTML the tests inspect. The shadow application records started activities in
 * order, and each getNextStartedActivity call takes the next one from that queue.
 */
package uk.co.lanbetro.core.modules.richcontent;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Collections;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.ImageFaderActivity;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity;
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RichContentFragmentTest {

    /**
     * Real application context for this test; intents and file paths are built from it.
     */
    private Application mApp;
    /**
     * Shadow of mApp: grants permissions and gives back the activities the code under test
     * started.
     */
    private ShadowApplication mShadowApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Shadow.extract reaches Robolectric's shadow behind the application, which is what
        // records started activities.
        mShadowApp = Shadow.extract(mApp);
        // Location is allowed, so no permission screen starts whichever test runs first.
        mShadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Storage is marked mounted before unpacking; the tests later build file URLs under
        // StorageManager's directory from the unpacked PageBundles tree.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unpacks the bundled content again before every test, so changes a test makes to page
        // state start from the same files next time.
        new Unzipper().unzip(mApp, R.raw.bundled);
    }

    /**
     * Builds cls with only the page id extra and runs setup, which takes the activity through
     * create, start and resume. It then idles the main looper so posted work, such as the page
     * load, has finished before the caller asserts.
     */
    private <T extends Activity> T open(Class<T> cls, String pageId) {
        Intent intent = new Intent(mApp, cls).putExtra(RichContentFragment.EXTRA_PAGE_ID, pageId);
        // get returns the activity as the requested type T, so callers need no cast.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private ShadowWebView webOf(Activity activity) {
        // Works for every page screen here because each one lays out its page in the view with id
        // webViewMain.
        return Shadow.extract(activity.findViewById(R.id.webViewMain));
    }

    @Test
    public void showsAPlaceFromItsId() {
        // Opens a place by id; the screen title and HTML come from the place0 bundle.
        PlaceActivity activity = open(PlaceActivity.class, "place0");

        assertEquals("Clock Tower", activity.getTitle().toString());
        ShadowWebView.LoadDataWithBaseURL loaded = webOf(activity).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("The town's landmark."));
        // The base URL is the bundle's language contents folder, so relative links and images in
        // the HTML resolve inside place0's own files.
        assertTrue(loaded.baseUrl.endsWith("/PageBundles/place0/en/contents/"));
    }

    @Test
    public void linksInThePageOpenTheirTargets() {
        RichContentActivity activity = open(RichContentActivity.class, "page0");
        WebView webView = activity.findViewById(R.id.webViewMain);
        // Same folder form as the base URL the page is loaded with, so the URLs built from it
        // below look like links clicked inside page0.
        String contents = "file://" + StorageManager.INSTANCE.getDir(mApp).getAbsolutePath() + "/PageBundles/page0/en/contents/";

        // A wt: link to a place opens PlaceActivity on it.
        assertTrue(webOf(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "wt://place/place0"));
        // Calling shouldOverrideUrlLoading directly stands in for a click, and a true result means
        // the client handled the link itself rather than the web view loading it.
        Intent next = mShadowApp.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("place0", next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));

        // A stored image opens full screen; a "_fade" image opens in the fader.
        webOf(activity).getWebViewClient().shouldOverrideUrlLoading(webView, contents + "images/about_photo.png");
        next = mShadowApp.getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
        // The full-screen viewer gets a file path, not a URL; the file must exist, and the same
        // path is opened in the viewer at the end of the test.
        String imagePath = next.getStringExtra(ImageViewActivity.INTENT_EXTRA_ASSET_IMAGE);
        assertTrue(new File(imagePath).exists());
        // Only the "_fade" suffix differs from the previous image link, and it alone sends the
        // link to ImageFaderActivity.
        webOf(activity).getWebViewClient().shouldOverrideUrlLoading(webView, contents + "images/then_now_fade.png");
        assertEquals(ImageFaderActivity.class.getName(), mShadowApp.getNextStartedActivity().getComponent().getClassName());

        // mailto: goes to the mail app.
        webOf(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:visitor@localhost?subject=Question");
        next = mShadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, next.getAction());
        // The address before "?" becomes the first entry of the EXTRA_EMAIL array; the subject
        // part does not appear in it.
        assertEquals("visitor@localhost", next.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A "reuseview" page link shows the page in the same screen.
        webOf(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "wt://page/page1?reuseview");
        // Null means nothing was started: with "?reuseview" the new page replaces the old one in
        // this activity, which the title and the last loaded HTML below confirm.
        assertNull(mShadowApp.getNextStartedActivity());
        assertEquals("Help", activity.getTitle().toString());
        assertTrue(webOf(activity).getLastLoadDataWithBaseURL().data.contains("Visitor guide"));

        // The image opens in ImageViewActivity.
        Activity viewer = Robolectric.buildActivity(ImageViewActivity.class,
                new Intent(mApp, ImageViewActivity.class).putExtra(ImageViewActivity.INTENT_EXTRA_ASSET_IMAGE, imagePath)).setup().get();
        // isShown is true only when the full-screen image view and all its parents are visible, so
        // the viewer has accepted the path it was given.
        assertTrue(viewer.findViewById(R.id.imgFullScreen).isShown());
    }

    /** Android cancels the fader's camera request (e.g. on rotation): the fader stays open. */
    @Test
    public void theFaderIgnoresACancelledCameraRequest() {
        // Built with no intent, since only the permission callback is under test.
        Activity fader = Robolectric.buildActivity(ImageFaderActivity.class).setup().get();
        // Request code 1 with empty permission and result arrays is the form a cancelled request
        // takes.
        fader.onRequestPermissionsResult(1, new String[0], new int[0]);
        // isFinishing stays false only if the callback did not call finish.
        assertFalse(fader.isFinishing());
    }

    /** After a place of an unsynced section, a synced one shown in the same screen opens its PDF. */
    @Test
    public void reusedPageOfASyncedSectionOpensItsPdf() {
        // Stored before the screen opens, so section1 is the only partially synced section when
        // place3 and then place0 are shown.
        new AppPreferences(mApp).setPartialSyncSections(Collections.singleton("section1"));
        PlaceActivity activity = open(PlaceActivity.class, "place3");
        WebView webView = activity.findViewById(R.id.webViewMain);
        // place0 replaces place3 in the same activity; the title check proves the switch happened
        // before the PDF link is tried.
        webOf(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "wt://place/place0?reuseview");
        assertEquals("Clock Tower", activity.getTitle().toString());

        // A file URL to a PDF inside page1's bundle, built under the same storage directory as the
        // page URLs.
        String pdf = "file://" + StorageManager.INSTANCE.getDir(mApp).getAbsolutePath() + "/PageBundles/page1/en/contents/documents/guide.pdf";
        webOf(activity).getWebViewClient().shouldOverrideUrlLoading(webView, pdf);
        // ACTION_VIEW means the PDF is handed to another app to show.
        assertEquals(Intent.ACTION_VIEW, mShadowApp.getNextStartedActivity().getAction());
    }

    @Test
    public void additionalContentShowsItsBarAndOpensItems() {
        RichContentActivity activity = open(RichContentActivity.class, "page1");
        // The bar is only shown for pages whose bundle has additional content; page0 checks the
        // hidden case at the end.
        View bar = activity.findViewById(R.id.lytAdditionalContentBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The call-to-action title comes from page1's additional content.
        assertEquals("More to explore", ((TextView) activity.findViewById(R.id.txtAdditionalContentCTATitle)).getText().toString());

        // Two items: the bar opens the list of them.
        bar.performClick();
        Intent next = mShadowApp.getNextStartedActivity();
        assertEquals(AdditionalContentActivity.class.getName(), next.getComponent().getClassName());
        // Built from the recorded intent, so the list screen receives exactly the extras the bar
        // click passed.
        Activity list = Robolectric.buildActivity(AdditionalContentActivity.class, next).setup().get();
        ViewGroup items = list.findViewById(R.id.lytAdditionalContentItems);
        // One child per additional content item, so the count matches page1's two items.
        assertEquals(2, items.getChildCount());

        items.getChildAt(0).performClick();
        next = mShadowApp.getNextStartedActivity();
        // The first item is a web link and opens in the FinestWebView browser activity.
        assertEquals(FinestWebViewActivity.class.getName(), next.getComponent().getClassName());
        items.getChildAt(1).performClick();
        next = mShadowApp.getNextStartedActivity();
        assertEquals(AnimatedImageActivity.class.getName(), next.getComponent().getClassName());
        // The second item is an animated image, passed by file name in the IMAGE_NAME extra.
        assertEquals("animated_sample.gif", next.getStringExtra("IMAGE_NAME"));

        // A page without additional content has no bar.
        assertFalse(open(RichContentActivity.class, "page0").findViewById(R.id.lytAdditionalContentBar).isShown());
    }
}
