/*
 * Shows one folder's items as cells placed by margins in a FrameLayout inside this ScrollView.
 * setFolder takes the items and numbers their slots, and preloadInitial inflates a view for each
 * item and adds it to content. Each added item is registered with the controller given to
 * attachDragController. During a drag the picked item's view leaves content, shiftItems renumbers
 * and animates the others, and bindItem adds the item back at its drop slot. A view counts as
 * shown only while its parent is content. Cell sizes are 0 until reloadSettings reads them, and it
 * rebinds and re-places any views already added.
 */
package app.drag.grid

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.gl.al.folder.FolderDb
import g.app.gl.home.AppSettings
import g.app.gl.home.FolderItem
import g.app.gl.home.HomeActivity
import g.app.gl.home.LabelComparator
import g.app.gl.home.R
import java.util.concurrent.CountDownLatch

/**
 * Folder content: a vertically scrolling grid of list_item views. An item's cellCol is its slot,
 * row-major, with a 2dp gap after each column and row, the spacing DragController.animateToSlot
 * assumes. A long press picks an item; startDrag then hands it to the controller.
 */
class DragGridView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {

    private val content = FrameLayout(context)
    /**
     * List order follows the slots only after setFolder and layoutApps. shiftItems and bindItem
     * change cellCol without reordering the list, so always read an item's slot from cellCol.
     */
    private val items = ArrayList<FolderItem>()
    private var folderId: String? = null
    private var listener: DragListener? = null
    private var controller: DragController? = null
    private var topView: View? = null
    private var pickedItem: FolderItem? = null
    private var exitRect: Rect? = null
    /**
     * preloaded makes preloadInitial run once per setFolder; initPending marks that the next
     * onLayout must release initLatch.
     */
    private var preloaded = false
    private var initPending = false
    @Volatile
    private var initLatch = CountDownLatch(1)

    private var columns = 3
    private var cellWidth = 0
    private var cellHeight = 0
    private var iconHeight = 0
    private var labelSize = 0
    private var labelColor = 0

    /**
     * Screen position of the content origin (the grid's top-left inside the content padding),
     * measured by computeBounds.
     */
    var boundsLeft = 0
        private set
    var boundsTop = 0
        private set

    /**
     * Blocks the reading thread until the views of the current folder are added and laid out.
     */
    val initedLock: Unit
        get() = initLatch.await()

    /**
     * addItemView sets view.tag to the item. Returning true consumes the long press so no click
     * follows, and the item is kept for startDrag.
     */
    private val pickListener = View.OnLongClickListener { view ->
        val item = view.tag as FolderItem
        pickedItem = item
        controller?.setItemInfo(item)
        listener?.onItemPicked(item)
        true
    }

