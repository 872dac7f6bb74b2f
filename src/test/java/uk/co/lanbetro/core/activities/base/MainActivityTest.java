package uk.co.lanbetro.core.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment;
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment;
import uk.co.lanbetro.core.modules.destinatorselector.DestinationSelectorFragment;
import uk.co.lanbetro.core.modules.home.HomeScreenFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.places.PlacesListFragment;
import uk.co.lanbetro.core.modules.quiz.QuizIntroFragment;
import uk.co.lanbetro.core.modules.rewards.RewardsFragment;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.settings.SettingsFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment;
import uk.co.lanbetro.core.modules.survey.SurveyActivity;
import uk.co.lanbetro.core.modules.survey.SurveysListFragment;
import uk.co.lanbetro.core.modules.tagslist.TagsListFragment;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.modules.trails.TrailsListFragment;
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unzipping before each test gives the activity the bundles the tests look up, such as
        // place0.
        new Unzipper().unzip(app, R.raw.bundled);
        // Location is allowed, so no system permission screen joins the screens the links start.
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void drawerEntriesShowTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default screen is the entry app.json marks show_on_start: home.
        assertTrue(mainFragment(activity) instanceof HomeScreenFragment);

        // Drawer ids follow app.json: menu.modules, then menu.pages, then settings.
        Class<?>[] screens = {HomeScreenFragment.class, PlacesListFragment.class, OnlineMapFragment.class,
                DestinationSelectorFragment.class, TrailsListFragment.class, BadgeGroupsFragment.class,
                TagsListFragment.class, SurveysListFragment.class, ExpertIntroFragment.class,
                SouvenirTakePhotoFragment.class, UpdaterFragment.class, RewardsFragment.class,
                TreasureHuntFragment.class, QuizIntroFragment.class, NoticeboardFragment.class,
                RichContentFragment.class, RichContentFragment.class, SettingsFragment.class};
        // Drawer ids start at 1 and run without gaps, so entry id n is checked against screens[n -
        // 1]: of the 18 entries, ids 16 and 17 both show a RichContentFragment and id 18 shows the
        // SettingsFragment.
        Menu menu = ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu();
        for (int id = 1; id <= screens.length; id++) {
            // performIdentifierAction returns true only when an item with that id exists and is
            // handled, so a missing entry fails here.
            assertTrue("entry " + id, menu.performIdentifierAction(id, 0));
            // The fragment swap is committed through the main looper, so it is idled before the
            // screen is read.
            ShadowLooper.idleMainLooper();
            assertEquals("entry " + id, screens[id - 1], mainFragment(activity).getClass());
        }
    }

    @Test
    public void inAppLinksOpenTheirScreensAndABadLinkIsIgnored() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication shadowApp = Shadow.extract(app);

        // Place, trail and survey links start an activity, each carrying the id under its own
        // extra key; map and hunt links swap the main fragment instead.
        assertTrue(IntentBuilderKt.handleUrl(activity, false, "wt://place/place0", null, null));
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("place0", intent.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));

        assertTrue(IntentBuilderKt.handleUrl(activity, false, "wt://trail/trail0", null, null));
        intent = shadowApp.getNextStartedActivity();
        assertEquals(TrailInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("trail0", intent.getStringExtra("EXTRA_TRAIL_BUNDLE_ID"));

        assertTrue(IntentBuilderKt.handleUrl(activity, false, "wt://survey/survey0", null, null));
        intent = shadowApp.getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("survey0", intent.getStringExtra("SURVEY_ID"));

        assertTrue(IntentBuilderKt.handleUrl(activity, false, "wt://map", null, null));
        ShadowLooper.idleMainLooper();
        assertTrue(mainFragment(activity) instanceof OnlineMapFragment);

        // The hunt id arrives without the path's slash.
        assertTrue(IntentBuilderKt.handleUrl(activity, false, "wt://hunt/hunt0", null, null));
        ShadowLooper.idleMainLooper();
        // The hunt id is read from the fragment's arguments under the key TreasureHuntFragment's
        // companion object supplies.
        assertEquals("hunt0", mainFragment(activity).getArguments().getString(TreasureHuntFragment.Companion.getHUNT_ID_EXTRA()));

        // A place that does not exist, an unknown module and a malformed link open nothing.
        assertFalse(IntentBuilderKt.handleUrl(activity, false, "wt://place/nowhere", null, null));
        assertFalse(IntentBuilderKt.handleUrl(activity, false, "wt://nosuchmodule", null, null));
        assertFalse(IntentBuilderKt.handleUrl(activity, false, "wt://place/bad link", null, null));
        // None of the three refused links queued an activity, and the screen shown is still the
        // hunt.
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(mainFragment(activity) instanceof TreasureHuntFragment);

        // A link handed on by SplashActivity (a notification) opens on top of the default screen.
        Intent withUrl = new Intent(app, MainActivity.class).putExtra("URL", "wt://settings");
        // The URL extra is read when the activity is created; the looper is idled so the linked
        // screen replaces the default one.
        activity = Robolectric.buildActivity(MainActivity.class, withUrl).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(mainFragment(activity) instanceof SettingsFragment);
    }

    /** The souvenir camera in the main screen is not handed a request that Android cancelled. */
    @Test
    public void cancelledPermissionRequestIsNotHandedOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(IntentBuilderKt.handleUrl(activity, false, "wt://souvenir", null, null));
        ShadowLooper.idleMainLooper();
        // Empty permission and result arrays are what Android delivers when a request is
        // cancelled; the test passes if this raises nothing and the souvenir screen stays.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(mainFragment(activity) instanceof SouvenirTakePhotoFragment);
    }

    @Test
    public void settingsShowAndStoreThePreferences() {
        Intent withUrl = new Intent(app, MainActivity.class).putExtra("URL", "wt://settings");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, withUrl).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.settings_frame).findViewById(android.R.id.list);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        PageBundle place = LanbeTroBundleManager.getBundle(app, "place0", "PageBundles", "place", PageBundle.class);
        Location here = new Location("test");
        here.setLatitude(51.50070);
        here.setLongitude(-0.11460);
        // Before any setting is changed, distances are given in miles.
        assertTrue(place.getDistanceString(app, here).endsWith("miles"));

        // Tapping the check box turns place alerts off.
        list.performItemClick(null, 0, 0);
        // The default of true means a missing key would fail this check, so the tap must have
        // stored false.
        assertFalse(preferences.getBoolean(app.getString(R.string.pref_check_alert_at_places), true));

        // The distance units are chosen from a list, and the places follow them.
        list.performItemClick(null, 1, 1);
        ShadowAlertDialog dialog = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        // Position 1 of the settings list is the units list; item 1 in its dialog is the one the
        // assertions below show as km.
        dialog.clickOnItem(1);
        // The list closes its dialog through a post to the dialog's window, which this host does
        // not run; it is closed here as that post would.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("km", preferences.getString("pref_distance_units", null));
        // The same place and location now give a distance in km, so the place reads the stored
        // unit each time.
        assertTrue(place.getDistanceString(app, here).endsWith("km"));
    }

    private Fragment mainFragment(MainActivity activity) {
        // The main screen is always looked up by tag, so whichever fragment was swapped in last is
        // the one returned.
        return activity.getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT_TAG);
    }
}
