/*
 * Shows the ask-the-expert intro screen, styling its button, logo and instruction text from the
 * shared theme, and sends a button tap through a consent gate before opening the question form as
 * a separate activity. The gate applies only when the theme defines a privacy message: if the user
 * has not yet accepted it, an alert offers to view the terms, to consent, or to cancel. Consent is
 * stored as a flag in private shared preferences, so later taps go straight to the form.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class ExpertIntroFragment extends BaseFragment {

    /**
     * Preferences file and key for the consent flag; this class only ever sets the flag to true
     * and never clears it.
     */
    private static final String PREFS = "ExpertPrefs";
    private static final String PREF_ACCEPTED_PRIVACY_TERMS = "PREF_ACCEPTED_PRIVACY_TERMS";

    private Theme theme = Theme.getInstance();


    @Override
    public int getContentLayout() {
        return R.layout.activity_ask_expert_intro;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstanceState) {
        Button askQuestionButton = (Button) v.findViewById(R.id.button);
        theme.applyColorsToView("general.ui_button_primary_normal_color",
                "general.ui_button_primary_highlighted_color", askQuestionButton);
        askQuestionButton.setTextColor(theme.getColor("general.ui_button_primary_text_color"));
        theme.setFont("general.ui_button_primary_font", askQuestionButton);
        askQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleUserAcceptOfPrivacyTerms();
            }
        });

        ImageView logo = (ImageView) v.findViewById(R.id.askExpertImage);
        theme.applyTintToImage("general.ui_ios_accent_tint_views", logo);

        TextView instructions = (TextView) v.findViewById(R.id.instructions);
        instructions.setText(theme.getString("modules.ask_expert.intro"));
        theme.setFont("general.ui_screen_body_text_font", instructions);
    }


    private void handleUserAcceptOfPrivacyTerms() {
        // Without a privacy message in the theme the whole gate is skipped and preferences are
        // never read.
        if (!theme.has("modules.ask_expert.privacy_message")) {
            proceedToForm();
            return;
        }

        // Declared final because the positive-button listener below captures it to store consent.
        final SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to false, so the dialog appears on first use.
        boolean hasAccepted = prefs.getBoolean(PREF_ACCEPTED_PRIVACY_TERMS, false);

        if (hasAccepted) {
            proceedToForm();
            return;
        }

        // The neutral button only opens the terms and stores nothing, so after reading them the
        // user must tap the ask button again. Cancel has no listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(theme.getString("modules.ask_expert.privacy_message"))
                .setNeutralButton(theme.getString("modules.ask_expert.privacy_view_terms"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        showTerms();
                    }
                })
                .setPositiveButton(theme.getString("modules.ask_expert.privacy_consent"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is saved before navigating, so returning to this screen never
                        // shows the dialog again.
                        prefs.edit().putBoolean(PREF_ACCEPTED_PRIVACY_TERMS, true).apply();
                        proceedToForm();
                    }
                })
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null);
        builder.show();
    }


    private void proceedToForm() {
        startActivity(new Intent(getActivity(), ExpertAskQuestionActivity.class));
    }


    private void showTerms() {
        String url = theme.getString("modules.ask_expert.privacy_url");
        IntentBuilderKt.handleUrl(getActivity(), false, url, null, null);
    }
}
