/*
 * Lists the places belonging to one badge group in a themed grid. The group id comes from the
 * "BADGE_ID" argument, and the activity finishes when it is absent. The group is read from the
 * singleton "BadgeGroups" bundle both at setup and on every resume. The adapter is created once
 * and then refilled in place. Tapping a cell opens that place in PlaceActivity, using the cell
 * position as an index into the group's place list.
 */
package uk.co.lanbetro.core.modules.badges;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.adapters.PlaceGridAdapter;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.theme.Theme;

public class BadgesFragment extends BaseFragment {

    private PlaceGridAdapter mAdapter;
    private BadgeGroup mBadge;
    private String mBadgeGroupId;
    private GridView mGridView;

    @Override
    public int getContentLayout() {
        return R.layout.activity_places_grid;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstanceState) {

        // A null default marks a missing argument, and that ends the screen before any view work.
        mBadgeGroupId = getArgumentString("BADGE_ID", null);
        if (mBadgeGroupId == null) {
            // If there's no badge group ID, then leave.
            getActivity().finish();
            return;
        }

        mGridView = (GridView) v.findViewById(R.id.places_grid);
        // This must run after mGridView is assigned, because the first refresh attaches the
        // adapter to it. It must also run before the title is read, since it is what sets mBadge.
        refreshBadges();
        getActivity().setTitle(mBadge.getLabel());

        Theme theme = Theme.getInstance();

        theme.applyColorToView("general.ui_screen_background_color", mGridView);

        mGridView.setCacheColorHint(Color.WHITE); // White background cache color.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Open the selected place.
                Intent intent = new Intent(getActivity(), PlaceActivity.class);
                // pos indexes the same places list that was handed to the adapter, so the cell at
                // position 3 opens the fourth place in the group.
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID",
                        mBadge.getPlaces().get(pos).getBundleId());
                startActivity(intent);
            }
        });
    }


    /**
     * Reloads the group by mBadgeGroupId. If no group matches, it returns and leaves the adapter
     * as it was. The first call builds the adapter with the theme's circular-badge flag; later
     * calls swap in the new list and notify the grid.
     */
    private void refreshBadges() {
        BadgesBundle badgesBundle = LanbeTroBundleManager.getSingletonBundle(getActivity(), "BadgeGroups", BadgesBundle.class);
        mBadge = badgesBundle.getBadgeGroupWithId(mBadgeGroupId);
        if (mBadge == null) {
            return;
        }
        ArrayList<PageBundle> places = mBadge.getPlaces();

        if (mAdapter == null) {
            mAdapter = new PlaceGridAdapter(getActivity(), places);
            mAdapter.setCircular(Theme.getInstance().getBoolean("modules.badges.circular_place_badges"));
            mGridView.setAdapter(mAdapter);
        } else {
            mAdapter.setPlaces(places);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume keeps the grid in step with the bundle's current contents
        // whenever the fragment returns to the foreground.
        refreshBadges();
    }
}
