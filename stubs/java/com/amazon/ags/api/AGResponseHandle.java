/*
 * Stand-in for the Amazon games SDK's AGResponseHandle, which cannot be had here. This build's flavour never
 * selects the Amazon managers: it only lets them compile.
 */
package com.amazon.ags.api;

public interface AGResponseHandle<T> {
    AGHandleStatus getStatus();
    T getResponse();
    void setCallback(AGResponseCallback<T> callback);
}
