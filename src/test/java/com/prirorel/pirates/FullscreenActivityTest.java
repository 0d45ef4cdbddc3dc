/*
 * Robolectric tests that drive FullscreenActivity through its lifecycle and check what reaches the
 * engine, read back as log lines through GameHost.engine(). Most tests begin with
 * GameHost.startGame(), which resets the static input and keyboard flags, goes offline, unpacks a
 * one-entry expansion file and runs the activity up to visible. GameHost.openSurface() then
 * reports a landscape surface so that input opens. Several tests record engine().size() first and
 * compare only the sublist after it, so calls made during startup don't count. Tests that build
 * the activity directly skip those resets and the offline setting.
 */
package com.prirorel.pirates;

import static com.prirorel.pirates.GameHost.awaitEngine;
import static com.prirorel.pirates.GameHost.engine;
import static com.prirorel.pirates.GameHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest
{
    @Test
    public void launchShowsTheLoaderDialogInTheSavedLanguage() throws Exception
    {
        // A null value removes the saved key, so the first pass launches with no saved language
        // and the second with "en"; both must show the same English loader text.
        for (String savedLanguage : new String[] {null, "en"})
        {
            RuntimeEnvironment.getApplication().getSharedPreferences(Consts.PREFS_NAME, 0).edit().putString(Consts.GAME_LOCALE_PREFS_KEY, savedLanguage).commit();
            GameHost.startGame();

            // mLoaderDialog is static, so each pass checks the dialog of the launch just made.
            assertTrue(FullscreenActivity.mLoaderDialog.isShowing());
            TextView text = FullscreenActivity.mLoaderDialog.findViewById(R.id.screen_text);
            assertEquals("Loading...", text.getText().toString());
        }
    }

    @Test
    public void unlicensedDialogSendsToTheStoreOrFinishes()
    {
        // Unlike GameHost.createGame, this leaves the network as Robolectric sets it, and the test
        // expects the not-licensed dialog.
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application not licensed", shadowOf(dialog).getTitle().toString());
        // Positive opens the store page for the package and finishes the activity; the negative
        // button below only finishes it, with no activity started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.prirorel.pirates", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // A fresh activity, so getLatestAlertDialog now returns its dialog and not the one already
        // answered.
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameDataIsUnpackedAndTheViewMadeOnceVisible() throws Exception
    {
        // createGame stops after onCreate: the data is already under filesDir/GameData, but mView
        // is still null until start and resume.
        ActivityController<FullscreenActivity> controller = GameHost.createGame();
        FullscreenActivity activity = controller.get();
        assertTrue(new File(activity.getFilesDir(), "GameData/level.txt").exists());
        assertNull(activity.mView);

        // After start and resume the view exists, and the frame layout is the first child of the
        // content view.
        controller.start().resume();
        assertNotNull(activity.mView);
        assertSame(activity.GetFrameLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void withoutGameDataTheErrorDialogFinishes()
    {
        // This test writes no expansion file, and offline there is nothing else to unpack from, so
        // the error dialog is expected.
        GameHost.setOnline(false);
        // Runs AsyncTask work inline on the calling thread, so the error dialog already exists
        // when setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Something going wrong...", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renderLoopInitsAndStepsTheEngineInLandscapeOnly() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        // A portrait size (width 720 < height 1280) does not open the engine: neither init nor
        // step is logged for it.
        GameHost.renderer(activity).onSurfaceChanged(null, 720, 1280);
        GameHost.renderer(activity).onDrawFrame(null);
        assertFalse(engine().contains("init(720, 1280)"));
        assertFalse(engine().contains("step()"));

        // Only the landscape report 1280x720 opens input; the next frame logs init(1280, 720) then
        // step(), and idle() runs the posted dismissal of the loader dialog.
        GameHost.openSurface(activity);
        assertTrue(FullscreenView.mNativeEngineCanReciveInput);
        GameHost.renderer(activity).onDrawFrame(null);
        idle();
        assertEquals(List.of("init(1280, 720)", "step()"), engine().subList(engine().size() - 2, engine().size()));
        assertFalse(FullscreenActivity.mLoaderDialog.isShowing());
    }

    private static void touch(FullscreenActivity activity, int action, int x, int y)
    {
        // Down time and event time are both now; the trailing 0 is metaState.
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchesReachTheEngineInOrderOnceInputIsOpen() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        // This down comes before input is open and must never appear in the log; the up sent right
        // after opening is not in the expected list either.
        touch(activity, MotionEvent.ACTION_DOWN, 1, 1);
        GameHost.openSurface(activity);
        int before = engine().size();

        touch(activity, MotionEvent.ACTION_UP, 5, 5);
        touch(activity, MotionEvent.ACTION_DOWN, 10, 20);
        touch(activity, MotionEvent.ACTION_MOVE, 15, 25);
        touch(activity, MotionEvent.ACTION_UP, 15, 25);
        touch(activity, MotionEvent.ACTION_DOWN, 30, 40);
        // Holding the last touch for a second before its up adds codes 4 and 5 between its down
        // (0) and up (2) in the expected list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(activity, MotionEvent.ACTION_UP, 30, 40);

        assertFalse(engine().subList(0, before).contains("onTouch(0, 1, 1)"));
        assertEquals(List.of("onTouch(0, 10, 20)", "onTouch(1, 15, 25)", "onTouch(2, 15, 25)",
                "onTouch(0, 30, 40)", "onTouch(4, 30, 40)", "onTouch(5, 30, 40)", "onTouch(2, 30, 40)"),
                engine().subList(before, engine().size()));
    }

    private static MotionEvent pinch(int action, int... xs)
    {
        // Builds a multi-pointer event: one pointer per x, each id equal to its index, every y at
        // 100.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; ++i)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // After the coords come metaState 0, buttonState 0, x and y precision 1, then deviceId,
        // edgeFlags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsThenLosesTheTouchAndAMoveSendsDownAgain() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        GameHost.openSurface(activity);
        int before = engine().size();

        activity.onTouchEvent(pinch(MotionEvent.ACTION_DOWN, 100));
        // The pointer index 1 is shifted into the action bits, so this reads as the second finger
        // going down.
        activity.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        activity.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 50, 450));
        activity.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 450));
        // After the second finger leaves, the list expects code 3 at the last position (50, 100),
        // then this single-finger move sends a fresh down (0) and a move (1) at x 60.
        activity.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 60));

        List<String> calls = engine().subList(before, engine().size());
        assertEquals("onTouch(0, 100, 100)", calls.get(0));
        assertTrue(calls.get(1).startsWith("onZoomPinch(0, "));
        assertTrue(calls.get(2).startsWith("onZoomPinch(1, "));
        assertTrue(calls.get(3).startsWith("onZoomPinch(2, "));
        assertEquals(List.of("onTouch(3, 50, 100)", "onTouch(0, 60, 100)", "onTouch(1, 60, 100)"), calls.subList(4, calls.size()));
    }

    @Test
    public void screenKeyboardSendsTypingToTheEngineAndKeepsTheFinalText() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        GameHost.openSurface(activity);
        // With a limit of 4 and "abc", typing one char fills the field exactly.
        NativeEngine.SetEditorTextMaxLength(4);
        NativeEngine.SetEditorText("abc");
        NativeEngine.SetScreenKeyboardVisibility(true);
        idle();
        BLTextEdit edit = activity.mView.mTextEdit;
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("abc", edit.getText().toString());

        // Inserting "d" at the cursor gives "abcd", which reaches the engine as 100, the code of
        // 'd'; delete(2, 4) removes "cd", sent as two 8s. The GL thread delivers these
        // asynchronously, hence awaitEngine.
        edit.getText().insert(edit.getSelectionStart(), "d");
        awaitEngine("onCharKeyReceive(100)");
        edit.getText().delete(2, 4);
        awaitEngine("onCharKeyReceive(8)", "onCharKeyReceive(8)");

        // Enter closes the field: it goes GONE, the engine's editor text keeps the final "ab" and
        // the keyboard flag turns off.
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals("ab", NativeEngine.mEditorText);
        assertFalse(NativeEngine.GetScreenKeyboardVisibility());

        // Reopening with new text must show "Captain", not the leftover "ab".
        NativeEngine.SetEditorTextMaxLength(12);
        NativeEngine.SetEditorText("Captain");
        NativeEngine.SetScreenKeyboardVisibility(true);
        idle();
        assertEquals("Captain", edit.getText().toString());
    }

    @Test
    public void backKeyClosesTheAdLayerElseGoesToTheEngine() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the ad layer is up, back goes to hideCustomInterstitials(); once hidden, the same
        // key reaches the engine as code 256.
        NativeEngine.ShowAdsystemDialog();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("hideCustomInterstitials()", engine().get(engine().size() - 1));

        NativeEngine.HideAdsystemDialog();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("onCharKeyReceive(256)", engine().get(engine().size() - 1));
    }

    @Test
    public void pauseAndResumeReachTheEngineAndBringTheKeyboardBack() throws Exception
    {
        ActivityController<FullscreenActivity> controller = GameHost.createGame();
        // The keyboard is shown only after the full visible lifecycle, so pause has something to
        // hide.
        controller.start().postCreate(null).resume().visible();
        idle();
        NativeEngine.SetScreenKeyboardVisibility(true);
        idle();

        controller.pause();
        idle();
        assertTrue(engine().contains("onPause()"));
        assertFalse(NativeEngine.GetScreenKeyboardVisibility());

        // onResume() is logged at once, but the keyboard comes back only after a delay, so the
        // looper is run two seconds ahead before checking it.
        controller.resume();
        assertEquals("onResume()", engine().get(engine().size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(NativeEngine.GetScreenKeyboardVisibility());
        assertEquals(View.VISIBLE, controller.get().mView.mTextEdit.getVisibility());
    }
}
