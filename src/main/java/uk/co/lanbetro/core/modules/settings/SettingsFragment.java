package uk.co.lanbetro.core.modules.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;

/**
 * The settings screen, shown in MainActivity's content frame. The preferences in
 * res/xml/preferences.xml are android.preference ones, which only a framework PreferenceFragment
 * can show, so this fragment places one in its own frame. Values go to the default shared
 * preferences, where the rest of the app reads them.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * This layout must hold R.id.settings_frame, which the preference list is placed into.
     */
    @Override
    public int getContentLayout() {
        return R.layout.fragment_settings;
    }

    @Override
    public void setupContentLayout(View contentView, Bundle savedInstanceState) {
        // replace() also drops a list the framework restored into this frame after a restart.
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.settings_frame, new PreferencesFragment())
                .commit();
    }

    @Override
    public void onDestroyView() {
        // The list lives in the activity's framework fragment manager, so it is taken out with
        // this fragment's frame. Allowing state loss covers a view destroyed after the state save.
        android.app.Fragment preferences = getActivity().getFragmentManager().findFragmentById(R.id.settings_frame);
        // The replace() commit runs asynchronously, so the frame may still be empty here.
        if (preferences != null) {
            getActivity().getFragmentManager().beginTransaction()
                    .remove(preferences)
                    .commitAllowingStateLoss();
        }
        // The list is removed before the base class tears down the view.
        super.onDestroyView();
    }

    /**
     * The preference list itself, translated through the Localiser.
     */
    public static class PreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // This runs after inflation, so every preference from the XML exists when it is
            // translated.
            Localiser.INSTANCE.translatePreferenceScreen(getPreferenceScreen());
        }
    }
}
