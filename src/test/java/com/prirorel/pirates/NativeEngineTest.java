/*
 * Tests NativeEngine's static helpers against a started game: data and cache paths, the device id,
 * connectivity, mail, language saving, and that ShowMessageBox holds its calling thread until the
 * dialog's OK is pressed.
 */
package com.prirorel.pirates;

import static com.prirorel.pirates.GameHost.engine;
import static com.prirorel.pirates.GameHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest
{
    @Test
    public void helpersServeTheEngine() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        assertTrue(NativeEngine.getDataDir().endsWith("/GameData"));
        assertTrue(NativeEngine.getCacheDir().endsWith("/GameData"));
        assertEquals(NativeEngine.getUUID(), NativeEngine.getUUID());
        // The delete must succeed, so the first getUUID calls left this file; once a directory
        // stands in its place, getUUID returns an empty string.
        File guid = new File(Environment.getExternalStorageDirectory(), "ExampleStudio/casual14/device.guid");
        assertTrue(guid.delete() && guid.mkdir());
        assertEquals("", NativeEngine.getUUID());

        assertFalse(NativeEngine.CheckInternetConnection());
        GameHost.setOnline(true);
        assertTrue(NativeEngine.CheckInternetConnection());

        // Sending mail starts a chooser intent and reports onSentMail(true) to the engine.
        NativeEngine.SendMail("crew@example.com", "Log", "body", "No mail app");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("onSentMail(true)", engine().get(engine().size() - 1));

        NativeEngine.NotifyLanguageChanged("fr");
        assertEquals("fr", FullscreenActivity.getStringForKey(Consts.GAME_LOCALE_PREFS_KEY, "?"));
    }

    @Test
    public void messageBoxBlocksTheEngineThreadUntilOk() throws Exception
    {
        GameHost.startGame();
        // The call waits for the dialog, so it runs on its own thread while the test idles the
        // main looper, up to 100 tries at 20 ms, until the dialog appears.
        Thread engineThread = new Thread(() -> NativeEngine.ShowMessageBox("Saved", "Pirates"));
        engineThread.start();
        AlertDialog box = null;
        for (int i = 0; i < 100 && box == null; ++i)
        {
            Thread.sleep(20);
            idle();
            box = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Saved", shadowOf(box).getMessage().toString());
        // join(200) returning with the thread still alive shows the call is held until OK.
        engineThread.join(200);
        assertTrue(engineThread.isAlive());

        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        engineThread.join(2000);
        assertFalse(engineThread.isAlive());
    }
}
