package uk.co.lanbetro.core.modules.updater;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * The generic (non-"stmagnus") updater screen: hosts UpdaterFragment, which runs the update at
 * once and goes on to MainActivity when it is done.
 */
public class UpdaterActivity extends BaseFragmentActivity {

    @Override
    public Fragment createFragment() {
        // UpdaterFragment starts the update on its first resume, so showing this screen is enough
        // to start one.
        return new UpdaterFragment();
    }

    /**
     * As MagnusUpdaterActivity, the toolbar is hidden on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        hideToolbar();
    }
}
