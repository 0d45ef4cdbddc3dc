/*
 * Wraps a GoogleApiClient with the Games and Plus APIs to sign in, track achievement progress and
 * open the achievements screen. Connect or ConnectInteractive sets the interactive flag and then
 * connects. onConnected marks the client connected and loads server achievements into
 * mRetrievedAchievements. AddAchievementsToSynchronize queues local progress, and
 * SynchronizeAchievements pushes that queue one entry at a time, reloading from the server once it
 * is empty. ShowAchievements runs the sync, starts a reload and opens the Games achievements
 * activity, whose reconnect-required result is handled in onActivityResult.
 */
package com.prirorel.pirates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GooglePlayServiceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IPlayServiceManager {
	/**
	 * Set true in onConnected. Set false when an interactive connect fails or the achievements
	 * screen asks for a reconnect. IsConnected and GetAccountName read it.
	 */
	private boolean mIsConnected = false;
	/**
	 * Tells the async callbacks which kind of connect is in flight, so only an interactive attempt
	 * may start a resolution dialog.
	 */
	private boolean mConnectInteractive = false;
	/**
	 * Set by ConnectInteractive and never cleared in this class, so after one interactive attempt
	 * ReadyForAuth stays false.
	 */
	public boolean mIsLoggedInteractive = false;
	private boolean mAvailable = false;
	/**
	 * Once set, availability is not queried again for this instance, even if Play services' state
	 * changes later.
	 */
	private boolean mAvailableCashed = false;
	
	Context mContext;
	GoogleApiClient mClient;
	
	/**
	 * Progress waiting to be sent, keyed by achievement id. Entries are removed only when the
	 * server confirms each update.
	 */
	Map<String, Integer> mAchievementsToSynchronize;
	/**
	 * Last progress loaded from the server, keyed by id, with unlocked achievements stored as 100.
	 */
	Map<String, Integer> mRetrievedAchievements;
	
	@Override
	public boolean IsGooglePlay() {
		return true;
	}
	
	@Override
	public boolean IsGameCircle() {
		return false;
	}
	
	@Override
	public boolean IsAvailable() {
		if (!mAvailableCashed) {
			mAvailableCashed = true;
			mAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
		}
		
		return mAvailable;
	}
	
	public boolean ReadyForAuth() {
		// True only before a connection and before any interactive attempt. For example, after a
		// failed ConnectInteractive it still returns false.
		return !mIsConnected && !mIsLoggedInteractive;
	}
	
	GooglePlayServiceManager(Context context) {
		mContext = context;

		// Passing this as both listeners makes onConnected and onConnectionFailed drive the state
		// fields above.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext, this, this);
		
		builder.addApi(Games.API);
		builder.addScope(Games.SCOPE_GAMES);
		// The Plus API is what GetAccountName uses for the player's display name.
		builder.addApi(Plus.API);

		mClient = builder.build();
		mAchievementsToSynchronize = new HashMap<String, Integer>();
		mRetrievedAchievements = new HashMap<String, Integer>();
	}
	
	@Override
	public void Connect() {
		Log.i("Pirates", "Google play. Connect non-interactive");
		// With the flag cleared, a failed silent connect is only logged and no resolution UI is
		// shown.
		mConnectInteractive = false;
		mClient.connect();
	}
	
	@Override
	public void ConnectInteractive() {
		Log.i("Pirates", "Google play. Connect interactive");
		mConnectInteractive = true;
		mIsLoggedInteractive = true;
		mClient.connect();
	}

	@Override
	public boolean UnlockAchievement(String achievement_id) {
		Log.i("Pirates", "Google play. Unlock achievement " + achievement_id);
		// Only ids already loaded from the server are acted on. An unknown id returns false
		// without any server call.
		Integer progress = mRetrievedAchievements.get(achievement_id);
		
		if (progress != null) {
			Log.i("Pirates", "Google play. Unlocked achievement find in retrieved_achievements with progress " + progress);
			
			// Example: a stored progress of 40 sets the steps to 100, records 100 and returns
			// true. A second call for the same id returns false.
			if (progress != 100) {
				Games.Achievements.setSteps(mClient, achievement_id, 100);
				mRetrievedAchievements.put(achievement_id, 100);
				return true;
			}
		}
		return false;
	}

	@Override
	public void ShowAchievements() {
		if (!mClient.isConnected()) {
			Log.i("Pirates", "Google play. Show achievements, NOT connected");
		} else {
			Log.i("Pirates", "Google play. Show achievements");
			// The sync, the load and the UI launch are all started here, and the achievements
			// screen opens without waiting for either async result.
			SynchronizeAchievements();
			Games.Achievements.load(mClient, false).setResultCallback(new LoadAchievementsTask());
			FullscreenActivity.mSingleton.startActivityForResult(Games.Achievements.getAchievementsIntent(mClient), Consts.REQUEST_SHOW_ACHIEVEMENTS);
		}
	}
	
	@Override
	public void AddAchievementsToSynchronize(String[] achiev_ids, int[] achiev_percents) {
		Log.i("Pirates", "Google play. Add achievements to synchronize");
		
		// If the two arrays differ in length, nothing at all is queued.
		if (achiev_ids.length != achiev_percents.length) {
			Log.i("Pirates", "Google play. Add achievements to synchronize error");
		} else {
			for (int i = 0; i < achiev_ids.length; ++i) {
				// Zero progress is never queued. A repeated id overwrites the earlier queued
				// value, because of HashMap put.
				if (achiev_percents[i] == 0) {
					Log.i("Pirates", "Google play. Warning Null progress of achievement: " + achiev_ids[i]);
				} else {
					Log.i("Pirates", "Google play. Achiev id: " + achiev_ids[i] + " progress:" + achiev_percents[i]);
					mAchievementsToSynchronize.put(achiev_ids[i], achiev_percents[i]);
				}
			}
		}
	}
	
	public void SynchronizeAchievements() {
		if (!mClient.isConnected()) {
			Log.i("Pirates", "Google play. Synchronize achievements, NOT connected");
		} else {
			// Nothing is sent unless the client is connected and Play services is available. A
			// call made while disconnected leaves the queue intact for a later call.
			if (IsAvailable()) {
				Log.i("Pirates", "Google play. Synchronize Achievements");
				if (!mAchievementsToSynchronize.isEmpty()) {
					// Sends one achievement at a time; the callback continues with the next one
					Map.Entry<String, Integer> entry = mAchievementsToSynchronize.entrySet().iterator().next();
					PendingResult<Achievements.UpdateAchievementResult> result = 
							Games.Achievements.setStepsImmediate(mClient, 
									entry.getKey(), entry.getValue());
					// Example with {a:30, b:60}: one entry is sent, and on success it is removed
					// and the method runs again for the other. When the queue is empty,
					// achievements are reloaded. On a failed status the chain stops and the entry
					// stays queued.
					result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
						@Override
						public void onResult(Achievements.UpdateAchievementResult res) {
							if (res.getStatus().isSuccess()) {
								Log.i("Pirates", "Google play. Success syncronize achievement " + res.getAchievementId());
								// Removal uses the id reported in the result, not the entry that
								// was sent.
								mAchievementsToSynchronize.remove(res.getAchievementId());
								if (mAchievementsToSynchronize.isEmpty()) {
									RetrieveAchievements();
								} else {
									SynchronizeAchievements();
								}
							} else {
								Log.i("Pirates", "Google play. Fail syncronize achievement " + res.getAchievementId());
							}
						}});
				}
			}
		}
		
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		if (mConnectInteractive) {
			Log.i("Pirates", "Google play. Connected interacitve");
		} else {
			Log.i("Pirates", "Google play. Connected non-interactive");
		}
		
		mIsConnected = true;
		// A successful connect always triggers an achievement reload through Loggined.
		Loggined(true);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (mConnectInteractive) {
			Log.i("Pirates", "Google play. Failed connect interacitve: " + connectionResult.toString());
		} else {
			Log.i("Pirates", "Google play. Failed connect non-interactive: " + connectionResult.toString());
		}
		
		if (mConnectInteractive) { //Do not show error on non interactive
			// The resolution starts an activity with REQUEST_LOGIN_GOOGLE_PLAY_SERVICES. The
			// onActivityResult in this class only checks REQUEST_SHOW_ACHIEVEMENTS.
			if (connectionResult.hasResolution()) {
				try {
					connectionResult.startResolutionForResult(FullscreenActivity.mSingleton, Consts.REQUEST_LOGIN_GOOGLE_PLAY_SERVICES);
				} catch (IntentSender.SendIntentException e) {
					mIsConnected = false;
					Loggined(false);
				}
			}
			else {
				mIsConnected = false;
				Loggined(false);
			}
		}
	}
	
	/**
	 * Only a successful login does further work, which is loading achievements. False is a no-op.
	 */
	private void Loggined(boolean login_result) {
		if (login_result) {
			RetrieveAchievements();
		}
	}
	
	/**
	 * Rebuilds mRetrievedAchievements from a server load. Standard achievements are skipped.
	 * Incremental ones store their current steps, or 100 if unlocked, so 35 steps while locked
	 * stores 35.
	 */
	private class LoadAchievementsTask implements ResultCallback<Achievements.LoadAchievementsResult> {
        @Override
        public void onResult(Achievements.LoadAchievementsResult res) {
        	Log.i("Pirates", "GooglePlay. Retrieve Achievements ");
        	// Clearing the values view removes every entry of the map, so ids missing from this
        	// load disappear.
        	mRetrievedAchievements.values().clear();
            AchievementBuffer aBuffer = res.getAchievements();
            
            Iterator<Achievement> aIterator = aBuffer.iterator();
            // The try wraps each iteration, so an IllegalStateException is logged and the loop
            // moves on to the next achievement.
            while(aIterator.hasNext()) try {
                Achievement ach = aIterator.next();
                if (ach != null) {
                	if (ach.getType() == Achievement.TYPE_STANDARD) {
                		Log.i("Pirates", "Google play. ERROR: Retrieved achievement id: " 
                				+ ach.getAchievementId() 
                				+ " is not INCREMENTAL");
                		continue;
                	}
                	Integer progress = ach.getCurrentSteps();
                	if (ach.getState() == Achievement.STATE_UNLOCKED) {
                		progress = 100;
                	}
                	
                	Log.i("Pirates", "Google play Retrieved achievement id: " 
                			+ ach.getAchievementId()
                    		+ " progress: " + progress);
                	
                	mRetrievedAchievements.put(ach.getAchievementId(), 
                			progress);
                }
            } catch(IllegalStateException ex) {
            	Log.i("Pirates", "Google play. LoadAchievementsTask exception:" + ex.toString());
            	ex.printStackTrace();
            }
            // Releases the buffer once all entries have been copied into the map. The Achievement
            // objects must not be read after this.
            aBuffer.release();
        }
    }
	
	private void RetrieveAchievements() {
		// Used after login and after a full sync. While disconnected it only logs.
		if (!mClient.isConnected()) {
			Log.i("Pirates", "Google play. Retrieve achievements, NOT connected");
		} else {
			Games.Achievements.load(mClient, false).setResultCallback(new LoadAchievementsTask());
		}
	}

	@Override
	public void OnResume() {
		
	}

	@Override
	public void OnPause() {
		
	}

	public String GetAccountName() {
		// Returns an empty string when not connected or when the Plus API returns no person.
		if (mIsConnected) {
			Person me = Plus.PeopleApi.getCurrentPerson(mClient);
			return me != null ? me.getDisplayName() : "";
		}
		return "";
	}

	@Override
	public boolean IsConnected() {
		return mIsConnected;
	}
	
	@Override
	public void GotoMarketplace() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);

		// allow for directly launching into Play Store if it is available
		try {
			intent.setData(Uri.parse("market://details?id=" + FullscreenActivity.mSingleton.getPackageName()));

			FullscreenActivity.mSingleton.startActivity(intent);
		}
		catch(final ActivityNotFoundException ex) {
			// Reached only when no activity handles the market scheme. It opens the same app page
			// as a web URL instead.
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + FullscreenActivity.mSingleton.getPackageName()));

			FullscreenActivity.mSingleton.startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data) {
		if (requestCode == Consts.REQUEST_SHOW_ACHIEVEMENTS) {
			// When the achievements screen reports a required reconnect, the client is
			// disconnected and both flags are reset so a later Connect starts fresh.
			// mIsLoggedInteractive is kept.
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				if (mClient.isConnected()) {
					mClient.disconnect();
				}
				mIsConnected = false;
				mConnectInteractive = false;
			}
		}
	}
}
