/*
 * Lets the user resize a placed widget on a cell grid by dragging the edge and corner handles of
 * an overlay frame. The constructor captures the item's cell and span and inflates the overlay
 * into the host. It pads the overlay to frame the widget and registers itself as touch listener on
 * eight tagged handles. On each move, the finger's displacement since touch-down is turned into
 * whole cells relative to the initial cell and span. dragController.moveDragged must accept the
 * result before the fields, the widget's layout and the stored item change. The pixel insets are
 * shared by every compute method, and on release they animate to the grid position.
 */
package g.app.gl.al.resize

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.RelativeLayout
import g.app.gl.home.R
import app.gl.drag.DragController
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import g.app.gl.al.views.MyAbsoluteLayout

/**
 * offsetY shifts only the frame's top inset in pixels; applyLayout places the widget's topMargin
 * from cellY alone.
 */
class WidgetResizer(private val context: Context, private val host: RelativeLayout, private val itemInfo: ItemInfo, private val dragController: DragController, private val cellWidth: Int, private val cellHeight: Int, private val maxRows: Int, private val maxCols: Int, private val offsetY: Int) : View.OnTouchListener {
    private var touchStartX: Float = 0f
    private var touchStartY: Float = 0f
    /**
     * Upper bounds for the horizontal and vertical insets of the edge being dragged, set on
     * ACTION_DOWN; maxLeftPx serves the right edge as well as the left.
     */
    private var maxLeftPx: Int = 0
    private var maxTopPx: Int = 0
    /**
     * Subtracted from every inset in applyPadding so the handles sit that far outside the widget's
     * bounds.
     */
    private val handlePadding: Int
    private lateinit var resizeView: View
    /**
     * Insets of the frame from the host's four edges, in pixels; they follow the finger during a
     * gesture and are not snapped to cells until release.
     */
    private var topPx: Int = 0
    private var bottomPx: Int = 0
    private var leftPx: Int = 0
    private var rightPx: Int = 0
    private var hostWidth: Int = 0
    private var hostHeight: Int = 0
    private val widgetHost: ViewGroup
    /**
     * Baseline for the current gesture: compute methods add or subtract cells from these, not from
     * the live values, so displacement is measured from where the gesture began.
     */
    private var initialSpanX: Int = 0
    private var initialSpanY: Int = 0
    private var initialCellX: Int = 0
    private var initialCellY: Int = 0
    /**
     * Grid position last accepted by dragController.moveDragged.
     */
    private var cellX: Int = 0
    private var cellY: Int = 0
    private var spanX: Int = 0
    private var spanY: Int = 0
    /**
     * Candidate top row and left column written by computeTopSpan and computeLeftSpan; they become
     * cellY and cellX only if moveDragged accepts them.
     */
    private var pendingRow: Int = 0
    private var pendingCol: Int = 0

