/*
 * Feeds each touch on the home area to a GestureHandler. Its tap, double-tap, long-press and swipe
 * callbacks become calls on a GestureActionSink, each tagged with the home-swipe value from
 * SwipeGestures. The sink is asked on each down event whether touches are accepted, and if not the
 * gesture is refused. setListener must be called before the first touch.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.gl.database.SwipeGestures;
import app.gesture.GestureActionSink;
import app.gesture.GestureCallback;
import app.gesture.GestureHandler;

public final class MainHomeHolder extends RelativeLayout implements GestureCallback
{
    private GestureHandler gestureHandler;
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
        this.listener.onDoubleTap(SwipeGestures.INSTANCE.getHomeSwipe());
    }

    @Override
    public void onAction(String direction) {
        this.listener.onSwipe(SwipeGestures.INSTANCE.getHomeSwipe(), direction);
    }

    @Override
    public void onLongPress() {
        this.listener.onLongPress(SwipeGestures.INSTANCE.getHomeSwipe());
    }

    private void initGestureHandler() {
        this.gestureHandler = new GestureHandler(this.getContext(), this, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event == null) {
            return false;
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // Returning false for the down event refuses the whole gesture, so neither the
                // handler nor the children see it.
                if(!this.listener.acceptsTouch()) {
                    return false;
                }
            }

            // The handler sees each event before the children, whether or not a child consumes it.
            this.gestureHandler.handleTouch(event);
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Passes the factor to setBottomY and the flag to setHasBottomBar. setSwipeToOpenDrawer
     * updates only the flag.
     */
    public final void setGestureOptions(int swipeUpForAppsFactor, boolean swipeToOpenDrawer) {
        this.gestureHandler.setBottomY(swipeUpForAppsFactor);
        this.gestureHandler.setHasBottomBar(swipeToOpenDrawer);
    }

    public final GestureActionSink getListener() {
        return this.listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(event == null) {
            return false;
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(!this.listener.acceptsTouch()) {
                    return true;
                }
            }

            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {
        this.listener.onSingleTap(SwipeGestures.INSTANCE.getHomeSwipe(), event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every event keeps this view the target when no child takes the down event.
        // dispatchTouchEvent, and so the handler, then keeps receiving the gesture.
        return true;
    }

    public final void setListener(GestureActionSink listener) {
        this.listener = listener;
    }

    public final void setSwipeToOpenDrawer(boolean swipeToOpenDrawer) {
        this.gestureHandler.setHasBottomBar(swipeToOpenDrawer);
    }
}
