/*
 * Hosts a RouteDescriptionFragment as the single content of the shared fragment-activity base.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class RouteDescriptionActivity extends BaseFragmentActivity {
    @Override public Fragment createFragment() {
        return new RouteDescriptionFragment();
    }
}
