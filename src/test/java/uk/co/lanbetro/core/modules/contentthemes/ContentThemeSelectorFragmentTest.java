package uk.co.lanbetro.core.modules.contentthemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

@RunWith(RobolectricTestRunner.class)
public class ContentThemeSelectorFragmentTest {

    /**
     * The Robolectric application, used for storage, the stored theme id and the queue of started
     * activities.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is marked mounted before the sample content is unpacked into the app's
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unpacking again for each test clears any theme choice or edits made by an earlier test.
        new Unzipper().unzip(app, R.raw.bundled);
    }

    @Test
    public void choosingAThemeFiltersThePlacesList() {
        // With no theme chosen, the drawer's places list shows all 4 places.
        assertEquals(4, placesListed(Robolectric.buildActivity(MainActivity.class).setup().get()));

        ContentThemeSelectorActivity selector = Robolectric.buildActivity(ContentThemeSelectorActivity.class).setup().get();
        ViewGroup cards = selector.findViewById(R.id.llt_themes);
        // The sample content offers two themes, so the picker shows two cards.
        assertEquals(2, cards.getChildCount());
        // Until a theme is chosen, back does not leave the picker.
        selector.onBackPressed();
        // Back is swallowed while no theme is stored, so the activity does not start finishing.
        assertFalse(selector.isFinishing());
        // Clicking the card stores its theme id; "Nature tour" maps to theme1.
        card(cards, "Nature tour").performClick();
        assertEquals("theme1", LanbeTroBundleManager.getSelectedContentThemeId(app));
        // The main screen has to come from the intent the picker started, so that it is built the
        // way the app would build it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        assertEquals(1, placesListed(main));

        // A change, through wt://tours, is confirmed before the main screen restarts.
        IntentBuilderKt.handleUrl(main, false, "wt://tours", null, null);
        // Runs the posted work from handling the URL, so the theme cards are shown before a card
        // is looked up.
        ShadowLooper.idleMainLooper();
        card(main.findViewById(R.id.llt_themes), "Heritage tour").performClick();
        // The confirmation message names the theme being switched to.
        ShadowAlertDialog dialog = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.getMessage().toString().contains("Heritage tour"));
        // The neutral button accepts the change in this dialog; the next started MainActivity then
        // shows the new filter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The heritage theme keeps 3 of the 4 places.
        assertEquals(3, placesListed(Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get()));
    }

    /** Opens the drawer's places entry (the second) and counts the places it lists. */
    private int placesListed(MainActivity activity) {
        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(2, 0);
        // Lets the fragment switch finish so the list and its adapter exist before they are
        // counted.
        ShadowLooper.idleMainLooper();
        // The count comes from the adapter, so it includes every listed place, not just the rows
        // laid out on screen.
        return ((ListView) activity.findViewById(R.id.elementList)).getAdapter().getCount();
    }

    /**
     * Returns the clickable card for a title; the matched text view sits two levels below the
     * card.
     */
    private View card(ViewGroup cards, String title) {
        ArrayList<View> views = new ArrayList<>();
        // Throws if no view shows the title, which makes the test fail at the lookup rather than
        // at a later click.
        cards.findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
        return (View) views.get(0).getParent().getParent();
    }

    /** The next activity started, past the host's permission requests. */
    private Intent nextStarted() {
        // Reads the activity starts that Robolectric recorded, in order.
        ShadowApplication shadowApp = Shadow.extract(app);
        Intent intent = shadowApp.getNextStartedActivity();
        // Intents without a component, such as the permission requests, are skipped; if the queue
        // runs out, getNextStartedActivity returns null and this loop throws.
        while (intent.getComponent() == null) {
            intent = shadowApp.getNextStartedActivity();
        }
        // Fails the test if the first explicit start is some screen other than the main one.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
