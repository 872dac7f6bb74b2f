/*
 * Holds one content page read from the JSON metadata in its localized folder, either a plain page
 * or a place with map coordinates, a trigger radius, pin names, badge and category lists and
 * content theme ids. Parsing runs in loadBundle, called from the superclass constructor when
 * loading is requested; a missing required field logs, leaves mError true and keeps whatever was
 * set before the failure. The distance methods measure from a Location to the place's coordinates
 * in metres and format the result as miles or kilometres according to the user's preference.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.SDMetaLoader;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Class to encapsulate an entire page
 */
public class PageBundle extends LanbeTroBundle {
    public static final String TAG = "PageBundle";
    public static final String CONTAINER = "PageBundles";

    public static final int PAGE_TYPE_PAGE = 0;
    public static final int PAGE_TYPE_PLACE = 1;
    public static final String TYPE_PAGE = "page";
    public static final String TYPE_PLACE = "place";
    public static final String UNKNOWN_LOCATION = "unknown";


    private int mType;
    private double mLatitude, mLongitude, mTriggerRadius;
    private String mTitle, mPinName, mDescription, mBeaconId, mSubtitle;
    private boolean mIncludeInDefaultMap;
    private boolean mHasBadge;
    private String mMediaLibraryPin;
    private boolean mPinOnly;
    private String [] mBadgeGroups;
    private String[] mCategories;

    /**
     * Because the superclass runs loadBundle first, the version passed here replaces any version
     * read from the file; the size is set only by this constructor.
     */
    public PageBundle(Context context, String bundleId, int version, long size, Boolean load) {
        super(context, bundleId, CONTAINER, load);
        mVersion = version;
        mFileSize = size;
    }

    /**
     * Matches the Context, String, String signature that LanbeTroBundleManager looks up by
     * reflection, and always loads.
     */
    public PageBundle(Context context, String bundleId, String containerName) {
        super(context, bundleId, containerName, true);
    }

