/*
 * Turns a list of NavigationItems into rows of an Android Menu. Each heading opens a new submenu
 * with a styled title, and each action after it becomes a checkable row in that submenu with a
 * styled title and icon. Fonts, sizes and colours come from the Theme singleton at construction.
 * The two header colours can be overridden with the setters, which must be called before build to
 * take effect. build numbers the rows, stores each number on its item and returns the number of
 * the selected one.
 */
package uk.co.lanbetro.core.activities.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.theme.CustomTypefaceSpan;
import uk.co.lanbetro.core.theme.Theme;

public class NavigationMenuBuilder {

    private final Typeface mHeaderTypeface;
    private final int mHeaderTextSize;
    private final Typeface mItemTypeface;
    private final int mItemTextColor;
    private final int mItemTextSize;
    private final List<NavigationItem> mItems;
    private final Menu mMenu;
    private final Context mContext;
    private int mHeaderTextColor;
    private int mHeaderBackgroundColor;

    public NavigationMenuBuilder(Context context, Menu menu, List<NavigationItem> items) {
        mMenu = menu;
        mItems = items;
        mContext = context;

        mHeaderTypeface = Theme.getInstance().getTypeface(context, "menu.ui_header_text_font");
        mHeaderTextSize = Theme.getInstance().getFontSizeDp(context, "menu.ui_header_text_font");
        mHeaderTextColor = Theme.getInstance().getColor("menu.ui_header_text_color");
        // Header background has no colour until setHeaderBackgroundColor is called.
        mHeaderBackgroundColor = Color.TRANSPARENT;
        mItemTypeface = Theme.getInstance().getTypeface(context, "menu.ui_item_text_font");
        mItemTextColor = Theme.getInstance().getColor("menu.ui_item_text_color");
        mItemTextSize = Theme.getInstance().getFontSizeDp(context, "menu.ui_item_text_font");
    }

    public void setHeaderTextColor(int headerTextColor) {
        mHeaderTextColor = headerTextColor;
    }

    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        mHeaderBackgroundColor = headerBackgroundColor;
    }

    /**
     * Ids start at 1 and grow by one per action row, so 0 is returned when the selected item is
     * null, absent or not shown. For example, [heading A, action X, action Y, heading B, action Z]
     * with Z selected gives X=1, Y=2, Z=3 and returns 3.
     */
    public int build(NavigationItem selectedItem) {
        SubMenu currentMenu = null;
        SpannableString spanString;

        int menuItemId = 1;
        int menuItemIdWithSelection = 0;

        for (NavigationItem item : mItems) {
            // CLOSEST_PLACE items match no case and add nothing.
            switch(item.getType()) {
                case HEADING:
                    spanString = new SpannableString(item.getTitleString(mContext));
                    spanString.setSpan(new ForegroundColorSpan(mHeaderTextColor), 0, spanString.length(), 0);
                    spanString.setSpan(new BackgroundColorSpan(mHeaderBackgroundColor), 0, spanString.length(), 0);
                    spanString.setSpan(new AbsoluteSizeSpan(mHeaderTextSize, false), 0, spanString.length(), 0);
                    spanString.setSpan(new CustomTypefaceSpan(mHeaderTypeface), 0, spanString.length(), 0);
                    // Later action items go into this submenu until the next heading replaces it.
                    currentMenu = mMenu.addSubMenu(R.id.menu_group, 0, 0, spanString);
                    break;
                case ACTION:
                    // Actions before the first heading have no submenu to join, so they are
                    // skipped and get no id.
                    if (currentMenu != null) {
                        // Selection is matched by reference, not by equals.
                        if (selectedItem == item) {
                            menuItemIdWithSelection = menuItemId;
                        }
                        spanString = new SpannableString(item.getTitleString(mContext));
                        spanString.setSpan(new ForegroundColorSpan(mItemTextColor), 0, spanString.length(), 0);
                        spanString.setSpan(new AbsoluteSizeSpan(mItemTextSize, false), 0, spanString.length(), 0);
                        spanString.setSpan(new CustomTypefaceSpan(mItemTypeface), 0, spanString.length(), 0);
                        addMenuItem(currentMenu, menuItemId, spanString, item.getIconResource());
                        // Stored so the row's id can be read back later through getMenuItemId.
                        item.setMenuItemId(menuItemId);
                        menuItemId++;
                    }
                    break;
            }
        }

        return menuItemIdWithSelection;

    }

    /**
     * Every row shares R.id.menu_group and order 0; making it checkable lets the row id returned
     * by build be shown as checked.
     */
    private void addMenuItem(Menu menu, int itemId, CharSequence title, int iconId) {
        MenuItem item = menu.add(R.id.menu_group, itemId, 0, title);
        item.setIcon(iconId);
        item.setCheckable(true);
    }

}
