package uk.co.lanbetro.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import trikita.log.Log;

import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Class to handle all processing of bundle objects.
 * Caches bundle lists so that the same content is not reloaded.
 */
public class LanbeTroBundleManager {
    public static final String TAG = "BundleManager";
    /**
     * Lists are keyed by "container:bundleName", for example "PageBundles:null" when there is no
     * name filter. The static maps are not synchronised.
     */
    private static final HashMap<String, ArrayList<LanbeTroBundle>> mCachedBundles = new HashMap<>();
    private static final HashMap<String, ? extends LanbeTroBundle> mCachedSingletonBundles = new HashMap<>();

    private static final String PREFS = "LanbeTroBundleManager";
    private static final String PREF_SELECTED_THEME = "SELECTED_THEME";

    /**
     * Call this on a theme change since contents will differ across themes.
     */
    public static void clearCache() {
        mCachedBundles.clear();
        mCachedSingletonBundles.clear();
    }

    /**
     * Get a singleton bundle (filtering will not occur). The bundle is created with no bundle id.
     *
     * @param context application context
     * @param containerName the name of the container holding the singleton bundle.
     * @param bundleClass the bundle type class e.g. PageBundle.class
     * @return the bundle, or null on failure
     */
    public static <T extends LanbeTroBundle> T getSingletonBundle(Context context, String containerName, Class<T> bundleClass) {
        // Try to get bundle from cache
        LanbeTroBundle bundle = mCachedSingletonBundles.get(containerName);
        if (bundle != null) return (T) bundle;

        // Load from the filesystem
        Constructor constructor;
        try {
            constructor = bundleClass.getConstructor(Context.class, String.class, String.class);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Cannot find constructor for class - aborting");
            return null;
        }

        try {
            // Constructors swallow load errors by setting mError, so a non-null result may still
            // report isError().
            bundle = (LanbeTroBundle) constructor.newInstance(context, null, containerName);
        } catch (InstantiationException e) {
            Log.e(TAG, "Could not instantiate class using constructor - aborting");
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Could not instantiate class using constructor - aborting");
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Could not instantiate class using constructor - aborting");
            return null;
        }

        return (T) bundle;

    }

    /**
     * Get a non singleton bundle (filtering will occur).
     *
     * @param context application context
     * @param bundleId the id of the bundle to find.
     * @param containerName the name of the container e.g. PageBundles.
     * @param bundleName the bundle name prefix e.g. com.lanbetro.pages
     * @return the bundle, or null on failure
     */
    public static <T extends LanbeTroBundle> T getBundle(Context context, String bundleId, String containerName, String bundleName, Class<T> bundleClass) {
        // Compares against ids from the filtered, cached list. A bundle hidden by the current
        // theme returns null.
        ArrayList<T> bundles = getBundles(context, containerName, bundleName, bundleClass);
        for (T bundle : bundles) {
            if (bundle.getBundleId().equals(bundleId)) return bundle;
        }
        return null;
    }

    /**
     * Get bundles matching params from local file system.
     *
     * @param context application context
     * @param containerName e.g. PageBundles
     * @param bundleName e.g. com.lanbetro.pages, or null for no filtering
     * @return the bundles that match (may be none).
     */
    public static <T extends LanbeTroBundle> ArrayList<T> getBundles(Context context, String containerName, String bundleName, Class<T> bundleClass) {
        ArrayList<LanbeTroBundle> bundles;
        String cacheKey = containerName + ":" + bundleName;

        // Use cache if we can
        bundles = mCachedBundles.get(cacheKey);
        // An empty cached list is treated as a miss, so an empty container is rescanned on every
        // call.
        if (bundles != null && bundles.size() > 0) return (ArrayList<T>) bundles;

        // Scan the filesystem to search for bundles
        bundles = new ArrayList<>();

        File containerPath =  new File(StorageManager.INSTANCE.getDir(context), containerName);
        addBundlesFromPath(context, containerPath, bundleName, containerName, bundleClass, bundles);

        // Handle theme filtering if theming enabled, and a theme selected
        boolean themingEnabled = Theme.getInstance().getBoolean("modules.content_theme.enabled");
        String selectedContentThemeId = getSelectedContentThemeId(context);
        if (selectedContentThemeId != null) {
            ArrayList<LanbeTroBundle> filteredBundles = new ArrayList<>();
            for (LanbeTroBundle bundle : bundles) {
                // Add item if theming not enabled OR if themes not specified for this item OR if selected theme specified for this item
                if (!themingEnabled || bundle.getApplicableContentThemeIds().size() == 0 || bundle.getApplicableContentThemeIds().contains(selectedContentThemeId)) {
                    filteredBundles.add(bundle);
                }
            }
            bundles = filteredBundles;
        }

        // Place into the cache for later efficiency
        mCachedBundles.put(cacheKey, bundles);

        return (ArrayList<T>) bundles;
    }

    /**
     * Only directories are considered, matched by name prefix. The directory name becomes the
     * bundle id, and duplicates by id are skipped.
     */
    private static void addBundlesFromPath(Context context, File path, String bundleName, String containerName, Class bundleClass, ArrayList<LanbeTroBundle> bundles) {
        if(path.listFiles() == null) {
            Log.e(TAG, "No files at " + path);
            return;
        }

        // An unreadable or missing directory makes listFiles return null, which the check above
        // handles by logging and adding nothing.
        for (File dir: path.listFiles()) {
            if (!dir.isDirectory()) continue;
            if (bundleName != null && !dir.getName().startsWith(bundleName)) continue;

            // Is this bundle already present
            String newBundleName = dir.getName();
            boolean contains = false;
            for (LanbeTroBundle b : bundles) {
                if (b.getBundleId().equals(newBundleName)) {
                    contains = true;
                    break;
                }
            }
            if (contains) continue;

            // Get constructor and create a new bundle
            Constructor constructor;
            try {
                // A missing constructor or failed instantiation stops the scan, keeping only the
                // bundles added so far, and those are then cached.
                constructor = bundleClass.getConstructor(Context.class, String.class, String.class);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Cannot find constructor for class - aborting");
                return;
            }

            LanbeTroBundle bundle;
            try {
                bundle = (LanbeTroBundle) constructor.newInstance(context, newBundleName, containerName);
            } catch (InstantiationException e) {
                e.printStackTrace();
                Log.e(TAG, "Could not instantiate class using constructor - aborting");
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Log.e(TAG, "Could not instantiate class using constructor - aborting");
                return;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Log.e(TAG, "Could not instantiate class using constructor - aborting");
                return;
            }

            // Add to the list
            bundles.add(bundle);
        }
    }

    // Theme section

    public static void setSelectedContentTheme(Context context, ContentThemeBundle theme) {
        // Stores only the theme's bundle id.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_SELECTED_THEME, theme.getBundleId()).apply();
    }

    public static String getSelectedContentThemeId(Context context) {
        // Returns null until a theme is selected, which disables filtering in getBundles.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PREF_SELECTED_THEME, null);
    }

}
