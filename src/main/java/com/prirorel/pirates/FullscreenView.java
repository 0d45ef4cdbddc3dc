/*
 * Hosts a fullscreen OpenGL ES 2 surface that drives the native game engine and passes soft
 * keyboard input to it. The constructor installs a context factory and a config chooser that
 * request an ES 2 context and rank the matching EGL configs. It then installs a Renderer whose
 * frame callback steps the engine on the render thread. insertText and deleteBackward queue input
 * onto that same thread. A Handler opens and closes the keyboard on request messages, and the
 * static fields self and mHandler point to the most recently constructed view.
 */
package com.prirorel.pirates;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class FullscreenView extends GLSurfaceView
{
  private static String          LogTag                  = "pirates";
  /**
   * EGL attribute key for the client API version; createContext pairs it with 2 to ask for an
   * OpenGL ES 2 context.
   */
  private static final int       EGL_CONTEXT_CLIENT_VERSION = 0x3098;
  /**
   * Renderable-type bit for OpenGL ES 2, used in chooseConfig so that only configs able to run ES
   * 2 match.
   */
  private static final int       EGL_OPENGL_ES2_BIT      = 4;

  /**
   * Set true in onSurfaceChanged and never reset here; until then the renderer drops typed
   * characters and backspaces.
   */
  public static boolean          mNativeEngineCanReciveInput        = false;
  /**
   * Overwritten by every constructor call, so it refers to the last view built; the Handler
   * reaches a Context through it.
   */
  public static FullscreenView   self;
  private Renderer                mRenderer;

  /**
   * Text watcher attached to mTextEdit only while the keyboard is open; because it is static, a
   * new view replaces the previous view's wrapper.
   */
  private static BLTextInputWraper mTextInputWraper;
  public static final int         HANDLER_OPEN_IME_KEYBOARD  = 2;
  public static final int         HANDLER_CLOSE_IME_KEYBOARD = 3;

  /**
   * Edit field that receives soft keyboard input; it is assigned from outside, and the Handler
   * does nothing for either message while it is null.
   */
  public  BLTextEdit             mTextEdit;
  /**
   * Created in the constructor, so it delivers messages on the thread that built the view; callers
   * post HANDLER_OPEN_IME_KEYBOARD with the initial text in obj, or HANDLER_CLOSE_IME_KEYBOARD.
   */
  public static Handler          mHandler;

  public void insertText(final String pText)
  {
    // Runs on the render thread rather than the caller's, so the engine receives characters on the
    // same thread that calls step in onDrawFrame.
    queueEvent(
       new Runnable(){
         @Override
         public void run() {
           mRenderer.handleInsertText(pText);
           }
        }
    );
  }

  public void deleteBackward()
  {
      // Queued like insertText, so the backspace reaches the engine in order with other typed
      // text.
      queueEvent(
              new Runnable(){
                  @Override
                  public void run() {
                      mRenderer.handleDeleteBackward();
                  }
              }
      );
  }

  public void onPause()
  {
    // Deliberately does not call super; the render thread is left running.
  }

  public void onResume()
  {
    // Deliberately does not call super.
  }

  public FullscreenView(Context context)
  {
    super(context);

    // The factory and the chooser have to be set before setRenderer, which starts the render
    // thread that uses them.
    setEGLContextFactory(new MainView_EGLContextFactory());
    setEGLConfigChooser(new MainView_EGLConfigChooser());
    mRenderer = new Renderer();
    setRenderer(mRenderer);
    // Focusable so that closing the keyboard can hand focus back to this view with requestFocus.
    setFocusable(true);
    setFocusableInTouchMode(true);
    mTextInputWraper = new BLTextInputWraper(this);
    self = this;

    mHandler = new Handler(){

      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case HANDLER_OPEN_IME_KEYBOARD:
            // The field is made visible first because a hidden view cannot take focus; if
            // requestFocus fails, the keyboard is not shown and mKeyboardVisible stays unchanged.
            if (mTextEdit != null)
              mTextEdit.setVisibility(View.VISIBLE);
            if ((mTextEdit != null) && mTextEdit.requestFocus()) {
              // The watcher is detached while the field is refilled, so setText and append are not
              // reported to it as typing; it is reattached after setOriginText has recorded the
              // starting text.
              mTextEdit.removeTextChangedListener(mTextInputWraper);
              mTextEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
              mTextEdit.setMaxLength(NativeEngine.mEditorTextMaxLength);
              mTextEdit.setText("");
              // msg.obj is cast to String; it becomes both the field's content and the wrapper's
              // reference text.
              String text = (String)msg.obj;
              mTextEdit.append(text);
              mTextInputWraper.setOriginText(text);
              mTextEdit.addTextChangedListener(mTextInputWraper);
              mTextEdit.setMaxLines(1);
              InputMethodManager imm = (InputMethodManager)FullscreenView.self.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.showSoftInput(mTextEdit, 0);
              Log.d(LogTag, "showSoftInput");
              NativeEngine.mKeyboardVisible = true;
            }

            break;

          case HANDLER_CLOSE_IME_KEYBOARD:
            if (mTextEdit != null) {
              // The watcher is detached first so that nothing after this point reaches it; the
              // final field text is then copied into NativeEngine.mEditorText.
              mTextEdit.removeTextChangedListener(mTextInputWraper);
              InputMethodManager imm = (InputMethodManager)FullscreenView.self.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
              mTextEdit.setVisibility(View.GONE);
              // Returns focus to this view now that the field is gone.
              requestFocus();
              NativeEngine.mEditorText = mTextEdit.getText().toString();
              Log.d(LogTag, "HideSoftInput");
              NativeEngine.mKeyboardVisible = false;

              // Reapplies the activity's system UI flags once the keyboard is hidden.
              FullscreenActivity.mSingleton.setSystemUiVisibilityFlags();
            }
            break;
          }
        }
    };

    // Only logs focus changes and alters no state.
    setOnFocusChangeListener(
        new View.OnFocusChangeListener(){
          public void onFocusChange(View v, boolean hasFocus){
            if (hasFocus) {
              Log.d(LogTag, "get focus");
            } else {
              Log.d(LogTag, "lose focus");
            }
          }
        }
    );
  }

  /**
   * destroyContext notifies the engine before the context itself is destroyed.
   */
  private static class MainView_EGLContextFactory implements EGLContextFactory {

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
      Log.i(LogTag, "MainView_EGLContextFactory::createContext");
      // Drains and logs any errors already pending, so they are not attributed to
      // eglCreateContext.
      checkEglError("Before eglCreateContext", egl);
      // Key/value list ended by EGL_NONE; the single pair asks for client version 2.
      int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
      // No share context is given, so no GL objects are shared with any other context.
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
      checkEglError("After eglCreateContext", egl);
      return context;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
      Log.i(LogTag, "MainView_EGLContextFactory::destroyContext");

      // Called before eglDestroyContext, so the engine is notified while the context still exists.
      NativeEngine.onDeviceLost();
	
      egl.eglDestroyContext(display, context);
    }
  }

  /**
   * Picks one config from those with at least 4 bits per color channel and ES 2 support, ranked by
   * ConfigParams.isBetterThen.
   */
  private static class MainView_EGLConfigChooser implements EGLConfigChooser {

    /**
     * Kept from the last chooseConfig call because findConfigAttrib queries through them;
     * ConfigParams and printConfigs need chooseConfig to have run first.
     */
    EGL10 m_egl;
    EGLDisplay m_display;
    /**
     * Switches printConfigs between a full dump of every attribute and one summary line per
     * config.
     */
    public boolean verbose_dump = false;

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
      // store parameters for future use
      m_egl = egl;
      m_display = display;

      // request the criteria we'd like EGL to match
      int[] attrs = {
                      EGL10.EGL_RED_SIZE, 4,
                      EGL10.EGL_GREEN_SIZE, 4,
                      EGL10.EGL_BLUE_SIZE, 4,
                      EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                      EGL10.EGL_NONE,
                  };

      // just get the number of configurations matching our criteria
      int[] count = new int[1];
      // Two-pass query: with a null array EGL only reports the count, which then sizes the array
      // for the second call.
      egl.eglChooseConfig(display, attrs, null, 0, count);
      int num_configs = count[0];
      // With no match no ES 2 surface can be made, so this throws IllegalArgumentException instead
      // of returning a config.
      if (num_configs <= 0)
          throw new IllegalArgumentException("No configs match configSpec");

      // get all matching configurations
      EGLConfig[] configs = new EGLConfig[num_configs];
      egl.eglChooseConfig(display, attrs, configs, num_configs, count);

      // select suitable configuration
      ConfigParams currentConfig = new ConfigParams(0, configs[0]);
      // The scan replaces the current best only when isBetterThen says the candidate wins, so
      // among configs that compare equal the earliest in EGL's list is kept.
      for (int i = 1; i < num_configs; i++) {
        ConfigParams config_i = new ConfigParams(i, configs[i]);
        if (config_i.isBetterThen(currentConfig))
          currentConfig = config_i;
      }
      
      return configs[currentConfig.configNum];
    }

    /**
     * Snapshot of the attributes used to rank one config, read once through findConfigAttrib; an
     * attribute that cannot be read counts as 0.
     */
    private class ConfigParams {
      ConfigParams(int num, EGLConfig cfg) {
        configNum = num;
        bitsColor = findConfigAttrib(cfg, EGL10.EGL_BUFFER_SIZE, 0);
        bitsAlpha = findConfigAttrib(cfg, EGL10.EGL_ALPHA_SIZE, 0);
        msaa = findConfigAttrib(cfg, EGL10.EGL_SAMPLES, 0);

        // Depth and stencil are summed, so 24 depth with 8 stencil (32) ranks the same as 16 with
        // 16.
        bitsDepthStencil = findConfigAttrib(cfg, EGL10.EGL_DEPTH_SIZE, 0) + findConfigAttrib(cfg, EGL10.EGL_STENCIL_SIZE, 0);
      }
      int configNum;
      int bitsColor;
      int bitsAlpha;
      int bitsDepthStencil;
      int msaa;

      /**
       * Compares color, alpha, samples, then depth plus stencil, and decides on the first of these
       * that differs. For color, a candidate of 24 bits or fewer wins when it has more bits, and
       * one above 24 wins when it has fewer: a 24-bit candidate beats a current 16, and a 32-bit
       * candidate loses to a current 24. The other keys prefer the lower value, and full equality
       * returns false.
       */
      boolean isBetterThen(ConfigParams another)
      {
        if (this.bitsColor != another.bitsColor) {
          if (this.bitsColor <= 24) // use higher color resolution
            return this.bitsColor > another.bitsColor;
          else
            return this.bitsColor < another.bitsColor;
        }
        else if (this.bitsAlpha != another.bitsAlpha) // lower alpha resolution is better
          return this.bitsAlpha < another.bitsAlpha;
        else if (this.msaa != another.msaa) // lower MSAA is better
          return this.msaa < another.msaa;
        else if (this.bitsDepthStencil != another.bitsDepthStencil) // lower depth/stencil is better
          return this.bitsDepthStencil < another.bitsDepthStencil;

        return false;
      }
    }

    /**
     * Returns defaultValue when the query fails instead of throwing; it uses the EGL and display
     * stored by chooseConfig.
     */
    private int findConfigAttrib(EGLConfig config, int attribute, int defaultValue) {
      int[] mValue = new int[1];
      if (m_egl.eglGetConfigAttrib(m_display, config, attribute, mValue))
        return mValue[0];
      else
        return defaultValue;
    }

    /**
     * By default logs one line per config, for example "*  3: 32 bit (8,8,8+8) MSAA=no
     * depth/stencil=24/8" for the third config with 8 bits per channel, no samples and 24/8
     * depth/stencil.
     */
    private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
      int num_configs = configs.length;

      Log.i(LogTag, String.format("%d configurations available.", num_configs));

      // attributes to print for each config
      EGLConfig_attr[] attributes = {
        new EGLConfig_attr("EGL_BUFFER_SIZE", EGL10.EGL_BUFFER_SIZE), 
        new EGLConfig_attr("EGL_ALPHA_SIZE", EGL10.EGL_ALPHA_SIZE), 
        new EGLConfig_attr("EGL_BLUE_SIZE", EGL10.EGL_BLUE_SIZE), 
        new EGLConfig_attr("EGL_GREEN_SIZE", EGL10.EGL_GREEN_SIZE), 
        new EGLConfig_attr("EGL_RED_SIZE", EGL10.EGL_RED_SIZE), 
        new EGLConfig_attr("EGL_DEPTH_SIZE", EGL10.EGL_DEPTH_SIZE), 
        new EGLConfig_attr("EGL_STENCIL_SIZE", EGL10.EGL_STENCIL_SIZE), 
        new EGLConfig_attr("EGL_CONFIG_CAVEAT", EGL10.EGL_CONFIG_CAVEAT), 
        new EGLConfig_attr("EGL_CONFIG_ID", EGL10.EGL_CONFIG_ID), 
        new EGLConfig_attr("EGL_LEVEL", EGL10.EGL_LEVEL), 
        new EGLConfig_attr("EGL_MAX_PBUFFER_HEIGHT", EGL10.EGL_MAX_PBUFFER_HEIGHT), 
        new EGLConfig_attr("EGL_MAX_PBUFFER_PIXELS", EGL10.EGL_MAX_PBUFFER_PIXELS), 
        new EGLConfig_attr("EGL_MAX_PBUFFER_WIDTH", EGL10.EGL_MAX_PBUFFER_WIDTH), 
        new EGLConfig_attr("EGL_NATIVE_RENDERABLE", EGL10.EGL_NATIVE_RENDERABLE), 
        new EGLConfig_attr("EGL_NATIVE_VISUAL_ID", EGL10.EGL_NATIVE_VISUAL_ID), 
        new EGLConfig_attr("EGL_NATIVE_VISUAL_TYPE", EGL10.EGL_NATIVE_VISUAL_TYPE), 
        new EGLConfig_attr("EGL_PRESERVED_RESOURCES", 0x3030), 
        new EGLConfig_attr("EGL_SAMPLES", EGL10.EGL_SAMPLES), 
        new EGLConfig_attr("EGL_SAMPLE_BUFFERS", EGL10.EGL_SAMPLE_BUFFERS), 
        new EGLConfig_attr("EGL_SURFACE_TYPE", EGL10.EGL_SURFACE_TYPE), 
        new EGLConfig_attr("EGL_TRANSPARENT_TYPE", EGL10.EGL_TRANSPARENT_TYPE), 
        new EGLConfig_attr("EGL_TRANSPARENT_RED_VALUE", EGL10.EGL_TRANSPARENT_RED_VALUE), 
        new EGLConfig_attr("EGL_TRANSPARENT_GREEN_VALUE", EGL10.EGL_TRANSPARENT_GREEN_VALUE), 
        new EGLConfig_attr("EGL_TRANSPARENT_BLUE_VALUE", EGL10.EGL_TRANSPARENT_BLUE_VALUE), 
        new EGLConfig_attr("EGL_BIND_TO_TEXTURE_RGB", 0x3039), 
        new EGLConfig_attr("EGL_BIND_TO_TEXTURE_RGBA", 0x303A), 
        new EGLConfig_attr("EGL_MIN_SWAP_INTERVAL", 0x303B), 
        new EGLConfig_attr("EGL_MAX_SWAP_INTERVAL", 0x303C), 
        new EGLConfig_attr("EGL_LUMINANCE_SIZE", EGL10.EGL_LUMINANCE_SIZE), 
        new EGLConfig_attr("EGL_ALPHA_MASK_SIZE", EGL10.EGL_ALPHA_MASK_SIZE), 
        new EGLConfig_attr("EGL_COLOR_BUFFER_TYPE", EGL10.EGL_COLOR_BUFFER_TYPE), 
        new EGLConfig_attr("EGL_RENDERABLE_TYPE", EGL10.EGL_RENDERABLE_TYPE), 
        new EGLConfig_attr("EGL_CONFORMANT", 0x3042)
      };

      // for each config, print values of attributes
      int[] attr_value = new int[1];
      for (int configIndex = 0; configIndex < num_configs; configIndex++) {
        EGLConfig config = configs[configIndex];
        // Configs are numbered from 1 in the log, while the array is indexed from 0.
        int configNumber = configIndex + 1;

        if (verbose_dump) {
          Log.i(LogTag, String.format("Configuration %d:", configNumber));

          for (int attribIndex = 0; attribIndex < attributes.length; attribIndex++) {
            String name = attributes[attribIndex].m_name;

            if (egl.eglGetConfigAttrib(display, config, attributes[attribIndex].m_gl_code, attr_value)) {
              Log.i(LogTag, String.format("  %s: %d", name, attr_value[0]));
            } else {
              // After a failed query the pending EGL errors are drained, so they do not carry over
              // into later calls.
              Log.w(LogTag, String.format("  %s: failed", name));
              while (egl.eglGetError() != EGL10.EGL_SUCCESS);
            }
          }
        } else {
          String buffer_components = String.format("%d,%d,%d",
                                                   findConfigAttrib(config, EGL10.EGL_RED_SIZE, 0),
                                                   findConfigAttrib(config, EGL10.EGL_GREEN_SIZE, 0),
                                                   findConfigAttrib(config, EGL10.EGL_BLUE_SIZE, 0));

          int alpha = findConfigAttrib(config, EGL10.EGL_ALPHA_SIZE, 0);
          
          if (alpha > 0)
            buffer_components += "+" + alpha;

          String log_str = String.format("*%3d: %d bit (%s)", configNumber, findConfigAttrib(config, EGL10.EGL_BUFFER_SIZE, 0), buffer_components);
          
          // Two spaces take the place of the missing "+alpha" part, so the following fields stay
          // aligned.
          if (alpha == 0)
            log_str += "  ";

          {
            int depthBits = findConfigAttrib(config, EGL10.EGL_DEPTH_SIZE, 0);
            int stencilBits = findConfigAttrib(config, EGL10.EGL_STENCIL_SIZE, 0);

            int msaa_samples = findConfigAttrib(config, EGL10.EGL_SAMPLES, 0);
            int msaa_buffers = findConfigAttrib(config, EGL10.EGL_SAMPLE_BUFFERS, 0);

            // A nonzero value in either count reports multisampling; the "no" text is padded to a
            // similar width.
            if (msaa_samples > 0 || msaa_buffers > 0)
              log_str += String.format(" MSAA=%dx(%d buf)", msaa_samples, msaa_buffers);
            else
              log_str += " MSAA=no       ";

            if (depthBits > 0 || stencilBits > 0)
              log_str += String.format(" depth/stencil=%2d/%d", depthBits, stencilBits);
          }

          Log.i(LogTag, log_str);
        }
      }
    }

    /**
     * Pairs a printable attribute name with its EGL code for the verbose dump.
     */
    private static class EGLConfig_attr {
      EGLConfig_attr(String name, int gl_code) {
        m_name = name;
        m_gl_code = gl_code;
      }

      String m_name;
      int m_gl_code;
    }
  }

  /**
   * Runs on the render thread; the engine is stepped only after a landscape size has been seen for
   * the current surface.
   */
  private static class Renderer implements GLSurfaceView.Renderer {
    /**
     * Starts true, so the loader dialog is dismissed once, on the first frame.
     */
    private boolean mDialogShown = true;
    /**
     * True only while the current surface is wider than it is tall; portrait or square sizes leave
     * the engine uninitialized and unstepped.
     */
    boolean mProperOrientation = false;

    public void onDrawFrame(GL10 gl) {
      // A step result of 0 shuts the activity down and ends the frame early.
      if (mProperOrientation && (NativeEngine.step() == 0)) {
    	FullscreenActivity.mSingleton.Shutdown();
        return ;
      }
      if (mDialogShown) {
        // Views may only be touched on the UI thread, so the dismissal is posted there from the
        // render thread.
        FullscreenActivity.mSingleton.runOnUiThread(
           new Runnable() {

             @Override
             public void run() {
               FullscreenActivity.mLoaderDialog.dismiss();
             }
           }
        );
        mDialogShown = false;

      }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
      Log.i(LogTag, String.format("MainView::onSurfaceChanged(%d, %d)", width, height));

      // For example, 1920x1080 calls init(1920, 1080), while 1080x1920 only clears the flag; init
      // runs again on every later landscape size change.
      mProperOrientation = (width > height);
      if (mProperOrientation)
        NativeEngine.init(width, height);

      // Set even for portrait sizes, so input reaches the engine before init has run.
      FullscreenView.mNativeEngineCanReciveInput = true;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	  // Stepping stops until onSurfaceChanged reports a landscape size for the new surface.
	  mProperOrientation = false;
    }
    
    public void handleInsertText(String text)
    {
      // Sends the characters of text one at a time, in order; the whole text is dropped while
      // input is disabled.
      if (mNativeEngineCanReciveInput)
      {
        for (int i = 0; i < text.length(); ++i)
        {
          NativeEngine.onCharKeyReceive(text.charAt(i));
        }
      }
    }

    public void handleDeleteBackward()
    {
        if (mNativeEngineCanReciveInput)
        {
            // Code 8 is the backspace control character, sent through the same path as typed
            // characters.
            NativeEngine.onCharKeyReceive(8);
        }
  }

  }

  /**
   * eglGetError returns and clears one error per call, so the loop logs each pending error until
   * it reaches EGL_SUCCESS.
   */
  private static void checkEglError(String prompt, EGL10 egl) {
    int error;
    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
      Log.e(LogTag, String.format("%s: EGL error: 0x%x", prompt, error));
  }
}
