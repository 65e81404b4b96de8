/*
 * Callback for the double taps, long presses, taps and swipe ids that a gesture detector reports.
 */
package app.gesture;

import android.view.MotionEvent;

public interface GestureCallback {

    void onDoubleTap();
    void onAction(String swipeId);
    void onSingleTapConfirmed(MotionEvent e);
    void onLongPress();
}
