// Stand-in for the Play Licensing library's LicenseChecker (com.google.android.vending.licensing),
// written for this project's callers. There is no Play licensing server here, and the app holds no
// licensing key, so every check is refused: the callback hears dontAllow(Policy.NOT_LICENSED).
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, String encodedPublicKey) {
    }

    /**
     * This stub calls back before checkAccess returns; the library gives a refusal later, from
     * another thread.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
