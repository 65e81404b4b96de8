/*
 * Routes touch events to a subclass in two phases and keeps event copies and pressures for it.
 * onTouchEvent masks the action and calls onTouchBegin until the subclass sets inProgress, and
 * calls onTouchInProgress after that. reset recycles both stored copies and returns to the first
 * phase. updateEvents needs a previous event to be set first and records the action pointer's
 * pressure in the previous and current events.
 */
package app.gl.al.touch;

import android.content.Context;
import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseGestureDetector {
    private MotionEvent currEvent;
    private float currPressure;
    private boolean inProgress;
    /**
     * Subclasses compare currPressure / prevPressure against this; e.g. 0.5 / 1.0 = 0.5 is below
     * it.
     */
    private final float pressureRatio = 0.67f;
    private MotionEvent prevEvent;
    private float prevPressure;

    /**
     * The context is only null-checked, not kept.
     */
    public BaseGestureDetector(Context mContext) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
    }

    protected final float getPrevPressure() {
        return this.prevPressure;
    }

    protected final MotionEvent getPrevEvent() {
        return this.prevEvent;
    }

    protected final float getCurrPressure() {
        return this.currPressure;
    }

    protected final float getPressureRatio() {
        return this.pressureRatio;
    }

    protected abstract void onTouchBegin(int action, MotionEvent event);

    protected abstract void onTouchInProgress(int action, MotionEvent event);

    /**
     * Returns false only for null, and any other event counts as consumed.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        // Only the action bits, without the pointer index.
        int action = event.getAction();
        if (!this.inProgress) {
            onTouchBegin(action & MotionEvent.ACTION_MASK, event);
        } else {
            onTouchInProgress(action & MotionEvent.ACTION_MASK, event);
        }
        return true;
    }

    protected final void reset() {
        MotionEvent motionEvent = this.prevEvent;
        if (motionEvent != null) {
            Intrinsics.checkNotNull(motionEvent);
            motionEvent.recycle();
            this.prevEvent = null;
        }
        MotionEvent motionEvent2 = this.currEvent;
        if (motionEvent2 != null) {
            Intrinsics.checkNotNull(motionEvent2);
            motionEvent2.recycle();
            this.currEvent = null;
        }
        this.inProgress = false;
    }

    protected final void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    protected final void setPrevEvent(MotionEvent motionEvent) {
        this.prevEvent = motionEvent;
    }

    protected final void resetTime(long delay) {
    }

    /**
     * Requires setPrevEvent to have been called, because a null previous event makes checkNotNull
     * throw.
     */
    protected void updateEvents(MotionEvent curr) {
        Intrinsics.checkNotNullParameter(curr, "curr");
        MotionEvent prev = this.prevEvent;
        MotionEvent motionEvent = this.currEvent;
        if (motionEvent != null) {
            Intrinsics.checkNotNull(motionEvent);
            motionEvent.recycle();
            this.currEvent = null;
        }
        // The earlier copy is recycled before the new one is stored, so only one current copy is
        // held at a time.
        this.currEvent = MotionEvent.obtain(curr);
        curr.getEventTime();
        Intrinsics.checkNotNull(prev);
        prev.getEventTime();
        // For a move the action index is 0, so the first pointer's pressure is read.
        int currIndex = curr.getActionIndex();
        int prevIndex = prev.getActionIndex();
        this.prevPressure = prev.getPressure(prevIndex);
        this.currPressure = curr.getPressure(currIndex);
    }
}
