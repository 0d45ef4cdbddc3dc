/*
 * Hosts the game. onCreate shows a loading dialog and sets up ads, play services, purchases and
 * licensing, then starts ResourceUnpacker after a successful license check, or at once when
 * offline. activateMainView builds a BLResizeLayout holding the hidden BLTextEdit, the
 * FullscreenView and an ad overlay, and defers itself to onResume while the activity is not
 * visible. Touches pass through PinchZoomHandler and a long-press detector to NativeEngine, with
 * lastAction recording the previous phase. Lifecycle and focus callbacks relay pause, resume, show
 * and hide to NativeEngine and the ad system, and they reapply immersive mode.
 */
package com.prirorel.pirates;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordcurrent.adsystem.AdSystem;
import com.savegame.SavesRestoringPortable;

import java.util.Locale;

public class FullscreenActivity extends Activity {
    /**
     * Set in onCreate; the static preference helpers, UnpackDialog and BLTextEdit's focus listener
     * reach the activity through it, so they need onCreate to have run.
     */
    static FullscreenActivity mSingleton;
    private PinchZoomHandler mPinchZoomHandler;
    public IPlayServiceManager mPlayServiceManager;
    public IPurchaseManager mPurchaseManager;

    /**
     * Points to internal storage; nothing in this class switches it to other storage.
     */
    String mApplicationPath;
    PackageInfo mPackageInfo;
    AssetManager assetManager;
    ResourceUnpacker resourceUnpacker;
    FullscreenView mView;
    /**
     * Becomes true only at the end of activateMainView; until then onTouchEvent drops all input.
     */
    boolean mViewActivated;
    /**
     * mVisible is true from onResume until onStop. When activateMainView is called while it is
     * false, mNeedCreateView records the request and onResume carries it out.
     */
    boolean mVisible = false;
    boolean mNeedCreateView = false;

    public AdSystem adSystem = null;

    public static UnpackDialog mLoaderDialog = null;
    public static Dialog mAdsystemDialog = null;
    static StoragePermissionsManager mStoragePermissionsManager = new StoragePermissionsManager();

    /**
     * Records whether the keyboard was up when onPause hid it, so that onResume can open it again.
     */
    public static boolean mKeyboardWasVisible = false;

    /**
     * Set once a HoldBegin has been sent, so the next Up is preceded by a matching HoldEnd, then
     * cleared.
     */
    boolean longPressedWasSend = false;
    /**
     * Position of the latest pointer-0 event; onLongPress reports HoldBegin at these coordinates.
     */
    int lastX = 0;
    int lastY = 0;
    /**
     * Fed only pointer-0 events from onTouchEvent, so a long press is detected for the first
     * finger alone.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i(Consts.LogTag,"Tap: Long press detected!");
            NativeEngine.onTouch(Consts.BETouchEvent.HoldBegin, lastX, lastY);
            longPressedWasSend = true;
        }
    });
    /**
     * Previous touch phase sent to native, or the pinch marker; it starts as ACTION_UP, so a MOVE
     * or UP that arrives before any DOWN is ignored.
     */
    int lastAction = MotionEvent.ACTION_UP;
    /**
     * Marker values chosen above the masked action codes handled here, so they never collide with
     * a real MotionEvent action.
     */
    final int ACTION_GESTURE_PINCH = 100;
    final int ACTION_GESTURE_PINCH_END = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SavesRestoringPortable.DoSmth(this);

        super.onCreate(savedInstanceState);
        Log.i(Consts.LogTag, "FullscreenActivity::onCreate");
        Log.i(Consts.LogTag, "savedInstanceState = " + (savedInstanceState != null) );
        mSingleton = this;
        mViewActivated = false;

        // get application path (use internal memory as default)
        mApplicationPath = getFilesDir().getAbsolutePath();

