/*
 * Drags a folder item's view across a host RelativeLayout overlay above a DragGridView, reordering
 * grid slots as the finger moves. Setup runs through setGridMetrics, setGridView, addItem,
 * setBounds and setItemInfo before startDrag, which puts the view in the host along with two edge
 * indicators. onTouch then moves the view and auto-scrolls the grid near its top or bottom edge.
 * It also debounces slot changes through a Handler into onItemMoved. Lifting the finger animates
 * the view into its slot and calls onItemDropped, while lingering outside the drop area ends the
 * drag without animation and calls onDragEnd. Both endings clear all views from the host.
 */
package app.drag.grid;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import g.app.gl.home.FolderItem;
import g.app.gl.home.HomeActivity;
import g.app.gl.home.R;
import app.gl.database.InstallerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DragController {
    private final Context context;
    private final RelativeLayout host;
    public DragGridView gridView;
    /**
     * Milliseconds the finger must stay outside the drop area before finishRunnable ends the drag;
     * the constructor sets it to 500.
     */
    private final long longPressDelay;
    private final DragListener listener;
    private final Handler handler;

    /**
     * Cell index the item held when startDrag ran, reported to onItemDropped; it is -1 before any
     * drag.
     */
    private int originalPosition;
    /**
     * Exit limits in raw screen pixels: leftEdge is 20dp and rightEdge is the given right minus
     * 20dp, both set by setGridMetrics, while exitTop and exitBottom come from setBounds.
     */
    private int rightEdge;
    private int exitTop;
    private int leftEdge;
    private int exitBottom;

    /**
     * Raw Y thresholds one cell height inside the bounds rect; crossing them starts
     * auto-scrolling.
     */
    private int scrollUpEdge;
    private int scrollDownEdge;
    /**
     * Global visible rect of the host, subtracted from raw coordinates to turn them into
     * translations inside the host.
     */
    private Rect hostRect;

    private float startTranslationX;
    private float startTranslationY;
    private View dragView;
    private FolderItem itemInfo;
    /**
     * Last raw touch point, shifted by the offsets to become the view's top-left before use.
     */
    private float touchX;
    private float touchY;
    /**
     * Distance from the grab point to the view's top-left, so the view moves with the finger
     * without jumping.
     */
    private float offsetX;
    private float offsetY;

    /**
     * pageCount is the item count divided by columnCount, rounded up, and is kept current by
     * addItem.
     */
    private int pageCount;
    private int columnCount;
    private int cellWidth;
    private int cellHeight;
    /**
     * Vertical scroll range captured by prepareAutoScroll; it is the down animator's end value.
     */
    private int scrollRange;
    /**
     * Last slot and vertical index chosen by updateTarget; -1 at drag start so the first move
     * always counts as a change.
     */
    private int targetPosition;
    private int targetPage;

    /**
     * Auto-scroll duration is the remaining distance in cells divided by scrollFactor, times
     * scrollSpeed milliseconds, and is never below minScrollDuration.
     */
    private double scrollSpeed;
    private double scrollFactor;
    private final long moveDelay;
    /**
     * Animate the grid's scrollY to the end or to 0; configured in prepareAutoScroll and started
     * only while isAutoScrolling.
     */
    private final ObjectAnimator scrollDownAnimator;
    private final ObjectAnimator scrollUpAnimator;
    private boolean isDragging;
    private boolean isAutoScrolling;
    private List<DragEntry> items;
    private long minScrollDuration;

    public DragController(Context context, DragListener listener, RelativeLayout host) {
        this.context = context;
        this.listener = listener;
        this.host = host;
        items = new ArrayList<>();

        // Delayed reorder and finish steps are posted here and cancelled in endDrag.
        handler = InstallerInfo.INSTANCE.createMainHandler();
        longPressDelay = 500;
        moveDelay = 200;

        hostRect = new Rect();
        scrollDownAnimator = new ObjectAnimator();
        scrollUpAnimator = new ObjectAnimator();
        scrollSpeed = 1000.0;
        scrollFactor = 4.0f;
        minScrollDuration = 500L;
        HomeActivity.Companion.dpToPx(2);
        originalPosition = -1;
    }

    /**
     * Must run before addItem, setBounds and startDrag, which divide by columnCount or use
     * cellHeight. Example: right 1080 with dpToPx(20) returning 60 gives leftEdge 60 and rightEdge
     * 1020.
     */
    public final void setGridMetrics(int right, int columns, int cellHeight, int cellWidth) {
        this.columnCount = columns;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.rightEdge = right;
        this.leftEdge = HomeActivity.Companion.dpToPx(20);
        this.rightEdge -= this.leftEdge;
    }

    public final void setItemInfo(FolderItem itemInfo) {
        this.itemInfo = itemInfo;
    }

    public final void setGridView(DragGridView v) {
        this.gridView = v;
    }

    public final void setTranslationStartX(float startTranslationX) {
        this.startTranslationX = startTranslationX;
    }

    public final void setTranslationStartY(float startTranslationY) {
        this.startTranslationY = startTranslationY;
    }

    /**
     * Adds two tagged edge strips to the host; they stay until the drop clears every host view.
     */
    private void addPageIndicators() {
        RelativeLayout.LayoutParams layoutParams;

        // Both indicators are 12dp wide and full height. They sit between the
        // top inset and the nav bar, and are pushed 3dp past the host edge.
        View view = new View(this.context);
        view.setBackgroundResource(R.drawable.selecteditem);
        view.setTag("leftPageIndicatorFolder");
        layoutParams = new RelativeLayout.LayoutParams(HomeActivity.Companion.dpToPx(12), RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = HomeActivity.Companion.getNavHeight();
        layoutParams.leftMargin = -HomeActivity.Companion.dpToPx(3);
        layoutParams.topMargin = HomeActivity.Companion.getTopInset();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        this.host.addView(view, layoutParams);

        view = new View(this.context);
        view.setBackgroundResource(R.drawable.selecteditem);
        view.setTag("rightPageIndicatorFolder");
        layoutParams = new RelativeLayout.LayoutParams(HomeActivity.Companion.dpToPx(12), RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = HomeActivity.Companion.getNavHeight();
        layoutParams.topMargin = HomeActivity.Companion.getTopInset();
        layoutParams.rightMargin = -HomeActivity.Companion.dpToPx(3);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        this.host.addView(view, layoutParams);
    }

    /**
     * Splits cellCol into a vertical index (cellCol / columnCount) and a column (the remainder),
     * then converts both to a host translation. Example: cellCol 6 with 4 columns gives index 1
     * and column 2, so X is 2 cell widths plus dpToPx(4) plus the bounds' left, minus the grid's
     * scrollX.
     */
    private void animateToSlot(FolderItem item) {
        int targetPage = item.getCellCol() / this.columnCount;
        int targetCol = item.getCellCol() % this.columnCount;

        // A negative cellCol gives a negative remainder in Java; it wraps to the last column of
        // the previous index.
        if (targetCol < 0) {
            targetPage--;
            targetCol = this.columnCount - 1;

        } else if (targetCol >= this.columnCount) {
            targetPage++;
            targetCol = 0;
        }

        // Clamp so the target never lies above the first row.
        if (targetPage < 0) {
            targetPage = 0;
        }

        // The 2dp per column or row adds the gap between cells, and subtracting the scroll maps
        // the content position to where it sits on screen now.
        float newX = targetCol * this.cellWidth
                + HomeActivity.Companion.dpToPx(targetCol * 2)
                + gridView.getBoundsLeft()
                - gridView.getScrollX();

        float newY = targetPage * this.cellHeight
                + HomeActivity.Companion.dpToPx(targetPage * 2)
                + gridView.getBoundsTop()
                - gridView.getScrollY();

        float currentX = dragView.getTranslationX();
        float currentY = dragView.getTranslationY();

        animateDragView(item, currentX, currentY, newX, newY);
    }

    /**
     * Slides the view to its slot in 200 ms. Only after the slide does it report the drop with
     * originalPosition and empty the host, so the listener sees the drop once the view has
     * settled.
     */
    private void animateDragView(final FolderItem item, float currentX, float currentY, float newX, float newY) {
        final ObjectAnimator dropAndScale = ObjectAnimator.ofPropertyValuesHolder(this.dragView,
                PropertyValuesHolder.ofFloat("translationX", new float[]{currentX, newX}),
                PropertyValuesHolder.ofFloat("translationY", new float[]{currentY, newY}))
                .setDuration(200);

        dropAndScale.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the listener keeps the end callback from running more than once.
                dropAndScale.removeAllListeners();
                listener.onItemDropped(item, originalPosition);
                // Also removes both page indicators added by startDrag.
                host.removeAllViews();
                dragView = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });

        dropAndScale.start();
    }

    /**
     * Needs setItemInfo and setBounds first: itemInfo supplies the original slot, and hostRect
     * converts raw coordinates. The view is tagged with its item so it can be matched back to it.
     */
    public final void startDrag(View view, float rawX, float rawY, Rect rect) {
        this.isDragging = true;

        this.targetPage = -1;
        this.targetPosition = -1;

        this.dragView = view;
        this.dragView.setTag(this.itemInfo);
        this.originalPosition = this.itemInfo.getCellCol();

        // Example: rawX 150 with rect.left 100 gives offsetX 50, so the translation becomes 100
        // minus hostRect.left and the view stays exactly where it was grabbed.
        this.offsetX = rawX - rect.left;
        this.offsetY = rawY - rect.top;

        this.host.addView(this.dragView);
        this.dragView.setAlpha(1.0f);
        this.dragView.setTranslationX((rawX - this.offsetX) - this.hostRect.left);
        this.dragView.setTranslationY((rawY - this.offsetY) - this.hostRect.top);

        addPageIndicators();
    }

    /**
     * DragEntry equality compares view and item, so removing first moves an existing equal entry
     * to the end instead of duplicating it. pageCount is then the ceiling of size over
     * columnCount: 10 items in 4 columns give 2 with remainder 2, so 3.
     */
    public final void addItem(FolderItem item) {
        final DragEntry dragEntry = new DragEntry(item.getIconView(), item);
        items.remove(dragEntry);
        items.add(dragEntry);

        this.pageCount = this.items.size() / this.columnCount;
        if (this.items.size() % this.columnCount != 0) {
            this.pageCount++;

        }
    }

    /**
     * Requires setGridMetrics (for cellHeight) and setGridView (for prepareAutoScroll) first.
     * Example: rect.top 200, rect.bottom 1800 and cellHeight 250 put the scroll edges at 450 and
     * 1550.
     */
    public final void setBounds(Rect rect, Rect exitRect) {
        this.hostRect = getVisibleRect(this.host);
        this.scrollUpEdge = rect.top + this.cellHeight;
        this.scrollDownEdge = rect.bottom - this.cellHeight;

        this.exitTop = exitRect.top;
        this.exitBottom = exitRect.bottom;

        prepareAutoScroll();
    }

    /**
     * Ends a drag from outside with the slide animation; ignored when no drag is active.
     */
    public final void drop() {
        if (!this.isDragging) {
            return;
        }

        endDrag(true);
    }

    public final void clearItems() {
        this.items.clear();
    }

    public final FolderItem getItemInfo() {
        return this.itemInfo;
    }

    public final float getStartTranslationX() {
        return this.startTranslationX;
    }

    public final float getStartTranslationY() {
        return this.startTranslationY;
    }

    public final float getOffsetX() {
        return this.offsetX;
    }

    public final float getOffsetY() {
        return this.offsetY;
    }

    /**
     * Ignores events until startDrag has run, and again after the drag ends.
     */
    public final void onTouch(MotionEvent me) {
        if (!this.isDragging) {
            return;
        }

        int action = me.getAction();
        this.touchX = me.getRawX();
        this.touchY = me.getRawY();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Outside the drop area: finish the drag after a delay unless the finger comes back.
                if (this.touchX <= this.leftEdge
                        || this.touchX >= this.rightEdge
                        || this.touchY <= this.exitTop
                        || this.touchY >= this.exitBottom) {

                    // Reposted on each move outside the area, and removed by moving back inside or
                    // by ending the drag, so it only fires if the finger stays out for
                    // longPressDelay.
                    this.handler.postDelayed(this.finishRunnable, this.longPressDelay);

                    this.touchX -= this.offsetX;
                    this.touchY -= this.offsetY;

                    this.dragView.setTranslationX(this.touchX - this.hostRect.left);
                    this.dragView.setTranslationY(this.touchY - this.hostRect.top);

                    // Returning here skips auto-scroll and target updates while outside.
                    return;
                }

                this.handler.removeCallbacks(this.finishRunnable);

                if (this.isAutoScrolling) {
                    if (this.touchY >= this.scrollDownEdge) {
                        if (!this.scrollDownAnimator.isRunning()) {

                            if (this.gridView.canScrollVertically(1)) {
                                // Example: scrollRange 2000, scrollY 400 and cellHeight 200 give
                                // (1600 / 200 / 4) * 1000 = 2000 ms, so the time per cell is the
                                // same whatever the distance.
                                long duration = (long) (((((double) this.scrollRange) - ((double) this.gridView.getScrollY()))
                                        / ((double) this.cellHeight)
                                        / this.scrollFactor) * this.scrollSpeed);

                                // Short remaining distances are stretched to at least 500 ms.
                                if (duration < this.minScrollDuration) {
                                    duration = this.minScrollDuration;
                                }
                                this.scrollDownAnimator.setDuration(duration);

                                // The animator holds only an end value, so the current scrollY is
                                // read as the start.
                                this.scrollDownAnimator.setupStartValues();
                                this.scrollDownAnimator.start();
                            }
                        }

                    } else if (this.touchY <= this.scrollUpEdge) {
                        if (!this.scrollUpAnimator.isRunning()) {

                            if (this.gridView.canScrollVertically(-1)) {
                                // Scrolling up covers just scrollY: 400 px with cellHeight 200
                                // gives 500 ms, equal to the minimum.
                                long duration = (long) ((((double) this.gridView.getScrollY())
                                        / ((double) this.cellHeight)
                                        / this.scrollFactor) * this.scrollSpeed);

                                if (duration < this.minScrollDuration) {
                                    duration = this.minScrollDuration;
                                }
                                this.scrollUpAnimator.setDuration(duration);

                                this.scrollUpAnimator.setupStartValues();
                                this.scrollUpAnimator.start();
                            }
                        }
                    } else {
                        // Between the two edges, any running scroll stops.
                        this.scrollDownAnimator.cancel();
                        this.scrollUpAnimator.cancel();
                    }
                }

                this.touchX -= this.offsetX;
                this.touchY -= this.offsetY;

                this.dragView.setTranslationX(this.touchX - this.hostRect.left);
                this.dragView.setTranslationY(this.touchY - this.hostRect.top);

                // Only a changed slot restarts the 200 ms timer, so the reorder fires once the
                // finger rests on a slot.
                if (updateTarget()) {
                    this.handler.removeCallbacks(this.reorderRunnable);
                    this.handler.postDelayed(this.reorderRunnable, this.moveDelay);
                }
                return;

            // Lifting and cancelling both drop with the animation.
            case MotionEvent.ACTION_UP:
                endDrag(true);
                return;

            case MotionEvent.ACTION_CANCEL:
                endDrag(true);
                return;
        }
    }

    /**
     * Matches by cellCol rather than by equality; if several entries share that cellCol, only the
     * last of them is removed.
     */
    public final void removeItem(FolderItem itemInfo) {
        int index = 0;
        int findIndex = -1;

        for (DragEntry dragEntry : this.items) {
            if (dragEntry.getItemInfo().getCellCol() == itemInfo.getCellCol()) {
                findIndex = index;
            }
            index++;
        }

        if (findIndex != -1) {
            this.items.remove(findIndex);
        }
    }

    // Rounds to the nearest int, rejecting NaN.
    private static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException();
        }
        return Math.round(value);
    }

    /**
     * Maps the view's top-left in content coordinates to a slot. The vertical index is round(y /
     * cellHeight) clamped to 0..pageCount, the column is round(x / cellWidth) clamped to
     * 0..columnCount-1, and position is column + columnCount * index, capped at the item count.
     * Example: y 450 and x 310 with 200-by-100 cells, 4 columns and 10 items give 2, 3 and 11,
     * which is capped to 10. Returns true only when the slot or index changed.
     */
    private final boolean updateTarget() {
        int page = roundToInt(this.gridView.toContentY(this.touchY) / this.cellHeight);

        if (page >= this.pageCount) {
            page = this.pageCount;
        }

        if (page < 0) {
            page = 0;
        }

        int col = roundToInt(this.gridView.toContentX(this.touchX) / this.cellWidth);

        if (col >= this.columnCount) {
            col = this.columnCount - 1;
        }

        if (col < 0) {
            col = 0;
        }

        if (col + 1 > this.columnCount) {
            col = this.columnCount - 1;
        }

        int position = (col < 0 ? 0 : col) + (this.columnCount * page);

        if (position > this.items.size()) {
            position = this.items.size();
        }

        if (position == this.targetPosition && page == this.targetPage) {
            return false;

        } else {
            this.targetPosition = position;
            this.targetPage = page;
            return true;
        }
    }

    /**
     * Clears isDragging first so later touch events are ignored. It cancels pending runnables and
     * scroll animators so no reorder or scroll lands after the drop. With animate false, the drop
     * is reported at once and the host is emptied.
     */
    private final void endDrag(boolean animate) {
        this.isDragging = false;
        this.handler.removeCallbacks(this.finishRunnable);

        this.handler.removeCallbacks(this.reorderRunnable);
        this.scrollDownAnimator.cancel();
        this.scrollUpAnimator.cancel();

        // A null dragView means an earlier end already dropped it.
        if (this.dragView == null) {
            return;

        } else if (animate) {
            animateToSlot(this.itemInfo);

        } else {
            this.listener.onItemDropped(this.itemInfo, this.originalPosition);

            this.host.removeAllViews();
            this.dragView = null;
        }
    }

    private final Rect getVisibleRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Auto-scroll is enabled only if the grid can scroll down when the bounds are set. The
     * animators get just an end value: scrollRange for down and 0 for up.
     */
    private final void prepareAutoScroll() {
        if (this.gridView.canScrollVertically(1)) {
            this.scrollDownAnimator.setTarget(this.gridView);
            this.scrollDownAnimator.setPropertyName("scrollY");
            this.scrollRange = this.gridView.getVerticalScrollRange();
            this.scrollDownAnimator.setIntValues(new int[]{this.scrollRange});
            this.scrollUpAnimator.setTarget(this.gridView);
            this.scrollUpAnimator.setPropertyName("scrollY");
            this.scrollUpAnimator.setIntValues(new int[]{0});
            this.isAutoScrolling = true;
        }
    }


    /**
     * Reports the move from the item's current cellCol to the target, then updates cellCol so the
     * next move and animateToSlot start from the new slot.
     */
    private final Runnable reorderRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onItemMoved(itemInfo.getCellCol(), targetPosition);
            itemInfo.setCellCol(targetPosition);
        }
    };

    /**
     * Saves the view's translation, readable through the getters, before endDrag(false) removes
     * the view, then tells the listener the drag ended.
     */
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            setTranslationStartX(dragView.getTranslationX());
            setTranslationStartY(dragView.getTranslationY());
            endDrag(false);
            listener.onDragEnd(DragController.this);
        }
    };

    /**
     * Pairs an item with its icon view. equals and hashCode both use the two fields, so equal
     * entries hash alike: 31 times the view hash plus the item hash, with null counting as 0.
     */
    public static final class DragEntry {
        private final View view;
        private final FolderItem itemInfo;

        public DragEntry(View view, FolderItem itemInfo) {
            this.view = view;
            this.itemInfo = itemInfo;
        }

        public final FolderItem getItemInfo() {
            return this.itemInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof DragEntry) {
                    DragEntry dragEntry = (DragEntry) o;
                    return Objects.equals(this.view, dragEntry.view) && Objects.equals(this.itemInfo, dragEntry.itemInfo);
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            View view = this.view;
            int hashCode = (view != null ? view.hashCode() : 0) * 31;
            FolderItem folderItem = this.itemInfo;
            return hashCode + (folderItem != null ? folderItem.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "DragEntry(view=" + this.view + ", itemInfo=" + this.itemInfo + ")";
        }
    }
}
