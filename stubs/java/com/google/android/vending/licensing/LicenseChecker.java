/*
 * Stand-in for the licensing library's LicenseChecker and the licence server behind it. There
 * is no licence server here: every check is refused with NOT_LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {}

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {}
}
