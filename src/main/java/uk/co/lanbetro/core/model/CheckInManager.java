package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import uk.co.lanbetro.core.activities.classes.BadgeGroup;

/**
 * Records the user's visits to places and the badges earned, keyed by place bundle id and badge
 * group id. A place counts one check-in per day it is visited.
 */
public class CheckInManager {

    /**
     * Every key below is suffixed with a place bundle id or a badge group id.
     */
    private static final String PREFS = "CheckIns";
    private static final String PREF_CHECK_IN_DAYS = "CheckInDays_";
    private static final String PREF_LAST_VISIT = "LastVisit_";
    private static final String PREF_PLACE_BADGE = "PlaceBadge_";
    private static final String PREF_BADGE_GROUP_BADGE = "BadgeGroupBadge_";

    private final SharedPreferences mPreferences;

    public CheckInManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Check-ins

    /**
     * Records a visit to the place now. Visiting again on the same day adds no check-in.
     */
    public void checkInToday(PageBundle place) {
        // The stored set is copied, because changing it in place must not be done and may not be
        // saved.
        Set<String> days = new HashSet<>(checkInDays(place));
        // Days are "yyyy-MM-dd" strings. A second visit on the same day adds an equal string, so
        // the set and the check-in count stay the same.
        days.add(today());
        // Both keys go in one edit, so the day and the visit time are written together.
        mPreferences.edit()
                .putStringSet(PREF_CHECK_IN_DAYS + place.getBundleId(), days)
                .putLong(PREF_LAST_VISIT + place.getBundleId(), System.currentTimeMillis())
                .apply();
    }

    public boolean visitedToday(PageBundle place) {
        return checkInDays(place).contains(today());
    }

    /**
     * Milliseconds since the last visit to the place, or -1 if it has never been visited.
     */
    public long timeSinceLastVisit(PageBundle place) {
        long lastVisit = mPreferences.getLong(PREF_LAST_VISIT + place.getBundleId(), 0L);
        // 0L, the default, stands for never visited.
        if (lastVisit == 0L) {
            return -1;
        }
        return System.currentTimeMillis() - lastVisit;
    }

    /**
     * The number of days the place has been visited on.
     */
    public int numberOfCheckIns(PageBundle place) {
        return checkInDays(place).size();
    }

    // Place badges

    public boolean userHasBadgeForPlace(PageBundle place) {
        return mPreferences.getBoolean(PREF_PLACE_BADGE + place.getBundleId(), false);
    }

    public void awardUserBadgeForPlace(PageBundle place) {
        mPreferences.edit().putBoolean(PREF_PLACE_BADGE + place.getBundleId(), true).apply();
    }

    // Badge group badges

    public boolean userHasBadgeForBadgeGroup(BadgeGroup badgeGroup) {
        return mPreferences.getBoolean(PREF_BADGE_GROUP_BADGE + badgeGroup.getId(), false);
    }

    public void awardUserBadgeForBadgeGroup(BadgeGroup badgeGroup) {
        mPreferences.edit().putBoolean(PREF_BADGE_GROUP_BADGE + badgeGroup.getId(), true).apply();
    }

    /**
     * True when the group has places and the user holds the badge of every one of them.
     */
    public boolean userHasAllBadgesInBadgeGroup(BadgeGroup badgeGroup) {
        List<PageBundle> places = badgeGroup.getPlaces();
        // An empty group returns false; otherwise 0 badges == 0 places would count it as complete.
        return !places.isEmpty() && numberOfBadgesUserHasInBadgeGroup(badgeGroup) == places.size();
    }

    public int numberOfBadgesUserHasInBadgeGroup(BadgeGroup badgeGroup) {
        int count = 0;
        for (PageBundle place : badgeGroup.getPlaces()) {
            // Only place badges are counted, not the group's own badge.
            if (userHasBadgeForPlace(place)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes back the badges of the group's places and of the group itself, and clears those
     * places' check-ins, so the group starts again from nothing.
     */
    public void resetAllUserBadgesInBadgeGroup(BadgeGroup badgeGroup) {
        // All removals go in one editor and one apply, so they are written together.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (PageBundle place : badgeGroup.getPlaces()) {
            editor.remove(PREF_PLACE_BADGE + place.getBundleId())
                    .remove(PREF_CHECK_IN_DAYS + place.getBundleId())
                    .remove(PREF_LAST_VISIT + place.getBundleId());
        }
        editor.remove(PREF_BADGE_GROUP_BADGE + badgeGroup.getId());
        editor.apply();
    }

    private Set<String> checkInDays(PageBundle place) {
        // The default empty set is returned when the place has never been visited.
        return mPreferences.getStringSet(PREF_CHECK_IN_DAYS + place.getBundleId(), new HashSet<String>());
    }

    private String today() {
        // The day follows the device's default time zone, so midnight in that zone starts a new
        // check-in day. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
