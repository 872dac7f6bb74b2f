/*
 * Hosts an OnlineMapFragment and answers false to handlePlaceFound, replacing the base activity's
 * behaviour for that hook.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class OnlineMapActivity extends BaseFragmentActivity {
    @Override public Fragment createFragment() {
        return new OnlineMapFragment();
    }

    @Override
    public boolean handlePlaceFound() {
        return false;
    }
}
