/*
 * Stand-in for the Amazon games SDK's Achievement, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api.achievements;

public interface Achievement {
    String getId();
    float getProgress();
}
