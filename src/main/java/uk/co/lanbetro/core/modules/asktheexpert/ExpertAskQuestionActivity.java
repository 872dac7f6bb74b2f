/*
 * Shows a themed, localised form made of a text box and a send button. Tapping send trims the
 * text. If anything is left, it builds an ACTION_SENDTO mailto intent with the configured address,
 * a localised subject and the question as the body. The activity finishes only after a mail app
 * has been started. If no app handles the intent, a toast explains this and the form stays open
 * with the text still in it.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The question form. Nothing in the app says where a question goes, so the send button hands it
 * to the user's mail app, addressed to modules.ask_expert.email.
 */
public class ExpertAskQuestionActivity extends BaseActivity {

    private EditText mQuestionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_expert_question);

        Theme theme = Theme.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.askExpertToolbar);
        setupToolbar(toolbar);
        setSupportActionBar(toolbar);
        // The action bar is present here because setSupportActionBar has just installed the
        // toolbar as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tintUpArrow();
        setTitle(Localiser.INSTANCE.stringForIdentifier("ask_expert_question_title"));

        theme.applyColorToView("general.ui_screen_background_color", findViewById(R.id.lytAskExpertQuestion));

        mQuestionText = (EditText) findViewById(R.id.edtQuestion);
        mQuestionText.setHint(Localiser.INSTANCE.stringForIdentifier("ask_expert_question_hint"));
        theme.applyToTextView(mQuestionText, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color");

        Button sendButton = (Button) findViewById(R.id.btnSendQuestion);
        sendButton.setText(Localiser.INSTANCE.stringForIdentifier("ask_expert_send"));
        theme.themeButton(sendButton, null);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuestion();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow simply closes the form, and any typed question is dropped.
        finish();
        return true;
    }

    /**
     * An empty question is not sent. The form closes once the mail app has the question.
     */
    private void sendQuestion() {
        // Because of the trim, a question of only spaces or newlines counts as empty and nothing
        // is sent.
        String question = mQuestionText.getText().toString().trim();
        if (question.isEmpty()) {
            return;
        }

        // Uri.encode escapes the configured address so that characters such as spaces or plus
        // signs survive inside the mailto URI. ACTION_SENDTO with a mailto URI offers only apps
        // that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + Uri.encode(Theme.getInstance().getString("modules.ask_expert.email"))));
        intent.putExtra(Intent.EXTRA_SUBJECT, Localiser.INSTANCE.stringForIdentifier("ask_expert_email_subject"));
        intent.putExtra(Intent.EXTRA_TEXT, question);

        // finish runs only if startActivity returns normally. When no mail app exists, the
        // exception skips finish and the user keeps the typed text.
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, Localiser.INSTANCE.stringForIdentifier("ask_expert_no_mail_app"), Toast.LENGTH_LONG).show();
        }
    }
}
