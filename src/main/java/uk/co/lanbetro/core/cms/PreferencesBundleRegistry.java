/*
 * Persists bundle versions and the last content modification time in a private SharedPreferences
 * file. The version map is stored as one JSON string and the time as epoch milliseconds. Queries
 * see only what load brought in plus what was registered since, and changes reach storage only on
 * save. Version keys carry the current language, so each language's copy of a bundle is tracked
 * separately.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.helpers.AppUpdatedHelper;
import uk.co.lanbetro.core.localisation.Localiser;

/**
 * Concrete implementation of @see BundleRegistry, backed by Android's SharedPreferences.
 */
public class PreferencesBundleRegistry implements BundleRegistry
{
    private static final String BUNDLE_REGISTRY_PREFS = "BUNDLE_REGISTRY_PREFS";
    private static final String PREF_REGISTRY = "REGISTRY";
    private static final String PREF_LAST_UPDATED = "LAST_UPDATED";

    private final Context mContext;
    private Map<String, String> mRegistry;
    private Date mLastModifiedDate;

    public PreferencesBundleRegistry(Context context)
    {
        // Holding the application context instead of the caller's context keeps an activity from
        // being retained by this long-lived object.
        mContext = context.getApplicationContext();
        mRegistry = new HashMap<String, String>();
        // The epoch date applies only until load, which resets it to null unless a nonzero
        // timestamp was saved.
        mLastModifiedDate = new Date(0);
    }

    @Override
    public void load()
    {
        clear();
        SharedPreferences prefs = getPreferences();

        String jsonString = prefs.getString(PREF_REGISTRY, null);

        if (jsonString != null)
        {
            JSONObject json;
            try
            {
                json = new JSONObject(jsonString);

                Iterator<String> keys = json.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();
                    mRegistry.put(key, json.getString(key));
                }
            }
            catch (JSONException e)
            {
                // A malformed stored value leaves the map holding whatever was read before the
                // error, possibly nothing.
                e.printStackTrace();
            }
        }
        long lastUpdatedDateTimestamp = prefs.getLong(PREF_LAST_UPDATED, 0);
        if (lastUpdatedDateTimestamp != 0)
        {
            mLastModifiedDate = new Date(lastUpdatedDateTimestamp);
        }
    }

    @Override
    public void save()
    {
        SharedPreferences.Editor editor = getPreferences().edit();
        String registryJson = new JSONObject(mRegistry).toString();
        editor.putString(PREF_REGISTRY, registryJson);
        // A null date writes no timestamp, so a value saved earlier stays in the file and the next
        // load reads it back.
        if (mLastModifiedDate != null)
        {
            editor.putLong(PREF_LAST_UPDATED, mLastModifiedDate.getTime());
        }

        // apply commits in memory at once and writes to disk in the background.
        editor.apply();
    }

    private SharedPreferences getPreferences()
    {
        return mContext.getSharedPreferences(BUNDLE_REGISTRY_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void clear()
    {
        mRegistry.clear();
        mLastModifiedDate = null;
    }

    @Override
    public void registerBundle(String bundleId, String versionNumber)
    {
        mRegistry.put(keyForBundleId(bundleId), versionNumber);
    }

    @Override
    public boolean hasBundleChanged(String bundleId, String versionNumber)
    {
        String registryVersion = mRegistry.get(keyForBundleId(bundleId));

        if (registryVersion == null || !registryVersion.equals(versionNumber))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isBundleNew(String bundleId)
    {
        String registryVersion = mRegistry.get(keyForBundleId(bundleId));

        return registryVersion == null;
    }

    private String keyForBundleId(String bundleId)
    {
        // For example, bundle 42 with current language en gives key 42_en. After a language
        // change, the same bundle looks both new and changed.
        return String.format("%s_%s", bundleId, Localiser.INSTANCE.getCurrentLanguage());
    }

    @Override
    public void updateLastModifiedDate(Date lastModifiedDate)
    {
        mLastModifiedDate = lastModifiedDate;
    }

    @Override
    public boolean isUpdateRequired(Date lastModifiedDate)
    {
        AppUpdatedHelper helper = new AppUpdatedHelper(mContext);
        if (helper.isAppUpdated())
        {
            // After an app update the stored registry may be stale, so start afresh
            clear();
            save();
        }

        // Returns true after the app-update reset, when no date is held, or when the given date is
        // strictly later. An equal date means no update is needed.
        return mLastModifiedDate == null || lastModifiedDate.after(mLastModifiedDate);
    }

    @Override
    public boolean isFirstUpdateRequired() {
        return mLastModifiedDate == null;
    }
}
