/*
 * Feeds a grid with one cell per badge group, showing its label, an image and, unless hidden, how
 * many of the group's places have check-ins. Check-in counts come from CheckInManager and colours
 * from the Theme singleton. When check-in is enabled in the theme, badges that are not fully
 * completed are drawn faded. setBadges and setCircular only change what later getView calls
 * produce; neither refreshes the grid.
 */
package uk.co.lanbetro.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

public class BadgeGridAdapter extends BaseAdapter {

    private final SDImageLoader mImageLoader = new SDImageLoader();
    private final CheckInManager mCheckInManager;
    private Context mContext;
    private List<BadgeGroup> mBadges;
    private boolean mIsCircular;
    private boolean mHideCheckInCount;

    public BadgeGridAdapter(Context context, List<BadgeGroup> badges, boolean hideCheckInCount) {
        mContext = context;
        mBadges = badges;
        mHideCheckInCount = hideCheckInCount;
        mCheckInManager = new CheckInManager(context);
    }

    public void setBadges(List<BadgeGroup> badges) {
        mBadges = badges;
    }

    public void setCircular(boolean circular) {
        mIsCircular = circular;
    }

    /**
     * Inflates a new cell on every call; convertView is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        BadgeGroup item = mBadges.get(position);
        View view;
        if (mIsCircular) {
            view = inflater.inflate(R.layout.badge_circular_grid_item, null);
        } else {
            view = inflater.inflate(R.layout.badge_grid_item, null);
        }
        TextView label = (TextView) view.findViewById(R.id.grid_item_label);
        label.setText(item.getLabel());
        label.setLines(1);
        Theme.getInstance().applyColorToTextView("general.ui_screen_body_text_color", label);
        TextView visited = (TextView) view.findViewById(R.id.grid_item_visited);
        Theme.getInstance().applyColorToTextView("general.ui_screen_secondary_text_color", visited);
        ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_image);
        if (mHideCheckInCount) {
            visited.setText("");
        } else {
            // A place counts once if it has any check-ins, however many. For example, five places
            // with check-ins at two gives "2 of 5".
            int checkedIn = 0;
            for (PageBundle place : item.getPlaces()) {
                if (mCheckInManager.numberOfCheckIns(place) > 0) {
                    checkedIn++;
                }
            }
            visited.setText(checkedIn + " of " + item.getNumberOfPlaces());
            if (Theme.getInstance().getBoolean("modules.page.allow_check_in")) {
                if (checkedIn != item.getNumberOfPlaces()) {
                    // ImageView alpha on a 0 to 255 scale, so 50 leaves the badge at about a fifth
                    // opacity.
                    imageView.setAlpha(50);
                }
            }
        }
        // Image sources are tried in order: a file on disk at the badge image path, then a
        // drawable whose name equals the image file name, then the default badge.
        if (new File(item.getBadgeImagePath()).exists()) {
            mImageLoader.load(item.getBadgeImagePath(), imageView);
        } else {
            String imageFileName = item.getImageFileName();
            int imageID = mContext.getResources().getIdentifier(imageFileName, "drawable", mContext.getPackageName());
            // getIdentifier returns 0 when no drawable has that name.
            if (imageID == 0) {
                imageView.setImageResource(R.drawable.badge_default);
            } else {
                imageView.setImageResource(imageID);
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        return mBadges.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
