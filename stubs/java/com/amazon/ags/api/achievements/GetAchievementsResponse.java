/*
 * Stand-in for the Amazon games SDK's GetAchievementsResponse, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api.achievements;

import java.util.List;

public interface GetAchievementsResponse {
    boolean isError();
    List<Achievement> getAchievementsList();
}
