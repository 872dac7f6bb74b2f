/*
 * Walks the ask-the-expert flow reached from the main screen's drawer. The first tap on the intro
 * button shows a consent dialog, and accepting it starts ExpertAskQuestionActivity. A second tap
 * skips the dialog. On the form, sending an empty question starts nothing. Sending text starts an
 * ACTION_SENDTO intent carrying the question and finishes the form.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.activities.base.MainDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ExpertIntroFragmentTest {

    private final ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());

    @Test
    public void consentIsAskedOnceThenTheFormSendsTheQuestion() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // This drains every queued started activity, so later reads see only activities started by
        // this flow.
        while (app.getNextStartedActivity() != null) {
            // Screens the main screen opens by itself are not under test here.
        }
        MainDrawer.open(main, "Ask the expert");

        main.findViewById(R.id.button).performClick();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is read through the platform's android.R.id.message view.
        TextView message = consent.findViewById(android.R.id.message);
        assertEquals("Your question is sent by e-mail to our expert, who may reply to you.", message.getText().toString());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This runs posted work so the activity started from the positive button is queued before
        // it is read.
        ShadowLooper.idleMainLooper();
        Intent form = app.getNextStartedActivity();
        assertEquals(ExpertAskQuestionActivity.class.getName(), form.getComponent().getClassName());

        // Consent was given: the next tap goes straight to the form.
        main.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the consent dialog, which shows no new dialog was created by
        // this tap.
        assertEquals(consent, ShadowDialog.getLatestDialog());
        assertEquals(ExpertAskQuestionActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // The form is built from the intent captured after consent, so it receives the same
        // extras.
        ExpertAskQuestionActivity ask = Robolectric.buildActivity(ExpertAskQuestionActivity.class, form).setup().get();
        ask.findViewById(R.id.btnSendQuestion).performClick();
        // With the question field empty, the send button starts nothing.
        assertNull(app.getNextStartedActivity());

        ((EditText) ask.findViewById(R.id.edtQuestion)).setText("How old is the abbey?");
        ask.findViewById(R.id.btnSendQuestion).performClick();
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("expert@example.org", mail.getData().getSchemeSpecificPart());
        assertEquals("How old is the abbey?", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ask.isFinishing());
    }
}
