/*
 * Stand-in for the licence library's obfuscator of stored licence data: nothing is stored by the
 * refusing LicenseChecker stand-in, so it holds nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
