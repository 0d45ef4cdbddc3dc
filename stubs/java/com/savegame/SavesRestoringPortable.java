/*
 * Stand-in for an outside save-restoring hook that nothing here supplies and whose work the
 * code does not describe. Its one member changes nothing.
 */
package com.savegame;

import android.app.Activity;

public class SavesRestoringPortable {
    public static void DoSmth(Activity activity) {}
}
