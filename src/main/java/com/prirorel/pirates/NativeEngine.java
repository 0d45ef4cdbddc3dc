/*
 * Static bridge between the loaded native game library and the Android activity. The native
 * methods push input, lifecycle, purchase, mail and permission events into native code. The plain
 * static methods report device facts such as storage paths, CPU, memory, screen size and UUID, or
 * act for the game by forwarding to FullscreenActivity.mSingleton and its purchase and
 * play-service managers. So nearly every helper needs mSingleton to be set before it is called.
 * Shared static state is the volatile blocked flag behind the modal message box and the editor
 * text and length used by the on-screen keyboard, so SetEditorText should come before
 * SetScreenKeyboardVisibility(true).
 */
package com.prirorel.pirates;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

public class NativeEngine 
{
	/**
	 * Loads the library once, when the class is first initialized, so every native method below is
	 * bound before any Java method here can run.
	 */
	static
	{
		System.loadLibrary("the_game_lib");
	}

	// Init Engine Native methods
	public static native void init (int width, int height); 
	public static native int step();
	
	// Events Native methods
	private static native void onTouch(int event, int x, int y);
	/**
	 * Converts the enum to its int value before crossing into native code, because the native
	 * overload takes plain ints.
	 */
	public static void onTouch(Consts.BETouchEvent event, int x, int y)
	{
		onTouch (event.getValue(), x, y);
	}
	private static native void onZoomPinch(int event, float scale, int touches, float x0, float y0, float x1, float y1);
	public static  native void onCharKeyReceive (int unicode);
	
	
	// Zoom Native methods
	public static void onZoomPinch (Consts.BEPinchZoomEvent event, float scale, int touches, float x0, float y0, float x1, float y1)
	{
		// Same conversion as onTouch: the pinch phase goes to native code as getValue(), and the
		// other arguments pass through unchanged.
		onZoomPinch (event.getValue(), scale, touches, x0,y0,x1,y1);
	}

	// Button Native events
	public static native void onBackPressed ();
	
	// Focus Native events
	public static native void onShow();
	public static native void onHide();
	public static native void onPause();
	public static native void onResume();
	public static native void onDeviceLost();
	public static native void onLowMemory();

	// Native methods for db
	public static String getDataDir()	//	Internal storage for application
	{
		// Appends "/GameData" to the app's internal files directory. The directory is only named
		// here, not created.
		String dataDir = FullscreenActivity.mSingleton.getFilesDir().getPath()+"/GameData";
		Log.i ("pirates","getDataDir(): "+dataDir);
		return dataDir;
	}

	public static String getCacheDir()	//	External cache storage, falls back to internal cache
	{
		File cacheDir = FullscreenActivity.mSingleton.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache is used instead. The same "/GameData" suffix is then added.
		if (cacheDir == null)
		{
			cacheDir = FullscreenActivity.mSingleton.getCacheDir();
		}
		String dataDir = cacheDir.getPath() +"/GameData";
		Log.i ("pirates","getCacheDir(): "+dataDir);
		return dataDir;
	}

