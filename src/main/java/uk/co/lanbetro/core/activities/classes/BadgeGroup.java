/*
 * Holds one badge group read from a badges bundle: its id, name, image file name and the ids of
 * the place bundles it covers. The image path is looked for first inside the owning badges bundle
 * and then in the media library bundle. The places are looked up from all place bundles on each
 * call and then sorted. Equality between groups rests on the id alone.
 */
package uk.co.lanbetro.core.activities.classes;

import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;

/**
 * Class for storing info about a Badge Group
 */
public class BadgeGroup
{
    private String mId;
    private final String mName;
    private boolean mHideOnBadgeGroupsScreen;
    /**
     * Starts at 0, and only setOrder changes it.
     */
    private int mOrder;
    private String mImagePath;
    /**
     * getPlaces matches these ids against each place bundle's id, and getNumberOfPlaces counts
     * them.
     */
    private ArrayList<String> mPlaceBundleIds;
    private BadgesBundle mFromBadgesBundle;

    public BadgeGroup(String id, String name, String imagePath, ArrayList<String> placeBundleIds, BadgesBundle fromBadgesBundle)
    {
        mId = id;
        mName = name;
        mImagePath = imagePath;
        mPlaceBundleIds = placeBundleIds;
        mFromBadgesBundle = fromBadgesBundle;
    }

    public String getLabel()
    {
        return mName;
    }

    public String getId()
    {
        return mId;
    }

    public String getBadgeImagePath()
    {
        // we check first for the badge image inside the badges bundle;
        // if it is absent we fall back to the badge image in the
        // medialibrary bundle
        File contentPath = mFromBadgesBundle.getPathToBundleContent();
        File ret = new File(contentPath, mImagePath);
        if (ret.exists())
        {
            return ret.getAbsolutePath();
        }
        // The fallback name is built from the id, so a group whose id maps to name n looks for
        // badge_n.png in the media bundle.
        String imageName = "badge_" + MediaLibrary.INSTANCE.urlStringToName(mId) + ".png";
        PageBundle mediaBundle = MediaLibrary.INSTANCE.getMediaBundle();
        if (mediaBundle != null)
        {
            File mediapath = mediaBundle.getImagePath(imageName);
            return mediapath.getAbsolutePath();
        }
        else
        {
            // With no media bundle, the bundle-content path is returned even though that file was
            // found missing, so callers still get a path.
            return ret.getAbsolutePath();
        }
    }

    public ArrayList<PageBundle> getPlaces()
    {
        ArrayList<PageBundle> rv = new ArrayList<>();
        // get all page bundles from the Places Directory
        // check if their 'id' is in our list of place ids, if so add it.
        ArrayList<PageBundle> allPlaces = LanbeTroBundleManager.getBundles(mFromBadgesBundle.getContext(), "PageBundles", "place", PageBundle.class);
        for (PageBundle c : allPlaces)
        {
            if (mPlaceBundleIds.contains(c.getBundleId()))
            {
                rv.add(c);
            }
        }
        Collections.sort(rv, new Comparator<PageBundle>()
        {
            @Override
            public int compare(PageBundle lhs, PageBundle rhs)
            {
                // Two unordered places (order 0) sort by title ignoring case; otherwise the
                // numeric order decides, so a place with order 0 comes before one with order 2.
                if ((lhs.getOrder() == 0) && (rhs.getOrder() == 0))
                {
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
                return Integer.compare(lhs.getOrder(), rhs.getOrder());
            }
        });
        return rv;
    }

    public int getNumberOfPlaces()
    {
        // Counts ids, not matched bundles, so it can exceed getPlaces().size() when an id has no
        // place bundle.
        return mPlaceBundleIds.size();
    }

    public String getImageFileName()
    {
        return mImagePath;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public boolean isHideOnBadgeGroupsScreen()
    {
        return mHideOnBadgeGroupsScreen;
    }

    public void setHideOnBadgeGroupsScreen(boolean mHideOnBadgeGroupsScreen)
    {
        this.mHideOnBadgeGroupsScreen = mHideOnBadgeGroupsScreen;
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        if ((obj == null) || (!(obj instanceof  BadgeGroup)))
        {
            return false;
        }
        // Groups with the same id are equal, whatever their names or places.
        return getId().equals(((BadgeGroup)obj).getId());
    }
}
