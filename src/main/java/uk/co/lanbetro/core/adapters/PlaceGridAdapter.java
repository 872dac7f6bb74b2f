/*
 * Feeds a grid with one cell per place, showing the place's badge image and a two-line title. It
 * reuses the badge cell layouts with the visited-count text hidden. When check-in is enabled in
 * the theme, places with no check-ins are drawn faded. setPlaces and setCircular only affect later
 * getView calls and do not notify the grid.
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
import java.util.ArrayList;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

public class PlaceGridAdapter extends BaseAdapter {

    private static final String TAG = "PlaceGridAdapter";

    private final SDImageLoader mImageLoader = new SDImageLoader();
    private final CheckInManager mCheckInManager;
    /**
     * Fetched once from the context in the constructor and reused for every cell.
     */
    LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<PageBundle> mPlaces;
    private boolean mIsCircular;

    public PlaceGridAdapter(Context context, ArrayList<PageBundle> places) {
        mContext = context;
        mPlaces = places;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCheckInManager = new CheckInManager(context);
    }

    public void setPlaces(ArrayList<PageBundle> places) {
        mPlaces = places;
    }

    public void setCircular(boolean circular) {
        mIsCircular = circular;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageBundle item = mPlaces.get(position);
        View view;
        if (mIsCircular) {
            view = mInflater.inflate(R.layout.badge_circular_grid_item, null);
        } else {
            view = mInflater.inflate(R.layout.badge_grid_item, null);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_image);
        // Falls back to the missing-icon drawable when the badge file is not on disk.
        File badgePath = item.getBadgePath();
        if (badgePath.exists()) {
            mImageLoader.load(badgePath.getAbsolutePath(), imageView);
        } else {
            imageView.setImageResource(R.drawable.missing_icon);
        }
        TextView label = (TextView) view.findViewById(R.id.grid_item_label);
        Theme.getInstance().applyColorToTextView("general.ui_screen_body_text_color", label);
        if (Theme.getInstance().getBoolean("modules.page.allow_check_in")) {
            if (mCheckInManager.numberOfCheckIns(item) == 0) {
                // 50 on the 0 to 255 ImageView scale, about a fifth opacity.
                imageView.setAlpha(50);
            }
        }
        label.setText(item.getTitle());
        label.setLines(2);
        TextView visited = (TextView) view.findViewById(R.id.grid_item_visited);
        // GONE rather than empty text, so the line takes no space in the cell.
        visited.setVisibility(View.GONE);
        return view;
    }

    @Override
    public int getCount() {
        return mPlaces.size();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Derived from the place's bundle id, so a place keeps its id when the list is reordered
        // or replaced.
        return mPlaces.get(position).getBundleId().hashCode();
    }
}