	public static String getPicturesDir()	//	Located in public external storage
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	public static String getDocumentsDir()	//	Located in public external storage
	{
		// Despite the method name, this returns the public Downloads directory.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}

	// Native methods for Inapp Purchases
	public static void PuchaseInApp (String inappSKU, String developerPayload)	// SKU, payload
	{
		// Forwards the SKU and payload unchanged to the purchase manager. The methods below
		// forward in the same way.
		FullscreenActivity.mSingleton.mPurchaseManager.PurchaseInApp(inappSKU, developerPayload);
	}
	
	public static void RestorePurchase ()
	{
		FullscreenActivity.mSingleton.mPurchaseManager.RestorePurchase ();
	}
	
	public static void RetrieveInappInfo (String[] inapp_ids)
	{
		FullscreenActivity.mSingleton.mPurchaseManager.FetchInappInfo(inapp_ids);
	}
	
	public static void ConsumeAllTransactions ()
	{
		FullscreenActivity.mSingleton.mPurchaseManager.ConsumeAllTransactions();
	}

	public static void ConsumeTransaction (String purchaseToken)
	{
		FullscreenActivity.mSingleton.mPurchaseManager.ConsumePurchase (purchaseToken);
	}

	public static native void onPurchaseFail( boolean isCancelled);
	public static native void onPurchaseComplete(String purchaseToken);
	public static native void onRestoreFail( boolean isCancelled);
	public static native void onRestoreComplete(String sku);
	public static native void onGetRestoredInapp(String sku);
	public static native void UpdateInappPrice(String sku, String price);
	
	/// Misc
	static volatile boolean blocked = false;
	static boolean mKeyboardVisible = false;	// We really don't know the truth, accurate detection is always workaround's specific garbage.
	
	public static native String GetLocalizedString (String _key);

	public static int isTablet ()
	{
		return 1;
	}
	
	public static String DetectCurrentLanguage ()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public static void Minimize ()
	{
		Intent startMain = new Intent(Intent.ACTION_MAIN);
	    startMain.addCategory(Intent.CATEGORY_HOME);
	    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    FullscreenActivity.mSingleton.startActivity(startMain);	
	}
	
	public static int GetCpuMaxFreq ()
	{
		// -1 is returned whenever the frequency can't be read.
		int cpuFreqInt = -1;
		
		try
		{
			RandomAccessFile reader = 
		              new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			String cpuFreq = reader.readLine();
			reader.close();
			// The sysfs value is in kHz, so dividing by 1000 gives MHz. For example, 1800000
			// becomes 1800. If the file is missing or the read throws an IOException, the result
			// stays -1.
			cpuFreqInt = Integer.parseInt(cpuFreq.trim())/1000;
			Log.i ("pirates","CPU frequency: " + cpuFreqInt+" MHz");
		}
		catch (IOException ex)
		{
			Log.i ("pirates","Exception: " + ex.getMessage());
		}
			
		return cpuFreqInt;
	}

	public static String getUUID()
	{
		//read file if exists
		String UUIDContainer = "";
		// The ID is kept in device.guid under the external storage root, so later calls read back
		// the same value instead of generating a new one.
		String uiDIR = Environment.getExternalStorageDirectory()+"/ExampleStudio/casual14";
		File uuidFile = new File(uiDIR + "/device.guid");
		if(uuidFile.exists())
		{
			FileInputStream stream = null;
			try
			{
				stream = new FileInputStream(uuidFile);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				// If the file exists but can't be opened, an empty string is returned.
				return UUIDContainer;
			}

			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			try{
				// The file is read in 1024-byte chunks. If it can't be opened, or a read fails
				// partway, the text collected so far is returned, which may be empty.
				for (int size = stream.read(buffer, 0, BUFFER_SIZE); size != -1; size = stream.read(buffer, 0, BUFFER_SIZE)) {
					UUIDContainer += new String(buffer, 0, size);
				}
				stream.close();
			}
			catch(IOException e)
			{

				Log.e("UUID PARSE ERROR", e.getMessage());
			}
		}
		else
		{
			// The file is absent, so a fresh random UUID is created. It is returned even if saving
			// fails.
			UUIDContainer = UUID.randomUUID().toString();
			try
			{
				new File(uiDIR).mkdirs();
				uuidFile.createNewFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			try
			{
				FileOutputStream stream;
				stream = new FileOutputStream(uuidFile);
				stream.write(UUIDContainer.getBytes());
				stream.flush();
				stream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failed write removes the possibly partial file, so the next call generates a
				// new UUID rather than reading a broken one.
				uuidFile.delete();
			}
		}
		return UUIDContainer;
	}

	public static void ShowMessageBox (String _text, final String _title)
	{
		Log.i ("pirates","NativeEngine::ShowMessageBox: " + _text);
		final String text = _text;
		final String title = _title;
		// Set before posting the dialog. The loop below waits on the caller's thread until the OK
		// handler clears it, and volatile makes that write visible across threads. The click is
		// handled on the UI thread, so this must be called from another thread or the loop never
		// ends.
		blocked = true;
		FullscreenActivity.mSingleton.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog ad = new AlertDialog.Builder(FullscreenActivity.mSingleton).create();
				ad.setCancelable(false); // This blocks the 'BACK' button
				ad.setMessage(text);
				// An empty title leaves the dialog without a title.
				if ( title.length() > 0 )
				{
					ad.setTitle(title);
				}
				ad.setButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						blocked = false;
					}
		        });
				ad.show();
			}
		});
		// Busy-wait until the dialog is dismissed on the UI thread
		while (blocked)
		{
			
		}
	}

	public static void SendMail(String mail_to, String subject, String body, final  String mail_fail_str)
	{
		try
		{
			Log.i ("Pirates","Send mail");
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail_to, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
			FullscreenActivity.mSingleton.startActivity(Intent.createChooser(emailIntent, "Send email..."));
			// Reports success once the chooser has been started, not once mail is actually sent.
			// On an exception, the blocking message box is shown first and then failure is
			// reported.
			onSentMail(true);
		}
		catch (Exception ex)
		{
			Log.i ("Pirates","Send mail exception");
			ShowMessageBox(mail_fail_str, "Pirates");
			onSentMail(false);
		}
	}

	public static void ShowMessageBoxNoBlock (String _text, final String _title)
	{
		Log.i ("pirates","NativeEngine::ShowMessageBoxNoBlock: " + _text);
		final String text = _text;
		final String title = _title;
		// Same dialog as ShowMessageBox, but blocked is left untouched and this returns at once,
		// so the caller never waits for OK.
		FullscreenActivity.mSingleton.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog ad = new AlertDialog.Builder(FullscreenActivity.mSingleton).create();
				ad.setCancelable(false); // This blocks the 'BACK' button
				ad.setMessage(text);
				if ( title.length() > 0 )
				{
					ad.setTitle(title);
				}
				ad.setButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
		        });
				ad.show();
			}
		});
	}

	// Screen keyboard related stuf
	public static boolean GetScreenKeyboardVisibility ()
	{
		return mKeyboardVisible;
	}

	public static String mEditorText = new String();
	public static int mEditorTextMaxLength = 10;
	public static void SetEditorText (String text)
	{
		mEditorText = text;
	}
	public static void SetEditorTextMaxLength (int maxLength)
	{
		mEditorTextMaxLength = maxLength;
	}
	
	public static void SetScreenKeyboardVisibility (boolean state)
	{	
		// Records the requested state in the activity before sending it.
		// SetScreenKeyboardVisibilityInternal skips this record.
		FullscreenActivity.mKeyboardWasVisible = state;

		SetScreenKeyboardVisibilityInternal (state);
	}

	/**
	 * The handler is sent HANDLER_OPEN_IME_KEYBOARD or HANDLER_CLOSE_IME_KEYBOARD. If the handler
	 * doesn't exist yet, the request is dropped. Showing sends the current mEditorText, so call
	 * SetEditorText first.
	 */
	public static void SetScreenKeyboardVisibilityInternal (boolean state)
	{
		if (FullscreenView.mHandler != null)
		{
			Message msg = new Message();
			if (state == true)
			{
				msg.what = FullscreenView.HANDLER_OPEN_IME_KEYBOARD;
				msg.obj = mEditorText;
			}
			else
			{
				msg.what = FullscreenView.HANDLER_CLOSE_IME_KEYBOARD;
			}
			FullscreenView.mHandler.sendMessage(msg);
		}
	}
	
	public static boolean CheckInternetConnection ()
	{
		return (FullscreenActivity.mSingleton.isConnectingToInternet ());
	}
	
	public static float DetectScreenDPI ()
	{
		DisplayMetrics dm = new DisplayMetrics();
		FullscreenActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Only the horizontal density is returned; ydpi is ignored.
		return dm.xdpi;
	}

	public static float DetectScreenDiagonal()
	{
		DisplayMetrics dm = new DisplayMetrics();
		int screenWidth = 0;
		int screenHeight = 0;
		// From API 17, getRealMetrics gives the full display size, including system decoration
		// areas.
		if (Build.VERSION.SDK_INT >= 17)
		{
		    //new pleasant way to get real metrics
		    FullscreenActivity.mSingleton.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
		else
		{
			FullscreenActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(dm);
				
			//reflection for this weird in-between time
			try
			{
				Display mDisplay = FullscreenActivity.mSingleton.getWindowManager().getDefaultDisplay();
			    // Before API 17, the display's getRawHeight and getRawWidth are looked up by
			    // reflection. Any failure falls back to getMetrics, whose size may leave out
			    // decorations.
			    Method mGetRawH = Display.class.getMethod("getRawHeight");
			    Method mGetRawW = Display.class.getMethod("getRawWidth");
			    screenWidth = (Integer) mGetRawW.invoke(mDisplay);
			    screenHeight = (Integer) mGetRawH.invoke(mDisplay);
			 }
			catch (Throwable e)
			 {
			    //this may not be 100% accurate, but it's all we've got
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
			 }
		}

		double x,y;
		// return true diagonal size of screen in inches
		float physicalDensityX = dm.xdpi; // pixels per inch 
		float physicalDensityY = dm.ydpi; // pixels per inch
		x = (double) screenWidth / physicalDensityX; // horizontal size of screen in inches
		y = (double) screenHeight / physicalDensityY; // vertical size of screen in inches
	    // Inches per side are pixels divided by the dpi for that axis. For example, 1080x1920 at
	    // 480 dpi gives 2.25 and 4.0, and sqrt(5.0625 + 16) is about 4.59 inches.
	    double screenInches = Math.sqrt(Math.pow(x,2) + Math.pow(y, 2));
	
	    Log.i("pirates", "DisplayMetrics: " + dm.toString());
	    Log.i("pirates", "Real size: x = " + screenWidth + " y = " + screenHeight);
		return (float)screenInches;
	}
	
	public static int GetTotalMemory ()
	{
		 String memInfoPath = "/proc/meminfo";// 系统内存信息文件
	     String firstLine;
	     String[] tokens;
	     int initial_memory = -1;
	     
	     try
	    {
	        FileReader fileReader = new FileReader(memInfoPath);
	        BufferedReader reader = new BufferedReader(fileReader, 8192);
	        firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小
	        tokens = firstLine.split("\\s+");
	        // The first line looks like "MemTotal: 3882924 kB". tokens[1] is the size in kB, and
	        // dividing by 1024 gives 3791 MB. On an IOException the result stays -1.
	        initial_memory = Integer.parseInt(tokens[1]) / 1024;// 获得系统总内存，单位是KB，除以1024转换为MB
	        reader.close();
	        Log.i ("pirates","RAM size: " + initial_memory + " Mb");
	    }
	    catch (IOException e)
	    {}
	    
		return initial_memory;
	}

	public static int DetectMemoryLimit ()
	{
		ActivityManager activityManager = (ActivityManager) FullscreenActivity.mSingleton.getApplication().getSystemService(FullscreenActivity.ACTIVITY_SERVICE);
		// getLargeMemoryClass is the heap limit in MB for apps that request a large heap.
		return activityManager.getLargeMemoryClass();
	}

	public static void Writelog (String str)
	{
		FullscreenActivity.mSingleton.Writelog(str);
	}

	public static void OpenURL (String url)
	{
	    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
	    FullscreenActivity.mSingleton.startActivity( browse );
	}

	public static boolean PlayService_IsGooglePlay ()
	{
		return FullscreenActivity.mSingleton.mPlayServiceManager.IsGooglePlay();
	}
	
	public static boolean PlayService_IsGameCircle ()
	{
		return FullscreenActivity.mSingleton.mPlayServiceManager.IsGameCircle();
	}
	
	public static boolean PlayService_IsLoggedIn ()
	{
		// This is the only PlayService method here that handles a null manager; the others require
		// mPlayServiceManager to be set.
		if (FullscreenActivity.mSingleton.mPlayServiceManager == null)
			return false;
		else
			return FullscreenActivity.mSingleton.mPlayServiceManager.IsConnected ();
	}
	public static boolean PlayService_ReadyForAuth ()
	{
		return FullscreenActivity.mSingleton.mPlayServiceManager.ReadyForAuth ();
	}
	
	public static void PlayService_Login ()
	{
		FullscreenActivity.mSingleton.mPlayServiceManager.ConnectInteractive();
	}
	
	public static boolean PlayService_IsAvailable ()
	{
		return FullscreenActivity.mSingleton.mPlayServiceManager.IsAvailable ();
	}
	
	public static boolean PlayService_UnlockAchievement (String achiev_id)
	{
		return FullscreenActivity.mSingleton.mPlayServiceManager.UnlockAchievement (achiev_id);
	}
	
	public static void PlayService_ShowAchievements ()
	{
		FullscreenActivity.mSingleton.mPlayServiceManager.ShowAchievements ();
	}
	
	public static void PlayService_SynchronizeAchievements (String [] achiev_ids, int [] achiev_percents)
	{
		FullscreenActivity.mSingleton.mPlayServiceManager.AddAchievementsToSynchronize (achiev_ids, achiev_percents);
	}

	public static void PlayService_ResetProgress ()
	{
	}
	
	public static native void onSentMail( boolean success);
	
	public static void ShowAdsystemDialog ()
	{
		Log.i ("pirates","NativeEngine::ShowAdsystemDialog");
		FullscreenActivity.mSingleton.ShowAdsystemDialog();
	}
	
	public static void HideAdsystemDialog ()
	{
		Log.i ("pirates","NativeEngine::HideAdsystemDialog");
		FullscreenActivity.mSingleton.HideAdsystemDialog();
	}
	
	public static void GotoMarketplace()
	{
		FullscreenActivity.mSingleton.mPlayServiceManager.GotoMarketplace ();
	}
	
	public static boolean HasStoragePermissions ()
	{
		// Permissions count as held when the manager reports that no request is needed.
		return !FullscreenActivity.mStoragePermissionsManager.ShouldRequestStoragePermissions();
	}

	public static void RequestStoragePermissions ()
	{
		FullscreenActivity.mStoragePermissionsManager.RequestStoragePermissions();
	}

	public static native void NotifyStoragePermissionsGranted ();
	public static native void NotifyStoragePermissionsDenied ();

	public static void NotifyLanguageChanged (String newLocale)
	{
		// Only the preference is stored; nothing here reloads strings for the new locale.
		FullscreenActivity.setStringForKey(Consts.GAME_LOCALE_PREFS_KEY, newLocale);
	}

	public static native void hideCustomInterstitials();
}
