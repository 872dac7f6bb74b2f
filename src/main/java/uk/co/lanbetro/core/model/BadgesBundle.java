/*
 * Loads the app's badge groups from a JSON array in the bundle's localized folder and keeps them
 * as BadgeGroup objects that callers can list or look up by id. Loading runs from the superclass
 * constructor, so the list is filled as soon as the object is built with a context. Parsing stops
 * at the first malformed entry, and isError stays true unless every entry parsed.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDMetaLoader;

/**
 * Class to encapsulate all info about badges.
 */
public class BadgesBundle extends LanbeTroBundle {
    public static final String TAG = "BadgesBundle";
    public static final String CONTAINER = "BadgeGroups";

    /**
     * The bundleId and containerName arguments are not passed on: the superclass always gets a
     * null id, the BadgeGroups container and load=true. The three-argument signature matches the
     * one LanbeTroBundleManager looks up by reflection.
     */
    public BadgesBundle(Context context, String bundleId, String containerName) {
        super(context, null, "BadgeGroups", true);
    }

    /**
     * Has no initializer, so the list that loadBundle assigns from inside the superclass
     * constructor is not overwritten when this class's field initializers run afterwards; it stays
     * null if loading never ran.
     */
    private ArrayList<BadgeGroup> mBadgeGroups;


    @Override
    public void loadBundle() {
        JSONArray badgesJSON, placesInGroupJSON;
        JSONObject badgeGroupJSON;

        mBadgeGroups = new ArrayList<>();

        // Read in the filesystem file defining the Badges
        try {
            badgesJSON = SDMetaLoader.loadArray(getLocalizedPathToBundle());
        } catch (Exception e) {
            Log.e(TAG, "Could not load badges bundle " + this.getBundleId());
            return;
        }

        // Parse each badge
        try {
            // Each entry needs placesInGroup, name and filename; order defaults to 0 and id to the
            // name. Groups parsed before a failing entry remain in the list.
            for (int i=0; i < badgesJSON.length(); i++) {
                badgeGroupJSON = badgesJSON.getJSONObject(i);
                int order = 0;
                if (badgeGroupJSON.has("order")) {
                    order = badgeGroupJSON.getInt("order");
                }

                // Get the places in group loop
                placesInGroupJSON = badgeGroupJSON.getJSONArray("placesInGroup");
                ArrayList<String> placesInGroup = new ArrayList<>();
                for (int j=0; j < placesInGroupJSON.length(); j++) {
                    placesInGroup.add(placesInGroupJSON.getString(j));
                }

                String badgeName = badgeGroupJSON.getString("name");
                String badgeGroupId = badgeName;
                if (badgeGroupJSON.has("id")) badgeGroupId = badgeGroupJSON.getString("id");

                BadgeGroup badgeGroup = new BadgeGroup(badgeGroupId, badgeName,
                        badgeGroupJSON.getString("filename"), placesInGroup, this);

                if (badgeGroupJSON.has("hideOnBadgeGroupsScreen")) {
                    badgeGroup.setHideOnBadgeGroupsScreen(badgeGroupJSON.getBoolean("hideOnBadgeGroupsScreen"));
                }

                badgeGroup.setOrder(order);
                mBadgeGroups.add(badgeGroup);
            }
            mError = false;
        } catch (Exception e) {

            Log.e(TAG, "Could not load badges", e);
        }

    }

    public List<BadgeGroup> getBadgeGroups() {
        return mBadgeGroups;
    }

    /**
     * Linear search that returns the first group whose id equals the argument, or null when none
     * does.
     */
    public BadgeGroup getBadgeGroupWithId(String badgeGroupId) {
        for (BadgeGroup g : mBadgeGroups) {
            if (g.getId().equals(badgeGroupId)) return g;
        }
        return null;
    }
}
