package uk.co.lanbetro.core.modules.badges;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts BadgesFragment in the shared fragment activity shell.
 */
public class BadgesActivity extends BaseFragmentActivity {
    @Override public Fragment createFragment() {
        return new BadgesFragment();
    }
}
