/*
 * Stand-in for the Amazon games SDK's AmazonGamesClient, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api;

import android.app.Activity;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

/** No games service runs here: it never initializes. */
public abstract class AmazonGamesClient {
    public static boolean isInitialized() {
        return false;
    }

    public static void initialize(Activity activity, AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        callback.onServiceNotReady(AmazonGamesStatus.CANNOT_INITIALIZE);
    }

    public static void release() {}

    public abstract PlayerClient getPlayerClient();
    public abstract AchievementsClient getAchievementsClient();
}
