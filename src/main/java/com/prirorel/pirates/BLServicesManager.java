/*
 * Static factory that picks the Google Play implementations for play services and purchases, the
 * Google ad-system market, and returns the licensing key constant.
 */
package com.prirorel.pirates;

import android.app.Activity;
import android.content.Context;

import com.nordcurrent.adsystem.AdSystem;

public class BLServicesManager {
	
	static IPlayServiceManager GetPlayServiceManager(Context context){
		return new GooglePlayServiceManager(context); 
	}
	
	static IPurchaseManager GetPurchaseManager(Activity parentActivity){
		return new GooglePurchaseManager(parentActivity);
	}

	static AdSystem.EMarket GetAdSystemMarketType(){
		return AdSystem.EMarket.GOOGLE;
	}
	
	static String GetLicensingKey()    {
		return BASE64_PUBLIC_KEY;
	}
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	
}
