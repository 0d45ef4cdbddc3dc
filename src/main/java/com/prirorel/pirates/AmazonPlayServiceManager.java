/*
 * Connects the game to Amazon GameCircle achievements behind IPlayServiceManager. Initialization
 * is posted to the UI thread of FullscreenActivity.mSingleton, and the SDK answers later through
 * callback: on success it stores the client, marks the manager connected through Loggined and
 * starts an asynchronous fetch of achievement progress into mRetrievedAchievements.
 * UnlockAchievement depends on that cache, so achievements are unlocked only after a fetch has
 * completed. Nearly every call is gated by IsAvailable. OnPause releases the SDK, and OnResume
 * initializes it again.
 */
package com.prirorel.pirates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.amazon.ags.api.AGHandleStatus;
import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestPlayerResponse;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonPlayServiceManager implements IPlayServiceManager {

	/**
	 * Set only in onServiceReady and not cleared by OnPause, which is why IsAvailable also asks
	 * the SDK whether it is still initialized.
	 */
	AmazonGamesClient agsClient;
	/**
	 * Achievements are the only feature requested from the SDK.
	 */
	EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(
			AmazonGamesFeature.Achievements);

	Context mContext;
	private boolean isConnected = false;
	/**
	 * Achievement id to progress percent, truncated to int. It stays empty until the first
	 * retrieval completes, and UnlockAchievement writes 100 into it after a successful unlock.
	 */
	Map<String, Integer> mRetrievedAchievements;
	/**
	 * Stops a second achievements request while one is pending; the response callback resets it
	 * whether or not the request failed.
	 */
	public boolean retrieveInProgress = false;
	AmazonGamesCallback callback = new AmazonGamesCallback() {
		@Override
		public void onServiceNotReady(AmazonGamesStatus status) {
			// Failure path: isConnected becomes false and no retrieval is started.
			AmazonPlayServiceManager.this.Loggined(false);
			Log.i("Pirates", "Game Circle. OnServiceNotReady('" + status.toString() + "')");
		}

		@Override
		public void onServiceReady(AmazonGamesClient amazonGamesClient) {
			// The client must be stored before Loggined(true), because RetrieveAchievements checks
			// IsAvailable, which is false while agsClient is null.
			agsClient = amazonGamesClient;
			// The name is logged when the player request completes: waiting for it here would hold
			// the UI thread.
			agsClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>() {
				@Override
				public void onComplete(RequestPlayerResponse result) {
					// On an error response an empty alias is logged.
					Log.i("Pirates", "Game Circle. Account name: " + (result.isError() ? "" : result.getPlayer().getAlias()));
				}
			});
			AmazonPlayServiceManager.this.Loggined(true);
		}
	};

	AmazonPlayServiceManager(Context context) {
		mContext = context;
		mRetrievedAchievements = new HashMap<String, Integer>();
	}

	@Override
	public boolean IsGooglePlay() {
		return false;
	}

	@Override
	public boolean IsGameCircle() {
		return true;
	}

	@Override
	public boolean IsAvailable() {
		if (agsClient == null) {
			return false;
		}

		return AmazonGamesClient.isInitialized();
	}

	@Override
	public boolean ReadyForAuth() {
		// True only when the SDK is up but the local player is not signed in; false while
		// unavailable or already signed in.
		boolean result = false;
		if (IsAvailable()) {
			PlayerClient playerClient = agsClient.getPlayerClient();
			if (!playerClient.isSignedIn()) {
				result = true;
			}
		}
		return result;
	}

	private void Initialize() {
		if (IsAvailable()) {
			Log.i("Pirates", "Game Circle. Already initialized");
		} else {
			// The SDK is initialized on the activity's UI thread, and the outcome arrives in
			// callback, so this method returns before the client exists.
			FullscreenActivity.mSingleton.runOnUiThread(new Runnable() {
				public void run() {
					AmazonGamesClient.initialize(FullscreenActivity.mSingleton,
							AmazonPlayServiceManager.this.callback,
							AmazonPlayServiceManager.this.myGameFeatures);
				}
			});
		}
	}

	@Override
	public void Connect() {
		Log.i("Pirates", "Game Circle. Initialize on app start");
		Initialize();
	}

	@Override
	public void ConnectInteractive() {
		if (IsAvailable()) {
			Log.i("Pirates", "Game Circle. Already connected");
		} else {
			Log.i("Pirates", "Game Circle. Connect interactive");

			Initialize();
		}
	}

	@Override
	public void OnResume() {
		Log.i("Pirates", "Game Circle. Initialize on app resume");
		Initialize();
	}

	@Override
	public void OnPause() {
		Log.i("Pirates", "Game Circle. OnPause");
		if (agsClient != null) {
			// Releases the SDK's static state; IsAvailable then turns false through isInitialized
			// until OnResume initializes again.
			AmazonGamesClient.release();
		}
	}

	@Override
	public boolean UnlockAchievement(String achievement_id) {
		boolean result = false;
		if (IsAvailable()) {
			Log.i("Pirates", "Game Circle. Unlock achievement " + achievement_id);
			// An id missing from the cache, because it was never retrieved or is unknown, is
			// ignored and the method returns false.
			Integer progress = mRetrievedAchievements.get(achievement_id);
			if (progress != null) {
				Log.i("Pirates", "Game Circle. Unlocked achievement find in retrieved_achievements with progress " + progress);
				// Example: cached progress 40 sends 100, stores 100 and returns true; a repeat
				// call then sees 100 and returns false, so each unlock is sent once per cache
				// fill.
				if (progress != 100) {
					AchievementsClient acClient = agsClient.getAchievementsClient();
					acClient.updateProgress(achievement_id, 100.0f);
					mRetrievedAchievements.put(achievement_id, 100);
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void ShowAchievements() {
		if (IsAvailable()) {
			Log.i("Pirates", "Game Circle. ShowAchievements");
			AchievementsClient acClient = agsClient.getAchievementsClient();
			acClient.showAchievementsOverlay();
		}
	}

	private void Loggined(boolean login_result) {
		if (login_result) {
			Log.i("Pirates", "Game Circle. Loggined true");

		} else {
			Log.i("Pirates", "Game Circle. loggined false");
		}
		// Tracks only the last SDK callback, independent of whether the SDK is still initialized.
		isConnected = login_result;
		if (login_result == true) {
			RetrieveAchievements();
		}

	}

	@Override
	public void AddAchievementsToSynchronize(String[] achiev_ids, int[] achiev_percents) {
		if (IsAvailable()) {
			Log.i("Pirates", "Game Circle. Add achievements to synchronize");

			// Arrays of different length skip the whole batch.
			if (achiev_ids.length != achiev_percents.length) {
				Log.i("Pirates", "Game Circle. Add achievements to synchronize error");
			} else {
				AchievementsClient acClient = agsClient.getAchievementsClient();
				for (int i = 0; i < achiev_ids.length; ++i) {
					// Progress 0 and 100 are logged and skipped; any other value, e.g. 55, is sent
					// as is. The cache is not updated here.
					if (achiev_percents[i] == 0) {
						Log.i("Pirates", "Game Circle. Warning Null progress of achievement: " + achiev_ids[i]);
					} else if (achiev_percents[i] == 100) {
						Log.i("Pirates", "Game Circle. Warning 100 progress of achievement: " + achiev_ids[i]);
					} else {
						Log.i("Pirates", "Google play. Achiev id: " + achiev_ids[i] + " progress:" + achiev_percents[i]);
						acClient.updateProgress(achiev_ids[i], achiev_percents[i]);
					}
				}
			}
		}
	}

	public void SynchronizeAchievements() {
		return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		return;
	}

	protected void onActivityResult(int resultCode) {
	}

	private void RetrieveAchievements() {
		if (IsAvailable() && !retrieveInProgress) {
			retrieveInProgress = true;

			Log.i("Pirates", "Game Circle. Retrieve Achievements");
			AchievementsClient acClient = agsClient.getAchievementsClient();
			acClient.getAchievements().setCallback(
					new AGResponseCallback<GetAchievementsResponse>() {
						@Override
						public void onComplete(GetAchievementsResponse result) {
							if (!result.isError()) {
								// Emptying the map first drops ids that the new response no longer
								// lists.
								mRetrievedAchievements.values().clear();
								List<Achievement> achievs = result.getAchievementsList();
								for (int i = 0; i < achievs.size(); ++i) {
									Log.i("Pirates", "Achievement: " + achievs.get(i).getId() + ", progress: " + achievs.get(i).getProgress());
									// The cast truncates, so 99.9 is stored as 99 and
									// UnlockAchievement would still send 100 for it.
									mRetrievedAchievements.put(achievs.get(i).getId(), (int) achievs.get(i).getProgress());
								}
							}

							// Reset on success and on error, so a later login can fetch again.
							retrieveInProgress = false;
						}
					});
		}
	}

	public String GetAccountName() {
		if (IsAvailable()) {
			PlayerClient playerClient = agsClient.getPlayerClient();
			AGResponseHandle<RequestPlayerResponse> handle = playerClient
					.getLocalPlayer();
			// Polls until the request leaves WAITING, so the method returns only after the player
			// request has finished.
			while (handle.getStatus() == AGHandleStatus.WAITING) {
			}
			// Any other final status, or an unavailable SDK, yields an empty string.
			if (handle.getStatus() == AGHandleStatus.SUCCESS
					&& handle.getResponse() != null) {
				return handle.getResponse().getPlayer().getAlias();
			}
		}
		return "";
	}

	@Override
	public boolean IsConnected() {
		return isConnected;
	}

	@Override
	public void GotoMarketplace() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			// The Appstore app link is tried first; if no activity can handle it, the web page for
			// the same package is opened instead.
			intent.setData(Uri.parse("amzn://apps/android?p=" + FullscreenActivity.mSingleton.getPackageName()));
			FullscreenActivity.mSingleton.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + FullscreenActivity.mSingleton.getPackageName()));
			FullscreenActivity.mSingleton.startActivity(intent);
		}
	}

}
