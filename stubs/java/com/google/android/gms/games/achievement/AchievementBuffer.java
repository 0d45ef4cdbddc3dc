/*
 * Stand-in for Play Games' AchievementBuffer: the achievements of one load.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = new ArrayList<Achievement>(achievements);
    }

    public Iterator<Achievement> iterator() {
        return mAchievements.iterator();
    }

    public void release() {
        mAchievements.clear();
    }
}
