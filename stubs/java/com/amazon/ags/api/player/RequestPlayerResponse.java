/*
 * Stand-in for the Amazon games SDK's RequestPlayerResponse, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api.player;

public interface RequestPlayerResponse {
    boolean isError();
    Player getPlayer();
}
