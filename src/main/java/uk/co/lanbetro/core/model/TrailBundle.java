/*
 * Loads a trail's metadata JSON from its localized bundle folder into fields, then reads route
 * geometry from a trail.gpx or trail.kml file in the bundle, checking for GPX first. loadBundle
 * fills the title, timing, coordinates, pin names, badge groups, waypoint-to-place links, defined
 * waypoints and tour ids, and sets mError to false only when the whole read succeeds. The track
 * and waypoint getters parse the GPX or KML file on first use and keep the parsed result for later
 * calls. The bounding box, waypoint titles, descriptions and HTML route description all go through
 * getWayPoints, so waypoints defined in the metadata take precedence over those in the file.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.SDMetaLoader;
import uk.co.lanbetro.core.cms.KmlParser;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.utils.HtmlPage;

@SuppressWarnings("UnusedDeclaration")
public class TrailBundle extends LanbeTroBundle {
    
    public static final String CONTAINER = "Trails";
	
	public static final String TAG = "TrailBundle";
	
	private String mTitle;
	private String mDistance;
	private String mTimeTaken;
	private String mDescription;
	private String mSummary;
	
	/**
	 * Maps a waypoint index to a place bundle id. It stays null when the metadata has no
	 * waypointPlaceMap, and every lookup helper below treats null as "no links".
	 */
	private Map<Integer, String> mWaypointPlaceMap;
	
	private double mLatitude;
	private double mLongitude;
	private String mPin;
	/**
	 * loadBundle sets this to true when the metadata has no "onMap" key.
	 */
	private boolean mIncludeInDefaultMap;

	/**
	 * When non-empty, these replace the GPX or KML waypoints in getWayPoints.
	 */
	private List<DefinedWaypoint> mDefinedWaypoints;

    private String[] mBadgeGroups;
    private String mSection;
	private String mMediaLibraryTrailStartPinName;
	private String mMediaLibraryWaypointPinName;

	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setDistance(String distance) {
		mDistance = distance;
	}
	
	public void setTimeTaken(String timeTaken) {
		mTimeTaken = timeTaken;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}
	
	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
	
	public void setPin(String pin) {
		mPin = pin;
	}
	
	public void setIncludeInDefaultMap(boolean includeInDefaultMap) {
		mIncludeInDefaultMap = includeInDefaultMap;
	}

	public void setWaypointPlaceMap(Map<Integer, String> waypointPlaceMap) {
		mWaypointPlaceMap = waypointPlaceMap;
	}

	public Map<Integer, String> getWaypointPlaceMap() {
		return mWaypointPlaceMap;
	}

	/**
	 * The caller supplies version and size here, but loadBundle later overwrites mVersion with the
	 * metadata's "version".
	 */
	public TrailBundle(Context context, String identifier, int version, long size) {
		super(context, identifier, CONTAINER, true);
		mVersion = version;
		mFileSize = size;
	}
	
	public TrailBundle(Context context, String identifier, String containerName) {
		super(context, identifier, containerName, true);
	}

	@Override
	public void loadBundle() {
		JSONObject meta;
		try {
			// Any failure to read the metadata is logged and the method returns without touching
			// mError.
			meta = SDMetaLoader.load(getLocalizedPathToBundle());
		} catch (Exception e) {
			Log.e(TAG, "Could not load walking route bundle " + getBundleId());
			return;
		}
		try {
			// The title is required: getString throws JSONException when it is missing, so the
			// outer catch logs and returns before mError is cleared, and any fields already
			// assigned keep their values.
			mTitle = meta.getString("title");
			mIncludeInDefaultMap = meta.has("onMap") ? meta.getBoolean("onMap") : true;
            setOrder(meta.has("order") ? meta.getInt("order") : 0);
            setSection(meta.has("section") ? meta.getString("section") : null);

			if (meta.has("distance")) {
				mDistance = meta.getString("distance");
			}
			if (meta.has("time")) {
				mTimeTaken = meta.getString("time");
			}
			// The version is also required and aborts the load the same way when it is absent.
			mVersion = meta.getInt("version");

			if (meta.has("description")) {
				mDescription = meta.getString("description");
			}

			if (meta.has("summary")) {
				mSummary = meta.getString("summary");
			}
			
			if (meta.has("latitude") && meta.has("longitude")) {
				mLatitude = meta.getDouble("latitude");
				mLongitude = meta.getDouble("longitude");
			}

			if (meta.has("pin")) {
				mPin = meta.getString("pin");
			}

			mMediaLibraryWaypointPinName = meta.has("mediaLibraryWaypointPinName") ? meta.getString("mediaLibraryWaypointPinName") : null;
			mMediaLibraryTrailStartPinName = meta.has("mediaLibraryTrailStartPinName") ? meta.getString("mediaLibraryTrailStartPinName") : null;
            // A missing or non-array "badgeGroups" is caught here and becomes null without failing
            // the load.
            try {
                mBadgeGroups = JSONArrayToStringArray(meta.getJSONArray("badgeGroups"));
            } catch (JSONException e) {
                mBadgeGroups = null;
            }
			
			// Keys are waypoint indices written as decimal strings, so {"2": "abc"} links waypoint
			// 2 to place "abc".
			if (meta.has("waypointPlaceMap")) {
				mWaypointPlaceMap = new HashMap<Integer, String>();
				JSONObject waypointPlaceMap = meta.getJSONObject("waypointPlaceMap");
				Iterator iterator = waypointPlaceMap.keys();
				//noinspection WhileLoopReplaceableByForEach
				while (iterator.hasNext()) {
					String key = (String)iterator.next();
					String value = waypointPlaceMap.getString(key);
					mWaypointPlaceMap.put(Integer.valueOf(key), value);
				}
			}
			
			if (meta.has("definedWaypoints")) {
				mDefinedWaypoints = new ArrayList<DefinedWaypoint>();
				JSONArray definedWaypoints = meta.getJSONArray("definedWaypoints");
				// Each entry must have name, summary, latitude and longitude; one missing key
				// throws and aborts the whole load.
				for (int idx = 0; idx < definedWaypoints.length(); idx++) {
					JSONObject wp = definedWaypoints.getJSONObject(idx);
					String title = wp.getString("name");
					String desc = wp.getString("summary");
					double lat = wp.getDouble("latitude");
					double lng = wp.getDouble("longitude");
					
					DefinedWaypoint definedWaypoint = new DefinedWaypoint(title, desc, lat, lng);
					mDefinedWaypoints.add(definedWaypoint);
				}
			}

            // The "tour" array becomes the content theme ids; when it is missing, an empty list is
            // set so the theme ids are never left unset by this load.
            try {
                String[] tourIds = JSONArrayToStringArray(meta.getJSONArray("tour"));
                ArrayList<String> tourIdsList = new ArrayList<String>();
                Collections.addAll(tourIdsList, tourIds);
                setApplicableContentThemeIds(tourIdsList);
            } catch (JSONException e) {
                setApplicableContentThemeIds(new ArrayList<String>());
            }
		} catch (JSONException e) {
			Log.e(TAG, "Error loading walking route bundle " + getBundleId(), e);
			return;
		}
		
		// Reached only when every required key was parsed.
		mError = false;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public String getDistance() {
		return mDistance;
	}
	
	public String getTimeTaken() {
		return mTimeTaken;
	}
	
	public String getDescription() {
		return mDescription;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
	
	public List<DefinedWaypoint> getDefinedWaypoints() {
		return mDefinedWaypoints;
	}
	
	public void setDefinedWaypoints(List<DefinedWaypoint> definedWaypoints) {
		mDefinedWaypoints = definedWaypoints;
	}

	/**
	 * A location of (0, 0) counts as unavailable, which is also the default when the metadata
	 * lacks either coordinate.
	 */
	public boolean isLocationAvailable() {
		return !(mLatitude == 0 && mLongitude == 0);
	}

	public String getPin() {
		return mPin;
	}

	public boolean isIncludeInDefaultMap() {
		return mIncludeInDefaultMap;
	}

	@Override
	public File getBadgePath() {
		File icon = new File(getLocalizedPathToBundle(), "icon@2x.png");
		if (icon.exists() == false) {
			icon = new File(getLocalizedPathToBundle(), "icon.png");
		}
		if (icon.exists() == false) {
			icon = new File(getPathToBundleContent(), "icon@2x.png");
		}
		return icon;
	}
	
	private File getGPXPath() {
		return new File(getLocalizedPathToBundle(), "trail.gpx");
	}
	
	public boolean isGPX() {
		return getGPXPath().exists();
	}
	
	public String getPlaceIdForWaypoint(int idx) {
		if (mWaypointPlaceMap == null) {
			return null;
		}
		return mWaypointPlaceMap.get(idx);
	}
	
	/**
	 * Builds a dense array indexed by waypoint number up to the highest key, filling gaps with "".
	 * For keys {0: "a", 2: "c"} the result is ["a", "", "c"]. An empty map gives [""], because
	 * highestIdx starts at 0.
	 */
	public String[] getPlaceIdsWithLinkedWaypoints() {
		if (mWaypointPlaceMap == null) {
			return new String[]{};
		}
		int highestIdx = 0;
		for (int idx : mWaypointPlaceMap.keySet()) {
			highestIdx = Math.max(highestIdx, idx);
		}
		String[] placeIds = new String[highestIdx + 1];
		for (int idx = 0; idx < placeIds.length; idx++) {
			String placeId = mWaypointPlaceMap.get(idx);
			if (placeId == null) {
				placeIds[idx] = "";
			} else {
				placeIds[idx] = placeId;
			}
		}
		return placeIds;
	}
	
	/**
	 * A linear scan over the keys that returns the first index whose place id matches, in HashMap
	 * iteration order. It returns -1 when there is no map or no match.
	 */
	public int getWaypointIndexForLinkedPlace(PageBundle place) {
		if (mWaypointPlaceMap == null) {
			return -1;
		}
		for (int idx : mWaypointPlaceMap.keySet()) {
			if (mWaypointPlaceMap.get(idx).equals(place.getBundleId())) {
				return idx;
			}
		}
		return -1;
	}
	
	/**
	 * Prefers the localized folder, then the bundle content. The returned file may not exist, so
	 * callers check it with isKML.
	 */
	public File getKMLFile() {
		File file = new File(getLocalizedPathToBundle(), "trail.kml");
		if (file.exists() == false) {
			file = new File(getPathToBundleContent(), "trail.kml");
		}
		return file;
	}
	
	public boolean isKML() {
		return getKMLFile().exists();
	}
	
	public boolean doesGPXExist() {
		return getGPXPath().exists();
	}
	
	private GPX cachedGpx;
	
	/**
	 * Only successful parses are stored, so a missing or unreadable file is retried on every call.
	 */
	private GPX getCachedGpx() {
		if (cachedGpx != null) {
			return cachedGpx;
		}
		if (doesGPXExist() == false) {
			return null;
		}
		GPXParser parser = new GPXParser();
		FileInputStream fis;
		try {
			fis = new FileInputStream(getGPXPath());
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Thought GPX file existed, but seems it doesn't", e);
			return null;
		}
		GPX gpx;
		try {
			gpx = parser.parseGPX(fis);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "Error reading GPX file", e);
			return null;
		} catch (SAXException e) {
			Log.e(TAG, "Error reading GPX file", e);
			return null;
		} catch (IOException e) {
			Log.e(TAG, "Error reading GPX file", e);
			return null;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		cachedGpx = gpx;
		return gpx;
	}
	
	private KmlParser mCachedKml;
	
	/**
	 * The parser is stored after readFile, and its lists are reused by both getTrackPoints and
	 * getWayPoints.
	 */
	private KmlParser getCachedKml() {
		if (mCachedKml != null) {
			return mCachedKml;
		}
		if (isKML() == false) {
			return null;
		}
		KmlParser parser = new KmlParser();
		parser.readFile(getKMLFile());
		mCachedKml = parser;
		return parser;
	}
	
	/**
	 * GPX is checked before KML. From the GPX, only the first track in the HashSet's iteration
	 * order is used. When neither file exists, an empty list is returned.
	 */
	public List<Waypoint> getTrackPoints() {
		List<Waypoint> trackPoints = new ArrayList<Waypoint>();
		if (isGPX()) {
			GPX gpx = getCachedGpx();
			if (gpx != null) {
				HashSet<Track> tracks = gpx.getTracks();
				if (tracks != null) {
					for (Track track : tracks) {
						trackPoints = track.getTrackPoints();
						break;
					}
				}
			}
		} else if (isKML()) {
			KmlParser kmlParser = this.getCachedKml();
			if (kmlParser != null) {
				trackPoints = kmlParser.getTrackpoints();
			}
		}
		
		return trackPoints;
	}
	
	public List<Waypoint> getWayPoints() {
		// Defined waypoints are converted into a new list on every call, so the file is never
		// consulted while any are defined.
		if (mDefinedWaypoints != null && mDefinedWaypoints.size() > 0) {
			List<Waypoint> gpxWaypoints = new ArrayList<Waypoint>();
			for (DefinedWaypoint wp : mDefinedWaypoints) {
				gpxWaypoints.add(wp.toGPXWaypoint());
			}
			return gpxWaypoints;
		}

		List<Waypoint> wayPoints = new ArrayList<Waypoint>();
		if (isGPX()) {
			GPX gpx = getCachedGpx();
			if (gpx != null) {
				HashSet<Route> routes = gpx.getRoutes();
				if (routes != null) {
					// As with tracks, only the first route in iteration order supplies the
					// waypoints.
					for (Route route : routes) {
						wayPoints = route.getRoutePoints();
						break;
					}
				}
			}
		} else if (isKML()) {
			KmlParser kmlParser = getCachedKml();
			if (kmlParser != null) {
				wayPoints = kmlParser.getWaypoints();
			}
		}
		
		return wayPoints;
	}
	
	/**
	 * Fills bounds as [minLat, minLng, maxLat, maxLng], so the array needs at least four slots.
	 * The first waypoint overwrites whatever the array held. For example, (51, -1) then (52, -2)
	 * gives [51, -2, 52, -1]. If the first waypoint lacks coordinates, later points are compared
	 * against the caller's initial values. An empty list leaves bounds unchanged.
	 */
	public void getBoundingBoxForRoute(double[] bounds) {
		List<Waypoint> wayPoints = this.getWayPoints();
		if (wayPoints == null) {
			return;
		}
		for (Waypoint w : wayPoints) {
			if (w.getLatitude() != null && w.getLongitude() != null) {
				if (w == wayPoints.get(0) || w.getLatitude() < bounds[0]) {
					bounds[0] = w.getLatitude();
				}
				if (w == wayPoints.get(0) || w.getLongitude() < bounds[1]) {
					bounds[1] = w.getLongitude();
				}
				if (w == wayPoints.get(0) || w.getLatitude() > bounds[2]) {
					bounds[2] = w.getLatitude();
				}
				if (w == wayPoints.get(0) || w.getLongitude() > bounds[3]) {
					bounds[3] = w.getLongitude();
				}
			}
		}
	}
	
	/**
	 * An index at or past the list size yields "" rather than throwing.
	 */
	public String getWaypointDescription(int idx) {
		List<Waypoint> wayPoints = this.getWayPoints();
		if (idx >= wayPoints.size()) {
			return "";
		}
		else {
			return wayPoints.get(idx).getDescription();
		}
	}
	
	public String getWaypointTitle(int idx) {
		List<Waypoint> wayPoints = getWayPoints();
		if (idx >= wayPoints.size()) {
			return "";
		}
		else {
			// Numbering is one-based, so index 0 named "Gate" becomes "1. Gate".
			return String.format("%d. %s", idx + 1, wayPoints.get(idx).getName());
		}
	}

	/**
	 * Distance and time are inserted into localized format strings and added only when set. The
	 * description is added as raw HTML. Each waypoint then becomes an ordered-list item with a
	 * bold name and its description, or nothing when the description is null.
	 */
	public String getRouteDescription() {
		HtmlPage page = new HtmlPage();
		if (getDistance() != null) {
			page.addParagraph(String.format(Localiser.INSTANCE.stringForIdentifier("RouteDescriptionDistance"), getDistance()));
		}
		if (getTimeTaken() != null) {
			page.addParagraph(String.format(Localiser.INSTANCE.stringForIdentifier("RouteDescriptionTime"), getTimeTaken()));
		}
		if (getDescription() != null) {
			page.addHtml(getDescription());
		}
		page.addHorizontalLine();
		page.startOrderedList();
		for (Waypoint w : this.getWayPoints()) {
			page.addListItem(String.format("<b>%s</b><br />%s", w.getName(), w.getDescription() != null ? w.getDescription() : ""));
		}
		page.endOrderedList();
		return page.page();
	}

    @Override
    public String getSection() {
        return mSection;
    }

    @Override
    public void setSection(String section) {
        mSection = section;
    }

    public String[] getBadgeGroups() {
        return mBadgeGroups;
    }

    public void setBadgeGroups(String[] badgeGroups) {
        mBadgeGroups = badgeGroups;
    }

	public String getSummary() {
		return mSummary;
	}

	public void setSummary(String summary) {
		mSummary = summary;
	}

	public void setMediaLibraryWaypointPinName(String pinName) {
		mMediaLibraryWaypointPinName = pinName;
	}

	public String getMediaLibraryWaypointPinName() {
		return mMediaLibraryWaypointPinName;
	}

	public String getMediaLibraryTrailStartPinName() {
		return mMediaLibraryTrailStartPinName;
	}

	public void setMediaLibraryTrailStartPinName(String mediaLibraryTrailStartPinName) {
		mMediaLibraryTrailStartPinName = mediaLibraryTrailStartPinName;
	}
}
