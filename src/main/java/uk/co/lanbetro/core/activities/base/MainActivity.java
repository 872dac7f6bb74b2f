/*
 * Hosts one main fragment in a content frame and a themed slide-out navigation drawer built from
 * the theme's menu configuration. onCreate sets up the toolbar and drawer (or locks the drawer
 * closed when the theme hides the menu), then shows a routed URL or the default item, then handles
 * a notification URL. Every screen change goes through showFragment, which tags the fragment with
 * MAIN_FRAGMENT_TAG so that location, beacon, permission and update callbacks can find it and
 * forward to it. While resumed, a local broadcast keeps the drawer header's closest-place text
 * current, and an update check runs once per application flag.
 */
package uk.co.lanbetro.core.activities.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.navigation.NavigationItem;
import uk.co.lanbetro.core.activities.navigation.NavigationMenuBuilder;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.cms.BundleRegistry;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.cms.RemoteBundleDownloader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroFragment;
import uk.co.lanbetro.core.modules.badges.BadgeGroupsFragment;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.destinatorselector.DestinationSelectorFragment;
import uk.co.lanbetro.core.modules.destinatorselector.TrailCardsFragment;
import uk.co.lanbetro.core.modules.home.HomeScreenFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.places.PlacesListFragment;
import uk.co.lanbetro.core.modules.quiz.QuizContext;
import uk.co.lanbetro.core.modules.quiz.QuizController;
import uk.co.lanbetro.core.modules.rewards.RewardsFragment;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.settings.SettingsFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment;
import uk.co.lanbetro.core.modules.survey.SurveysListFragment;
import uk.co.lanbetro.core.modules.tagslist.TagsListFragment;
import uk.co.lanbetro.core.modules.trails.TrailsListFragment;
import uk.co.lanbetro.core.modules.treasurehunt.TreasureHuntFragment;
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity;
import uk.co.lanbetro.core.modules.updater.PartialSyncFragment;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterFragment;
import uk.co.lanbetro.core.services.LocationHelper;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;


public class MainActivity extends BaseActivity implements LocationHelper.LocationHelperDelegate {

    /**
     * Intent extra key read by showDefaultFragment; when it holds a URL, that URL is routed
     * instead of opening the default menu item.
     */
    public final static String EXTRA_ROUTE_URL = "ROUTE_URL";

    // The toolbar is the actionbar/title area
    private Toolbar mToolbar;

    // The drawer is the slide out menu
    private DrawerLayout mDrawer;
    /**
     * Stays null when the theme sets menu.hidden, because only the visible-menu branch of onCreate
     * looks it up.
     */
    private NavigationView mNavigationDrawer;
    /**
     * Created in every case, even with the menu hidden, since onConfigurationChanged, onPostCreate
     * and onOptionsItemSelected use it without a null check.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    // The id for the fragment, so we can get it from the frame_layout
    public final static String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT";

    // Tracking
    private List<NavigationItem> mNavigationItems;
    /**
     * Filled in by createNavigationItems: the last module entry with show_on_start true, otherwise
     * the first configured page. It is handed to NavigationMenuBuilder.build, whose returned id is
     * kept in mDefaultMenuItemId for checking the item later.
     */
    private NavigationItem mDefaultMenuItem;
    private int mDefaultMenuItemId;

    // Used to allow detection of updates to the blocks
    private boolean mUpdateDetected = false;

    // view resources for closest place to show
    private TextView mClosestPlaceDistanceLabel;
    /**
     * Both closest-place labels are assigned only in setupDrawerHeader, so they stay null when the
     * menu is hidden; updateDrawerHeader returns early in that case for this reason.
     */
    private TextView mClosestPlacePOILabel;

    // Create activity
    // ---------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_master);

        // Setup the toolbar
        mToolbar = findViewById(R.id.toolbar);
        // setupToolbar runs before setSupportActionBar, so the toolbar is already styled when it
        // becomes the action bar.
        setupToolbar(mToolbar);
        setSupportActionBar(mToolbar);

        // Assign variables
        mDrawer = findViewById(R.id.drawer_layout);
        // This has to come after mDrawer and mToolbar are assigned, because setupDrawerToggle
        // passes both fields to the ActionBarDrawerToggle constructor.
        mDrawerToggle = setupDrawerToggle();

        // Seup the drawer using the loaded theme
        if (Theme.getInstance().getBoolean("menu.hidden")) {
            // With the menu hidden, the hamburger is turned off and the drawer cannot be swiped
            // open; the drawer views are never set up, so the navigation fields stay null.
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawer.addDrawerListener(mDrawerToggle);

            // Setup the drawer
            mNavigationDrawer = findViewById(R.id.left_drawer);
            // Order matters: setupDrawerContent fills mNavigationItems and mDefaultMenuItemId,
            // which showDefaultFragment reads next, and setupDrawerHeader creates the labels that
            // updateDrawerHeader writes to.
            setupDrawer(mNavigationDrawer);
            setupDrawerContent(mNavigationDrawer);
            setupDrawerHeader(mNavigationDrawer);
        }

        // Show the default fragment
        showDefaultFragment();

