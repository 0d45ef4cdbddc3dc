/*
 * Stand-in for the Amazon games SDK's PlayerClient, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;

public interface PlayerClient {
    boolean isSignedIn();
    AGResponseHandle<RequestPlayerResponse> getLocalPlayer();
}
