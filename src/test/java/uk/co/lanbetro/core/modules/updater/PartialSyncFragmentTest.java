/*
 * A Robolectric test of partial sync, choosing which content sections to download, against a local
 * CMS with the section-based updater type. After the first update, the lake page's gallery photo
 * is not on disk. chooseSection2 opens the section picker, flips the second section's checkbox,
 * taps Start and accepts the warning. It then runs the updater activity the picker started and
 * waits for MainActivity. Ticking, unticking and ticking again must add, remove and restore the
 * photo, and a plain update afterwards must find nothing new.
 */
package uk.co.lanbetro.core.modules.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.SplashActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PartialSyncFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CmsFixture cms;

    @Before
    public void startCms() throws Exception {
        cms = new CmsFixture("stmagnus");
    }

    @After
    public void stopCms() throws Exception {
        cms.stop();
    }

    @Test
    public void aChosenSectionGetsItsMediaLosesThemWhenDroppedAndGetsThemBack() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(FirstUpdateActivity.class, CmsFixture.nextActivity()).setup();
        assertEquals(MainActivity.class.getName(), CmsFixture.nextActivity().getComponent().getClassName());
        PageBundle lake = LanbeTroBundleManager.getBundle(context, "place-park-lake", "PageBundles", null, PageBundle.class);
        File photo = new File(lake.getPathToBundleContent(), "images/gallery_0.png");
        // The photo belongs to a section not yet chosen, so the first update leaves it out.
        assertFalse(photo.exists());

        chooseSection2(true);
        assertTrue(photo.isFile());
        chooseSection2(false);
        assertFalse(photo.exists());
        chooseSection2(true);
        assertTrue(photo.isFile());

        Robolectric.buildActivity(MagnusUpdaterActivity.class).setup();
        AlertDialog dialog = CmsFixture.await(ShadowAlertDialog::getLatestAlertDialog);
        // After the round trip through the section choices, a full check of the CMS finds nothing
        // left to fetch.
        assertEquals("No updates are available. You have the latest content.", ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage());
    }

    /** Ticks or unticks "Nature" (section2), taps Start, goes on past the mobile-data warning and runs the update. */
    private void chooseSection2(boolean chosen) throws Exception {
        Activity activity = Robolectric.buildActivity(PartialSyncActivity.class).setup().get();
        RecyclerView sections = activity.findViewById(R.id.rcvSections);
        // Adapter position 1 is the second section row. Its view holder exists only if setup has
        // laid the list out; otherwise this is null and the call throws.
        CheckBox section2 = sections.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chkSelected);
        // The box must start in the opposite state, so that the click below flips it to the wanted
        // one. A mismatch means the previous choice did not stick.
        assertEquals(!chosen, section2.isChecked());
        section2.performClick();
        activity.findViewById(R.id.btnStartDownload).performClick();
        // Polls until a dialog is showing; a dialog left over from an earlier step and since
        // dismissed doesn't count.
        AlertDialog warning = CmsFixture.await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Start queues an intent for the updater activity, which is built here so the download
        // runs. It must end in MainActivity, as a full update does.
        Robolectric.buildActivity(MagnusUpdaterActivity.class, CmsFixture.nextActivity()).setup();
        assertEquals(MainActivity.class.getName(), CmsFixture.nextActivity().getComponent().getClassName());
    }
}
