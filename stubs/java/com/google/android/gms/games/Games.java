/*
 * Stand-in for the Play Games service. Achievements keeps the steps of each achievement id in
 * memory, as the service would for the signed-in player: every recorded achievement is
 * incremental, and unlocked once its steps reach 100.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps steps in one static in-memory map shared by every client, ignoring the client argument;
 * each result is ready at once with status 0.
 */
public final class Games {
    public static final Object API = "games";
    public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    public static final Achievements Achievements = new StoredAchievements();

    private static class StoredAchievements implements Achievements {
        private static final int UNLOCK_STEPS = 100;
        private final Map<String, Integer> mSteps = new LinkedHashMap<String, Integer>();

        public void setSteps(GoogleApiClient client, String id, int numSteps) {
            // Overwrites the count, so steps can go down, unlike Play Games, where a value below
            // the current steps is a no-op.
            mSteps.put(id, numSteps);
        }

        public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, final String id, int numSteps) {
            setSteps(client, id, numSteps);
            return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
                public Status getStatus() {
                    return new Status(0);
                }

                public String getAchievementId() {
                    return id;
                }
            });
        }

        /**
         * Lists only ids already given steps and ignores forceReload.
         */
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
            final List<Achievement> loaded = new ArrayList<Achievement>();
            for (Map.Entry<String, Integer> entry : mSteps.entrySet()) {
                final String id = entry.getKey();
                final int steps = entry.getValue();
                loaded.add(new Achievement() {
                    public String getAchievementId() {
                        return id;
                    }

                    public int getType() {
                        return TYPE_INCREMENTAL;
                    }

                    public int getState() {
                        return steps >= UNLOCK_STEPS ? STATE_UNLOCKED : STATE_REVEALED;
                    }

                    public int getCurrentSteps() {
                        return steps;
                    }
                });
            }
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
                public AchievementBuffer getAchievements() {
                    return new AchievementBuffer(loaded);
                }
            });
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }
}
