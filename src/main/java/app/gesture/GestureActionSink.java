package app.gesture;

import android.view.MotionEvent;

/**
 * Receives the taps, long presses and swipes of a view, each with the swipe id of its source.
 */
public interface GestureActionSink {
    void onDoubleTap(String source);

    boolean acceptsTouch();

    void onLongPress(String source);

    void onSingleTap(String source, MotionEvent e);

    void onSwipe(String source, String direction);
}
