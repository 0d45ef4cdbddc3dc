/*
 * Test helpers that act as the game's host: they set the network state, write the expansion file,
 * call the GL renderer directly and read the engine's calls from the log tag "the_game_lib".
 * createGame() resets the static input and keyboard flags, goes offline, writes a one-entry file
 * and runs AsyncTask work inline before creating the activity. startGame() carries that through to
 * a visible activity, and openSurface() must come after it for input to reach the engine.
 */
package com.prirorel.pirates;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Plays the game's host in the tests: network, expansion file, GL thread, and reads the engine's log. */
final class GameHost
{
    /**
     * Builds a new list each call, so a list taken earlier never grows with later calls.
     */
    static List<String> engine()
    {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("the_game_lib"))
        {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits for the GL thread to hand the engine the given calls, in order, at the end of its log. */
    static void awaitEngine(String... calls) throws InterruptedException
    {
        List<String> expected = List.of(calls);
        // Polls up to 250 times at 20 ms, about five seconds, because the GL thread logs on its
        // own; the final assert prints the whole log on failure.
        for (int i = 0; i < 250 && !endsWith(engine(), expected); ++i)
        {
            Thread.sleep(20);
        }
        assertTrue("engine log " + engine() + " should end with " + expected, endsWith(engine(), expected));
    }

    private static boolean endsWith(List<String> log, List<String> tail)
    {
        // A tail longer than the log is false; an empty tail is always true.
        return log.size() >= tail.size() && log.subList(log.size() - tail.size(), log.size()).equals(tail);
    }

    static void setOnline(boolean online)
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Writes the expansion file that the unpacker reads, entries given as name, content pairs. */
    static void writeObb(String... entries) throws IOException
    {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.prirorel.pirates/main.8331.com.prirorel.pirates.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
        {
            // Entries must come in name, content pairs; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // getBytes() uses the platform's default charset.
                zip.write(entries[i + 1].getBytes());
                zip.closeEntry();
            }
        }
    }

    /** The game offline (the licence check's own branch) with its data in place, created but not yet shown. */
    static ActivityController<FullscreenActivity> createGame() throws IOException
    {
        // These flags are static and outlive a test in the same JVM, so they are cleared before
        // each new game.
        FullscreenView.mNativeEngineCanReciveInput = false;
        NativeEngine.mKeyboardVisible = false;
        setOnline(false);
        writeObb("level.txt", "1");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).create();
        // Runs the main-thread work that creation posted, so the unpacking's results are in place
        // on return.
        idle();
        return controller;
    }

    static FullscreenActivity startGame() throws IOException
    {
        FullscreenActivity activity = createGame().start().postCreate(null).resume().visible().get();
        idle();
        return activity;
    }

    static GLSurfaceView.Renderer renderer(FullscreenActivity activity) throws ReflectiveOperationException
    {
        // mRenderer is private, so it is read by reflection; calls on it then run on the test
        // thread, not a GL thread.
        Field renderer = FullscreenView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        return (GLSurfaceView.Renderer) renderer.get(activity.mView);
    }

    /** The GL host reports a landscape surface, which opens input. */
    static void openSurface(FullscreenActivity activity) throws ReflectiveOperationException
    {
        // 1280 wide by 720 high is landscape; a portrait size leaves input closed.
        renderer(activity).onSurfaceChanged(null, 1280, 720);
    }

    static void idle()
    {
        // Runs only tasks due now; delayed work needs idleFor with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
