package uk.co.lanbetro.core.modules.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary is the chosen entry itself, spans included, rather than the
 * entry formatted into a plain summary string. Localiser.translatePreferenceScreen sets its
 * entries.
 */
public class SpannedSummaryListPreference extends ListPreference {

    /**
     * The two-argument constructor is the one used when inflating from preference XML.
     */
    public SpannedSummaryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpannedSummaryListPreference(Context context) {
        super(context);
    }

    /**
     * The chosen entry; the summary set on the preference is shown while nothing is chosen.
     */
    @Override
    public CharSequence getSummary() {
        // getEntry() is null when the stored value matches no entry, for example before any choice
        // or after the entries change.
        CharSequence entry = getEntry();
        if (entry != null) {
            return entry;
        }
        return super.getSummary();
    }
}
