/*
 * Platform game-services contract the game code calls for sign-in, achievement progress and the
 * store page, plus activity lifecycle and result hooks.
 */
package com.prirorel.pirates;

import android.content.Intent;

public interface IPlayServiceManager {
	public boolean IsGooglePlay();
	public boolean IsGameCircle();
	
	public boolean IsAvailable();
	public boolean ReadyForAuth();
	
	//API
	public void Connect();
	public void ConnectInteractive();
	/**
	 * Returns whether an unlock was actually sent.
	 */
	public boolean UnlockAchievement(String achievement_id);
	public void ShowAchievements();
	public void AddAchievementsToSynchronize(String[] achiev_ids, int[] achiev_percents);
	
	//SERVICE
	public void OnResume();
	public void OnPause();
	
	public boolean IsConnected();
	public void GotoMarketplace();

	public void onActivityResult(int requestCode, int resultCode, Intent Data);
}
