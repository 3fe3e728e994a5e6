/*
 * Stand-in for the licence library's checker and the licence server behind it. The server cannot
 * be had here, so every check is refused: the callback always gets dontAllow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /**
     * The reason given with every refusal.
     */
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Refused at once on the caller's thread, before checkAccess returns, where the library
        // answers later after asking the licensing service.
        callback.dontAllow(NOT_LICENSED);
    }
}
