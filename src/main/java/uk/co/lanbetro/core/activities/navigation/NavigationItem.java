/*
 * Describes one entry of a navigation menu. An entry is a heading, an action or a closest-place
 * marker, and its title comes from either a string resource or a literal string. An entry also has
 * an icon and a target to open, which is either a Fragment class with arguments or a Runnable.
 * NavigationMenuBuilder reads the type, title and icon to build menu rows, then writes back the
 * menu item id it assigned. The argument Bundle also carries the list of content themes that the
 * item is limited to.
 */
package uk.co.lanbetro.core.activities.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

public class NavigationItem {

    /**
     * Bundle key for an ArrayList of content theme ids; isAvailableForContentTheme reads it.
     */
    public static final String BUNDLE_CONTENT_THEMES = "CONTENT_THEMES";
    public static final String BUNDLE_UNAVAILABLE = "UNAVAILABLE";

    private NavigationItemType mType;
    private int mIconResource;
    private int mTitleResource;
    private String mTitleString;
    private Runnable mRunnable;
    private Class<? extends Fragment> mFragmentClass;
    private Bundle mBundle;

    public boolean mIsDefault;
    private Object mUserData;
    /**
     * Set by NavigationMenuBuilder.build; stays 0 for items that never get a menu row, such as
     * headings.
     */
    private int mMenuItemId;

    public enum NavigationItemType { HEADING, ACTION, CLOSEST_PLACE }

    public NavigationItem(int titleResource, int iconResource, Class<? extends Fragment> fragmentClass, Bundle bundle) {
        mType = NavigationItemType.ACTION;
        mTitleResource = titleResource;
        mIconResource = iconResource;
        mFragmentClass = fragmentClass;
        mBundle = bundle;
    }

    public NavigationItem(String titleString, int iconResource, Class<? extends Fragment> fragmentClass, Bundle bundle, boolean isDefault) {
        mType = NavigationItemType.ACTION;
        mTitleString = titleString;
        mIconResource = iconResource;
        mFragmentClass = fragmentClass;
        mBundle = bundle;
        mIsDefault = isDefault;
    }

    public NavigationItem(String titleString, int iconResource, boolean isDefault, Runnable runnable, Bundle bundle) {
        mType = NavigationItemType.ACTION;
        mTitleString = titleString;
        mIconResource = iconResource;
        mIsDefault = isDefault;
        mRunnable = runnable;
        mBundle = bundle;
    }

    /**
     * A heading carries only a title string; its icon, fragment and runnable stay unset.
     */
    public NavigationItem(String title) {
        this(NavigationItemType.HEADING, null);
        mTitleString = title;
    }

    public NavigationItem(NavigationItemType type, Object userData) {
        mType = type;
        mUserData = userData;
    }

    public int getIconResource() {
        return mIconResource;
    }

    public int getTitleResource() {
        return mTitleResource;
    }

    /**
     * A nonzero resource id wins over the literal string. Only the first constructor sets one, so
     * items built from strings return mTitleString.
     */
    public String getTitleString(Context context) {
        if (mTitleResource != 0) {
            return context.getString(mTitleResource);
        } else {
            return mTitleString;
        }
    }

    public Class<? extends Fragment> getFragmentClass() {
        return mFragmentClass;
    }

    public Runnable getRunnable() {
        return mRunnable;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public NavigationItemType getType() {
        return mType;
    }

    public void setMenuItemId(int menuItemId) {
        mMenuItemId = menuItemId;
    }

    public int getMenuItemId() {
        return mMenuItemId;
    }

    public boolean getIsDefault() {
        return mIsDefault;
    }

    public void setIsDefault(boolean value) {
        mIsDefault = value;
    }

    /**
     * True when there is no Bundle or the Bundle has no theme list; otherwise true only when the
     * list holds the id. For example, the list ["a","b"] gives true for "b" and false for "c".
     */
    public boolean isAvailableForContentTheme(String contentThemeId) {
        if (mBundle == null) {
            return true;
        }

        List<String> availableContentThemes = mBundle.getStringArrayList(BUNDLE_CONTENT_THEMES);
        return (availableContentThemes == null) || (availableContentThemes.contains(contentThemeId));
    }

}
