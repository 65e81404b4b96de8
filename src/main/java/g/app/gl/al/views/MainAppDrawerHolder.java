/*
 * Lets a downward drag on the open app drawer be passed to a StepFlingController so the drawer can
 * be swiped closed, while other touches stay with its children. dispatchTouchEvent starts each
 * gesture: unless the controller is animating, it clears the flags, asks updateTouchIgnore whether
 * this gesture may be taken, stores a copy of the down event and passes it to the controller.
 * onInterceptTouchEvent then runs onTouchEvent on each event to classify the move. A downward-only
 * move captures the gesture, and any sideways move gives it up. setSwipeActionForDrawer, which
 * also binds the child views, must run before the first touch.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import g.app.gl.home.AppSettings;
import g.app.gl.home.R;
import app.launcher.drawer.DrawerGrid;
import app.gl.al.fling.StepFlingController;

public final class MainAppDrawerHolder extends RelativeLayout implements DrawerResetListener
{
    private boolean drawerCaptured;
    private MotionEvent downEvent;
    private DrawerGrid drawerGrid;
    private View dragHandle;
    private View fastIndexBubble;
    private boolean gridStyle;
    private final float horizontalSlop;
    /**
     * True while the gesture is left to the children. Intercept then returns false, and
     * onTouchEvent consumes events without acting on them. Recomputed on each down event that
     * starts a new gesture.
     */
    private boolean ignoreTouches;
    private boolean swipeDownToClose;
    private StepFlingController swipeAction;
    private final float verticalSlop;
    private boolean verticalSwipe;
    private boolean horizontalSwipe;

    public MainAppDrawerHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainAppDrawerHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.drawerCaptured = true;
        this.verticalSwipe = true;
        this.horizontalSwipe = true;
        this.horizontalSlop = this.dpToPx(5);
        this.verticalSlop = this.dpToPx(2);
        this.swipeDownToClose = true;
        this.gridStyle = true;
    }

    @Override
    public void reset() {
        this.resetDrag();
    }

    /**
     * Abandons the gesture until the next down event and resets the controller.
     */
    private void resetDrag() {
        this.ignoreTouches = true;
        this.drawerCaptured = false;
        this.horizontalSwipe = false;
        this.verticalSwipe = false;
        this.swipeAction.reset();
    }

    // Touches are left to the children while the drawer content can still scroll up or an overlay is shown
    private void updateTouchIgnore() {
        boolean ignore = false;
        // The gesture is ignored unless swipe-down-to-close is on and the drag handle is hidden.
        // Grid style then never ignores. The other style ignores when the fast index bubble shows
        // or the grid is not at its top, that is, when canScrollVertically(-1) is true.
        if(this.swipeDownToClose) {
            View handle = this.dragHandle;
            if(handle.getVisibility() != View.VISIBLE) {
                if(!this.gridStyle) {
                    View bubble = this.fastIndexBubble;
                    if(bubble.getVisibility() == View.VISIBLE) {
                        ignore = true;
                    } else {
                        ScrollView grid = this.drawerGrid;
                        if(grid.canScrollVertically(-1)) {
                            ignore = true;
                        } else {
                            ignore = false;
                        }
                    }
                } else {
                    ignore = false;
                }
            } else {
                ignore = true;
            }
        } else {
            ignore = true;
        }

        this.ignoreTouches = ignore;
    }

    private float dpToPx(int dp) {
        Resources resources = this.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, resources.getDisplayMetrics());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event == null) {
            return false;
        } else {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // While the controller animates, the previous gesture's flags and down copy are
                // kept, and the new down event is not passed to the controller.
                if(!this.swipeAction.isAnimating()) {
                    this.drawerCaptured = false;
                    this.ignoreTouches = false;
                    this.horizontalSwipe = false;
                    this.verticalSwipe = false;
                    this.updateTouchIgnore();
                    // The previous gesture's copy is recycled before it is replaced.
                    if(this.downEvent != null) {
                        this.downEvent.recycle();
                    }
                    this.downEvent = MotionEvent.obtain(event);
                    this.swipeAction.onTouchEvent(event);
                }
            }

            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * updateTouchIgnore dereferences all three views, so this must run after the layout's children
     * exist.
     */
    public final void bindViews() {
        this.drawerGrid = (DrawerGrid)this.findViewById(R.id.grid);
        this.fastIndexBubble = this.findViewById(R.id.fast_index_bubble);
        this.dragHandle = this.findViewById(R.id.dragop);
    }

    /**
     * Settings are read only here, not on each touch, so changes take effect when this is called
     * again. Missing keys mean swipe-down-to-close is on and VIEWSTYLE is 0, which selects grid
     * style. Any other VIEWSTYLE value turns grid style off.
     */
    public final void loadPreferences() {
        AppSettings settings = AppSettings.INSTANCE;
        this.swipeDownToClose = settings.getPrefs().getBoolean("SWIPEDOWNTOCLOSEDRWER", true);
        SharedPreferences preferences = settings.getPrefs();
        boolean grid;
        if(preferences.getInt("VIEWSTYLE", 0) == 0) {
            grid = true;
        } else {
            grid = false;
        }

        this.gridStyle = grid;
    }

    public final StepFlingController getSwipeActionForDrawer() {
        return this.swipeAction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(event == null) {
            return false;
        } else {
            boolean intercept = false;
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // Taking the down event during an animation routes the whole gesture to this view
                // instead of the children.
                if(this.swipeAction.isAnimating()) {
                    return true;
                }
            }

            if(this.ignoreTouches) {
                return false;
            } else {
                // Runs the classification here so that a captured gesture can be intercepted from
                // the child that holds it.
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
        } else if(this.ignoreTouches) {
            // Consumes the event so this view stays the touch target, but does nothing with it.
            return true;
        } else {
            int action = event.getAction();
            if(this.drawerCaptured) {
                this.swipeAction.onTouchEvent(event);
                return true;
            } else if(action == MotionEvent.ACTION_MOVE) {
                // Signed dy with a 4 px slop: dy = 6 with dx = 3 captures, dy = -6 with dx = 3
                // keeps waiting, and dx = 12 releases either way.
                float dy = event.getRawY() - this.downEvent.getRawY();
                float dx = Math.abs(event.getRawX() - this.downEvent.getRawX());
                boolean moved;
                // Only a downward move counts towards closing the drawer
                if(dy > this.verticalSlop) {
                    moved = true;
                } else {
                    moved = false;
                }

                this.verticalSwipe = moved;
                if(dx > this.horizontalSlop) {
                    moved = true;
                } else {
                    moved = false;
                }

                this.horizontalSwipe = moved;
                if(this.verticalSwipe) {
                    if(!this.horizontalSwipe) {
                        this.drawerCaptured = true;
                        return true;
                    }
                } else if(!this.horizontalSwipe) {
                    return true;
                }

                // A sideways move ignores the rest of the gesture, as reset does, but leaves the
                // controller untouched.
                this.ignoreTouches = true;
                this.drawerCaptured = false;
                return true;
            } else {
                // Before capture, the controller still sees the gesture end, matching the down
                // event it got in dispatchTouchEvent.
                if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    this.swipeAction.onTouchEvent(event);
                }

                return true;
            }
        }
    }

    /**
     * Binding the views here makes this the setup step that must precede touches.
     */
    public final void setSwipeActionForDrawer(StepFlingController swipeAction) {
        this.swipeAction = swipeAction;
        this.bindViews();
    }
}
