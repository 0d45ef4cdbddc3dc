/*
 * Stand-in for the Amazon games SDK's AmazonGamesCallback, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);
    void onServiceReady(AmazonGamesClient client);
}
