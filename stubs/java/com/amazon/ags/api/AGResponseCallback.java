/*
 * Stand-in for the Amazon games SDK's AGResponseCallback, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T result);
}
