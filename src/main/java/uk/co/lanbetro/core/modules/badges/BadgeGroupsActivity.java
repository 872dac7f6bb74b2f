package uk.co.lanbetro.core.modules.badges;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts BadgeGroupsFragment in the shared fragment activity shell.
 */
public class BadgeGroupsActivity extends BaseFragmentActivity {
    @Override public Fragment createFragment() {
        return new BadgeGroupsFragment();
    }
}
