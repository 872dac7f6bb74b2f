/*
 * Selects the main screen's drawer item whose title matches, the way a user tap would, through
 * MainActivity.selectDrawerItem. It then runs the main looper so work posted by the selection is
 * done before the caller asserts. If nothing matches, it throws AssertionError.
 */
package uk.co.lanbetro.core.activities.base;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.shadows.ShadowLooper;

import uk.co.lanbetro.core.R;

/** Taps a drawer entry of the main screen by its title, as a user picks it from the menu. */
public final class MainDrawer {

    private MainDrawer() {
    }

    public static void open(MainActivity main, String title) {
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // A top-level item with a submenu is searched inside that submenu. A plain item makes
            // the whole menu the section, so top-level titles are still checked.
            Menu section = menu.getItem(i).hasSubMenu() ? menu.getItem(i).getSubMenu() : menu;
            for (int j = 0; j < section.size(); j++) {
                MenuItem item = section.getItem(j);
                // contentEquals is used because getTitle returns a CharSequence, which need not be
                // a String.
                if (title.contentEquals(item.getTitle())) {
                    main.selectDrawerItem(item);
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }
}
