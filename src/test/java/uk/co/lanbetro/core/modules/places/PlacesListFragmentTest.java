/*
 * Exercises PlacesListActivity on the bundled places. In the first test, a GPS fix at the Palace
 * Gate makes the list open in distance order. Toolbar actions then switch it to name order and
 * route order, the section filter narrows it to one section, and tapping a row opens
 * PlaceActivity. The second test rewrites the theme's places sort_by to distance only and checks
 * that, with no location, the list still opens with every place. rows renders each adapter
 * position through getView to read its texts, so the checks follow the adapter rather than the
 * views on screen.
 */
package uk.co.lanbetro.core.modules.places;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlacesListFragmentTest {

    /**
     * Set in setUp from the Robolectric application and shared by both tests.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bundled content is unpacked before each test, so the four places are on storage.
        new Unzipper().unzip(mApp, R.raw.bundled);
    }

    /** The titles of the list's rows, each with its distance text when asked. */
    public static List<String> rows(ListView list, boolean withDistance) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.item_name)).getText().toString();
            if (withDistance) {
                text += " " + ((TextView) row.findViewById(R.id.item_distance)).getText();
            }
            rows.add(text);
        }
        return rows;
    }

    @Test
    public void listsPlacesByDistanceThenSortsAndFilters() {
        // The user stands at the Palace Gate (place1); the fix comes through the LocationManager.
        ShadowApplication shadowApp = Shadow.extract(mApp);
        // Fine-location permission is granted before the activity is built, so the fragment is
        // allowed to read the fix below.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.50140);
        here.setLongitude(-0.14190);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locationManager = Shadow.extract(mApp.getSystemService(Context.LOCATION_SERVICE));
        // The fix is supplied as the GPS provider's last known location, not delivered as a
        // location update.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The intent passes two badges, "heritage" and "nature", through
        // PlacesListFragment.EXTRA_BADGES.
        Intent intent = new Intent(mApp, PlacesListActivity.class)
                .putStringArrayListExtra(PlacesListFragment.EXTRA_BADGES, new ArrayList<>(Arrays.asList("heritage", "nature")));
        PlacesListActivity activity = Robolectric.buildActivity(PlacesListActivity.class, intent).setup().get();
        // Idling lets work posted during setup run before the rows are read.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.elementList);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // First order in modules.places.sort_by is distance: 0 m, then about 1.0, 1.2 and 1.7 km.
        List<String> byDistance = rows(list, true);
        assertEquals(Arrays.asList("Palace Gate", "Old Bridge", "Clock Tower", "Park Lake"), rows(list, false));
        // The distance text is checked only by its prefix and its " away" suffix, so the exact
        // number format is not fixed by this test.
        assertTrue(byDistance.toString(), byDistance.get(1).startsWith("Old Bridge ") && byDistance.get(1).endsWith(" away"));

        // Each tap on the sort button moves to the next order: name, then route.
        toolbar.getMenu().performIdentifierAction(R.id.action_sort_abc, 0);
        // Name order is alphabetical: Clock, Old, Palace, Park.
        assertEquals(Arrays.asList("Clock Tower", "Old Bridge", "Palace Gate", "Park Lake"), rows(list, false));
        toolbar.getMenu().performIdentifierAction(R.id.action_sort_route, 0);
        // Route order differs from name order: Palace Gate moves ahead of Old Bridge.
        assertEquals(Arrays.asList("Clock Tower", "Palace Gate", "Old Bridge", "Park Lake"), rows(list, false));

        // The section filter narrows the list to the chosen section.
        toolbar.getMenu().performIdentifierAction(R.id.action_section_filter, 0);
        ShadowAlertDialog filter = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        // Choosing the second entry of the filter dialog leaves only Park Lake and changes the
        // activity title to "Nature".
        filter.clickOnItem(1);
        assertEquals(Arrays.asList("Park Lake"), rows(list, false));
        assertEquals("Nature", activity.getTitle().toString());

        // Tapping a place opens it.
        list.performItemClick(null, 0, 0);
        Intent next = shadowApp.getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("place3", next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
    }

    /** With distance the only order and no location yet, the list still opens with every place. */
    @Test
    public void distanceOnlyOrderWithoutALocation() throws Exception {
        // The unmodified JSON is kept so that finally can restore it. Theme is a process-wide
        // singleton that other tests read.
        String appJson = AssetReader.readFileAsString(mApp, "app.json");
        JSONObject json = new JSONObject(appJson);
        // Replaces sort_by with the one-element array ["dist"], so no other order is available.
        json.getJSONObject("modules").getJSONObject("places").put("sort_by", new JSONArray().put("dist"));
        Theme.getInstance().configureFromString(json.toString());
        try {
            PlacesListActivity activity = Robolectric.buildActivity(PlacesListActivity.class).setup().get();
            // No location is set in this test, yet the adapter must still hold all four bundled
            // places.
            assertEquals(4, ((ListView) activity.findViewById(R.id.elementList)).getAdapter().getCount());
        } finally {
            Theme.getInstance().configureFromString(appJson);
        }
    }
}
