/*
 * Turns raw touch events into gesture callbacks by feeding them to an Android GestureDetector
 * whose listener is this class, with handleTouch as the entry point. Moves with exactly two
 * pointers mark the gesture as two-finger, so a later fling reports the "2" variant of its swipe
 * id. Moves with more than two pointers clear that mark and are kept from the detector. Flings are
 * filtered by position: downward swipes starting inside the status bar height are dropped, and
 * upward swipes starting below bottomY count only as an app-drawer swipe. Double taps fire only if
 * the second tap lifts within the tap timeout, enforced through a delayed task on a main-thread
 * handler.
 */
package app.gesture;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.gl.database.InstallerInfo;
import app.gl.database.SwipeGestures;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import g.app.gl.home.AppSettings;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private final GestureDetector detector;
    private final GestureCallback callback;

    /**
     * Raw screen Y; an upward fling whose first event lies below it is treated as starting in the
     * bottom area.
     */
    private int bottomY;
    private boolean hasBottomBar;
    /**
     * Stays 0, so no downward swipe is filtered, until setHasBottomBar loads the stored height.
     */
    private int statusBarHeight;

    private final Function0<Unit> resetTask;
    private final Runnable resetRunnable;
    private final Handler handler;
    /**
     * Cleared by the delayed reset task; it must still be true when the second tap lifts for a
     * double tap to fire.
     */
    private boolean doubleTapPending;

    /**
     * Set by any two-pointer move and cleared only after a fling or by a move with more than two
     * pointers.
     */
    private boolean twoFingerGesture;

    public GestureHandler(Context context, GestureCallback listener, int bottomY) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.callback = listener;
        this.bottomY = bottomY;
        this.doubleTapPending = true;
        this.handler = InstallerInfo.INSTANCE.createMainHandler();

        // Cancels the pending double tap once the tap timeout has passed.
        final class ResetDoubleTapAction extends Lambda<Unit> implements Function0<Unit> {
            ResetDoubleTapAction() { super(0); }

            public final void reset() {
                doubleTapPending = false;
            }

            @Override
            public Unit invoke() {
                reset();
                return Unit.INSTANCE;
            }
        }

        this.resetTask = new ResetDoubleTapAction();
        // One instance, so the up can remove the reset that the down posted.
        this.resetRunnable = new FunctionRunnable(this.resetTask);
        this.detector = new GestureDetector(context, this);
        this.statusBarHeight = 0;
    }

    private int readStatusHeight() {
        // Falls back to 10 pixels when no height has been stored.
        return AppSettings.INSTANCE.getPrefs().getInt("STATUSHEIGHT", 10);
    }

    public final void handleTouch(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // With three or more fingers the flag is cleared and the event is withheld, so the
            // detector never sees those moves.
            if (event.getPointerCount() > 2) {
                this.twoFingerGesture = false;
                return;
            }

            if (event.getPointerCount() == 2) {
                this.twoFingerGesture = true;
            }
        }

        this.detector.onTouchEvent(event);
    }

    public final void setHasBottomBar(boolean hasBottomBar) {
        this.hasBottomBar = hasBottomBar;
        // Also refreshes the status bar height, which onFling uses to ignore downward swipes
        // started in the status bar.
        this.statusBarHeight = readStatusHeight();
    }

    public final void setBottomY(int bottomY) {
        this.bottomY = bottomY;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            this.doubleTapPending = true;
            // The reset fires after the tap timeout; if the finger is still down then, the up
            // below finds doubleTapPending false and no double tap is reported.
            this.handler.postDelayed(this.resetRunnable, (long) ViewConfiguration.getTapTimeout());
            return false;
        }

        if (e.getAction() == MotionEvent.ACTION_UP) {
            // Cancels the pending reset so it cannot clear the flag for a later double tap.
            this.handler.removeCallbacks(this.resetRunnable);
            if (this.doubleTapPending) {
                this.callback.onDoubleTap();
                this.callback.onAction(SwipeGestures.INSTANCE.getNoGesture());
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Intrinsics.checkNotNullParameter(e1, "e1");
        Intrinsics.checkNotNullParameter(e2, "e2");

        SwipeGestures gesture = SwipeGestures.INSTANCE;
        String swipe = gesture.detectSwipe(e1, e2, velocityX, velocityY);
        if (Intrinsics.areEqual(swipe, gesture.getSwipeDown())) {
            // With statusBarHeight 10, a downward fling starting at raw Y 5 is ignored, while one
            // starting at 40 is reported.
            if (!(this.statusBarHeight > e1.getRawY())) {
                if (this.twoFingerGesture) {
                    this.callback.onAction(gesture.getSwipeDown2());
                } else {
                    this.callback.onAction(gesture.getSwipeDown());
                }
            }
        } else if (Intrinsics.areEqual(swipe, gesture.getSwipeUp())) {
            // Below bottomY only a single-finger swipe with a bottom bar is reported, as the
            // app-drawer swipe; any other upward swipe from there is dropped.
            if (e1.getRawY() > (float) this.bottomY) {
                if (this.hasBottomBar && !this.twoFingerGesture) {
                    this.callback.onAction(gesture.getSwipeUpForApps());
                }
            } else if (this.twoFingerGesture) {
                this.callback.onAction(gesture.getSwipeUp2());
            } else {
                this.callback.onAction(gesture.getSwipeUp());
            }
        } else if (Intrinsics.areEqual(swipe, gesture.getSwipeLeft())) {
            if (this.twoFingerGesture) {
                this.callback.onAction(gesture.getSwipeLeft2());
            } else {
                this.callback.onAction(gesture.getSwipeLeft());
            }
        } else if (Intrinsics.areEqual(swipe, gesture.getSwipeRight())) {
            if (this.twoFingerGesture) {
                this.callback.onAction(gesture.getSwipeRight2());
            } else {
                this.callback.onAction(gesture.getSwipeRight());
            }
        } else {
            // Any direction detectSwipe returns that matches none of the four is reported as
            // unspecified.
            this.callback.onAction(gesture.getUnspecified());
        }

        // Clears the two-finger mark so the next gesture starts as single-finger unless new
        // two-pointer moves arrive.
        this.twoFingerGesture = false;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        super.onLongPress(e);
        this.callback.onLongPress();
        // Reports the no-gesture id after the long press, as the double tap does.
        this.callback.onAction(SwipeGestures.INSTANCE.getNoGesture());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        this.callback.onSingleTapConfirmed(e);
        return super.onSingleTapConfirmed(e);
    }
}
