/*
 * Stand-in for the licensing library's AESObfuscator. The policy stand-in stores nothing, so
 * there is nothing for it to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {}
}
