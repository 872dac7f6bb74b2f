// Stand-in for thefinestartist utils' UnitConverter (com.thefinestartist.converters), written for
// this project's callers: dp to pixels with the display density of Base's context.
package com.thefinestartist.converters;

import com.thefinestartist.Base;

public final class UnitConverter {
    private UnitConverter() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Base.getContext().getResources().getDisplayMetrics().density);
    }
}
