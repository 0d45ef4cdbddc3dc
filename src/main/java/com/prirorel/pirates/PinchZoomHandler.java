/*
 * Turns raw touch events into pinch-zoom calls on the native engine. ProceedAllGestures records
 * the first one or two pointer positions and then hands the event to a ScaleGestureDetector. The
 * detector's begin, scale and end callbacks forward the scale factor and those recorded positions
 * to NativeEngine.onZoomPinch. The callbacks also set isSomethingActive, which ProceedAllGestures
 * returns, so the caller can tell when an event belongs to a pinch.
 */
package com.prirorel.pirates;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

class PinchZoomHandler
{
	private ScaleGestureDetector mScaleDetector;
	private int	mX0, mY0;
	private int	mX1, mY1;
	private int mZoomTouches;
	
	public PinchZoomHandler (Context context)
	{
		mX0 = mY0 = 0;
		mX1 = mY1 = 0;
		mZoomTouches = 0;
		mScaleDetector = new ScaleGestureDetector (context, new MyScaleGestureListener (this));
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			// Turns off quick scale (double-tap and drag) from KitKat on, so only a two-finger
			// pinch starts a zoom.
			mScaleDetector.setQuickScaleEnabled (false);
		}
	}

	public boolean ProceedAllGestures (MotionEvent event)
	{
		// Positions are captured before onTouchEvent because the listener's callbacks run inside
		// that call and read these fields.
		mX0 = (int) event.getX(0);
		mY0 = (int) event.getY(0);

		mZoomTouches = event.getPointerCount ();
		if (mZoomTouches == 2)
		{
			// The second pointer is updated only when exactly two pointers are down. Otherwise the
			// last recorded values are kept.
			mX1 = (int) event.getX(1);
			mY1 = (int) event.getY(1);
		}
		
		if (mScaleDetector.onTouchEvent(event))
		{
			// isSomethingActive is returned only when the detector handled the event; otherwise
			// the result is false.
			return isSomethingActive;
		}
		return false;
	}
		
    private class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
    {       
    	private PinchZoomHandler parentProcessor;
    	public MyScaleGestureListener (PinchZoomHandler processor)
    	{
    		parentProcessor = processor;
    	}

    	@Override
        public boolean onScale(ScaleGestureDetector detector)
    	{
        	parentProcessor.isSomethingActive = true;
            NativeEngine.onZoomPinch (Consts.BEPinchZoomEvent.Scale, detector.getScaleFactor(),mZoomTouches, mX0,mY0,mX1,mY1);
			// Returning false tells the detector the event wasn't consumed, so each scale factor
			// is measured from the last consumed event, here the gesture's start.
			return false;
        }

        @Override
        public boolean onScaleBegin (ScaleGestureDetector detector)
        {
        	parentProcessor.isSomethingActive = true;
            NativeEngine.onZoomPinch (Consts.BEPinchZoomEvent.Begin, detector.getScaleFactor(),mZoomTouches, mX0,mY0,mX1,mY1);
            return true;
        }

        @Override
        public void onScaleEnd (ScaleGestureDetector detector)
        {
        	parentProcessor.isSomethingActive = false;
            NativeEngine.onZoomPinch (Consts.BEPinchZoomEvent.End, detector.getScaleFactor(),mZoomTouches, mX0,mY0,mX1,mY1);
            // After the pinch ends, a Lost touch event is also sent at the first pointer's
            // position.
            NativeEngine.onTouch (Consts.BETouchEvent.Lost, mX0, mY0);
        }
    }

	boolean isSomethingActive = false;
}
