// Stand-in for the Play Licensing library's LicenseCheckerCallback
// (com.google.android.vending.licensing), written for this project's callers: told the outcome of
// a licence check.
package com.google.android.vending.licensing;

/**
 * Unlike the library's callback, this one has no allow or applicationError.
 */
public interface LicenseCheckerCallback {
    void dontAllow(int reason);
}
