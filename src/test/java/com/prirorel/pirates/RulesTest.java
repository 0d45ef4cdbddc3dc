/*
 * Checks rules of smaller parts in isolation: ResourceUnpacker's hashsum skip and folder check,
 * the prefix diff of BLTextInputWraper, BLResizeLayout's posted relayout, and the ranking of the
 * view's EGL config chooser. The chooser is a private nested class, so choose() builds it by
 * reflection and feeds it FakeEgl, which answers only eglChooseConfig and eglGetConfigAttrib from
 * Config attribute maps. Each ranking test gives two configs and expects the index of the winner.
 */
package com.prirorel.pirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    @Test
    public void unpackerSkipsAnUnchangedHashsumAndEntriesOutsideItsFolder() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        File level = new File(NativeEngine.getDataDir(), "level.txt");
        // Hashsum "v1" with level "2" overwrites the "1" that startGame unpacked.
        GameHost.writeObb("hashsum.txt", "v1", "level.txt", "2");
        ResourceUnpacker unpacker = new ResourceUnpacker();
        unpacker.extract();
        assertEquals("2", Files.readString(level.toPath()));

        Files.writeString(level.toPath(), "edited");
        // Same hashsum again: the edited file is left as it is, and extractResult still reports
        // success.
        unpacker.extract();
        assertTrue(unpacker.extractResult);
        assertEquals("edited", Files.readString(level.toPath()));

        // A new hashsum rewrites level to "3"; "../outside.txt" would resolve from
        // filesDir/GameData to filesDir/outside.txt, which must not be written.
        GameHost.writeObb("hashsum.txt", "v2", "level.txt", "3", "../outside.txt", "x");
        unpacker.extract();
        assertTrue(unpacker.extractResult);
        assertEquals("3", Files.readString(level.toPath()));
        assertFalse(new File(activity.getFilesDir(), "outside.txt").exists());
    }

    @Test
    public void textInputSendsDeletesThenTheAddedCharsPastTheCommonPrefix() throws Exception
    {
        FullscreenActivity activity = GameHost.startGame();
        GameHost.openSurface(activity);
        // Worked example: "sea" to "sun" share only "s", so "ea" goes as two deletes (8, 8), then
        // "un" as one insert, arriving as 117 and 110.
        BLTextInputWraper wraper = new BLTextInputWraper(activity.mView);
        wraper.setOriginText("sea");
        wraper.afterTextChanged(new SpannableStringBuilder("sun"));
        GameHost.awaitEngine("onCharKeyReceive(8)", "onCharKeyReceive(8)", "onCharKeyReceive(117)", "onCharKeyReceive(110)");
    }

    @Test
    public void resizeLayoutLaysOutAgainOnlyWhileTheEditFieldHasFocus() throws Exception
    {
        BLResizeLayout layout = GameHost.startGame().GetFrameLayout();
        // Without the flag, laying out at 300 high sticks. With it, the posted requestLayout runs
        // at idle and the parent lays the layout back to its first height.
        int height = layout.getHeight();
        layout.layout(0, 0, 640, 300);
        GameHost.idle();
        assertEquals(300, layout.getHeight());

        layout.setEnableForceDoLayout(true);
        layout.layout(0, 0, 640, 200);
        GameHost.idle();
        assertEquals(height, layout.getHeight());
    }

    private static class Config extends EGLConfig
    {
        /**
         * A query for an attribute not put here unboxes null in eglGetConfigAttrib and throws
         * NullPointerException.
         */
        final Map<Integer, Integer> attributes = new HashMap<Integer, Integer>();

        Config(int color, int alpha, int samples, int depth, int stencil)
        {
            attributes.put(EGL10.EGL_BUFFER_SIZE, color);
            attributes.put(EGL10.EGL_ALPHA_SIZE, alpha);
            attributes.put(EGL10.EGL_SAMPLES, samples);
            attributes.put(EGL10.EGL_DEPTH_SIZE, depth);
            attributes.put(EGL10.EGL_STENCIL_SIZE, stencil);
        }
    }

    /** Offers the given configs; the rest of EGL is not reached by the chooser. Not a Proxy: that would initialize EGL10, whose constants need the GL library. */
    private static class FakeEgl implements EGL10
    {
        final Config[] configs;

        FakeEgl(Config[] configs)
        {
            this.configs = configs;
        }

        public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] out, int size, int[] count)
        {
            // With out null only the count is reported; with an array the configs are copied in,
            // so out must hold at least configs.length.
            if (out != null)
            {
                System.arraycopy(configs, 0, out, 0, configs.length);
            }
            count[0] = configs.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
        {
            value[0] = ((Config) config).attributes.get(attribute);
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        /**
         * Reports success, so no EGL call seems to have failed.
         */
        public int eglGetError() { return EGL_SUCCESS; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    /** Ranks the configs with the view's chooser, and gives the chosen one's index. */
    private static int choose(Config... configs) throws ReflectiveOperationException
    {
        // The chooser class is private and nested, so it is found by its binary name and its
        // no-argument constructor opened by reflection.
        Constructor<?> constructor = Class.forName("com.prirorel.pirates.FullscreenView$MainView_EGLConfigChooser").getDeclaredConstructor();
        constructor.setAccessible(true);
        GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) constructor.newInstance();
        // Config doesn't override equals, so indexOf matches by identity; -1 means the chooser
        // returned no config from the given list.
        return Arrays.asList(configs).indexOf(chooser.chooseConfig(new FakeEgl(configs), null));
    }

    @Test
    public void eglConfigsRankByColourThenAlphaMsaaAndDepthStencil() throws Exception
    {
        // 24-bit colour beats 16-bit, yet 24 beats 32 when all else is equal.
        assertEquals(1, choose(new Config(16, 0, 0, 16, 0), new Config(24, 0, 0, 16, 0)));
        assertEquals(0, choose(new Config(24, 0, 0, 16, 0), new Config(32, 0, 0, 16, 0)));
        // At 32 bits, 8-bit alpha loses to 4x samples with depth 24 and stencil 8.
        assertEquals(1, choose(new Config(32, 8, 0, 16, 0), new Config(32, 0, 4, 24, 8)));
        // Among 24-bit configs, depth 24 with stencil 8 wins over 4x samples with depth 16,
        // whichever comes first.
        assertEquals(1, choose(new Config(24, 0, 4, 16, 0), new Config(24, 0, 0, 24, 8)));
        assertEquals(1, choose(new Config(24, 0, 0, 24, 8), new Config(24, 0, 0, 16, 0)));
        // Offering no configs throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> choose());
    }
}
