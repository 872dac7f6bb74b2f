/*
 * Feeds a list with one row per place, showing a title, an optional distance from a reference
 * location, a badge icon and a round mask over it, all styled from the Theme singleton. Check-in
 * state from CheckInManager decides whether the icon is dimmed and, in border mode, which mask
 * image is used. The two check-in display settings are read once at construction, so later theme
 * changes do not reach an existing adapter. updatePlaces swaps the data and refreshes, while
 * setReferenceLocation only affects rows drawn afterwards.
 */
package uk.co.lanbetro.core.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

public class PlacesListAdapter extends BaseAdapter
    implements ListAdapter {

    /**
     * Static, so all instances share one inflater, and it is replaced each time an adapter is
     * constructed.
     */
    public static LayoutInflater inflater = null;

    private final SDImageLoader mImageLoader = new SDImageLoader();
    private final CheckInManager mCheckInManager;
    private final boolean mAddBorderIfCheckIn;

    private Context mContext;
    private List<PageBundle> mPlaces;
    private float mAlphaIfNoCheckIn;
    private Location mReferenceLocation;

    public PlacesListAdapter(Context context, List<PageBundle> pageBundles) {
        super();
        // Keeps the application context, so the adapter holds no reference to the caller's
        // Activity.
        mContext = context.getApplicationContext();
        mPlaces = pageBundles;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckInManager = new CheckInManager(context);
        // Defaults to 1 when the theme lacks the key, which turns dimming off, because getView
        // only dims below 1.
        mAlphaIfNoCheckIn = Theme.getInstance().has("modules.page.list_alpha_if_no_check_in") ?
                Theme.getInstance().getFloat("modules.page.list_alpha_if_no_check_in") : 1;
        mAddBorderIfCheckIn = Theme.getInstance().getBoolean("modules.page.border_if_check_in");
    }

    public void updatePlaces(List<PageBundle> pageBundles) {
        mPlaces = pageBundles;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PageBundle item = mPlaces.get(position);

        Theme theme = Theme.getInstance();
        // A new row is inflated on each call; convertView is not reused.
        View view = inflater.inflate(R.layout.place_list_item, parent, false);
        ImageView circleMask = ((ImageView) view.findViewById(R.id.circle_mask));
        theme.applyColorToView("general.ui_tablerow_background_color", view);
        // Without border mode, the mask is tinted to the row background so it blends in. With
        // border mode, the mask image is chosen later from check-in state.
        if (!mAddBorderIfCheckIn) {
            theme.applyTintToImage("general.ui_tablerow_background_color", circleMask);
        }

        TextView itemName = (TextView) view.findViewById(R.id.item_name);
        theme.applyColorToTextView("general.ui_screen_body_text_color", itemName);
        theme.setFont("general.ui_screen_body_text_font", itemName);
        TextView itemDistance = (TextView) view.findViewById(R.id.item_distance);
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", itemDistance);
        theme.setFont("general.ui_screen_secondary_text_font", itemDistance);
        ImageView icon = ((ImageView) view.findViewById(R.id.icon));
        icon.setBackgroundColor(Color.TRANSPARENT);
        ImageView disclosure = ((ImageView) view.findViewById(R.id.disclosure));
        theme.applyTintToImage("general.ui_accessory_tint_color", disclosure);

        theme.applyColorToView("general.ui_table_separator_color", view.findViewById(R.id.menu_divider));

        itemName.setText(item.getTitle());

        // Blank when no reference location is set or the distance is negative. Otherwise the
        // localised "MapDistanceAway" format gets the formatted distance string as its argument.
        itemDistance.setText(
                mReferenceLocation == null || item.getDistanceFrom(mReferenceLocation) < 0 ? "" :
                String.format(Localiser.INSTANCE.stringForIdentifier("MapDistanceAway"),
                        item.getDistanceFromString(mContext, mReferenceLocation)));

        File badgePath = item.getBadgePath();
        if (badgePath.exists()) {
            mImageLoader.load(badgePath.getAbsolutePath(), icon);
        } else {
            icon.setImageResource(R.drawable.missing_icon);
        }
        boolean visited = mCheckInManager.numberOfCheckIns(item) > 0;
        if (mAlphaIfNoCheckIn < 1 && !visited) {
            // View alpha on a 0 to 1 scale; for example, a theme value of 0.4 draws unvisited
            // icons at 40% opacity.
            icon.setAlpha(mAlphaIfNoCheckIn);
        }

        if (mAddBorderIfCheckIn) {
            if (visited) {
                circleMask.setImageResource(R.drawable.circle_mask_outlined);
            } else {
                circleMask.setImageResource(R.drawable.circle_mask);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        return mPlaces.size();
    }

    @Override
    public Object getItem(int i) {
        return mPlaces.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Derived from the bundle id, so a place keeps its id across updatePlaces calls.
        return mPlaces.get(i).getBundleId().hashCode();
    }

    /**
     * Does not call notifyDataSetChanged, so rows already shown keep their old distance until they
     * are redrawn.
     */
    public void setReferenceLocation(Location referenceLocation) {
        mReferenceLocation = referenceLocation;
    }

}
