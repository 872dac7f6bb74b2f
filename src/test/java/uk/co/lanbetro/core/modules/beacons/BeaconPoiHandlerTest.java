package uk.co.lanbetro.core.modules.beacons;

import android.app.Application;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.lanbetro.cmsstub.CmsServer;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.services.LocationService;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BeaconPoiHandlerTest {

    /**
     * Used both to register the beacon and to report the sighting, so the two match.
     */
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    private CmsServer mCms;

    @Before
    public void setUp() throws Exception {
        mCms = BeaconsFixture.start();
    }

    @After
    public void tearDown() throws Exception {
        BeaconsFixture.stop(mCms);
    }

    /**
     * On a Magnus instance a place's beacon id is "major minor" and MagnusUpdater registers it with
     * NBeaconManager; LocationService runs the AltBeacon stack. The beacon seen near checks the user
     * in at place1 and awards its badge, and the "poi" callback then rests for 1 min (5 min for that
     * beacon).
     */
    @Test
    public void placeBeaconChecksInAndAwardsTheBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered with the same id, "100 01", that the helper writes into place1's metadata.
        ServiceController<LocationService> service = sightBeaconOfPlace1RegisteredAs(new NBeacon("100 01", UUID, 100, 1, null));

        PageBundle place = (PageBundle) LanbeTroBundleManager.getBundle(app, "place1", "PageBundles", "place", PageBundle.class);
        CheckInManager checkIns = new CheckInManager(app);
        assertTrue(checkIns.visitedToday(place));
        assertTrue(checkIns.userHasBadgeForPlace(place));

        NBeaconDatabase db = new NBeaconDatabase(app);
        long now = System.currentTimeMillis();
        // 30 s on, the callback is still resting. 5 min 1 s on, it fires again, past the 5 min
        // rest for this beacon.
        assertTrue(db.matchingCallbacks(UUID, 100, 1, BeaconDistance.NEAR, new Date(now + 30_000)).isEmpty());
        assertFalse(db.matchingCallbacks(UUID, 100, 1, BeaconDistance.NEAR, new Date(now + 5 * 60_000 + 1_000)).isEmpty());
        service.destroy();
    }

    /** A beacon registered in lower case with no minor (any minor) still checks the user in when sighted. */
    @Test
    public void beaconWithoutMinorInLowerCaseChecksIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lower-case UUID and no minor. The sighting, upper case with minor 1, must still match.
        ServiceController<LocationService> service = sightBeaconOfPlace1RegisteredAs(new NBeacon("100", UUID.toLowerCase(), 100, null, null));

        PageBundle place = (PageBundle) LanbeTroBundleManager.getBundle(app, "place1", "PageBundles", "place", PageBundle.class);
        assertTrue(new CheckInManager(app).visitedToday(place));
        service.destroy();
    }

    /**
     * Gives place1 the beacon id "100 01", starts LocationService, registers the beacon as given
     * and lets the radio see UUID 100/1 near.
     */
    private ServiceController<LocationService> sightBeaconOfPlace1RegisteredAs(NBeacon registered) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // place1's English metadata, unpacked by BeaconsFixture.start before each test.
        File metadata = new File(StorageManager.INSTANCE.getDir(app), "PageBundles/place1/en/metadata.json");
        JSONObject place1 = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        Files.write(metadata.toPath(), place1.put("beacon", "100 01").toString().getBytes(StandardCharsets.UTF_8));

        // Only created, not started: creation is enough for the service to receive the sightings
        // below.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        new NBeaconManager(app).registerBeacon(registered);
        // Major 100, minor 1, at distance 1.0: the near sighting both tests expect.
        List<Beacon> seen = Collections.singletonList(new Beacon(Identifier.parse(UUID), Identifier.fromInt(100), Identifier.fromInt(1), 1.0));
        org.altbeacon.beacon.BeaconManager radio = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(app);
        // Entering the region comes before ranging, the order in which the radio reports them.
        radio.enterRegions(seen);
        radio.rangeBeacons(seen);
        return service;
    }
}
