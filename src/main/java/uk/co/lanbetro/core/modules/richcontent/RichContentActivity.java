package uk.co.lanbetro.core.modules.richcontent;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts RichContentFragment for a page; the intent extras (EXTRA_PAGE_ID, EXTRA_REUSE_FRAGMENT)
 * reach the fragment as its arguments through the base activity.
 */
public class RichContentActivity extends BaseFragmentActivity {
    /**
     * Returns a new fragment on each call; the base activity supplies its arguments.
     */
    @Override public Fragment createFragment() {
        return new RichContentFragment();
    }
}
