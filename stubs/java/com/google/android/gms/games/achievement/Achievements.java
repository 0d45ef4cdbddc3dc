/*
 * Stand-in for Play Games' Achievements API, with only the calls that the project makes.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Achievements {
    interface UpdateAchievementResult {
        Status getStatus();
        String getAchievementId();
    }

    interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    void setSteps(GoogleApiClient client, String id, int numSteps);
    PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps);
    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);
    Intent getAchievementsIntent(GoogleApiClient client);
}
