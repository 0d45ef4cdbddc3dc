/*
 * An invisible text field that takes on-screen keyboard input for the game view and hands focus
 * back to that view when the keyboard is dismissed. Back and Enter are caught before the input
 * method sees them, but only while NativeEngine.mKeyboardVisible is set, and again as ordinary
 * key-downs. Each path requests focus on mMainView and tells NativeEngine to hide the keyboard.
 * setupListeners adds the same handling for the IME Done action and switches forced layout on the
 * activity's BLResizeLayout as focus comes and goes.
 */
package com.prirorel.pirates;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class BLTextEdit extends EditText
{
    /**
     * Left null by every constructor; the owner must assign it before Back, Enter or Done can
     * arrive, because each of those handlers requests focus on it.
     */
    public FullscreenView mMainView;
    /**
     * Overwritten by each constructor, so it refers to the last instance created; the
     * editor-action and pre-IME handlers reach mMainView through it rather than through this.
     */
    public static BLTextEdit self;

    /**
     * Private and read only by setMaxLength.
     */
    private int mMaxLength;

    public BLTextEdit(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        self = this;
    }

    public BLTextEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        self = this;
    }

    public BLTextEdit(Context context)
    {
        super(context);

        self = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // Back and Enter close the keyboard the same way and report the key as consumed; any other
        // key takes the normal EditText path.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                mMainView.requestFocus();
                NativeEngine.SetScreenKeyboardVisibilityInternal(false);
                result = true;
            } break;
            case KeyEvent.KEYCODE_ENTER:
            {
                mMainView.requestFocus();
                NativeEngine.SetScreenKeyboardVisibilityInternal(false);
                result = true;
            } break;
            default:
            {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }

    public void setMaxLength(int max)
    {
        mMaxLength = max;
        // Replaces any filters already installed with a single LengthFilter, so input beyond max
        // is cut off; for example, after setMaxLength(10) a pasted 15-character string keeps only
        // its first 10 characters.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
    }

    public void setupListeners() {
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE is handled; returning false in every case still lets the
                // widget run its default action handling afterwards.
                switch (actionId)
                {
                    case EditorInfo.IME_ACTION_DONE:
                    {
                        self.mMainView.requestFocus();
                        NativeEngine.SetScreenKeyboardVisibilityInternal(false);
                    } break;
                }
                return false;
            }
        });

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Forced layout on the shared frame layout stays enabled only while this field
                // holds focus, that is, while text is being typed.
                if (hasFocus)
                {
                    Log.d(Consts.LogTag, "edit box get focus");
                    FullscreenActivity.mSingleton.GetFrameLayout().setEnableForceDoLayout(true);
                }
                else
                {
                    FullscreenActivity.mSingleton.GetFrameLayout().setEnableForceDoLayout(false);
                    Log.d(Consts.LogTag, "edit box lose focus");
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        boolean result = false;
        // Runs before the input method processes the key, so Back can be taken here while the
        // keyboard is up instead of being used by the IME to close itself.
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_BACK:
            {
                // catches ACTION_DOWN while the keyboard is visible
                if (event.getAction() == KeyEvent.ACTION_DOWN && NativeEngine.mKeyboardVisible)
                {
                    self.mMainView.requestFocus();
                    NativeEngine.SetScreenKeyboardVisibilityInternal(false);
                    result = true;
                }
                else
                {
                    // Key-up events, and any Back press while NativeEngine reports the keyboard
                    // hidden, fall through to the default dispatch.
                    result = super.dispatchKeyEventPreIme(event);
                }
            } break;
            case KeyEvent.KEYCODE_ENTER:
            {
                // catches ACTION_DOWN while the keyboard is visible
                if (event.getAction() == KeyEvent.ACTION_DOWN && NativeEngine.mKeyboardVisible)
                {
                    self.mMainView.requestFocus();
                    NativeEngine.SetScreenKeyboardVisibilityInternal(false);
                    result = true;
                }
                else
                {
                    result = super.dispatchKeyEventPreIme(event);
                }
            } break;
            default:
            {
                result = super.dispatchKeyEventPreIme(event);
            }
        }

        return result;
    }
}
