/*
 * Turns touches on the user image into change-user actions. Every event goes to a GestureHandler,
 * whose swipe and long-press callbacks are forwarded to the GestureActionSink, while taps and
 * double taps are ignored. setListener must run before a gesture completes.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.gl.database.SwipeGestures;
import app.gesture.GestureActionSink;
import app.gesture.GestureCallback;
import app.gesture.GestureHandler;

public final class UserImageView extends ImageView implements GestureCallback
{
    private GestureHandler gestureHandler;
    private GestureActionSink listener;

    public UserImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initGestureHandler();
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onAction(String direction) {
        // Other direction strings are ignored. For the listed four, the sink gets the change-user
        // and home-swipe values, not the direction.
        SwipeGestures gestures = SwipeGestures.INSTANCE;
        // Every one of the four directions triggers the same swipe action on the user image
        if(direction.equals(gestures.getSwipeUp()) || direction.equals(gestures.getSwipeDown()) || direction.equals(gestures.getSwipeLeft()) || direction.equals(gestures.getSwipeRight())) {
            this.listener.onSwipe(gestures.getChangeUser(), gestures.getHomeSwipe());
        }

    }

    @Override
    public void onLongPress() {
        this.listener.onLongPress(SwipeGestures.INSTANCE.getChangeUser());
    }

    private void initGestureHandler() {
        this.gestureHandler = new GestureHandler(this.getContext(), this, 0);
    }

    public final GestureActionSink getListener() {
        return this.listener;
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event == null) {
            return false;
        } else {
            this.gestureHandler.handleTouch(event);
            // Consuming every event keeps this view the touch target, so the handler sees the
            // whole gesture.
            return true;
        }
    }

    public final void setListener(GestureActionSink listener) {
        this.listener = listener;
    }

    public final void setSwipeUpForAppsFactor(int factor) {
        this.gestureHandler.setBottomY(factor);
    }
}
