/*
 * Hosts a widget and watches every touch with a GestureDetector to decide when to take the gesture
 * from its children. onInterceptTouchEvent feeds each event to onTouchEvent and returns the shared
 * intercepting flag. A fling, or a long press while a listener is set, raises the flag so the rest
 * of the gesture comes here. Each ACTION_DOWN clears the flag, shows the status bar, makes the
 * navigation bar transparent and reports any vertically scrollable descendant to HomeActivity.
 */
package app.gl.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import g.app.gl.home.HomeActivity;

public final class WidgetHost extends RelativeLayout {


    private View.OnLongClickListener longClickListener;
    private boolean intercepting;

    private GestureDetector gestureDetector;


    public WidgetHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }


    /**
     * Depth-first search in which each child is tested before its own children. break ends only
     * the current group's loop, so a parent level keeps scanning its remaining children.
     */
    private void checkScrollable(ViewGroup group) {
        for (int i = 0, count = group.getChildCount(); i < count; i++) {
            View v = group.getChildAt(i);
            if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                HomeActivity.Companion.onScrollableChildFound();
                break;
            }
            if (v instanceof ViewGroup) {
                checkScrollable((ViewGroup) v);
            }
        }
    }

    private void initGestures(Context context) {
        // Descendants cannot take focus; focus stays with this view.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Runs this view's own click listener. Returning false leaves the gesture
                // unclaimed.
                callOnClick();
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                intercepting = true;
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Without a listener, a long press neither intercepts nor does anything.
                if (longClickListener != null) {
                    intercepting = true;
                    longClickListener.onLongClick(WidgetHost.this);
                }
            }
        });
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev != null) {
            // Routing events through onTouchEvent lets the detector see the whole gesture even
            // while children are handling it.
            onTouchEvent(ev);
            return intercepting;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev != null) {
            gestureDetector.onTouchEvent(ev);
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                intercepting = false;
                HomeActivity.Companion.setStatusBarVisible(true);
                HomeActivity.Companion.setNavBarTransparent(true);
                checkScrollable(this);
            }
            // Always claims the event so the rest of the gesture keeps arriving.
            return true;
        }

        return false;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

}
