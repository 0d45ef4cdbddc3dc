/*
 * Stand-in for the licensing library's Policy, with the library's documented response values.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    int getLastResponse();
}
