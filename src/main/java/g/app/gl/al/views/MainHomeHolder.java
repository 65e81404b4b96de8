package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.gl.database.SwipeGestures;
import app.gesture.GestureActionSink;
import app.gesture.GestureCallback;
import app.gesture.GestureHandler;

/**
 * Home screen container that reports taps, long presses and swipes to the listener as home-screen
 * gestures.
 */
public final class MainHomeHolder extends RelativeLayout implements GestureCallback
{
    private GestureHandler gestureDetector;
    private GestureActionSink listener;

    public MainHomeHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainHomeHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initGestureHandler();
    }

    @Override
    public void onDoubleTap() {
        GestureActionSink sink = this.listener;
        sink.onDoubleTap(SwipeGestures.INSTANCE.getHomeSwipe());
    }

    @Override
    public void onAction(String direction) {
        GestureActionSink sink = this.listener;
        sink.onSwipe(SwipeGestures.INSTANCE.getHomeSwipe(), direction);
    }

    @Override
    public void onLongPress() {
        GestureActionSink sink = this.listener;
        sink.onLongPress(SwipeGestures.INSTANCE.getHomeSwipe());
    }

    private void initGestureHandler() {
        Context context = this.getContext();
        this.gestureDetector = new GestureHandler(context, this, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event == null) {
            return false;
        } else {
            // On a refused down, nothing reaches the children or the gesture handler. Returning
            // false also stops the rest of that gesture being delivered here. The listener must be
            // set before the first touch.
            if(event.getAction() == 0) {
                GestureActionSink sink = this.listener;
                if(!sink.acceptsTouch()) {
                    return false;
                }
            }

            // The handler sees every event before the children, so gestures register even when a
            // child consumes the touch.
            GestureHandler handler = this.gestureDetector;
            handler.handleTouch(event);
            return super.dispatchTouchEvent(event);
        }
    }

    public final void setGestureOptions(int swipeUpForAppsFactor, boolean swipeToOpenDrawer) {
        GestureHandler handler = this.gestureDetector;
        handler.setBottomY(swipeUpForAppsFactor);
        handler = this.gestureDetector;
        handler.setHasBottomBar(swipeToOpenDrawer);
    }

    public final GestureActionSink getListener() {
        return this.listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(event == null) {
            return false;
        } else {
            if(event.getAction() == 0) {
                GestureActionSink sink = this.listener;
                if(!sink.acceptsTouch()) {
                    return true;
                }
            }

            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {
        GestureActionSink sink = this.listener;
        sink.onSingleTap(SwipeGestures.INSTANCE.getHomeSwipe(), event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming every event keeps this view the target when no child takes the down, so later
        // events still pass through the handler.
        return true;
    }

    public final void setListener(GestureActionSink listener) {
        this.listener = listener;
    }

    public final void setSwipeToOpenDrawer(boolean swipeToOpenDrawer) {
        GestureHandler handler = this.gestureDetector;
        handler.setHasBottomBar(swipeToOpenDrawer);
    }
}
