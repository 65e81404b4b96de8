/*
 * Decides, gesture by gesture, whether a drag on this layout belongs to its children or to a
 * StepFlingController that moves the drawer. Each ACTION_DOWN is copied and handed to the
 * controller, while the children still receive it. Later events pass through
 * onInterceptTouchEvent, which runs onTouchEvent to classify the move against two density-scaled
 * slops. A vertical-only move captures the gesture: from then on every event goes to the
 * controller and is intercepted from the children. A horizontal move gives the gesture up until
 * the next ACTION_DOWN. attachSwipeAction must supply the controller before touches arrive.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.gl.al.fling.StepFlingController;

public final class DockHost extends LinearLayout
{
    /**
     * Set once a vertical move claims the gesture, and cleared on each ACTION_DOWN.
     */
    private boolean drawerCaptured;
    /**
     * Copy of the gesture's ACTION_DOWN. Move distances are measured from it.
     */
    private MotionEvent downEvent;
    private final float horizontalSlop;
    private StepFlingController drawerFling;
    private final float verticalSlop;
    private boolean dragToOpenDrawer;
    /**
     * False after a horizontal move or cancelSwipe, so both touch methods ignore the rest of the
     * gesture until the next ACTION_DOWN.
     */
    private boolean touchActive;
    private boolean verticalSwipe;
    private boolean horizontalSwipe;


    public DockHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.drawerCaptured = true;
        this.touchActive = true;
        this.verticalSwipe = true;
        this.horizontalSwipe = true;
        // At a density of 2.0 these are 10 px sideways and 4 px vertically.
        this.horizontalSlop = this.dpToPx(5);
        this.verticalSlop = this.dpToPx(2);
        this.dragToOpenDrawer = true;
    }

    private float dpToPx(int dp) {
        Resources resources = this.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, resources.getDisplayMetrics());
    }

    /**
     * Drops the current gesture and resets the controller. Tracking resumes on the next
     * ACTION_DOWN.
     */
    public final void cancelSwipe() {
        this.touchActive = false;
        this.drawerCaptured = false;
        this.drawerFling.reset();
    }

    public final void attachSwipeAction(StepFlingController drawerFling, boolean dragToOpenDrawer) {
        this.drawerFling = drawerFling;
        this.dragToOpenDrawer = dragToOpenDrawer;
    }

    public final StepFlingController getSwipeActionForDrawer() {
        return this.drawerFling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        if(event == null) {
            return intercept;
        }
        if(!this.dragToOpenDrawer) {
            return false;
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // The previous gesture's copy is recycled before it is replaced.
                if(this.downEvent != null) {
                    this.downEvent.recycle();
                }
                this.downEvent = MotionEvent.obtain(event);
                this.drawerCaptured = false;
                this.touchActive = true;
                this.horizontalSwipe = false;
                this.verticalSwipe = false;
                // The controller sees the down event, but false is returned so the children still
                // get it.
                this.drawerFling.onTouchEvent(event);
                return false;
            } else if(!this.touchActive) {
                return false;
            } else {
                // Classifies here because a child handling the gesture keeps it from reaching
                // onTouchEvent otherwise. Once drawerCaptured is set, intercepting takes the
                // stream from the child.
                this.onTouchEvent(event);
                if(this.drawerCaptured || super.onInterceptTouchEvent(event)) {
                    intercept = true;
                }

                return intercept;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event == null) {
            return false;
        } else if(!this.dragToOpenDrawer) {
            return false;
        } else if(!this.touchActive) {
            return false;
        } else if(this.drawerCaptured) {
            this.drawerFling.onTouchEvent(event);
            return true;
        } else {
            if(event.getAction() == MotionEvent.ACTION_MOVE) {
                boolean vertical;
                boolean horizontal;
                // Both distances are absolute raw-screen offsets, so up and down drags count
                // alike. With 4 px and 10 px slops, dy = 6 and dx = 3 captures, while dx = 12
                // releases.
                float dy = Math.abs(event.getRawY() - this.downEvent.getRawY());
                float dx = Math.abs(event.getRawX() - this.downEvent.getRawX());
                if(dy > this.verticalSlop) {
                    vertical = true;
                } else {
                    vertical = false;
                }

                this.verticalSwipe = vertical;
                if(dx > this.horizontalSlop) {
                    horizontal = true;
                } else {
                    horizontal = false;
                }

                this.horizontalSwipe = horizontal;
                // A purely vertical move hands the gesture to the drawer; any horizontal move releases it
                if(vertical) {
                    if(!horizontal) {
                        this.touchActive = true;
                        this.drawerCaptured = true;
                        return true;
                    }
                } else if(!horizontal) {
                    // Still within both slops, so no decision is made yet.
                    return true;
                }

                vertical = false;
                this.touchActive = false;
                this.drawerCaptured = vertical;
            }

            // Before capture, events other than ACTION_MOVE are consumed without being forwarded
            // to the controller.
            return true;
        }
    }

    public final void setDragToOpenDrawer(boolean dragToOpenDrawer) {
        this.dragToOpenDrawer = dragToOpenDrawer;
    }
}
