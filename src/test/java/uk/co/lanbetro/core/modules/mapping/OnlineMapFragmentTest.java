/*
 * Checks the map that OnlineMapActivity shows. openMap builds the activity from an intent, gets
 * the GoogleMap through getMapAsync, and stores the activity in mActivity, which chooseFilter and
 * menu then use, so openMap has to run first in every test. Tests read marker titles and
 * polylines, choose filter items from the filter dialog, click markers and the buttons in their
 * dialogs, and open toolbar menu screens, checking started intents and loaded HTML. Some tests
 * edit a bundle's metadata.json before opening the map so the map is built from the changed data.
 * Each test starts from freshly unpacked content with no last known location.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnlineMapFragmentTest {

    /**
     * Set by openMap and read by the helpers that click the filter button and read the toolbar
     * menu.
     */
    private Activity mActivity;

    @Before
    public void unpackContent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(RuntimeEnvironment.getApplication(), R.raw.bundled);
        // The last known location is a static field, so it is cleared to stop a location set by
        // one test from leaking into the next.
        BaseApplication.mLastKnownLocation = null;
    }

    @Test
    public void pinsFollowTheFilter() {
        // Opening with the "heritage" default filter shows only heritage places at first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineMapActivity.class)
                .putExtra(OnlineMapFragment.DEFAULT_FILTER_EXTRA, "heritage");
        GoogleMap map = openMap(intent);
        assertEquals(set("Clock Tower", "Palace Gate", "Old Bridge"), titles(map));

        // Filter items: the priority tag "Heritage" first, then "Nature", then the trails
        chooseFilter(1);
        // Item 1, "Nature", leaves only Park Lake.
        assertEquals(set("Park Lake"), titles(map));

        chooseFilter(2);
        // Item 2 shows the trails, one start pin each.
        assertEquals(set("Heritage Trail", "Nature Walk"), titles(map));

        mActivity.findViewById(R.id.btn_map_filter).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button removes the filter, which shows all four places and no trail pins.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(set("Clock Tower", "Palace Gate", "Old Bridge", "Park Lake"), titles(map));
    }

    /** A trail whose metadata sets "onMap" to false gets no start pin. */
    @Test
    public void trailOffTheMapHasNoStartPin() throws Exception {
        File metadata = new File(StorageManager.INSTANCE.getDir(RuntimeEnvironment.getApplication()), "Trails/trail1/en/metadata.json");
        JSONObject trail = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        // The edit is written before the map opens, so the pins are built from the changed
        // metadata; the trail that is off the map loses its start pin, and only Heritage Trail is
        // left.
        Files.write(metadata.toPath(), trail.put("onMap", false).toString().getBytes(StandardCharsets.UTF_8));
        GoogleMap map = openMap(new Intent(RuntimeEnvironment.getApplication(), OnlineMapActivity.class));
        chooseFilter(2);
        assertEquals(set("Heritage Trail"), titles(map));
    }

    /** A place whose media-library pin file is missing keeps its own pin. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void missingMediaLibraryPinFallsBackToThePlacePin() throws Exception {
        File metadata = new File(StorageManager.INSTANCE.getDir(RuntimeEnvironment.getApplication()), "PageBundles/place3/en/metadata.json");
        JSONObject place = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        // Points place3 at a pin name the media library does not have, and the library is set up
        // again after the metadata edit.
        Files.write(metadata.toPath(), place.put("mediaLibraryPinName", "pin_lake.png").toString().getBytes(StandardCharsets.UTF_8));
        MediaLibrary.INSTANCE.setup(RuntimeEnvironment.getApplication(), false);

        // Park Lake, which is place3, still gets a marker.
        assertTrue(titles(openMap(new Intent(RuntimeEnvironment.getApplication(), OnlineMapActivity.class))).contains("Park Lake"));
    }

    @Test
    public void trailShowsTrackAndWaypointOpensItsPlace() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineMapActivity.class)
                .putExtra(OnlineMapFragment.ROUTE_BUNDLE_ID_EXTRA, "trail0")
                .putExtra(OnlineMapFragment.SHOW_ONLY_ROUTE_EXTRA, true);
        // The user stands at the first waypoint
        Location location = new Location("gps");
        location.setLatitude(51.5007);
        location.setLongitude(-0.1246);
        // Set before the map opens, so the waypoint details can give a distance from the user.
        BaseApplication.mLastKnownLocation = location;
        GoogleMap map = openMap(intent);

        // The shown trail is drawn as one polyline of 7 points, with 4 numbered waypoint markers.
        assertEquals(1, map.getPolylines().size());
        assertEquals(7, map.getPolylines().get(0).getPoints().size());
        List<Marker> markers = map.getMarkers();
        assertEquals(4, markers.size());
        assertEquals("2. Palace Gate", markers.get(1).getTitle());

        // true means the map's click handler handled the marker, which opens the waypoint dialog.
        assertTrue(map.performMarkerClick(markers.get(1)));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's HTML is read from the shadow of its WebView, as it was last loaded.
        String html = ((ShadowWebView) Shadow.extract(dialog.findViewById(R.id.webview_details))).getLastLoadData().data;
        assertTrue(html, html.contains("<p><b>2. Palace Gate</b></p><p>It is approximately "));

        dialog.findViewById(R.id.btn_show_place).performClick();
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        Intent started = app.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), started.getComponent().getClassName());
        // The dialog's button opens the waypoint's place, place1, and closes the dialog.
        assertEquals("place1", started.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
        assertFalse(dialog.isShowing());
    }

    /** A shown trail's map offers its route description, as formatted HTML whose wt:// links open their screens. */
    @Test
    public void menuOpensRouteDescription() {
        openMap(new Intent(RuntimeEnvironment.getApplication(), OnlineMapActivity.class)
                .putExtra(OnlineMapFragment.ROUTE_BUNDLE_ID_EXTRA, "trail0"));
        // Returns true when the activity handled the menu item, which starts
        // RouteDescriptionActivity.
        assertTrue(menu().performIdentifierAction(R.id.action_route_description, 0));
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // The description screen is built from the intent the menu started, so it receives the
        // route that the map passed on.
        Activity activity = Robolectric.buildActivity(RouteDescriptionActivity.class, app.getNextStartedActivity()).setup().get();
        WebView webView = activity.findViewById(R.id.route_description);
        ShadowWebView web = Shadow.extract(webView);

        String html = web.getLastLoadData().data;
        // The description is HTML: a summary, a start link to place0, then an ordered list of
        // waypoints with their notes.
        assertTrue(html, html.contains("<p>Distance: 2.5 km</p><p>Time: 1 hour</p><p>Start at the <a href=\"wt://place/place0\">"));
        assertTrue(html, html.contains("<hr/><ol><li><b>Clock Tower</b><br />Start under the clock.</li>"));
        assertTrue(html, html.contains("<li><b>Old Bridge</b><br />Finish on the bridge.</li></ol></body>"));

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "wt://place/place0"));
        Intent started = app.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("place0", started.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
    }

    /** The plain map offers no route description; its location debug screen names the nearest beacon-less place. */
    @Test
    public void menuOpensLocationDebug() {
        openMap(new Intent(RuntimeEnvironment.getApplication(), OnlineMapActivity.class));
        // Without a route, the route description item is not in the menu at all.
        assertNull(menu().findItem(R.id.action_route_description));
        assertTrue(menu().performIdentifierAction(R.id.action_location_debug, 0));
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        Activity debug = Robolectric.buildActivity(LocationDebugActivity.class, app.getNextStartedActivity()).setup().get();

        // The user stands at the Old Bridge
        Location location = new Location("gps");
        location.setLatitude(51.5046);
        location.setLongitude(-0.1279);
        // Set after the debug screen is built; pressing Update reads it again.
        BaseApplication.mLastKnownLocation = location;
        debug.findViewById(R.id.btnUpdate).performClick();
        // The user stands exactly at Old Bridge, so the distance comes out as 0.0 m.
        assertEquals("Old Bridge, 0.0m away", text(debug, R.id.txtNearestPlace));
        assertEquals("This place would trigger", text(debug, R.id.txtPlaceToTrigger));
        assertEquals("Should show notification", text(debug, R.id.txtTriggeredToday));
    }

    private GoogleMap openMap(Intent intent) {
        mActivity = Robolectric.buildActivity(OnlineMapActivity.class, intent).setup().get();
        // A one-element array lets the anonymous callback hand out the map; it stays null if the
        // callback never runs.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) mActivity.findViewById(R.id.map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map callback is delivered through the main looper, so it must be idled before the
        // map is read.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private Menu menu() {
        // The toolbar's menu, where the activity's options are found.
        return ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the filter dialog and clicks one of its list items by position, passing the same
     * number as the item id.
     */
    private void chooseFilter(int item) {
        mActivity.findViewById(R.id.btn_map_filter).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = latestDialog();
        // The clicked view is null, since only the position and id are needed here.
        dialog.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        // Fails with a cast error if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Set<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Comparing sets ignores marker order but also hides duplicate titles, so two pins with
        // the same title count as one.
        return new HashSet<>(titles);
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
