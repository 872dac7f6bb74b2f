/*
 * Base for content bundles stored as folders on the device, laid out as storage dir, container,
 * bundle id, language, then contents. The constructor fixes the id and container, then runs either
 * the subclass's loadBundle or setupWithoutLoadingBundle; subclasses parse their files in
 * loadBundle and clear mError on success. The path helpers resolve the localized folder with
 * fallbacks and build image and badge paths inside it. The shared fields hold ordering, section,
 * version, size and the content theme ids that LanbeTroBundleManager filters on.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.lanbetro.core.modules.language.LanguageSelector;
import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Abstract class relating to bundles of content stored on the device.
 */
public abstract class LanbeTroBundle {

    private String mSection;
    protected long mFileSize;
    private List<String> mApplicableContentThemeIds;
    private Context mContext;
    private String mBundleId;
    private int mOrder;
    protected int mVersion;
    private String mContainer;
    private LanguageSelector mLanguageSelector;
    /**
     * Starts true in the constructor; only a subclass's successful load sets it false.
     */
    protected boolean mError;

    /**
     * loadBundle is called here, before any subclass field initializer or constructor body runs,
     * so a subclass field with an initializer would be reset after loading, and values a subclass
     * constructor assigns afterwards win. Loading happens only with a non-null context, and the
     * language selector needed by the localized paths exists only in that case.
     */
    public LanbeTroBundle(Context context, String bundleId, String containerName, Boolean load) {
        if (context != null) {
            mContext = context.getApplicationContext();
            mLanguageSelector = new LanguageSelector(mContext);
        }
        mBundleId = bundleId;
        mContainer = containerName;
        // Empty by default, which LanbeTroBundleManager treats as applying to every content theme.
        mApplicableContentThemeIds = new ArrayList<>();
        mError = true;

        if (mContext != null && load) {
            loadBundle();
        } else {
            setupWithoutLoadingBundle();
        }
    }

    public void setupWithoutLoadingBundle() {
        // override as necessary in child class
    }

    public File getPathToBundle() {
        File file = new File(StorageManager.INSTANCE.getDir(getContext()), mContainer);
        // A null id gives the container folder itself, as used for singleton bundles.
        if(mBundleId != null) file = new File(file, mBundleId);
        return file;
    }

    /**
     * With current language fr, this tries bundle/fr, then bundle/en, then the bundle folder; that
     * last one is returned whether it exists or not.
     */
    public File getLocalizedPathToBundle() {
        File file = new File(getPathToBundle(), mLanguageSelector.getCurrentLanguage());

        if (!file.exists()) {
            file = new File(getPathToBundle(), "en");
        }

        if (!file.exists()) {
            file = getPathToBundle();
        }

        return file;
    }

    public File getPathToBundleContent() {
        return new File(getLocalizedPathToBundle(), "contents");
    }

    /**
     * Get an array of paths to all image files in this bundle.
     * @return an array of paths to image files
     */
    public File[] getImagePaths() {
        List<File> fileList = new ArrayList<>();
        File imagesDir = new File(getPathToBundleContent(), "images");
        // A missing images folder gives an empty array; every entry name is included, subfolders
        // as well as files.
        if (imagesDir.exists()) {
            String[] images = imagesDir.list();
            for (String image : images) {
                fileList.add(new File(imagesDir, image));
            }
        }

        return fileList.toArray(new File[0]);
    }

    /**
     * Get the location of a specific image file in this bundle.
     * @param imageFilename name of the image file to get path to
     * @return the path to the image file
     */
    public File getImagePath(String imageFilename) {
        File imagesDir = new File(getPathToBundleContent(), "images");
        return new File(imagesDir, imageFilename);
    }

    /**
     * Get the path to the badge (@2x preferentially)
     *
     * @return badge path - may not exist.
     */
    public File getBadgePath() {
        File imagePath = new File(getLocalizedPathToBundle(), "badge@2x.png");

        if (!imagePath.exists()) {
            imagePath = new File(getLocalizedPathToBundle(), "badge.png");
        }

        if (!imagePath.exists()) {
            imagePath = new File(getPathToBundleContent(), "badge.png");
        }

        return imagePath;

    }

    public abstract void loadBundle();

    public boolean isError() {
        return mError;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getBundleId() {
        return mBundleId;
    }

    public void setBundleId(String bundleId) {
        mBundleId = bundleId;
    }

    /**
     * Throws JSONException if an element cannot be read as a string, leaving each caller to choose
     * its own fallback.
     */
    protected String[] JSONArrayToStringArray(JSONArray array) throws JSONException {
        int length = array.length();
        String stringArray[] = new String[length];
        for (int i = 0; i < length; i++) {
            stringArray[i] = array.getString(i);
        }
        return stringArray;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        // Stores the context as given, unlike the constructor, which keeps the application
        // context.
        mContext = context;
    }

    public long getSize() {
        return mFileSize;
    }

    public List<String> getApplicableContentThemeIds() {
        return mApplicableContentThemeIds;
    }

    public void setApplicableContentThemeIds(List<String> applicableContentThemeIds) {
        mApplicableContentThemeIds = applicableContentThemeIds;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public String getSection() {
        return mSection;
    }

    public void setSection(String section) {
        mSection = section;
    }
}
