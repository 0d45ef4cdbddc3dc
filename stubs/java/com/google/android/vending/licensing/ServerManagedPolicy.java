/*
 * Stand-in for the licensing library's ServerManagedPolicy. No licence server is reached
 * here, so it never holds a LICENSED response: its last response stays RETRY.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {}

    public int getLastResponse() {
        return RETRY;
    }
}
