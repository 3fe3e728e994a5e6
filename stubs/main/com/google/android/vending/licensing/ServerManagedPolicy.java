/*
 * Stand-in for the licence library's policy: the refusing LicenseChecker stand-in consults no
 * policy, so it holds nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
