/*
 * Immutable list row naming a title, an icon and a class to open with extra Bundle arguments. It
 * reports itself as neither a section nor a special title, so MenuEntryAdapter gives it the plain
 * row layout.
 */
package uk.co.lanbetro.core.adapters;

import android.os.Bundle;

/**
 * Representing an entry in the list
 *
 */
public class EntryItem implements Item {

    public final String title;
    public final Class target;
    public final Bundle extras;
    public final int iconResource;
    /**
     * True hides the divider under the row; the constructor's divider argument is stored here
     * unchanged.
     */
    public final boolean hideDivider;

    public EntryItem(String title, Class target, Bundle extras, int iconResource, boolean divider) {
        this.title = title;
        this.target = target;
        this.extras = extras;
        this.iconResource = iconResource;
        this.hideDivider = divider;
    }

    public Class getTarget() {
        return target;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isSpecialTitle() {
        return false;
    }
}
