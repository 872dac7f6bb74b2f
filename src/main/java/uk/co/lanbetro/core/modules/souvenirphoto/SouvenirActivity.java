package uk.co.lanbetro.core.modules.souvenirphoto;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts SouvenirTakePhotoFragment; the FRAME extra reaches it as an argument and permission
 * results are passed on to it by the base activity.
 */
public class SouvenirActivity extends BaseFragmentActivity {
    /**
     * Returns a new fragment on each call; the base activity supplies its arguments.
     */
    @Override public Fragment createFragment() {
        return new SouvenirTakePhotoFragment();
    }
}