    init {
        // The content is full width but wrap-content height, so it grows with the rows and the
        // ScrollView can scroll it.
        addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    fun attachDragController(dragListener: DragListener, dragController: DragController) {
        listener = dragListener
        controller = dragController
        // The controller gets this view before its metrics; setGridMetrics is sent again on every
        // later reloadSettings and computeBounds.
        dragController.setGridView(this)
        applyMetrics()
        for (item in items) {
            if (item.iconView?.parent === content) dragController.addItem(item)
        }
    }

    /**
     * Reads the folder grid settings (the "folder" screen of SizeSettings) and applies them to the
     * views already shown.
     */
    fun reloadSettings() {
        // At least one column, because placeView divides by columns and takes a remainder.
        columns = maxOf(1, AppSettings.prefs.getInt("FOLDERCLNNO", 3))
        iconHeight = AppSettings.prefs.getInt("FOLDERIMGHEIGHT", 50)
        labelSize = AppSettings.prefs.getInt("FOLDERTXTSIZE", 10)
        labelColor = AppSettings.prefs.getInt("FOLDERTXTCLR", Color.BLACK)
        cellWidth = AppSettings.prefs.getInt("FOLDERTXTWIDTH", 70)
        // A cell is icon height plus label height, 50 + 20 = 70 px with the defaults, and it is as
        // wide as the label.
        cellHeight = iconHeight + AppSettings.prefs.getInt("FOLDERTXTHEIGHT", 20)
        for (item in items) {
            val view = item.iconView ?: continue
            if (view.parent !== content) continue
            bindView(view, item)
            placeView(view, item.cellCol)
        }
        applyMetrics()
    }

    fun setContentPadding(left: Int, top: Int, right: Int, bottom: Int) {
        content.setPadding(left, top, right, bottom)
    }

    fun setTopView(view: View) {
        topView = view
    }

    /**
     * Hides the top view that startDrag showed.
     */
    fun removeTopView() {
        topView?.visibility = View.INVISIBLE
    }

    fun clearAll() {
        content.removeAllViews()
        items.clear()
        controller?.clearItems()
        pickedItem = null
        preloaded = false
        initPending = false
        // Threads still waiting on the previous folder are released.
        initLatch.countDown()
        // The fresh latch makes later initedLock reads wait for the next folder's views.
        initLatch = CountDownLatch(1)
        scrollTo(0, 0)
    }

    /**
     * Items come in display order; their cellCol becomes their slot, 0 to size - 1, so stored
     * positions with gaps close up. Views are made by preloadInitial.
     */
    fun setFolder(apps: List<FolderItem>, id: String) {
        folderId = id
        items.clear()
        // Example: stored cellCol values 0, 4 and 9 become slots 0, 1 and 2. sortedBy is stable,
        // so equal positions keep the order given. Views of a previous folder stay in content
        // until clearAll runs.
        items.addAll(apps.sortedBy { it.cellCol })
        items.forEachIndexed { slot, item -> item.cellCol = slot }
        preloaded = false
    }

    /**
     * Adds the views of the folder set last, once, and releases initedLock after the layout pass
     * that places them.
     */
    fun preloadInitial() {
        if (preloaded) return
        preloaded = true
        for (item in items) addItemView(item)
        // When attached, the latch waits for the layout pass that places the new views; when not,
        // no layout pass will come, so it is released at once.
        if (isAttachedToWindow) {
            initPending = true
            requestLayout()
        } else {
            initLatch.countDown()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // super.onLayout has positioned the children by now, so waiters see the views laid out.
        if (initPending) {
            initPending = false
            initLatch.countDown()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // No layout pass follows, so a waiting thread is let go.
        initLatch.countDown()
    }

    /**
     * Sorts the items by label and stores the new positions.
     */
    fun layoutApps() {
        // Every item's slot is rewritten and stored even when it does not change, and the views
        // slide to their new cells.
        items.sortWith(LabelComparator)
        items.forEachIndexed { slot, item ->
            item.cellCol = slot
            FolderDb.updatePosition(item)
            moveView(item)
        }
        folderId?.let { listener?.onMessage(it) }
    }

    /**
     * folderRect is the folder's visible rect on screen: leaving it vertically ends the drag, and
     * its right edge bounds the drop area.
     */
    fun computeBounds(folderRect: Rect) {
        val location = IntArray(2)
        getLocationOnScreen(location)
        boundsLeft = location[0] + content.paddingLeft
        boundsTop = location[1] + content.paddingTop
        // The rect is copied, so later changes to the caller's rect do not move the bounds.
        exitRect = Rect(folderRect)
        // Metrics go before bounds, so the controller already has the new right edge when it gets
        // the rects.
        applyMetrics()
        applyBounds()
    }

    /**
     * Example: boundsLeft 100, scrollX 0 and a touch at x 250 give 150. boundsTop 200 and scrollY
     * 300 put a touch at y 400 at 500 in the content, because this view's screen position does not
     * move with its own scroll.
     */
    fun toContentX(x: Float): Float = x - boundsLeft + scrollX

    fun toContentY(y: Float): Float = y - boundsTop + scrollY

    /**
     * The largest scrollY.
     */
    fun getVerticalScrollRange(): Int = maxOf(0, content.height - (height - paddingTop - paddingBottom))

    /**
     * Starts dragging the item picked last. view is the floating view the controller moves, x and
     * y the raw touch point and rect the picked view's rect on screen. The item's own view leaves
     * the grid, so view may be that same view.
     */
    fun startDrag(view: View, x: Float, y: Float, rect: Rect) {
        // Without a pick or an attached controller the call does nothing.
        val item = pickedItem ?: return
        val dragController = controller ?: return
        dragController.setItemInfo(item)
        // The item leaves the controller's registrations before its view leaves content, so the
        // controller no longer holds it while it is dragged.
        dragController.removeItem(item)
        val itemView = item.iconView
        if (itemView != null && itemView.parent === content) {
            content.removeView(itemView)
            listener?.onDragViewRemoved(itemView)
        }
        topView?.visibility = View.VISIBLE
        // The finger now moves the drag view, so the grid must not scroll with it.
        requestDisallowInterceptTouchEvent(true)
        // The bounds are measured again, because the grid may have scrolled since computeBounds.
        applyBounds()
        dragController.startDrag(view, x, y, rect)
    }

    /**
     * Puts a dropped item back into the grid at position, with a new view.
     */
    fun bindItem(item: FolderItem, position: Int) {
        item.cellCol = position
        // Any view the item still has in content is removed first so the item never shows twice,
        // and items is searched by identity so the item is added once.
        item.iconView?.let { if (it.parent === content) content.removeView(it) }
        if (items.none { it === item }) items.add(item)
        addItemView(item)
        // The pick is used up, so another long press is needed before the next startDrag.
        pickedItem = null
    }

    /**
     * The dragged item moves from slot from to slot to: the items between close the gap, one slot
     * each, and every item's position is stored (the dragged one is stored when it drops).
     */
    fun shiftItems(from: Int, to: Int) {
        // Example: from 1 to 4 moves the items in slots 2, 3 and 4 to 1, 2 and 3; from 4 to 1
        // moves slots 1, 2 and 3 to 2, 3 and 4. The dragged item, found by identity, keeps its
        // slot.
        if (from == to) return
        val dragged = controller?.itemInfo
        for (item in items) {
            if (item === dragged) continue
            val slot = item.cellCol
            if (from < to && slot > from && slot <= to) item.cellCol = slot - 1
            else if (to < from && slot >= to && slot < from) item.cellCol = slot + 1
            if (item.cellCol != slot) moveView(item)
            FolderDb.updatePosition(item)
        }
    }

    /**
     * Replaces the shown item of the app (packageName, className) with detail, or appends detail
     * when the folder does not show it yet.
     */
    fun updateAppDetail(packageName: String, className: String, detail: FolderItem) {
        // Only the first match is replaced; with no match, detail is appended.
        replaceItem(items.indexOfFirst { it.id == packageName && it.owner == className }, detail)
    }

    /**
     * Same for a home-folder item, matched by its drag_drop_table id (held in position).
     */
    fun updateAppDetailById(id: Int, detail: FolderItem) {
        replaceItem(items.indexOfFirst { it.position == id }, detail)
    }

    private fun replaceItem(index: Int, detail: FolderItem) {
        if (index >= 0) {
            val old = items[index]
            // The replacement takes the old slot, and the old view leaves both content and the
            // controller.
            detail.cellCol = old.cellCol
            old.iconView?.let { if (it.parent === content) content.removeView(it) }
            controller?.removeItem(old)
            items[index] = detail
        } else {
            // An appended item takes the next slot, which equals the item count.
            detail.cellCol = items.size
            items.add(detail)
        }
        // Before preloadInitial the view is left for preloadInitial to make.
        if (preloaded) addItemView(detail)
        // The first columnLimit items make up the folder icon, so it is rebuilt.
        if (detail.cellCol < AppSettings.columnLimit) folderId?.let { listener?.onMessage(it) }
    }

    private fun applyMetrics() {
        // Before computeBounds, the display width stands in for the folder's right edge.
        val right = exitRect?.right ?: resources.displayMetrics.widthPixels
        controller?.setGridMetrics(right, columns, cellHeight, cellWidth)
    }

    private fun applyBounds() {
        // Nothing is sent until computeBounds has set the folder rect.
        val folderRect = exitRect ?: return
        val gridRect = Rect()
        // gridRect is the part of this view that is visible on screen.
        getGlobalVisibleRect(gridRect)
        controller?.setBounds(gridRect, folderRect)
    }

    private fun addItemView(item: FolderItem) {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item, content, false)
        // Left gravity keeps leftMargin in use in right-to-left layouts too.
        view.layoutParams = FrameLayout.LayoutParams(cellWidth, cellHeight, Gravity.TOP or Gravity.LEFT)
        bindView(view, item)
        placeView(view, item.cellCol)
        view.tag = item
        view.setOnLongClickListener(pickListener)
        // iconView must be set before the item is registered with the controller.
        item.iconView = view
        content.addView(view)
        controller?.addItem(item)
        listener?.onViewAttached(view)
    }

    private fun bindView(view: View, item: FolderItem) {
        val iconHolder = view.findViewById<View>(R.id.item_app_icon_count_holder)
        val iconParams = iconHolder.layoutParams
        iconParams.width = iconHeight
        iconParams.height = iconHeight
        iconHolder.layoutParams = iconParams
        // The overlay drawable, when set, replaces the plain icon.
        iconHolder.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(item.overlay ?: item.icon)
        val label = view.findViewById<TextView>(R.id.item_app_label)
        // Sizes are pixels; a hidden label is stored as size 0.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize.toFloat())
        label.setTextColor(labelColor)
        label.text = item.label
    }

    private fun placeView(view: View, slot: Int) {
        // Example: 3 columns and 70 px cells put slot 4 at column 1, row 1, with both margins 70
        // px plus 2 dp; slot 5 gets a left margin of 140 px plus 4 dp.
        val col = slot % columns
        val row = slot / columns
        val lp = view.layoutParams as FrameLayout.LayoutParams
        lp.width = cellWidth
        lp.height = cellHeight
        lp.leftMargin = col * cellWidth + HomeActivity.dpToPx(col * 2)
        lp.topMargin = row * cellHeight + HomeActivity.dpToPx(row * 2)
        view.layoutParams = lp
    }

    // Slides the item's view from its old cell to the cell of its cellCol in 200 ms.
    private fun moveView(item: FolderItem) {
        val view = item.iconView ?: return
        if (view.parent !== content) return
        val lp = view.layoutParams as FrameLayout.LayoutParams
        // The old spot includes any translation left by a running slide, so a view moved again
        // mid-slide starts from where it is drawn. Example: a margin going from 0 to 70 sets
        // translationX to -70, so the view stays put, and then animates it to 0.
        val oldLeft = lp.leftMargin + view.translationX
        val oldTop = lp.topMargin + view.translationY
        placeView(view, item.cellCol)
        view.animate().cancel()
        view.translationX = oldLeft - lp.leftMargin
        view.translationY = oldTop - lp.topMargin
        view.animate().translationX(0f).translationY(0f).setDuration(200).start()
    }
}
