/*
 * Stand-in for the Amazon games SDK's AchievementsClient, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;

public interface AchievementsClient {
    void updateProgress(String achievementId, float percentComplete);
    void showAchievementsOverlay();
    AGResponseHandle<GetAchievementsResponse> getAchievements();
}
