// Stand-in for thefinestartist utils' Base (com.thefinestartist), written for this project's
// callers: holds the application context that the other helpers (UnitConverter) read from.
package com.thefinestartist;

import android.content.Context;

public final class Base {
    private static Context context;

    private Base() {
    }

    public static void initialize(Context context) {
        Base.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