        // Reads a separate "URL" extra after the default screen is in place, so a notification
        // link opens on top of it.
        handlePossibleNotificationUrl();
    }

    //-------------------------------------------

    private BroadcastReceiver roomChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fired by the beacon manager's current-place broadcast; the header recomputes the
            // closest place on each one.
            updateDrawerHeader();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Returns at once after the first run, because checkForUpdates keeps a flag on the
        // application object.
        checkForUpdates();

        // Registered here and unregistered in onPause, so header updates happen only while this
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(roomChangedReceiver,
                new IntentFilter(BeaconManager.INSTANCE.getBROADCAST_CURRENT_PLACE_CHANGED()));

        // Refreshes right away, since the closest place may have changed while the activity was
        // paused and the receiver was off.
        updateDrawerHeader();
    }

    //-------------------------------------------

    @Override
    protected void onPause() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(roomChangedReceiver);
        super.onPause();
    }

    //-------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle adjusts its drawer indicator for the new configuration.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    // Handling button presses
    // ---------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // When the toggle is enabled it consumes the home tap itself; the branch below handles
            // the case where it did not.
            return true;
        }

        // Handle your other action bar items...
        if (item.getItemId() == android.R.id.home) {
            // Covers a home tap the toggle did not claim, opening the drawer from the start edge.
            mDrawer.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Done in onPostCreate so the indicator reflects whether the drawer was restored open or
        // closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    //-------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Lets the base activity process the permission answer first, before the fragment and the
        // service below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Optionally inform the child fragment (assuming one has been created yet)
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT_TAG);
        // The main fragment may not exist yet when permissions are answered during startup, and an
        // answer with no permissions is a request that Android cancelled: the fragment asks again.
        if (fragment != null && permissions.length > 0)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Restart the location service
        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled") ||
                Theme.getInstance().getBoolean("modules.beacons.enabled")) {
            // Stopping before starting makes a running service end and begin afresh, so it starts
            // again after the permission answer rather than staying as it was.
            Intent locationIntent = new Intent(this, LocationService.class);
            stopService(locationIntent);
            startService(locationIntent);
        }
    }

    //Drawer Header
    // ---------------------------------------------

    private ActionBarDrawerToggle setupDrawerToggle() {
        // NOTE: Make sure you pass in a valid toolbar reference.
        // ActionBarDrawToggle() does not require it and will not
        // render the hamburger icon without it.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.drawer_open, R.string.drawer_close);
        // Tints the hamburger/arrow drawable with the theme colour; SRC_ATOP keeps the drawable's
        // own shape and alpha and recolours only its visible pixels.
        actionBarDrawerToggle.getDrawerArrowDrawable().setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_ATOP);
        return actionBarDrawerToggle;
    }

    // Selecting the drawer
    // ---------------------------------------------

    private void setupDrawer(NavigationView navigationView) {
        // Colours the drawer from theme keys; each colour state list is built by passing the same
        // key twice.
        Theme theme = Theme.getInstance();
        theme.applyColorToView("menu.ui_background_color", navigationView);
        navigationView.setItemTextColor(theme.generateColorStateList("menu.ui_item_text_color", "menu.ui_item_text_color"));
        navigationView.setItemIconTintList(theme.generateColorStateList("menu.ui_item_icon_tint_color", "menu.ui_item_icon_tint_color"));


    }

    /**
     * Inflates and themes the closest-place header, keeps its two text labels in fields for
     * updateDrawerHeader, and makes the whole header tappable.
     */
    private void setupDrawerHeader(NavigationView navigationView) {
        // Setup layout
        final Theme theme = Theme.getInstance();
        // inflateHeaderView adds a new header each time it is called, so this must run only once,
        // from onCreate.
        View headerLayout = navigationView.inflateHeaderView(R.layout.menu_li_closest_place);

        // icon
        ImageView placeIcon = headerLayout.findViewById(R.id.img_closest_place);
        // The icon comes from a theme-named drawable; it is tinted only when menu.tint_menu_icons
        // is set, the same flag that controls menu icon tinting.
        placeIcon.setImageResource(Theme.getInstance().getDrawableResource(this, "menu.closest_place_icon"));
        if (Theme.getInstance().getBoolean("menu.tint_menu_icons")) {
            placeIcon.setColorFilter(Theme.getInstance().getColor("menu.ui_closest_place_icon_tint_color"));
        }

        // heading
        TextView heading = headerLayout.findViewById(R.id.textStatic);
        // A theme heading overrides the localised "ClosestPlaceTitle" string.
        if (Theme.getInstance().has("menu.closest_place_heading")) {
            heading.setText(Theme.getInstance().getString("menu.closest_place_heading"));
        } else {
            heading.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceTitle"));
        }

        theme.setFont("menu.ui_closest_place_line1_font", heading);
        theme.applyColorToTextView("menu.ui_closest_place_line1_color", heading);

        // line 2
        mClosestPlacePOILabel = headerLayout.findViewById(R.id.textPOI);
        // The place-name line takes its font and colour from the theme's line-2 keys.
        theme.setFont("menu.ui_closest_place_line2_font", mClosestPlacePOILabel);
        theme.applyColorToTextView("menu.ui_closest_place_line2_color", mClosestPlacePOILabel);

        // line 3
        mClosestPlaceDistanceLabel = headerLayout.findViewById(R.id.textDistance);
        // The distance line reuses the line-2 colour and font keys (font applied below) rather
        // than keys of its own.
        theme.applyColorToTextView("menu.ui_closest_place_line2_color", mClosestPlaceDistanceLabel);

        // whole background
        theme.applyColorToView("menu.ui_closest_place_background_color", headerLayout);
        theme.setFont("menu.ui_closest_place_line2_font", mClosestPlaceDistanceLabel);

        // listen for a tap
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the closest place only when it has a known distance; see
                // closestPlaceTapped.
                closestPlaceTapped();
            }
        });

        // Fills the labels straight away instead of waiting for the first location or beacon
        // event.
        updateDrawerHeader();
    }

    /**
     * Replaces the text title with a logo; it relies on setSupportActionBar having run in
     * onCreate, or getSupportActionBar returns null.
     */
    public void configureToolbarTitleImage(@DrawableRes Integer idRes) {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setLogo(idRes);
    }

    //-------------------------------------------
    private void closestPlaceTapped() {
        // "unknown" is the string getDistanceString gives when no distance can be worked out, so a
        // place with no known distance opens nothing.
        PageBundle closestPlace = getClosestPlace();
        if (closestPlace != null && (!closestPlace.getDistanceString(this, mLastLocation).equals("unknown"))) {
            Intent intent = new Intent(this, PlaceActivity.class);
            // The extra key is the same literal string used for page ids in createNavigationItems
            // and showDefaultFragment.
            intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", closestPlace.getBundleId());
            startActivity(intent);
        }
    }

    //-------------------------------------------

    private void updateDrawerHeader() {
        // Trigger to check if it should do a distance updates
        if (Theme.getInstance().getBoolean("menu.hidden")) {
            // With the menu hidden the header labels were never created, so writing to them would
            // throw.
            return;
        }

        // We need to work out the nearest place if the app inside, but if the theme config is active
        // beacons only, then perhaps don't bother

        // get closest place
        PageBundle closestPlace = getClosestPlace();

         // if beacons use is enabled
        if (Theme.getInstance().getBoolean("menu.closest_place_use_beacons") ||
                (Theme.getInstance().getBoolean("menu.closest_place_use_beacons_if_available") && closestPlace != null)) {

            // Beacon mode is used when menu.closest_place_use_beacons is set, or when
            // ..._if_available is set and a place was found. For example, with only
            // ..._if_available set and no place found, the code falls through to the GPS branch
            // and shows "ClosestPlaceYouNotFound".
            if (closestPlace == null) {
                mClosestPlacePOILabel.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceNoRoom"));
            } else {
                mClosestPlacePOILabel.setText(closestPlace.getTitle());
            }
            // Beacon mode shows no distance, so the line is blanked to drop any value left from
            // GPS mode.
            mClosestPlaceDistanceLabel.setText("");

        }
        // if standard GPS
        else {
            // Stays null when there is no closest place, which sends the code to the not-found
            // text below.
            String closestPlaceDistanceString = null;
            if (closestPlace != null) {
                closestPlaceDistanceString = closestPlace.getDistanceString(this, getLastLocation());
            }

            if (closestPlaceDistanceString != null && !closestPlaceDistanceString.equals("unknown")) {
                // Set the text views in the drawer header
                mClosestPlacePOILabel.setText(closestPlace.getTitle());
                // The distance is shown in parentheses after the title, in whatever units
                // getDistanceString returns.
                mClosestPlaceDistanceLabel.setText("(" + closestPlaceDistanceString + ")");

            } else {
                // Covers both no closest place and a place whose distance is "unknown".
                mClosestPlacePOILabel.setText(Localiser.INSTANCE.stringForIdentifier("ClosestPlaceYouNotFound"));
                mClosestPlaceDistanceLabel.setText("");
            }
        }
    }

    // Setup the drawer
    // ---------------------------------------------

    private void setupDrawerContent(NavigationView navigationView) {

        // Connect the listener so we get notified when an item is selected
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The return value tells NavigationView whether to mark the tapped item as
                // checked.
                return selectDrawerItem(menuItem);
            }
        });

        // Create and compile the menu items
        Menu drawerMenu = navigationView.getMenu();
        // The items must be stored before building, because selectDrawerItem later matches taps
        // against this same list.
        mNavigationItems = createNavigationItems();
        // The builder returns the menu id of mDefaultMenuItem, which showDefaultFragment uses to
        // check that item when it falls back to a built-in screen.
        mDefaultMenuItemId = new NavigationMenuBuilder(this, drawerMenu, mNavigationItems).build(mDefaultMenuItem);

        // Remove the icon tint if desired
        if (!Theme.getInstance().getBoolean("menu.tint_menu_icons")) {
            // A null tint list leaves the icons in their own drawable colours.
            mNavigationDrawer.setItemIconTintList(null);
        }
    }

    //-------------------------------------------

    private List<NavigationItem> createNavigationItems() {
        // Builds the drawer model in order: a modules heading and its entries, then pages, then
        // settings, then the updater entry. Title-only NavigationItems act as section headings.
        List<NavigationItem> outList = new ArrayList<>();

        // Titled: modules (e.g. destination selector, home screen, etc)
        outList.add(new NavigationItem(Theme.getInstance().getString("menu.sections.title_modules")));

        // Each entry is an object with required module, title and icon fields and optional config,
        // show_on_start and restrict_languages.
        List<JSONObject> modules = Theme.getInstance().getList("menu.modules", JSONObject.class);
        List<String> enabledModules = Theme.getInstance().getList("enabled_modules", String.class);
        String currentLocalisation = Localiser.INSTANCE.getCurrentLanguage();
        // A JSONException inside one entry is caught within the loop, so only that entry is
        // dropped and the rest are still built.
        for (JSONObject thisMenuItem : modules) {
            try {
                // identify which target correctly
                // if this entry limits languages and we are not using one, then next
                if (thisMenuItem.has("restrict_languages")) {
                    // An entry limited to some languages is skipped unless the current language is
                    // listed; for example, ["en","cy"] hides the entry when the current language
                    // is "fr".
                    JSONArray langs = thisMenuItem.getJSONArray("restrict_languages");
                    boolean found = false;
                    for (int i = 0; i < langs.length(); i++) {
                        if (langs.getString(i).equals(currentLocalisation)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        continue;
                    }
                }

                // Get the basics
                String menuItemModule = thisMenuItem.getString("module");
                String menuItemTitle = Localiser.INSTANCE.translate(thisMenuItem.getString("title"));
                String menuItemIconString = thisMenuItem.getString("icon");
                // config is optional; every use of defaultOptions checks it for null first.
                JSONObject defaultOptions = thisMenuItem.has("config") ? thisMenuItem.getJSONObject("config") : null;
                boolean isDefaultMenu = false;
                if (thisMenuItem.has("show_on_start")) {
                    // show_on_start defaults to false when absent.
                    isDefaultMenu = thisMenuItem.getBoolean("show_on_start");
                }

                // The fragment
                Bundle fragmentBundle = new Bundle();

                // Determne the fragment and Activity classes to use
                Class fragmentClass = null;
                // Each module sets at most one of fragmentClass or runnable. An unknown module
                // name sets neither, and the entry is then left out of the menu.
                Runnable runnable = null;

                // Which item to show?
                switch (menuItemModule) {
                    case "home":
                        fragmentClass = HomeScreenFragment.class;
                        break;
                    case "places":
                        fragmentClass = PlacesListFragment.class;
                        // badgesFromConfig returns null when there is no usable badges array, so
                        // the extra is then simply left off.
                        ArrayList<String> badgeIds = badgesFromConfig(defaultOptions);
                        if (badgeIds != null) {
                            fragmentBundle.putStringArrayList("EXTRA_BADGES", badgeIds);
                        }

                        String listTitle = null;
                        if (defaultOptions != null && defaultOptions.has("title")) {
                            listTitle = defaultOptions.getString("title");
                        }
                        if (listTitle != null) {
                            fragmentBundle.putString("EXTRA_TITLE", listTitle);
                        }
                        break;
                    case "map":
                        fragmentClass = OnlineMapFragment.class;
                        // A config badge becomes the map's starting filter.
                        if (defaultOptions != null && defaultOptions.has("badge")) {
                            fragmentBundle.putString("DEFAULT_FILTER_EXTRA", defaultOptions.getString("badge"));
                        }
                        break;
                    case "destinations":
                        fragmentClass = DestinationSelectorFragment.class;
                        break;
                    case "trails":
                        // Trails use either the card style or the list style

                        // Check if we're using cards or not
                        if (Theme.getInstance().getBoolean("modules.trails.use_cards")) {
                            fragmentClass = TrailCardsFragment.class;
                        } else {
                            fragmentClass = TrailsListFragment.class;
                        }

                        break;

                    case "badges":
                        fragmentClass = BadgeGroupsFragment.class;
                        break;
                    case "tagslist":
                        fragmentClass = TagsListFragment.class;
                        break;
                    case "surveys":
                        fragmentClass = SurveysListFragment.class;
                        break;
                    case "ask_expert":
                        fragmentClass = ExpertIntroFragment.class;
                        break;
                    case "souvenir_photo":
                        fragmentClass = SouvenirTakePhotoFragment.class;
                        break;
                    case "updater":
                        fragmentClass = UpdaterFragment.class;
                        break;
                    case "rewards":
                        fragmentClass = RewardsFragment.class;
                        break;
                    case "treasure_hunt":
                        fragmentClass = TreasureHuntFragment.class;
                        if (defaultOptions != null && defaultOptions.has("hunt_id")) {
                            // The hunt id is stored under the key exposed by the fragment's
                            // companion object.
                            fragmentBundle.putString(TreasureHuntFragment.Companion.getHUNT_ID_EXTRA(), defaultOptions.getString("hunt_id"));
                        }
                        break;
                    case "quiz":
                        // Quiz is the only module that opens as an action instead of a fragment;
                        // without a quiz_id neither field is set and the entry is dropped.
                        if (defaultOptions != null && defaultOptions.has("quiz_id")) {
                            String quizId = defaultOptions.getString("quiz_id");
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // A new controller and context are made on every tap, so the
                                    // saved quiz state is loaded fresh each time.
                                    QuizController quizController = new QuizController(quizId, MainActivity.this);
                                    QuizContext quizContext = new QuizContext(MainActivity.this);
                                    // may need to load the completed quiz, with results etc
                                    quizContext.load(quizId);
                                    // A quiz that has been started (or finished) opens its
                                    // question list; one not yet started opens its intro.
                                    if (quizContext.isQuizStarted()) {
                                        quizController.showList();
                                    } else {
                                        quizController.showIntro();
                                    }
                                    // Records a "QuizViewed" event with the quiz id on each open.
                                    AnalyticsManager.INSTANCE.event(new AnalyticsEvent("QuizViewed", quizId, null));
                                }
                            };
                        }
                        break;
                    case "noticeboard":
                        fragmentClass = NoticeboardFragment.class;
                        break;
                }

                // Any content themes?
                if (defaultOptions != null) {
                    // The content-theme ids are copied into the item's bundle as a string list.
                    if (defaultOptions.has("content_themes")) {
                        ArrayList<String> themes = new ArrayList<>();
                        JSONArray themeArray = defaultOptions.getJSONArray("content_themes");

                        for (int i = 0; i < themeArray.length(); i++) {
                            themes.add(themeArray.getString(i));
                        }
                        fragmentBundle.putStringArrayList("CONTENT_THEMES", themes);
                    }

                    // This message is what navigationItemSelected shows when the item is
                    // unavailable for the selected content theme.
                    if (defaultOptions.has("unavailable_message")) {
                        fragmentBundle.putString("UNAVAILABLE",
                                defaultOptions.getString("unavailable_message"));
                    }
                }

                // Now handled?
                int menuImageResource = getResources().getIdentifier(menuItemIconString, "drawable", getPackageName());
                if (fragmentClass != null) {
                    // outList.get(size - 1) is the item just added; a later show_on_start entry
                    // overwrites an earlier one.
                    outList.add(new NavigationItem(menuItemTitle, menuImageResource, fragmentClass, fragmentBundle, isDefaultMenu));
                    if (isDefaultMenu) {
                        mDefaultMenuItem = outList.get(outList.size() - 1);
                    }
                } else if (runnable != null) {
                    outList.add(new NavigationItem(menuItemTitle, menuImageResource, isDefaultMenu, runnable, fragmentBundle));
                    if (isDefaultMenu) {
                        mDefaultMenuItem = outList.get(outList.size() - 1);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Titled: pages
        if (enabledModules.contains("pages")) {
            // Adds the pages heading, then one entry per configured page.
            outList.add(new NavigationItem(Theme.getInstance().getString("menu.sections.title_pages")));

            // These three lists are read by the same index, so menu.pages (and menu.page_icons,
            // when present) must be at least as long as menu.page_titles.
            List<String> pageTitles = Theme.getInstance().getList("menu.page_titles", String.class);
            List<String> pageIds = Theme.getInstance().getList("menu.pages", String.class);
            List<String> pageIcons = Theme.getInstance().getList("menu.page_icons", String.class);
            for (int i = 0; i < pageTitles.size(); i++) {
                String pageId = pageIds.get(i);

                int resourceId = 0;
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pageId);
                if (pageIcons != null) {
                    resourceId = Theme.getInstance().getDrawableResourceFromFilename(this, pageIcons.get(i));
                }
                // A missing or unresolved icon falls back to a built-in drawable.
                if (resourceId == 0) {
                    resourceId = R.drawable.ic_perm_device_information_black_24dp;
                }
                // Pages are built with isDefault false, so showDefaultFragment's search never
                // picks one; a page set as mDefaultMenuItem only affects the default id the
                // builder returns.
                NavigationItem newItem = new NavigationItem(pageTitles.get(i), resourceId, RichContentFragment.class, fragmentBundle, false);
                outList.add(newItem);
                // Only the first page becomes the default, and only when no module entry claimed
                // it.
                if (mDefaultMenuItem == null) {
                    mDefaultMenuItem = newItem;
                }
            }
        }

        // Titled: settings
        if (enabledModules.contains("settings")) {
            outList.add(new NavigationItem(Theme.getInstance().getString("menu.sections.title_settings")));

            // A resource of 0 means the theme named no usable icon, so the built-in settings icon
            // is used.
            int settingsImageResource = Theme.getInstance().getDrawableResource(this, "menu.settings_icon");
            if (settingsImageResource == 0) {
                settingsImageResource = R.drawable.ic_settings_black_24dp;
            }
            outList.add(new NavigationItem(Localiser.INSTANCE.stringForIdentifier("MenuTitleSettings"),
                    settingsImageResource, SettingsFragment.class, null, false));
        }

        // Updater
        if (Theme.getInstance().getBoolean("modules.updater.enabled")) {
            // The updater entry is added with no section heading of its own.
            int updateImageResource = Theme.getInstance().getDrawableResource(this, "menu.update_icon");
            if (updateImageResource == 0) {
                updateImageResource = R.drawable.ic_content_update;
            }

            // The "stmagnus" updater type uses the partial-sync fragment; any other type uses the
            // standard updater fragment. startUpdate makes the same choice between activities.
            if (Theme.getInstance().has("modules.updater.type") && Theme.getInstance().getString("modules.updater.type").equals("stmagnus")) {
                String title = Theme.getInstance().getString("modules.updater.title");
                outList.add(new NavigationItem(title, updateImageResource, PartialSyncFragment.class, null, false));
            } else {
                String title = Theme.getInstance().getString("modules.updater.title");
                outList.add(new NavigationItem(title, updateImageResource, UpdaterFragment.class, null, false));
            }
        }

        // and return
        return outList;
    }

    //-------------------------------------------

    private ArrayList<String> badgesFromConfig(JSONObject config) {
        // Returns null when config is null, has no badges, or fails to parse. An empty JSON array
        // gives an empty list instead.
        try {
            // Collect any badges
            if (config != null && config.has("badges")) {
                JSONArray badges = config.getJSONArray("badges");
                ArrayList<String> outList = new ArrayList<>();
                for (int i = 0; i < badges.length(); i++) {
                    outList.add(badges.getString(i));
                }
                return (outList);
            }
        } catch (JSONException e) {
            // A bad element in the middle discards the whole partial list, because the method then
            // falls through to return null.
            e.printStackTrace();
        }

        return null;
    }

    public boolean selectDrawerItem(MenuItem menuItem) {
        // Linear search by menu id; the ids come from NavigationMenuBuilder, so this list and the
        // drawer menu must stay in step.
        for (final NavigationItem item : mNavigationItems) {
            if (item.getMenuItemId() == menuItem.getItemId()) {
                return navigationItemSelected(item);
            }
        }

        // No matching item leaves the tap unhandled and the drawer's checked item unchanged.
        return false;
    }

    // -----------------------------------------------------------------------------------------

    private boolean navigationItemSelected(final NavigationItem item) {
        // If this is a action item
        if (item.getType() == NavigationItem.NavigationItemType.ACTION) {

            // If this is unavailable, show the alert
            String selectedContentThemeId = LanbeTroBundleManager.getSelectedContentThemeId(MainActivity.this);
            // An action item unavailable for the selected content theme only shows an alert, and
            // the method then returns false.
            if (!item.isAvailableForContentTheme(selectedContentThemeId)) {
                String message = "This item is unavailable for the selected content theme.";
                Bundle itemBundle = item.getBundle();
                if (itemBundle != null) {
                    // The item's own "UNAVAILABLE" text from config replaces the built-in English
                    // message when present.
                    message = itemBundle.getString("UNAVAILABLE", message);
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                        .show();
            }

            // Otherwise, just carry out the fragment or runnable
            else {
                // If a fragment
                if (item.getFragmentClass() != null) {
                    try {
                        // The fragment is made through its no-argument constructor, so every
                        // fragment class used in the menu needs one.
                        Fragment fragment = item.getFragmentClass().newInstance();
                        fragment.setArguments(item.getBundle());
                        // No module name is passed, so showFragment does no highlighting here;
                        // NavigationView checks the tapped item itself because true is returned.
                        showFragment(fragment, null, null);
                        setTitle(item.getTitleString(MainActivity.this));
                        mDrawer.closeDrawer(GravityCompat.START);
                    } catch (InstantiationException e) {
                        // The return below sits after the try/catch, so true is returned whether
                        // or not the instance was created.
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    // Return true to signify it has been hanlded
                    return (true);
                }

                // Or a runnable
                else if (item.getRunnable() != null) {
                    // The runnable runs on the main thread before the drawer closes.
                    item.getRunnable().run();
                    mDrawer.closeDrawer(GravityCompat.START);
                    return (true);
                }
            }
        }

        // If handling it here, return false so nav drawer button doesn't change state
        return (false);
    }

    // Handling passing through url requests
    // ---------------------------------------------

    private void showDefaultFragment() {
        // Check if the intent had a URL parsed in it
        String routeUrl = null;
        // When activityIntent and its extras are present, a route URL takes priority over any
        // default menu item.
        Intent activityIntent = getIntent();
        if (activityIntent != null && activityIntent.getExtras() != null) {
            routeUrl = activityIntent.getExtras().getString(EXTRA_ROUTE_URL);
        }

        // If got a URL, process it
        if (routeUrl != null) {
            // The default fragment is not shown in this case; the URL handler decides what opens.
            IntentBuilderKt.handleUrl(this, false, routeUrl, null, null);
        }

        // Otherwise just setup the normal defailt
        else {
            // Determine the default menu item, and use that
            NavigationItem foundItem = null;
            // mNavigationItems is null when the menu is hidden, so the theme's show_on_start
            // entries are then ignored and the fallbacks below apply.
            if (mNavigationItems != null)
                for (NavigationItem item : mNavigationItems) {
                    if (item.getIsDefault()) {
                        foundItem = item;
                        break;
                    }
                }

            Fragment newFragment = null;
            if (foundItem != null) {
                // Selecting the item shows its fragment or runs its action; newFragment stays
                // null, so nothing further is shown or checked below.
                navigationItemSelected(foundItem);
            }

            // Fall back to home screen (if enabled) or th older display page method if no default fragment config set
            else if (Theme.getInstance().getList("enabled_modules", String.class).contains("home")) {
                // With no default item configured, the home screen is used when "home" is an
                // enabled module.
                newFragment = new HomeScreenFragment();
            } else {
                newFragment = new RichContentFragment();
                Bundle args = new Bundle();
                // Otherwise a rich-content page is shown, chosen by the modules.page.show_on_start
                // id.
                args.putString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", Theme.getInstance().getString("modules.page.show_on_start"));
                newFragment.setArguments(args);
            }

            // Show fragment
            if (newFragment != null) {
                showFragment(newFragment, null, null);

                // Show this in the drawer if desired
                if (mNavigationItems != null) {
                    // The non-null item list also guarantees that mNavigationDrawer was set, since
                    // both are assigned only when the menu is visible.
                    mNavigationDrawer.setCheckedItem(mDefaultMenuItemId);
                }
            }
        }
    }

    // Setting the section
    // ---------------------------------------------

    public void showFragment(Fragment fragment, String moduleName, Bundle newBundle) {
        // If we have a new bundle, use that instead
        if (newBundle != null) {
            // A non-null bundle overwrites any arguments already set on the fragment.
            fragment.setArguments(newBundle);
        }

        // Replace the fragment we were on
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing with MAIN_FRAGMENT_TAG is what lets the callbacks in this class find the
        // current screen by tag.
        transaction.replace(R.id.content_frame, fragment, MainActivity.MAIN_FRAGMENT_TAG);
        // commit is asynchronous, so findFragmentByTag may still return the previous fragment
        // until the transaction runs.
        transaction.commit();

        // If we have a module name, highlight it in the nav
        if (moduleName != null && mNavigationItems != null) {
            // Determine which menu item we have hit
            final List<JSONObject> modules = Theme.getInstance().getList("menu.modules", JSONObject.class);
            // The index counts every configured module entry, including ones skipped for language
            // or unknown module; the match checks drawer item id i + 1, so the module at index 2
            // checks id 3.
            for (int i = 0; i < modules.size(); i++) {
                try {
                    JSONObject module = modules.get(i);
                    if (module.getString("module").equals(moduleName)) {
                        mNavigationDrawer.setCheckedItem(i + 1);
                        break;
                    }
                } catch (JSONException e) {
                    // A malformed entry is skipped and the search goes on with the next one.
                    e.printStackTrace();
                }
            }
        }
    }

    // Various things to monitor
    // ---------------------------------------------

    @Override
    public boolean locationUpdated(Location location) {
        // The base activity handles the new location first, so the header below can read the
        // updated last location.
        super.locationUpdated(location);

        // Set the distance from user to the poi in drawer header
        updateDrawerHeader();

        // Pass event to fragment
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        // instanceof is false for null, so no fragment or a non-BaseFragment screen simply skips
        // forwarding.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).locationUpdated();
        }


        // Always reports the update as handled.
        return (true);
    }

    // Update checker
    // ---------------------------------------------

    private void checkForUpdates() {
        // If updates
        if (!Theme.getInstance().getBoolean("modules.updater.enabled"))
            return;

        // This code should only run once per session
        if (!((BaseApplication) getApplication()).isUpdateCheckRun()) {
            ((BaseApplication) getApplication()).setUpdateCheckRun(true);

            // Work out which downloader to use, based on the theme config
            String authUrl = Theme.getInstance().getString("modules.updater.auth_url");
            // The localisation URL is read only when the theme is marked localised; otherwise null
            // is passed to the downloader.
            String downloadUrl = Theme.getInstance().getString("modules.updater.download_url");
            String localisationUrl = Theme.getInstance().getBoolean("localised") ? Theme.getInstance().getString("modules.updater.localisation_url") : null;
            String instance = Theme.getInstance().getString("modules.updater.instance");
            String key = Theme.getInstance().getString("modules.updater.key");

            // The downloader is built from theme settings and passed on to the auth step and then
            // the date check.
            final RemoteBundleDownloader downloader = new RemoteBundleDownloader(instance, key, authUrl, downloadUrl, localisationUrl);

            // If no authurl, no need to authorise
            if (authUrl.equals(""))
                checkForUpdatesPostAuthorisation(downloader);
            else
                authorizeThenCheckForUpdates(downloader);
        }
    }

    //-----------------------------------------------------------------------------------------

    private void authorizeThenCheckForUpdates(final RemoteBundleDownloader downloader) {
        // Authorisation runs first; only on success does the date check follow. On failure it only
        // logs, and because the application flag is already set, no retry happens while that flag
        // stays set.
        downloader.authorize(new RemoteBundleDownloader.AuthorizeListener() {
            @Override
            public void authorizeCompleted(boolean successful, String message, VolleyError error) {
                if (successful)
                    checkForUpdatesPostAuthorisation(downloader);
                else
                    Log.e(MainActivity.class.getName(), "Could not authorise with update service");
            }
        });
    }

    //-------------------------------------------

    private void checkForUpdatesPostAuthorisation(final RemoteBundleDownloader downloader) {
        // The registry is loaded before the request so that isUpdateRequired can compare against
        // the stored state when the reply arrives.
        final BundleRegistry bundleRegistry = new PreferencesBundleRegistry(this);
        bundleRegistry.load();
        downloader.checkForWhenDataLastUpdated(new RemoteBundleDownloader.DataLastUpdatedListener() {
            @Override
            public void dataLastUpdated(Date newLastUpdatedDate, String message, VolleyError error) {
                // A null date, as on a failed request, ends the check silently.
                if (newLastUpdatedDate != null) {

                    // Check if the in-built content is newer (only for the default language)
                    if (Theme.getInstance().has("modules.updater.bundled_content") &&
                            Localiser.INSTANCE.isDefaultLanguage() &&
                            Theme.getInstance().getDate("modules.updater.bundled_content").after(newLastUpdatedDate)) {
                        // For the default language, bundled content stamped later than the
                        // server's last update means the app already has newer data, so no prompt
                        // is shown.
                        return;
                    }

                    // If it is, do something
                    if (bundleRegistry.isUpdateRequired(newLastUpdatedDate)) {
                        // The registry decides from its stored state whether the server date calls
                        // for an update.
                        offerUserChanceToUpdate();
                    }

                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------

    private void offerUserChanceToUpdate() {
        // If this is looked after in place, just let the fragment know
        if (Theme.getInstance().getBoolean("modules.updater.from_nav_button")) {
            // In nav-button mode no dialog is shown; the flag is set for isUpdatedDetected, and a
            // current rich-content screen is told directly.
            mUpdateDetected = true;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
            if (fragment instanceof RichContentFragment) {
                ((RichContentFragment) fragment).updateDetected();
            }
        }
        // Otherwise, do the traditional thing
        else {
            // Show the alert unless the activity is closing
            if (!isFinishing()) {
                // The reply is asynchronous, so the activity may be finishing by the time it
                // arrives; the dialog is shown only while the activity is still live.
                new AlertDialog.Builder(this)
                        .setTitle(Theme.getInstance().getString("modules.updater.title"))
                        .setMessage(Localiser.INSTANCE.stringForIdentifier("UpdateDetectedBody"))
                        .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("UpdateNow"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing "Update now" opens the updater activity; cancel just
                                // closes the dialog.
                                startUpdate();
                            }
                        })
                        .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                        .show();
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    public boolean isUpdatedDetected() {
        // Once set this flag stays true for the life of the activity; nothing here resets it.
        return mUpdateDetected;
    }

    public void startUpdate() {
        if (Theme.getInstance().has("modules.updater.type") &&
                Theme.getInstance().getString("modules.updater.type").equals("stmagnus")) {
            // The type check matches the one in createNavigationItems, so the menu entry and this
            // prompt lead to the same kind of updater.
            startActivity(new Intent(this, MagnusUpdaterActivity.class));
        } else {

            startActivity(new Intent(this, UpdaterActivity.class));
        }
    }

    // -------------------------------------------------------------------------------------------

    private void handlePossibleNotificationUrl() {
        String url = null;

        if (getIntent() != null) {
            // This extra key "URL" is separate from EXTRA_ROUTE_URL, which showDefaultFragment
            // reads.
            url = getIntent().getStringExtra("URL");
        }
        if (url != null) {
            IntentBuilderKt.handleUrl(this, false, url, null, null);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Use beacons?
    // -------------------------------------------------------------------------------------------

    @Override
    public void closestBeaconPlaceUpdated(PageBundle closestPlace) {
        // The base activity handles the new closest beacon place before the header reads it.
        super.closestBeaconPlaceUpdated(closestPlace);
        // Keeps the header in step when beacon mode is the source of the closest place.
        updateDrawerHeader();
    }

    //-----------------------------------------------------------------------------------------

    @Override
    public void onBeaconFound(Beacon beacon, boolean fullyTriggered) {
        // The base activity acts on the beacon first; the current fragment then gets the same
        // found event and trigger flag.
        super.onBeaconFound(beacon, fullyTriggered);

        // If this has triggered enough to open, pass on to the active fragment
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT_TAG);
        // Only BaseFragment screens receive beacon events; other fragments ignore them.
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onBeaconFound(beacon, fullyTriggered);
        }
    }

    //-----------------------------------------------------------------------------------------

    @Override
    public List<Beacon> getBeaconsToFind() {
        // Merges the base activity's beacons with the current screen's beacons, so which beacons
        // are searched depends on the fragment shown.
        List<Beacon> outList = new ArrayList<>();

        // Add in those from base
        outList.addAll(super.getBeaconsToFind());

        // And any fragment which is active
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT_TAG);
        if (fragment != null && fragment instanceof BaseFragment) {
            // Entries are appended without removing duplicates, so a beacon wanted by both appears
            // twice.
            outList.addAll(((BaseFragment) fragment).getBeaconsToFind());
        }

        // and return
        return (outList);
    }
}