    @Override
    public void loadBundle() {

        // Read in the JSONobject
        JSONObject page;
        try {
            page = SDMetaLoader.load(getLocalizedPathToBundle());
        } catch (Exception e) {
            Log.e(TAG, "Could not load page bundle " + this.getBundleId(), e);
            return;
        }

        // Deal with all the data in the page bundle
        try {
            // title, version and type are required; a missing one throws JSONException and the
            // outer catch returns with the bundle still in error.
            mTitle  = page.getString("title");
            mVersion = page.getInt("version");

            // Non-compulsory fields
            setOrder(page.has("order") ? page.getInt("order") : 0);
            setSection(page.has("section") ? page.getString("section") : null);
            setPinOnly(page.has("pinOnly") && page.getBoolean("pinOnly"));
            setSubtitle(page.has("subtitle") ? page.getString("subtitle") : null);

            if (page.getString("type").equals(TYPE_PLACE)) {
                mType = PAGE_TYPE_PLACE;
                mLatitude = page.getDouble("latitude");
                mLongitude = page.getDouble("longitude");
                mTriggerRadius = page.getDouble("triggerRadius");
                // latitude, longitude, triggerRadius, pinName and hasBadge are required for places
                // only; a pin name such as red-pin is stored as red_pin.
                mPinName = page.getString("pinName");

                // Pin names use underscores in place of hyphens
                if(mPinName != null)
                    mPinName = mPinName.replace("-", "_");

                // Enforce a minimum trigger radius for places
                if (mTriggerRadius < Theme.getInstance().getInt("modules.location_alerts.min_trigger_radius")) {
                    // With a theme minimum of 50 and a file radius of 20, the radius becomes 50;
                    // larger radii are kept as read.
                    mTriggerRadius = Theme.getInstance().getInt("modules.location_alerts.min_trigger_radius");
                }
                mHasBadge = page.getBoolean("hasBadge");
                mBeaconId = page.has("beacon") ? page.getString("beacon") : null;
                // If onMap is present true/false. If onMap is not present assume true.
                mIncludeInDefaultMap = !page.has("onMap") || page.getBoolean("onMap");
                mMediaLibraryPin = page.has("mediaLibraryPinName") ?
                        page.getString("mediaLibraryPinName") : null;
                try {
                    // categories and badgeGroups are optional: a missing or malformed array leaves
                    // the field null instead of failing the page.
                    mCategories = JSONArrayToStringArray(page.getJSONArray("categories"));
                } catch(JSONException e) {
                    mCategories = null;
                }

                try {
                    mBadgeGroups = JSONArrayToStringArray(page.getJSONArray("badgeGroups"));
                } catch (JSONException e) {
                    mBadgeGroups = null;
                }

                try {
                    // The tour array supplies the content theme ids used for filtering; without it
                    // the list is set empty, so the place shows under every theme. Plain pages
                    // keep the empty list from the superclass.
                    String themes[] = JSONArrayToStringArray(page.getJSONArray("tour"));
                    ArrayList<String> themeList = new ArrayList<>();
                    Collections.addAll(themeList, themes);
                    setApplicableContentThemeIds(themeList);
                } catch (JSONException e) {
                    setApplicableContentThemeIds(new ArrayList<String>());
                }
            } else {
                mType = PAGE_TYPE_PAGE;
            }
        } catch (JSONException je) {
            Log.e(TAG, "Error loading page bundle" + this.getBundleId());
            return;
        }

        // Reached only after every required field has parsed.
        mError = false;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public double getDistance(Location location) {
        return getDistanceFrom(location);
    }

    /**
     * A null location falls back to BaseApplication.getLastLoc(); if that is also null the result
     * is the unknown marker.
     */
    public String getDistanceString(Context context, Location location) {
        if(location == null) {
            location = BaseApplication.getLastLoc();
        }

        return getDistanceFromString(context, location);
    }

    /**
     * Returns -1 for a null location, otherwise the first result of Location.distanceBetween,
     * which is the distance in metres.
     */
    public double getDistanceFrom(Location location) {
        if (location == null) {
            return -1;
        }

        float[] results = new float[3];
        Location.distanceBetween(location.getLatitude(),location.getLongitude(), mLatitude, mLongitude, results);
        return results[0];
    }

    /**
     * The -1 for a null location is divided as well, giving -0.001 here and about -0.00062 from
     * the miles method.
     */
    public double getDistanceFromKilometers(Location location) {
        return getDistanceFrom(location) / 1000;
    }

    public double getDistanceFromMiles(Location location) {
        return getDistanceFrom(location) / 1609.344;
    }

    public String getDistanceFromString(Context context, Location location) {
        if (location == null) {
            return UNKNOWN_LOCATION;
        }

        // Reads the unit preference under a key looked up through Localiser, defaulting to miles;
        // any stored value other than miles gives kilometres.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String units = preferences.getString(Localiser.INSTANCE.stringForIdentifier("pref_distance_units"), "miles");

        if (units.equals("miles")) {
            // The #.## pattern keeps up to two decimals and drops trailing zeros: 2414 m is 2414 /
            // 1609.344 = 1.49999, shown as 1.5 miles, or 2.41 km in the other branch.
            return new DecimalFormat("#.##").format(getDistanceFromMiles(location)) + " miles";
        } else {
            return new DecimalFormat("#.##").format(getDistanceFromKilometers(location)) + " km";
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isPage() {
        return mType == PAGE_TYPE_PAGE;
    }

    public boolean isPlace() {
        return mType == PAGE_TYPE_PLACE;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Builds a new LatLng from the stored coordinates on each call.
     */
    public LatLng getLatLonPoint() {
        return new LatLng(mLatitude, mLongitude);
    }

    /**
     * When set by loadBundle for a place this is never below the theme minimum; setTriggerRadius
     * does not apply that minimum.
     */
    public double getTriggerRadius() {
        return mTriggerRadius;
    }

    public void setTriggerRadius(double triggerRadius) {
        mTriggerRadius = triggerRadius;
    }

    public String getPinName() {
        return mPinName;
    }

    public void setPinName(String pinName) {
        mPinName = pinName;
    }

    public boolean hasBadge() {
        return mHasBadge;
    }

    public void setHasBadge(boolean hasBadge) {
        mHasBadge = hasBadge;
    }

    /**
     * Null when the page lacks a readable badgeGroups array, and for plain pages, which never set
     * it.
     */
    public String[] getBadgeGroups() {
        return mBadgeGroups;
    }

    public void setBadgeGroups(String[] badgeGroups) {
        mBadgeGroups = badgeGroups;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getBeaconId() {
        return mBeaconId;
    }

    public void setBeaconId(String beaconId) {
        mBeaconId = beaconId;
    }

    /**
     * True when onMap is absent, so only an explicit false excludes a place; stays false for plain
     * pages, which never set it.
     */
    public boolean isIncludeInDefaultMap() {
        return mIncludeInDefaultMap;
    }

    public void setIncludeInDefaultMap(boolean includeInDefaultMap) {
        mIncludeInDefaultMap = includeInDefaultMap;
    }

    public boolean isPinOnly() {
        return mPinOnly;
    }

    public void setPinOnly(boolean pinOnly) {
        mPinOnly = pinOnly;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getMediaLibraryPin() {
        return mMediaLibraryPin;
    }

    public void setMediaLibraryPin(String mediaLibraryPin) {
        mMediaLibraryPin = mediaLibraryPin;
    }
}