        try {
            String packageName = getPackageName();
            // If the lookup fails, mPackageInfo stays null and startup continues.
            mPackageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Consts.LogTag, e.toString());
            e.printStackTrace();
        }

        assetManager = getAssets();

        mPurchaseManager = BLServicesManager.GetPurchaseManager(this);

        // A non-cancelable loader shown before the game view exists; InitUnpackDialog must follow
        // setContentView, because it looks up a text view in that layout.
        mLoaderDialog = new UnpackDialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mLoaderDialog.setCancelable(false);
        mLoaderDialog.setContentView(R.layout.unpack);
        mLoaderDialog.InitUnpackDialog();
        mLoaderDialog.show();

        mPinchZoomHandler = new PinchZoomHandler(this);

        // init adsystem
        adSystem = AdSystem.CreateAdSystemInstance(this, BLServicesManager.GetAdSystemMarketType(), -1);
        adSystem.OnCreate();

        //google play helper
        mPlayServiceManager = BLServicesManager.GetPlayServiceManager(this);
        // Connects only when the manager reports Google Play; the manager still receives OnPause,
        // OnResume and activity results either way.
        if ( mPlayServiceManager.IsGooglePlay() )
        {
            mPlayServiceManager.Connect();
        }

        //license init
        GooglePlayLicensing.GoogleLicensing = new GooglePlayLicensing();
        GooglePlayLicensing.GoogleLicensing.Init(this);
        // Offline devices skip the license check and go straight to unpacking; when online,
        // unpacking starts only if something calls onCheckLicenseSuccess, which this method does
        // not.
        if(isConnectingToInternet())
            GooglePlayLicensing.GoogleLicensing.CheckLicense();
        else
            onCheckLicenseSuccess();
    }

    public void onCheckLicenseSuccess()
    {
        Log.i(Consts.LogTag, "FullscreenActivity::onCheckLicenseSuccess");
        // Creates a new ResourceUnpacker on every call and starts it.
        resourceUnpacker = new ResourceUnpacker();
        resourceUnpacker.execute();
    }

    @Override
    public void onLowMemory() {
        Log.i(Consts.LogTag,"Low memory callback was called.");
        NativeEngine.onLowMemory();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Input is dropped until the native side accepts it and the main view is active, yet the
        // method always returns true, so the activity keeps receiving the whole gesture stream.
        if (FullscreenView.mNativeEngineCanReciveInput && mViewActivated)
        {
            // признак того, что пришедшее MotionEvent обработано.
            boolean motionEventConsumed = false;

            // проверяем ивент на pinchZoom
            if (mPinchZoomHandler.ProceedAllGestures(event))
            {
                // каждый раз завершается ActionEnd, после говорит, что надо забыть предыдущий lastAction.
                lastAction = ACTION_GESTURE_PINCH;
                motionEventConsumed = true;
            }

            // шлём ивент в нативщину
            if (!motionEventConsumed)
            {
                // Only events whose action index is 0 are forwarded; for example, a second
                // finger's POINTER_DOWN has index 1 and is skipped, while a MOVE always has index
                // 0 and reports the first pointer.
                int pointerIndex = event.getActionIndex();
                int eventaction = event.getActionMasked();

                if ( pointerIndex == 0 )
                {
                    int x = (int)event.getX(pointerIndex);
                    int y = (int)event.getY(pointerIndex);

                    lastX = x;
                    lastY = y;
                    // The detector may call onLongPress from here, which sends HoldBegin at the
                    // coordinates stored just above.
                    gestureDetector.onTouchEvent(event);

                    switch (eventaction)
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        {
                            NativeEngine.onTouch(Consts.BETouchEvent.Down, x, y);
                            lastAction = eventaction;
                        } break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                        {
                            // Up is sent only after a DOWN or MOVE, so a release after a pinch, or
                            // a second UP or CANCEL, produces nothing. HoldEnd goes first if a
                            // long press began; for example, DOWN, long press, UP sends Down,
                            // HoldBegin, HoldEnd, Up.
                            if (lastAction == MotionEvent.ACTION_DOWN || lastAction == MotionEvent.ACTION_MOVE)
                            {
                                lastAction = eventaction;
                                if(longPressedWasSend) {
                                    NativeEngine.onTouch(Consts.BETouchEvent.HoldEnd, x, y);
                                }
                                longPressedWasSend = false;
                                NativeEngine.onTouch(Consts.BETouchEvent.Up, x, y);
                            }
                        } break;

                        case MotionEvent.ACTION_MOVE:
                        {
                            // после pinch ACTION_DOWN не приходит, поэтому перед ACTION_MOVE
                            // на нативную сторону досылается ACTION_DOWN.
                            if (lastAction == MotionEvent.ACTION_DOWN ||
                                lastAction == MotionEvent.ACTION_MOVE ||
                                lastAction == ACTION_GESTURE_PINCH)
                            {
                                if (lastAction == ACTION_GESTURE_PINCH)
                                {
                                    NativeEngine.onTouch(Consts.BETouchEvent.Down, x, y);
                                }
                                lastAction = eventaction;
                                NativeEngine.onTouch(Consts.BETouchEvent.Move, x, y);
                            }
                        } break;
                    }
                }
            }
        }
        return true;
    }

    public void setUnpackScreen()
    {
        if (mLoaderDialog == null)
        {
            return;
        }
    }

    /**
     * With hiding true it saves the current keyboard state and hides the keyboard; with false it
     * shows the keyboard again only if the saved state was visible. onPause makes the first call,
     * and onResume makes the second after a delay.
     */
    private void CheckKeyboardVisible(boolean hiding)
    {
        if (hiding)
        {
            mKeyboardWasVisible = NativeEngine.GetScreenKeyboardVisibility();
            NativeEngine.SetScreenKeyboardVisibilityInternal(false);
        }
        else
        {
            if (mKeyboardWasVisible)
            {
                NativeEngine.SetScreenKeyboardVisibilityInternal(true);
            }
        }
    }

    /**
     * Both stay null until activateMainView runs, so GetFrameLayout returns null before then.
     */
    protected BLResizeLayout mFrameLayout = null;
    protected RelativeLayout mAdsystemView = null;
    public BLResizeLayout GetFrameLayout() { return mFrameLayout; }

    public void activateMainView()
    {
        if (!mVisible)
        {
            mNeedCreateView = true;
        }
        else
        {
            Log.i(Consts.LogTag, "FullscreenActivity::activateMainView");

            // Built with the application context rather than the activity.
            mView = new FullscreenView(getApplication());

            // setup text edit for get ime events.
            BLTextEdit edittext = new BLTextEdit(this);
            FrameLayout.LayoutParams edittextLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            edittextLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            edittext.setLayoutParams(edittextLayoutParams);
            mView.mTextEdit = edittext;
            // Keeps the IME from opening its full-screen extract editor, so the game stays visible
            // while the user types.
            mView.mTextEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mView.mTextEdit.setupListeners();
            mView.mTextEdit.setFocusable(true);
            mView.mTextEdit.setFocusableInTouchMode(true);
            mView.mTextEdit.setVisibility(View.INVISIBLE);
            // Must be set before the field can receive Back, Enter or Done, since those handlers
            // request focus on mMainView.
            edittext.mMainView = mView;

            // compose framelayout which contains game view and edit
            ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mFrameLayout = new BLResizeLayout(this);
            mFrameLayout.setLayoutParams(framelayout_params);

            mFrameLayout.addView(edittext);
            mFrameLayout.addView(mView);

            // сёрфейс адсистемы
            mAdsystemView = new RelativeLayout(this);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mAdsystemView.setLayoutParams(rlp);
            // Added last, so it lies above the game view; it stays hidden until
            // ShowAdsystemDialog, and while it is visible onKeyDown sends Back to the ads.
            mAdsystemView.setFocusable(true);
            mFrameLayout.addView(mAdsystemView);
            mAdsystemView.setVisibility(View.INVISIBLE);
            adSystem.SetRootView(mAdsystemView);

            setContentView(mFrameLayout);

            // Applied once here, and again whenever the system bars change visibility, through the
            // listener below and the delayed message from onWindowFocusChanged.
            setSystemUiVisibilityFlags();
            // provide a listener which is called when the visibility of system UI flags changes.
            // when the next user interaction occur system UI is brought out with flags above
            // this feature remain the state of immersive mode.
            mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    setSystemUiVisibilityFlags();
                }
            });

            mView.setFocusable(true);
            mView.requestFocus();
            // From this point onTouchEvent starts forwarding input.
            mViewActivated = true;
        }
    }

    /**
     * Left empty, so the default behaviour of finishing the activity never runs; Back is handled
     * in onKeyDown instead.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.i(Consts.LogTag, "FullscreenActivity::onConfigurationChanged");
        Log.i(Consts.LogTag,"newConfig = "+newConfig.toString());

        super.onConfigurationChanged(newConfig);

        // Both orientations request sensor landscape, so the screen stays landscape while still
        // turning between the two landscape directions.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // The superclass still sees every key, but its result is ignored; only the first Back
        // press (repeat count 0) is reported as handled, and held-key repeats are not.
        super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // While the ad overlay is showing, Back closes the interstitial and does not reach the
            // game.
            if (mAdsystemView.getVisibility() == View.VISIBLE)
            {
               NativeEngine.hideCustomInterstitials();
            }
            else
            {
                triggerBackPressed();
            }
            result = true;
        }

        return result;
    }

    private void triggerBackPressed()
    {
        // только если экранная клавиатура скрыта
        if (!NativeEngine.GetScreenKeyboardVisibility())
        {
            // Back reaches the game as character code 0x100, and it is not sent at all while the
            // on-screen keyboard is shown.
            NativeEngine.onCharKeyReceive(0x100);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        adSystem.OnPause();
        // The keyboard state is saved and the keyboard hidden before the engine pauses;
        // NativeEngine.onPause runs only once the view exists.
        CheckKeyboardVisible(true);
        if (mView != null)
        {
            mView.onPause();
            NativeEngine.onPause();
        }
        mPlayServiceManager.OnPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mPurchaseManager.onStart(this);
        // onShow and onHide follow onStart and onStop and run even before the game view exists,
        // unlike the native pause and resume calls.
        NativeEngine.onShow();
        adSystem.OnStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        NativeEngine.onHide();
        adSystem.OnStop();
        mPurchaseManager.onStop(this);
        // Cleared here and not in onPause, so while the activity is paused but still started,
        // activateMainView builds the view at once.
        mVisible = false;
    }

    @Override
    protected void onDestroy()
    {
        Log.i(Consts.LogTag, "FullscreenActivity::onDestroy");
        super.onDestroy();
        adSystem.OnDestroy();
        GooglePlayLicensing.GoogleLicensing.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set before the deferred creation below, because activateMainView builds the view only
        // when this is true.
        mVisible = true;
        adSystem.OnResume();
        mPlayServiceManager.OnResume();

        if (mView != null)
        {
            mView.onResume();
            NativeEngine.onResume();
            // The keyboard is reopened 2000 ms after resume, and only if onPause had found it
            // visible.
            mView.postDelayed(new Runnable() {
                public void run() {
                    CheckKeyboardVisible(false);
                }
            }, 2000);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // create the view deferred by activateMainView while the activity was not visible
        if (mNeedCreateView)
        {
            mNeedCreateView = false;
            activateMainView();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(Consts.LogTag, "onWindowFocusChanged() hasFocus=" + hasFocus);

        super.onWindowFocusChanged(hasFocus);
        // Native pause and resume also follow window focus; for example, a system dialog taking
        // focus pauses the engine until focus returns.
        if (mView != null)
        {
            if (hasFocus)
            {
                NativeEngine.onResume();
            }
            else
            {
                NativeEngine.onPause();
            }
        }

        if (hasFocus)
        {
            // The immersive flags are reapplied 300 ms after focus returns, and losing focus
            // cancels any reapply still pending.
            delayedHide(300);
        }
        else
        {
            mHideHandler.removeMessages(0);
        }
    }

    private void delayedHide(int delayMillis)
    {
        // Removing the pending message first means repeated calls restart the delay instead of
        // queuing several messages.
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the ad system, play services and storage permissions before this
        // method checks for the purchase request code.
        adSystem.OnActivityResult(requestCode, resultCode, data);

        mPlayServiceManager.onActivityResult(requestCode, resultCode, data);
        mStoragePermissionsManager.HandleActivityResult(requestCode, resultCode, data);

        Log.i(Consts.LogTag, "FullscreenActivity::onActivityResult");
        switch(requestCode)
        {
            case Consts.REQUEST_PURCHAISE:
            {
                Log.i(Consts.LogTag, "FullscreenActivity::onActivityResult -> REQUEST_PURCHAISE");
                mPurchaseManager.ReceivePurchaseWithIntent(data, resultCode);
                break;
            }
        }
    }

    public boolean isConnectingToInternet()
    {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // False when there is no active network, and also when one exists but is not connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    public void Writelog(String text)
    {
        Log.i(Consts.LogTag, text);
    }

    public void ShowAdsystemDialog()
    {
        // Shows the overlay and moves focus to it; HideAdsystemDialog reverses both and hands
        // focus back to the game view.
        mAdsystemView.setVisibility(View.VISIBLE);
        mAdsystemView.requestFocus();
    }

    public void HideAdsystemDialog()
    {
        mAdsystemView.setVisibility(View.INVISIBLE);
        mView.requestFocus();
    }

    public void setSystemUiVisibilityFlags()
    {
        // Immersive sticky mode needs API 19, so older versions keep their default system UI;
        // nothing happens before mView exists.
        if (Build.VERSION.SDK_INT < 19)
        {
            return;
        }
        if (mView != null)
        {
            mView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Handler used to hide system UI, once it has been shown
     */
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, whatever its code, only reapplies the immersive flags; delayedHide
            // sends code 0.
            setSystemUiVisibilityFlags();
        }
    };

    public void Shutdown()
    {
        Log.i(Consts.LogTag, "FullcreenActivity::Shutdown");
        // If the activity is already finishing, nothing happens; otherwise finish() is followed by
        // System.exit(0), which ends the whole process.
        if(!isFinishing())
        {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mStoragePermissionsManager.HandleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // try to read matching key from shared properties.
    // if key is wrong then fetch all values and get required.
    public static String getStringForKey(String trykey, String defval)
    {
        // Reads the private Consts.PREFS_NAME file through mSingleton, so it needs onCreate to
        // have run. If getString throws, for example because the key holds an int 5, the value is
        // taken from getAll() and converted with toString, which gives "5".
        SharedPreferences settings = mSingleton.getSharedPreferences(Consts.PREFS_NAME, MODE_PRIVATE);
        String result = defval;
        try
        {
            result = settings.getString(trykey, defval);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = settings.getAll().get(trykey).toString();
        }
        return result;
    }

    // record in shared properties this key/value pair
    public static void setStringForKey(String key, String value)
    {
        SharedPreferences settings = mSingleton.getSharedPreferences(Consts.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is stored by the time the method returns.
        editor.commit();
    }

    /**
     * Full-screen loader dialog that keeps immersive mode while shown and, when a game locale has
     * been saved, shows the loading text in that locale.
     */
    static class UnpackDialog extends Dialog
    {
        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            // Gives the dialog's own decor view the same immersive flags the activity sets on
            // mView, on every focus change, from API 19 on.
            if (Build.VERSION.SDK_INT >= 19)
            {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        public UnpackDialog(@NonNull Context context, @StyleRes int themeResId) {
            super(context, themeResId);
        }

        public void InitUnpackDialog()
        {
            String gameLocal;
            TextView textView = findViewById(R.id.screen_text);
            if (textView != null)
            {
                // The "?" default marks a locale that was never saved, in which case the layout's
                // own text is left unchanged. Otherwise a Resources object built with the saved
                // locale, such as "de", looks up loading_string in that language.
                gameLocal = FullscreenActivity.getStringForKey(Consts.GAME_LOCALE_PREFS_KEY, "?");
                if (!gameLocal.equals("?"))
                {
                    Configuration conf = getContext().getResources().getConfiguration();
                    conf.locale = new Locale(gameLocal);
                    DisplayMetrics metrics = new DisplayMetrics();
                    // Needs mSingleton, which onCreate sets before it creates this dialog.
                    FullscreenActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    Resources resources = new Resources(getContext().getAssets(), metrics, conf);
                    String loadingText = resources.getString(R.string.loading_string);
                    textView.setText(loadingText);
                }
            }
        }
    }
}
