package com.prirorel.pirates;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Root layout of the game. While the edit field has focus (the soft keyboard is up), a change of
 * size, such as the keyboard resizing the window, lays the children out again so the edit field
 * keeps up. With the flag off it is a plain FrameLayout.
 */
public class BLResizeLayout extends FrameLayout
{
    private boolean mEnableForceDoLayout = false;

    public BLResizeLayout(Context context)
    {
        super(context);
    }

    public void setEnableForceDoLayout(boolean enable)
    {
        mEnableForceDoLayout = enable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mEnableForceDoLayout)
        {
            // The size changes inside a layout pass, so the new pass is posted.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    requestLayout();
                }
            });
        }
    }
}
