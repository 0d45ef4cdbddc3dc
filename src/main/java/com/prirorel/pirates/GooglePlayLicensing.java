/*
 * Runs a license check with the licensing library and reports the result to FullscreenActivity.
 * Init must supply the activity before CheckLicense is called. CheckLicense either allows access
 * at once or starts an asynchronous check, whose outcome arrives in MyLicenseCheckerCallback.
 * Denials and errors show a non-cancelable dialog that reruns CheckLicense, calls
 * NativeEngine.GotoMarketplace, or finishes the activity; onDestroy releases the checker if one
 * was created.
 */
package com.prirorel.pirates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class GooglePlayLicensing {

	private FullscreenActivity               mActivity;
	private LicenseCheckerCallback            mLicenseCheckerCallback;
    private LicenseChecker                    mChecker;
    private static final byte[]               SALT = new byte[] {
      0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
    };

  public static GooglePlayLicensing GoogleLicensing;
  
  
  
    public void Init(FullscreenActivity InActivity)
    {
    	mActivity = InActivity;
    }

    public void CheckLicense()
    {
      // The key is dereferenced by isEmpty below, so it must not be null.
      String License = BLServicesManager.GetLicensingKey();

      Log.i("pirates", "Attempting to validate Google Play License.");

      String deviceId = Settings.Secure.getString(mActivity.getApplicationContext().getContentResolver(), "android_id");

      mLicenseCheckerCallback = new MyLicenseCheckerCallback();

      // An empty key skips verification and calls allow directly.
      if (!License.isEmpty()) {
        ServerManagedPolicy policy = new ServerManagedPolicy(mActivity.getApplicationContext(), new AESObfuscator(SALT, mActivity.getApplicationContext().getPackageName(), deviceId));
        // A LICENSED response stored from an earlier run allows access at once without a new
        // check.
        if (policy.getLastResponse() == Policy.LICENSED) {
          mLicenseCheckerCallback.allow(0);
        } else {
          // Only this branch creates mChecker, so on the other paths onDestroy has nothing to
          // release; checkAccess reports back later through the callback.
          mChecker = new LicenseChecker(mActivity.getApplicationContext(), policy, License);
          mChecker.checkAccess(mLicenseCheckerCallback);
        }
      } else {
        mLicenseCheckerCallback.allow(0);
      }
    }
    
    public void onDestroy()
    {
    	if (mChecker != null)
          mChecker.onDestroy();
    }
    
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int policyReason) {
          // Returns early while the activity is finishing, so onCheckLicenseSuccess is not called
          // on a closing activity.
          if (mActivity.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
          }
          // Should allow user access.
          Log.i("pirates", "Game is Licensed version. Allowing access.");
          mActivity.onCheckLicenseSuccess();
        }
        public void dontAllow(int policyReason) {
          if (mActivity.isFinishing()) {
    		// Don't update UI if Activity is finishing.
    		return;
    	  }
    	  // For RETRY, the dialog's confirm button reruns CheckLicense; any other reason offers
    	  // the marketplace instead. In both cases cancel finishes the activity.
    	  if (policyReason == Policy.RETRY) {
    		// If the policy response was "retry", let the user try again.
    		ShowMessageBox(mActivity.getString(R.string.unlicensed_dialog_retry_body), false, new Runnable() {
    		  @Override
    		  public void run() {
    			CheckLicense();
    		  }
    		});
    	  } else {
    		// Otherwise, the user is not licensed to use this app.
    		ShowMessageBox(mActivity.getString(R.string.unlicensed_dialog_body), false, new Runnable() {
    		  @Override
    		  public void run() {
    		    NativeEngine.GotoMarketplace();
    		    mActivity.finish();
    		  }
    		});
    	  } // end of else
        }
        /**
         * Only the log line depends on isFinishing; the dialog is shown regardless, and its single
         * button finishes the activity.
         */
        public void applicationError(int errorCode) {
          if (!mActivity.isFinishing()) {
    	    String result = Integer.toString(errorCode);
            Log.i("pirates", "ERROR: " + result);
    	  }
    	  // The error code is formatted into the license_checker_error string resource.
    	  String result1 = String.format(mActivity.getString(R.string.license_checker_error), errorCode);
          ShowMessageBox(result1, true, new Runnable() {
        		  @Override
        		  public void run() {
        			CheckLicense();
        		  }
          });
        }

        /**
         * Builds the dialog on the UI thread; it cannot be cancelled, so the user must press a
         * button. With oneButton the only button finishes the activity; otherwise confirm runs
         * action and cancel finishes the activity.
         */
        private void ShowMessageBox(final String msgID, final boolean oneButton, final Runnable action)
        {
          Log.i("pirates", "ShowMessageBoxNoBlock: " + msgID);
          FullscreenActivity.mSingleton.runOnUiThread(
             new Runnable() {

                 @Override
                 public void run() {
                   AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                   builder.setMessage(msgID).setTitle(R.string.unlicensed_dialog_title).setCancelable(false);
                   if (oneButton) {
                     builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                         mActivity.finish();
                       }
                     });
                   } else {
                     builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                         action.run();
                       }
                     }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                         mActivity.finish();
                       }
                     });
                   }
                   builder.create();
                   builder.show();
                 }
             }
          );
        }
    }
}
