/*
 * Stand-in for the Amazon games SDK's AmazonGamesFeature, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature { Achievements }
