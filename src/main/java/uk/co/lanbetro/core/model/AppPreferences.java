package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * App-wide user state kept in SharedPreferences.
 */
public class AppPreferences {

    private static final String PREFS = "AppPreferences";
    private static final String PREF_LAST_UPDATED_ON_SERVER = "LastUpdatedOnServer";
    private static final String PREF_SHOWN_BADGES_INTRO = "ShownBadgesIntro";
    private static final String PREF_PARTIAL_SYNC_SECTIONS = "PartialSyncSections";
    private static final String PREF_LOCATION_DENIED_ALERT_SHOWN = "LocationDeniedAlertShown";

    /**
     * The file is private to the app and separate from the CheckIns preferences.
     */
    private final SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The server's last-updated date of the content last downloaded; the epoch when nothing
     * has been downloaded yet, so any server date is newer.
     */
    public Date getLastUpdatedOnServer() {
        // 0L, the epoch, is the default, so a first download always counts as newer.
        return new Date(mPreferences.getLong(PREF_LAST_UPDATED_ON_SERVER, 0L));
    }

    public void setLastUpdatedOnServer(Date date) {
        // date must not be null. It is stored as milliseconds since the epoch.
        mPreferences.edit().putLong(PREF_LAST_UPDATED_ON_SERVER, date.getTime()).apply();
    }

    public boolean getShownBadgesIntro() {
        return mPreferences.getBoolean(PREF_SHOWN_BADGES_INTRO, false);
    }

    public void setShownBadgesIntro(boolean shown) {
        mPreferences.edit().putBoolean(PREF_SHOWN_BADGES_INTRO, shown).apply();
    }

    /**
     * The section ids the user chose to download in partial sync; empty until chosen. The set
     * returned is a copy.
     */
    public Set<String> getPartialSyncSections() {
        // The copy matters because the set from getStringSet must not be changed in place.
        return new HashSet<>(mPreferences.getStringSet(PREF_PARTIAL_SYNC_SECTIONS, new HashSet<String>()));
    }

    public void setPartialSyncSections(Set<String> sections) {
        // The set is stored as a copy, so later changes by the caller are not saved.
        mPreferences.edit().putStringSet(PREF_PARTIAL_SYNC_SECTIONS, new HashSet<>(sections)).apply();
    }

    public boolean isLocationDeniedAlertShown() {
        return mPreferences.getBoolean(PREF_LOCATION_DENIED_ALERT_SHOWN, false);
    }

    public void setLocationDeniedAlertShown(boolean shown) {
        mPreferences.edit().putBoolean(PREF_LOCATION_DENIED_ALERT_SHOWN, shown).apply();
    }
}
