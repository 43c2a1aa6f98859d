package com.galrovan.blenderphotoeditor;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

// Follows the mean position of the fingers down and reports how far it moved since the previous event.
public class MoveGestureDetector {

    public static class SimpleOnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnMoveGestureListener mListener;
    private final PointF mFocusDelta = new PointF();
    private PointF mPrevFocus;

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A finger going up leaves the focus of the fingers still down, so the photo does not jump.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = event.getPointerCount() - (lifted < 0 ? 0 : 1);
        PointF focus = new PointF();
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                focus.offset(event.getX(i) / count, event.getY(i) / count);
            }
        }
        if (action == MotionEvent.ACTION_MOVE && mPrevFocus != null) {
            mFocusDelta.set(focus.x - mPrevFocus.x, focus.y - mPrevFocus.y);
            mListener.onMove(this);
        }
        mPrevFocus = focus;
        return true;
    }

    public PointF getFocusDelta() {
        return mFocusDelta;
    }
}
