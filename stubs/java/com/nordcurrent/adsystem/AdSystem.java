/*
 * Stand-in for the game's ad system library, which cannot be had here. It is not an ad
 * network: it keeps the layer that the activity hands it and shows no ads.
 */
package com.nordcurrent.adsystem;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class AdSystem {
    public enum EMarket { GOOGLE, AMAZON }

    private View mRootView;

    public static AdSystem CreateAdSystemInstance(Activity activity, EMarket market, int flags) {
        return new AdSystem();
    }

    public void SetRootView(View rootView) {
        mRootView = rootView;
    }

    public void OnCreate() {}
    public void OnStart() {}
    public void OnResume() {}
    public void OnPause() {}
    public void OnStop() {}
    public void OnDestroy() {}
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {}
}
