package uk.co.lanbetro.core.modules.updater;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The update run on a first start (or after a language change), for either updater type: the
 * Magnus updater for "stmagnus", otherwise the generic one. Either goes on to MainActivity.
 */
public class FirstUpdateActivity extends BaseFragmentActivity {

    /**
     * A first update always downloads, so the Magnus date check is skipped, and the generic
     * updater is told it is the first one.
     */
    @Override
    public Fragment createFragment() {
        Fragment fragment;
        Bundle arguments = new Bundle();
        // A missing type key selects the generic updater.
        if (Theme.getInstance().has("modules.updater.type") &&
                Theme.getInstance().getString("modules.updater.type").equals("stmagnus")) {
            fragment = new MagnusUpdaterFragment();
            // The key is defined on MagnusUpdaterActivity but read here by the fragment.
            arguments.putBoolean(MagnusUpdaterActivity.EXTRA_SKIP_UPDATE_CHECK, true);
        } else {
            fragment = new UpdaterFragment();
            arguments.putBoolean(UpdaterFragment.EXTRA_FIRST_UPDATE, true);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The toolbar is hidden again on every resume, after the base class has run.
        hideToolbar();
    }
}
