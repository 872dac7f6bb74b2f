// Stand-in for AltBeacon's BackgroundPowerSaver (org.altbeacon.beacon.powersave), written for this
// project's callers. There is no scanning to slow down in the background, so it does nothing.
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {
    public BackgroundPowerSaver(Context context) {
    }
}
