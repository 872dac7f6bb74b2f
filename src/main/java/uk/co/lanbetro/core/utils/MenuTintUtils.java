/*
 * Tints the icons of a menu's top-level items with one colour. It also tints the image inside an
 * item's action view when that view holds the expected button and image ids. tintAllIcons walks
 * the items by index and applies both steps to each item. Either step does nothing when the item
 * has no icon or no matching view.
 */
package uk.co.lanbetro.core.utils;

import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import uk.co.lanbetro.core.R;

public class MenuTintUtils {
    public static void tintAllIcons(final Menu menu, @ColorInt final int color) {
        for( int i=0; i < menu.size(); i++ ) {
            final MenuItem item = menu.getItem(i);
            tintMenuItemIcon( color, item );
            tintShareIconIfPresent( color, item );
        }
    }

    /**
     * The tint goes through DrawableCompat's wrapper, and mutate() gives this drawable its own
     * state so other users of the same resource keep their colour.
     */
    private static void tintMenuItemIcon(@ColorInt final int color, final MenuItem item) {
        final Drawable drawable = item.getIcon();
        if (drawable != null) {
            final Drawable wrapped = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(wrapped, color);
            item.setIcon(drawable);
        }
    }

    /**
     * Looks two levels into the action view: first for the expand_activities_button view, then for
     * the view with id image inside it. A missing level at either point skips the tint.
     */
    private static void tintShareIconIfPresent(@ColorInt final int color, final MenuItem item) {
        if( item.getActionView() != null) {
            View view = item.getActionView().findViewById(R.id.expand_activities_button);
            if( view != null ) {
                // The cast requires the view with id image to be an ImageView; any other type
                // throws ClassCastException.
                final ImageView iv = (ImageView) view.findViewById(R.id.image);
                if( iv != null ) {
                    final Drawable drawable = iv.getDrawable();
                    final Drawable wrapped = DrawableCompat.wrap(drawable);
                    drawable.mutate();
                    DrawableCompat.setTint(wrapped, color);
                    iv.setImageDrawable(drawable);
                }
            }
        }
    }
}
