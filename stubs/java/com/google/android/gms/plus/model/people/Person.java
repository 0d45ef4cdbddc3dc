/*
 * Stand-in for the Google+ Person model.
 */
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();
}
