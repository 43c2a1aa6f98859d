package com.galrovan.blenderphotoeditor;

import android.content.Context;
import android.view.MotionEvent;

// Reports how far the line through the first two fingers turned since the previous event.
public class RotateGestureDetector {

    public static class SimpleOnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnRotateGestureListener mListener;
    private float mRotationDegreesDelta;
    private float mPrevAngle = Float.NaN;

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float angle = Float.NaN;
        if (event.getPointerCount() >= 2) {
            angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        }
        if (action == MotionEvent.ACTION_MOVE && !Float.isNaN(mPrevAngle) && !Float.isNaN(angle)) {
            // Screen y points down, so a clockwise turn raises the angle; the delta is its negative.
            float delta = mPrevAngle - angle;
            // A turn across the +-180 degree line gives the small change, not a jump of 360.
            if (delta > 180) {
                delta -= 360;
            } else if (delta < -180) {
                delta += 360;
            }
            mRotationDegreesDelta = delta;
            mListener.onRotate(this);
        }
        // A finger going up may change which two fingers come first, so the angle starts afresh.
        mPrevAngle = action == MotionEvent.ACTION_POINTER_UP ? Float.NaN : angle;
        return true;
    }

    public float getRotationDegreesDelta() {
        return mRotationDegreesDelta;
    }
}