    init {

        // itemInfo.view must be a ViewGroup; applyLayout resizes its first child.
        widgetHost = itemInfo.view as ViewGroup
        spanX = itemInfo.spanX
        initialSpanX = spanX
        spanY = itemInfo.spanY
        initialSpanY = spanY
        cellX = itemInfo.cellX
        initialCellX = cellX
        cellY = itemInfo.cellY
        initialCellY = cellY
        val r = context.resources
        // 15 dp converted to pixels, for example 30 px at a density of 2.
        handlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, r.displayMetrics).toInt()
        // Must run after the initial spans are set, since setupHandles reads initialSpanX and
        // initialSpanY to place the frame.
        setupHandles()
    }

    /**
     * The target insets are derived from the committed cell and span: with cellWidth 100, cellX 2,
     * spanX 3 and hostWidth 600, left is 200 and right is 600 - 200 - 300 = 100.
     */
    private fun animateToGrid() {
        val targetLeftPx = cellWidth * cellX
        val targetTopPx = cellHeight * cellY + offsetY
        val targetRightPx = hostWidth - targetLeftPx - cellWidth * spanX
        val targetBottomPx = hostHeight - targetTopPx - cellHeight * spanY
        val startLeftPx = leftPx
        val startTopPx = topPx
        val startRightPx = rightPx
        val startBottomPx = bottomPx
        leftPx = targetLeftPx
        topPx = targetTopPx
        rightPx = targetRightPx
        bottomPx = targetBottomPx
        val deltaLeftPx = targetLeftPx - startLeftPx
        val deltaTopPx = targetTopPx - startTopPx
        val deltaRightPx = targetRightPx - startRightPx
        val deltaBottomPx = targetBottomPx - startBottomPx
        // The Transformation is left untouched; each frame rewrites the insets and reapplies the
        // padding, reaching the targets at interpolatedTime 1.
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                leftPx = startLeftPx + (interpolatedTime * deltaLeftPx).toInt()
                topPx = startTopPx + (interpolatedTime * deltaTopPx).toInt()
                rightPx = startRightPx + (interpolatedTime * deltaRightPx).toInt()
                bottomPx = startBottomPx + (interpolatedTime * deltaBottomPx).toInt()
                applyPadding()
            }
        }
        animation.duration = 200
        resizeView.startAnimation(animation)
    }

    /**
     * Moving the bottom edge changes only spanY; cellY stays.
     */
    private fun resizeBottom(event: MotionEvent) {
        val newSpan = computeBottomSpan(event)
        if (newSpan == -1) return
        if (dragController.moveDragged(cellX, cellY, spanX, newSpan)) {
            spanY = newSpan
            applyLayout()
        }
    }

    private fun computeBottomSpan(event: MotionEvent): Int {
        // Positive when the finger has moved up since touch-down. With cellHeight 100 and
        // initialSpanY 2, moving down 160 px gives -160, Math.round(-1.6) is -2, so cells is 2 and
        // the span becomes 4.
        val height = touchStartY - event.rawY
        val cells = Math.abs(Math.round(height / cellHeight))
        // event.y is the touch position inside the handle, so each move shifts the bottom inset by
        // that offset and the edge follows the finger.
        bottomPx = (bottomPx - event.y).toInt()
        // Past the bound, the inset is pinned and -1 is returned before any span is worked out;
        // callers treat -1 as no change.
        if (bottomPx > maxTopPx) {
            bottomPx = maxTopPx
            return -1
        }
        var span = if (height < 0) cells + initialSpanY else initialSpanY - cells
        span = if (span > 0) span else 1
        // The span is clamped so the widget never runs past the last row.
        if (cellY + span > maxRows) span = maxRows - cellY
        applyPadding()
        // An unchanged span also returns -1, so moveDragged is not asked again for the same size.
        return if (span == spanY) -1 else span
    }

    /**
     * Widget size and margins come only from the committed grid values, so pixel drift in the
     * frame never reaches the widget.
     */
    private fun applyLayout() {
        val nw = spanX * cellWidth
        val nh = spanY * cellHeight
        val lp = widgetHost.layoutParams as MyAbsoluteLayout.LayoutParams
        lp.width = nw
        lp.height = nh
        lp.leftMargin = cellX * cellWidth
        lp.topMargin = cellY * cellHeight
        widgetHost.layoutParams = lp
        val child = widgetHost.getChildAt(0)
        // The first child gets new RelativeLayout parameters of the same size as the container.
        child.layoutParams = RelativeLayout.LayoutParams(nw, nh)
        // The item is stored before the other items are rearranged around it.
        persistItem()
        dragController.rearrangeItems()
    }

    /**
     * Copies the committed grid values into itemInfo, including rank, screenIndex, cellIndex and
     * rowIndex, and hands it to DragDropStore.
     */
    private fun persistItem() {
        itemInfo.cellX = cellX
        itemInfo.cellY = cellY
        itemInfo.rank = cellX
        itemInfo.screenIndex = cellY
        itemInfo.cellIndex = cellX
        itemInfo.rowIndex = cellY
        itemInfo.spanX = spanX
        itemInfo.spanY = spanY
        DragDropStore.updateItem(itemInfo)
    }

    private fun applyPadding() {
        resizeView.setPadding(
                leftPx - handlePadding,
                topPx - handlePadding,
                rightPx - handlePadding,
                bottomPx - handlePadding)
    }

    /**
     * The overlay is inflated without a root, so its MATCH_PARENT layout parameters are supplied
     * here when it is added to the host.
     */
    private fun setupHandles() {
        resizeView = LayoutInflater.from(context)
                .inflate(R.layout.widget_resize, null, false)
        val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        host.addView(resizeView, lp)

        // Host size is sampled once here; every later inset and animateToGrid uses these values.
        hostHeight = host.height
        hostWidth = host.width
        leftPx = cellWidth * itemInfo.cellX
        topPx = cellHeight * itemInfo.cellY + offsetY
        rightPx = hostWidth - leftPx - cellWidth * initialSpanX
        bottomPx = hostHeight - topPx - cellHeight * initialSpanY
        applyPadding()

        // onTouch dispatches on these same tag strings, so a handle's tag decides which edges it
        // moves.
        resizeView.findViewWithTag<View>("left").setOnTouchListener(this)
        resizeView.findViewWithTag<View>("top").setOnTouchListener(this)
        resizeView.findViewWithTag<View>("right").setOnTouchListener(this)
        resizeView.findViewWithTag<View>("bottom").setOnTouchListener(this)
        resizeView.findViewWithTag<View>("leftTop").setOnTouchListener(this)
        resizeView.findViewWithTag<View>("leftBottom").setOnTouchListener(this)
        resizeView.findViewWithTag<View>("rightTop").setOnTouchListener(this)
        resizeView.findViewWithTag<View>("rightBottom").setOnTouchListener(this)

        // Called only after the overlay and handles are in place.
        dragController.resumeDrag(itemInfo)
    }

    /**
     * When only the bottom changed, pendingCol is reset to cellX so moveDragged gets the current
     * column, not a stale candidate.
     */
    private fun resizeLeftBottom(event: MotionEvent) {
        var spanLeft = computeLeftSpan(event)
        var spanBottom = computeBottomSpan(event)
        if (spanLeft == -1 && spanBottom == -1) {
            pendingCol = cellX
            return
        }
        if (spanLeft == -1) {
            spanLeft = spanX
            pendingCol = cellX
        }
        if (spanBottom == -1) {
            spanBottom = spanY
        }
        if (dragController.moveDragged(pendingCol, cellY, spanLeft, spanBottom)) {
            spanX = spanLeft
            cellX = pendingCol
            spanY = spanBottom
            applyLayout()
        }
    }

    /**
     * Moving the left edge changes both cellX and spanX, so the column is committed together with
     * the span.
     */
    private fun resizeLeft(event: MotionEvent) {
        val newSpan = computeLeftSpan(event)
        // pendingCol is reset so a later call never sees a rejected column.
        if (newSpan == -1) {
            pendingCol = cellX
            return
        }
        if (dragController.moveDragged(pendingCol, cellY, newSpan, spanY)) {
            spanX = newSpan
            cellX = pendingCol
            applyLayout()
        }
    }

    /**
     * Moving the left edge keeps the right edge fixed. With initialCellX 2 and initialSpanX 3,
     * dragging one cell left gives pendingCol 1 and span 4, and both still end at column 5.
     * pendingCol holds the candidate cellX.
     */
    private fun computeLeftSpan(event: MotionEvent): Int {
        // Like the bottom edge, the inset follows the touch offset within the handle and is pinned
        // at maxLeftPx.
        leftPx = (leftPx + event.x).toInt()
        if (leftPx > maxLeftPx) {
            leftPx = maxLeftPx
            return -1
        }
        // Positive when the finger has moved left, which widens the widget and moves its column
        // left.
        val dx = touchStartX - event.rawX
        val cells = Math.abs(Math.round(dx / cellWidth))
        applyPadding()
        var span: Int
        if (dx < 0) {
            pendingCol = initialCellX + cells
            span = initialSpanX - cells
        } else {
            pendingCol = initialCellX - cells
            span = initialSpanX + cells
        }
        span = if (span > 0) span else 1
        pendingCol = if (pendingCol >= 0) pendingCol else 0
        // An overflowing candidate is rejected outright, unlike computeRightSpan, which clamps the
        // span.
        if (pendingCol + span > maxCols) {
            return -1
        }
        // -1 only when neither span nor column differs from the committed values.
        return if (spanX == span && cellX == pendingCol) -1 else span
    }

    /**
     * The top-left cell stays fixed, so only the two spans are offered to moveDragged.
     */
    private fun resizeRightBottom(event: MotionEvent) {
        var spanRight = computeRightSpan(event)
        var spanBottom = computeBottomSpan(event)
        if (spanRight == -1 && spanBottom == -1) {
            return
        }
        if (spanRight == -1) {
            spanRight = spanX
        }
        if (spanBottom == -1) {
            spanBottom = spanY
        }
        val changed = dragController.moveDragged(cellX, cellY, spanRight, spanBottom)
        if (changed) {
            spanX = spanRight
            spanY = spanBottom
            applyLayout()
        }
    }

    private fun resizeRight(event: MotionEvent) {
        val newSpan = computeRightSpan(event)
        if (newSpan == -1) {
            return
        }
        if (dragController.moveDragged(cellX, cellY, newSpan, spanY)) {
            spanX = newSpan
            applyLayout()
        }
    }

    /**
     * With cellWidth 100, initialSpanX 2, cellX 3 and maxCols 5, moving right 250 px gives
     * Math.round(-2.5) = -2 and a span of 4. That is clamped to 5 - 3 = 2, equals spanX, and so
     * returns -1.
     */
    private fun computeRightSpan(event: MotionEvent): Int {
        rightPx = (rightPx - event.x).toInt()
        if (rightPx > maxLeftPx) {
            rightPx = maxLeftPx
            return -1
        }
        val dx = touchStartX - event.rawX
        val cells = Math.abs(Math.round(dx / cellWidth))
        var span: Int
        if (dx < 0) {
            span = initialSpanX + cells
        } else {
            span = initialSpanX - cells
        }
        span = if (span > 0) span else 1
        if (span + cellX > maxCols) {
            span = maxCols - cellX
        }
        applyPadding()
        return if (span == spanX) -1 else span
    }

    /**
     * A rejected or unchanged top edge resets pendingRow so the next call starts from the
     * committed row.
     */
    private fun resizeTop(event: MotionEvent) {
        val newSpan = computeTopSpan(event)
        if (newSpan == -1) {
            pendingRow = cellY
            return
        }
        if (dragController.moveDragged(cellX, pendingRow, spanX, newSpan)) {
            spanY = newSpan
            cellY = pendingRow
            applyLayout()
        }
    }

    /**
     * When only the right edge changed, pendingRow falls back to cellY so the row is not moved.
     */
    private fun resizeRightTop(event: MotionEvent) {
        var spanRight = computeRightSpan(event)
        var spanTop = computeTopSpan(event)
        if (spanRight == -1 && spanTop == -1) {
            pendingRow = cellY
            return
        }
        if (spanRight == -1) {
            spanRight = spanX
        }
        if (spanTop == -1) {
            spanTop = spanY
            pendingRow = cellY
        }
        if (dragController.moveDragged(cellX, pendingRow, spanRight, spanTop)) {
            spanX = spanRight
            spanY = spanTop
            cellY = pendingRow
            applyLayout()
        }
    }

    /**
     * Top is computed before left; each compute call also updates its own inset and padding, even
     * when the other returns -1.
     */
    private fun resizeLeftTop(event: MotionEvent) {
        var spanTop = computeTopSpan(event)
        var spanLeft = computeLeftSpan(event)
        if (spanTop == -1 && spanLeft == -1) {
            pendingRow = cellY
            pendingCol = cellX
            return
        }
        if (spanLeft == -1) {
            spanLeft = spanX
            pendingCol = cellX
        }
        if (spanTop == -1) {
            spanTop = spanY
            pendingRow = cellY
        }
        if (dragController.moveDragged(pendingCol, pendingRow, spanLeft, spanTop)) {
            spanY = spanTop
            cellY = pendingRow
            spanX = spanLeft
            cellX = pendingCol
            applyLayout()
        }
    }

    /**
     * Vertical mirror of computeLeftSpan: moving the top edge keeps the bottom edge fixed, and
     * pendingRow holds the candidate cellY.
     */
    private fun computeTopSpan(event: MotionEvent): Int {
        topPx = (topPx + event.y).toInt()
        if (topPx > maxTopPx) {
            topPx = maxTopPx
            return -1
        }
        val dy = touchStartY - event.rawY
        val cells = Math.abs(Math.round(dy / cellHeight))
        applyPadding()
        var span: Int
        if (dy < 0) {
            pendingRow = initialCellY + cells
            span = initialSpanY - cells
        } else {
            pendingRow = initialCellY - cells
            span = initialSpanY + cells
        }
        span = if (span > 0) span else 1
        pendingRow = if (pendingRow >= 0) pendingRow else 0
        // A candidate that would pass the last row is rejected rather than clamped.
        if (pendingRow + span > maxRows) {
            return -1
        }
        return if (spanY == span && cellY == pendingRow) -1 else span
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.rawX
                touchStartY = event.rawY
                // With hostWidth 600, rightPx 100 and maxResize 80, dragging the left edge gives
                // maxLeftPx 420, so the frame stays at least 80 px wide.
                val maxResize = Math.min(cellHeight, cellWidth)
                // Every handle's tag must be a String; any other tag makes this cast throw.
                val tag = view.tag as String
                // Keep the frame at least the smaller cell dimension wide and high while an edge is dragged.
                when (tag) {
                    "left" -> maxLeftPx = hostWidth - rightPx - maxResize
                    "top" -> maxTopPx = hostHeight - bottomPx - maxResize
                    "right" -> maxLeftPx = hostWidth - leftPx - maxResize
                    "bottom" -> maxTopPx = hostHeight - topPx - maxResize
                    "leftTop" -> {
                        maxLeftPx = hostWidth - rightPx - maxResize
                        maxTopPx = hostHeight - bottomPx - maxResize
                    }
                    "rightTop" -> {
                        maxLeftPx = hostWidth - leftPx - maxResize
                        maxTopPx = hostHeight - bottomPx - maxResize
                    }
                    "rightBottom" -> {
                        maxLeftPx = hostWidth - leftPx - maxResize
                        maxTopPx = hostHeight - topPx - maxResize
                    }
                    "leftBottom" -> {
                        maxLeftPx = hostWidth - rightPx - maxResize
                        maxTopPx = hostHeight - topPx - maxResize
                    }
                }
                // Returning true on ACTION_DOWN makes the handle receive the MOVE and UP events of
                // the gesture.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val tag = view.tag as String
                when (tag) {
                    "left" -> resizeLeft(event)
                    "top" -> resizeTop(event)
                    "right" -> resizeRight(event)
                    "bottom" -> resizeBottom(event)
                    "leftTop" -> resizeLeftTop(event)
                    "rightTop" -> resizeRightTop(event)
                    "rightBottom" -> resizeRightBottom(event)
                    "leftBottom" -> resizeLeftBottom(event)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The committed grid position becomes the baseline for the next gesture, since the
                // compute methods measure from the initial values; a cancelled gesture keeps what
                // it committed too.
                initialSpanY = spanY
                initialSpanX = spanX
                initialCellY = cellY
                initialCellX = cellX
                // itemInfo gets the final grid values even when nothing changed during the
                // gesture.
                itemInfo.spanY = initialSpanY
                itemInfo.spanX = spanX
                itemInfo.cellY = cellY
                itemInfo.cellX = cellX
                // Snaps the frame from its finger-following insets back onto the committed cells.
                animateToGrid()
                return true
            }
            else -> return false
        }
    }
}
