/*
 * Tracks the average position of all pointers and reports how far it moves between the stored
 * previous event and each new move. A down stores a copy as the previous event, and the first move
 * asks onMoveBegin whether to start. Later moves compute the focus shift, add it to a running
 * total and call onMove, while up or cancel calls onMoveEnd and resets. The previous event only
 * advances after an accepted move, so a skipped move's shift is included again in the next delta.
 */
package app.gl.al.touch;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;

public final class MoveGestureDetector extends BaseGestureDetector {

    private final OnMoveGestureListener listener;
    /**
     * Sum of every focus delta computed since construction.
     */
    private final PointF totalDelta;

    private PointF focusDelta;

    private PointF currFocus;
    private PointF prevFocus;
    public  interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);
        boolean onMoveBegin(MoveGestureDetector detector);
        void onMoveEnd(MoveGestureDetector detector);
    }

    /**
     * Accepts every move start and ignores the end, leaving onMove to subclasses.
     */
    public static abstract class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            Intrinsics.checkNotNullParameter(detector, "detector");
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            Intrinsics.checkNotNullParameter(detector, "detector");
            return true;
        }
    }

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "mListener");

        this.listener = listener;
        this.totalDelta = new PointF();

        this.focusDelta = new PointF();
    }

    /**
     * Mean of all pointer coordinates in view space: pointers at x 100 and 300 give x 200.
     */
    private PointF computeFocus(MotionEvent event) {
        float sumX = 0.0f;
        float sumY = 0.0f;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        return new PointF(sumX / ((float) count), sumY / ((float) count));
    }

    @Override
    protected void onTouchInProgress(int action, MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.listener.onMoveEnd(this);
                reset();
                return;
            case MotionEvent.ACTION_MOVE:
                updateEvents(event);
                // A reading of 0.8 after 1.0 passes; a move that fails this check or that onMove
                // rejects keeps the old previous event.
                if (getCurrPressure() / getPrevPressure() > getPressureRatio() &&
                    this.listener.onMove(this)) {
                    MotionEvent prevEvent = getPrevEvent();
                    Intrinsics.checkNotNull(prevEvent);
                    prevEvent.recycle();
                    setPrevEvent(MotionEvent.obtain(event));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onTouchBegin(int action, MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Clears copies from any unfinished gesture before storing the new down event.
                reset();
                setPrevEvent(MotionEvent.obtain(event));
                resetTime(0L);
                // Previous and current are both this down, so the first delta is zero.
                updateEvents(event);
                return;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            default:
                return;
            case MotionEvent.ACTION_MOVE:
                // This first move is not passed to updateEvents, so the next move is measured from
                // the down event.
                setInProgress(this.listener.onMoveBegin(this));
                return;
        }
    }

    @Override protected void updateEvents(MotionEvent curr) {
        Intrinsics.checkNotNullParameter(curr, "curr");

        super.updateEvents(curr);
        MotionEvent prev = getPrevEvent();
        this.currFocus = computeFocus(curr);
        Intrinsics.checkNotNull(prev);
        this.prevFocus = computeFocus(prev);
        
        // A change in pointer count makes the focus jump, so no movement is reported then.
        this.focusDelta = prev.getPointerCount() != curr.getPointerCount()
            ? ZERO_POINT
            : new PointF(this.currFocus.x - this.prevFocus.x, this.currFocus.y - this.prevFocus.y);

        this.totalDelta.x += this.focusDelta.x;
        this.totalDelta.y += this.focusDelta.y;
    }

    /**
     * One shared zero point is returned on every pointer-count change, so callers of getFocusDelta
     * must not modify it.
     */
    private static final PointF ZERO_POINT = new PointF();

    public final PointF getFocusDelta() {
        return this.focusDelta;
    }
}
