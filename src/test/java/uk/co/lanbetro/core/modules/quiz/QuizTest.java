/*
 * Drives the quiz module inside MainActivity using the bundled quiz0 content. The tests cover the
 * main path from the intro through all four questions to the results list, reopening a started
 * quiz and resetting it, a question edited down to two options, the pressed-state tint, and a font
 * name with no matching resource. Every helper acts on whichever fragment currently sits in
 * content_frame, and idles the main looper after a click so the resulting fragment transactions
 * complete before the next step. openQuizFromDrawer finds the "Quiz" entry by its title in the
 * drawer's submenus.
 */
package uk.co.lanbetro.core.modules.quiz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.Unzipper;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    private MainActivity mActivity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Unzipper().unzip(RuntimeEnvironment.getApplication(), R.raw.bundled);
        // Each test starts a fresh MainActivity after the bundled content has been unpacked.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Answers two right and two wrong, with the question view re-created on the way, then reads the list. */
    @Test
    public void answeringThroughToTheList() {
        openQuizFromDrawer();
        assertTrue(shown() instanceof QuizIntroFragment);
        click(R.id.btnGetStarted);

        QuizQuestionFragment question = (QuizQuestionFragment) shown();
        assertEquals("A clock tower", text(R.id.btnQuestion1));
        // Answering question one moves straight on to question two; there is no separate confirm
        // step.
        click(R.id.btnQuestion1);
        assertEquals("What happens at the Palace Gate?", text(R.id.txtQuestion));

        // A rotation re-creates the view of the retained fragment; the options must reach the new buttons.
        mActivity.getSupportFragmentManager().beginTransaction().detach(question).commitNow();
        mActivity.getSupportFragmentManager().beginTransaction().attach(question).commitNow();
        assertEquals("The changing of the guards", text(R.id.btnQuestion2));

        // These answers to questions two to four, together with the first, give the expected icon
        // pattern: correct, wrong, correct, wrong.
        click(R.id.btnQuestion1);
        click(R.id.btnQuestion3);
        click(R.id.btnQuestion1);

        android.support.v7.app.AlertDialog done = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("You have answered every question. See which ones you got right.",
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // The neutral button of the completion dialog leads to the question list.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shown() instanceof QuizQuestionListFragment);
        RecyclerView list = mActivity.findViewById(R.id.rcvQuestionList);
        // The RecyclerView is measured and laid out by hand at 480×2000 so it creates and binds
        // its view holders. Without this, findViewHolderForAdapterPosition would have no holders
        // to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        int[] icons = {R.drawable.correct, R.drawable.wrong, R.drawable.correct, R.drawable.wrong};
        for (int i = 0; i < icons.length; i++) {
            ImageView status = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imgStatusIndicator);
            // The drawables are compared by their constant state, since each getDrawable call
            // returns a new Drawable object.
            assertEquals(mActivity.getDrawable(icons[i]).getConstantState(), status.getDrawable().getConstantState());
        }
    }

    /** A started quiz reopens on its list; reset from the intro clears the answers and starts again. */
    @Test
    public void resetClearsTheAnswers() {
        openQuizFromDrawer();
        click(R.id.btnGetStarted);
        // A single answer is enough for the quiz to count as started, so reopening it shows the
        // list instead of the intro.
        click(R.id.btnQuestion1);

        openQuizFromDrawer();
        assertTrue(shown() instanceof QuizQuestionListFragment);

        // The info action returns to the intro, which is where the reset item becomes visible.
        menu().performIdentifierAction(R.id.quiz_action_info, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof QuizIntroFragment);
        assertTrue(menu().findItem(R.id.quiz_action_reset).isVisible());
        menu().performIdentifierAction(R.id.quiz_action_reset, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shown() instanceof QuizQuestionFragment);
        assertEquals("What stands at the start of the Heritage Trail?", text(R.id.txtQuestion));
        // A new QuizContext reloads quiz0's saved state from storage, confirming that the reset
        // cleared it there and not only on screen.
        QuizContext saved = new QuizContext(mActivity);
        saved.load("quiz0");
        assertFalse(saved.isQuizStarted());
        openQuizFromDrawer();
        assertTrue(shown() instanceof QuizIntroFragment);
    }

    /** Moving on to a question with two options leaves only two buttons to tap. */
    @Test
    public void aQuestionWithFewerOptionsShowsOnlyThose() throws Exception {
        // The quiz's metadata file on storage is edited before the quiz opens, so the module reads
        // the changed question.
        File metadata = new File(StorageManager.INSTANCE.getDir(mActivity), "Quizzes/quiz0/en/metadata.json");
        JSONObject quiz = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        // Index 1 is the second question. It is left with two options, so buttons three and four
        // have nothing to show.
        quiz.getJSONArray("questions").getJSONObject(1).put("options", new JSONArray().put("A market").put("The changing of the guards"));
        Files.write(metadata.toPath(), quiz.toString().getBytes(StandardCharsets.UTF_8));

        openQuizFromDrawer();
        click(R.id.btnGetStarted);
        // Answering the first question moves on to the edited one.
        click(R.id.btnQuestion1);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.btnQuestion2).getVisibility());
        assertEquals(View.GONE, shown().getView().findViewById(R.id.btnQuestion3).getVisibility());
        assertEquals(View.GONE, shown().getView().findViewById(R.id.btnQuestion4).getVisibility());
    }

    /** The intro's themed button shows its highlighted colour while it is pressed. */
    @Test
    public void pressedButtonShowsTheHighlightedColour() {
        openQuizFromDrawer();
        View button = shown().getView().findViewById(R.id.btnGetStarted);
        // setPressed updates the drawable state. The tint list must then resolve that state to the
        // theme's button_highlighted_color.
        button.setPressed(true);
        assertEquals(Theme.getInstance().getColor("modules.quiz.button_highlighted_color"),
                ViewCompat.getBackgroundTintList(button).getColorForState(button.getDrawableState(), 0));
    }

    /** A theme font naming no font resource falls back to sans-serif; the intro still opens. */
    @Test
    public void unknownFontResourceFallsBackToSansSerif() throws Exception {
        // Renames the theme's normal font to "brand_regular". The intro must still open and use
        // the sans-serif fallback.
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(mActivity, "app.json")
                .replace("\"normal\": \"regular\"", "\"normal\": \"brand_regular\""));
        openQuizFromDrawer();
        Button button = shown().getView().findViewById(R.id.btnGetStarted);
        // The expected value is the platform's sans-serif typeface in normal style.
        assertEquals(Typeface.create("sans-serif", Typeface.NORMAL), button.getTypeface());
    }

    private void openQuizFromDrawer() {
        Menu drawer = ((NavigationView) mActivity.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            Menu section = drawer.getItem(i).getSubMenu();
            // Top-level drawer items without a submenu are skipped by the null check. Because
            // there is no break, every item titled "Quiz" is triggered.
            for (int j = 0; section != null && j < section.size(); j++) {
                if ("Quiz".equals(section.getItem(j).getTitle().toString())) {
                    drawer.performIdentifierAction(section.getItem(j).getItemId(), 0);
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private Menu menu() {
        // The options menu is invalidated and the looper idled, so the toolbar menu is rebuilt for
        // the current fragment before it is read.
        mActivity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Returns the fragment in content_frame, the container the quiz screens replace each other in.
     */
    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }
}
