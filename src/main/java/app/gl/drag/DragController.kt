/*
 * Runs one drag at a time over the items that the page layouts and the dock register.
 * setOriginalItem starts a drag and adds the drawn image to the window overlay. Each moveTo picks
 * the dock or the page layout under the finger and moves the other items there into pending cells.
 * drop stores the result through DragDropStore, while endDrag cancels instead. Every path ends in
 * finish, which clears all drag state and removes the overlay; DragPositioner handles dock columns
 * through the PositionListener methods, and arrange handles page cells.
 */
package app.gl.drag

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import g.app.gl.home.AppSettings
import g.app.gl.home.R

/**
 * Drag layer of the home pages and the dock. The layouts register their items per page index (the
 * dock as one list). A drag shows the item under the finger in the window overlay, makes room
 * below it, turns pages at the side edges and stores the result on drop. Cells in rank and
 * screenIndex are pending until a drop commits them to cellX and cellY. The store is written here;
 * views are HomeActivity's, through the listener:
 * - onItemMoved(isDock, item, animate, page): move the item's view to cell rank, screenIndex (the
 *   dock, or home page index page).
 * - onItemDropped(item, isDock, placed, moved): once per drag. placed false: the item is back where
 *   it was (a new item was not added). moved: the view changes layout (dock, or the page whose id
 *   is item.pageId); remove it from its old layout and add it to the new one.
 * - onItemSwapped(item, other, page): item was dropped on other. other a folder (page -1): item is
 *   now stored in it. Otherwise item took other's dock cell and other goes to home page page.
 * - isPageValid(page): whether home page index page exists.
 * - findPageIndex(page, toRight): show the page beside page and return its index, or -1 if none.
 *
 * @param pages the view holding the HomePageLayouts (the pager); the page under the finger is found
 * among its descendants.
 * @param dock the DockLayout.
 */
class DragController(
    private val listener: DragListener,
    private val pages: ViewGroup,
    private val dock: View
) : DragPositioner.PositionListener {

    /** Registered item; the positioner reads it through getItemInfo(). */
    class DragEntry(val itemInfo: ItemInfo)

    /** Index of the home page on screen; HomeActivity sets it whenever the pager settles on a page. */
    var currentPage = 0

    /** True from the start of a drag (or resumeDrag) until the drop or endDrag. */
    var isActive = false
        private set

    /**
     * items() makes a page list on first lookup, so reading an unregistered page adds an empty
     * list.
     */
    private val pageItems = HashMap<Int, MutableList<DragEntry>>()
    /**
     * The positioner also holds the dock entries; addItem, removeItem and clearItems keep the two
     * in step.
     */
    private val dockItems = ArrayList<DragEntry>()
    private val positioner = DragPositioner(this)

    private var dragged: ItemInfo? = null
    /**
     * origin is the dragged item's registered entry, or null for a new item. originPage is its
     * page index, or DOCK_PAGE for the dock and for a new item.
     */
    private var origin: DragEntry? = null
    private var originDock = false
    private var originPage = -1
    private var highlighted: ItemInfo? = null

    /**
     * Only setOriginalItem sets image; a resize started by resumeDrag has none, so moveTo and drop
     * refuse it.
     */
    private var image: Bitmap? = null
    private var imageLeft = 0f
    private var imageTop = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Stays false until the first moveTo, which measures the finger's offset from the image's
     * corner.
     */
    private var anchored = false

    private var overDock = false
    private var dockColumn = -1
    private var targetLayout: HomePageLayout? = null
    private var targetPage = -1
    private var targetX = -1
    private var targetY = -1
    /**
     * targetValid means arrange found room at targetX, targetY on targetPage; drop places on a
     * page only when it is true.
     */
    private var targetValid = false

    private var rows = 0
    private var columns = 0
    private var colWidth = 0
    private var rowHeight = 0
    private var dockColumns = 0
    private var dockCellWidth = 0

    /**
     * -1 is left, 1 is right and 0 is none; it is non-zero exactly while the turn runnable is
     * posted.
     */
    private var turnDirection = 0
    private val leftGlow = CircleRipple(pages.context)
    private val rightGlow = CircleRipple(pages.context)
    private val edgeRect = Rect()
    private val edgeWidth = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 20f, pages.resources.displayMetrics
    ).toInt()
    private val location = IntArray(2)
    private val layer = DragLayer()

    // The page shown after holding the item at a side edge for TURN_DELAY ms
    private val turn = Runnable {
        // The drag leaves the old page first so that page's pending moves return. turnDirection is
        // cleared, so a finger still at the edge posts another turn on the next move, one page per
        // TURN_DELAY.
        val toRight = turnDirection > 0
        turnDirection = 0
        leftGlow.release()
        rightGlow.release()
        leavePage()
        val page = listener.findPageIndex(currentPage, toRight)
        if (page >= 0) currentPage = page
        layer.invalidateSelf()
    }

    fun addItem(item: ItemInfo, isDock: Boolean, page: Int) {
        val list = items(isDock, page)
        // Registering the same item again, matched by identity or id, replaces its entry instead
        // of adding a second one.
        list.firstOrNull { same(it.itemInfo, item) }?.let {
            list.remove(it)
            if (isDock) positioner.removeEntry(it)
        }
        val entry = DragEntry(item)
        list.add(entry)
        if (isDock) positioner.addEntry(entry)
    }

    fun removeItem(item: ItemInfo, isDock: Boolean, page: Int) {
        val list = items(isDock, page)
        // An item that was never registered is ignored.
        val entry = list.firstOrNull { same(it.itemInfo, item) } ?: return
        list.remove(entry)
        if (isDock) positioner.removeEntry(entry)
    }

    fun clearItems(isDock: Boolean, page: Int) {
        items(isDock, page).clear()
        if (isDock) positioner.clearEntries()
    }

    /**
     * Starts dragging [item]: a long-pressed item of a page or the dock, or (from HomeActivity) an
     * item not on the grid yet, with id 0 and the fields saveItem stores. Nothing starts while the
     * home layout is locked (HOMELOCKED).
     */
    fun setOriginalItem(item: ItemInfo) {
        // Any drag still running is cancelled first and reported as not placed.
        endDrag()
        // The lock is checked after that cancel, so a locked home still ends a running drag.
        if (AppSettings.prefs.getBoolean("HOMELOCKED", false)) return
        begin(item)
        val view = item.view
        // The view copy needs a registered item whose view has been measured; otherwise the icon
        // path below is taken.
        if (origin != null && view != null && view.width > 0 && view.height > 0) {
            // A copy of the view, placed over it; the finger's offset is taken at the first move.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            image = bitmap
            view.getLocationOnScreen(location)
            imageLeft = location[0].toFloat()
            imageTop = location[1].toFloat()
            anchored = false
            // finish shows the hidden view again.
            view.visibility = View.INVISIBLE
        } else {
            // The icon at home icon size, centred under the finger.
            val size = AppSettings.prefs.getInt("HOMEIMGHEIGHT", 50).coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            item.iconDrawable?.let {
                // The drawable's own bounds are saved and put back, so drawing it at bitmap size
                // leaves it unchanged for other users.
                val bounds = it.copyBounds()
                it.setBounds(0, 0, size, size)
                it.draw(Canvas(bitmap))
                it.bounds = bounds
            }
            image = bitmap
            offsetX = size / 2f
            offsetY = size / 2f
            anchored = true
        }
        // Lifted out of the dock positioner, so its own column counts as free.
        if (originDock) origin?.let { positioner.removeEntry(it) }
        // The positioner reads its prefs before it learns which item is dragged.
        positioner.loadPrefs()
        positioner.startDrag(item)
        val root = pages.rootView
        layer.setBounds(0, 0, root.width, root.height)
        // The layer covers the whole root view and converts screen coordinates itself when it
        // draws.
        root.overlay.add(layer)
    }

    /** Makes [item] the dragged item again, without an image, while its resize frame is shown. */
    fun resumeDrag(item: ItemInfo) {
        endDrag()
        // No image is made, so moveTo and drop return false, and ending this drag reports no drop.
        begin(item)
    }

    /**
     * Follows the finger (screen coordinates). Returns false when no drag with an image is on,
     * so the event is not HomeActivity's to consume.
     */
    fun moveTo(x: Float, y: Float): Boolean {
        // Anchoring example: an image at 100, 200 and a first touch at 130, 240 give an offset of
        // 30, 40, so a touch at 150, 260 then draws the image at 120, 220.
        if (image == null) return false
        if (!anchored) {
            offsetX = x - imageLeft
            offsetY = y - imageTop
            anchored = true
        }
        imageLeft = x - offsetX
        imageTop = y - offsetY
        layer.invalidateSelf()
        // The dock is tested before the pages, so it wins where the two overlap.
        if (dock.isShown && contains(dock, x, y)) {
            overDock()
            return true
        }
        leaveDock()
        val layout = pageAt(pages, x, y)
        if (layout == null) {
            leavePage()
            stopEdge()
        } else {
            overPage(layout, x, y)
        }
        return true
    }

    /**
     * Drops the item where the finger lifts (screen coordinates) and ends the drag; false when no
     * drag with an image is on.
     */
    fun drop(x: Float, y: Float): Boolean {
        // Moving to the lift point first makes the targets match where the finger left.
        if (!moveTo(x, y)) return false
        // dragged is always set while image is.
        val item = dragged!!
        val folder = highlighted
        val layout = targetLayout
        when {
            overDock -> dropOnDock(item)
            // A highlighted app is first made into a new folder that holds it, and the dragged
            // item then goes into that folder.
            folder != null -> intoFolder(item, if (folder.className == AppSettings.folderPackage) folder else makeFolder(folder))
            layout != null && targetValid -> {
                // The other items' pending cells are stored before place, because place calls
                // finish and ends the drag.
                commit(items(false, targetPage))
                place(item, false, targetPage, layout.tag as Int, targetX, targetY)
            }
            else -> endDrag()
        }
        return true
    }

    /**
     * Ends a drag or a resize without a drop: pending moves return and the dragged item shows at its
     * cell again. A drag then reports onItemDropped with placed false.
     */
    fun endDrag() {
        if (!isActive) return
        // These values are read before finish clears them.
        val item = dragged
        val wasDragging = image != null
        val wasDock = originDock
        leaveDock()
        leavePage()
        // Pending moves that moveDragged made on the origin grid are undone here; leaveDock and
        // leavePage undo those on the target.
        if (origin != null) restore(items(originDock, originPage), originDock, originPage)
        finish()
        if (wasDragging && item != null) listener.onItemDropped(item, wasDock, false, false)
    }

    /**
     * Takes the area for the item being resized: items under it get the nearest free cells. False,
     * with nothing changed, when the area leaves the grid or an item finds no room.
     */
    fun moveDragged(x: Int, y: Int, spanX: Int, spanY: Int): Boolean {
        if (!isActive || origin == null) return false
        // Cells are worked out on the grid where the item is registered; a new item has no such
        // grid, so the call returns false.
        return arrange(items(originDock, originPage), originDock, originPage, x, y, spanX, spanY)
    }

    /** Stores the pending cells that moveDragged gave to the other items of the resized item's grid. */
    fun rearrangeItems() {
        if (origin != null) commit(items(originDock, originPage))
    }

    /** Puts every item of the page back at its stored cell, at the page's current cell size. */
    fun layoutPage(page: Int) {
        // setCell resets the pending cell too, and the views move without animation.
        for (entry in items(false, page)) {
            val item = entry.itemInfo
            setCell(item, item.cellX, item.cellY)
            listener.onItemMoved(false, item, false, page)
        }
    }

    override fun setHighlighted(info: ItemInfo?) {
        // Setting the same item again is skipped, so its background is not cleared and set again.
        if (info === highlighted) return
        highlighted?.view?.background = null
        highlighted = info
        info?.view?.setBackgroundResource(R.drawable.selecteditem)
    }

    override fun canDockAt(i: Int): Boolean {
        val item = dragged ?: return false
        // Example: with 5 dock columns an item with spanX 2 may sit at columns 0 to 3, and an item
        // taller than one row never fits.
        return item.spanY <= 1 && i >= 0 && i + item.spanX <= dockColumns
    }

    override fun onItemMoved(itemInfo: ItemInfo) {
        listener.onItemMoved(true, itemInfo, true, DOCK_PAGE)
    }

    /**
     * True when the dock has no column left for the dragged item, so a covered icon or folder is
     * highlighted (drop swaps it or goes into the folder) instead of being shifted.
     */
    override fun isDockMode(): Boolean {
        val item = dragged ?: return false
        // Example: 5 columns, other items using 4 and a dragged spanX of 1 give 5, which is not
        // above 5, so false; other items using 5 make it true. The dragged item does not count
        // against itself.
        val used = dockItems.filter { !same(it.itemInfo, item) }.sumOf { it.itemInfo.spanX }
        return used + item.spanX > dockColumns
    }

    private fun begin(item: ItemInfo) {
        val prefs = AppSettings.prefs
        // Sizes are read for each drag, so a change in the settings applies from the next drag.
        rows = prefs.getInt("HOMEROWNO", 5)
        columns = prefs.getInt("HOMECOLUMNNO", 4)
        colWidth = prefs.getInt("HOMETXTWIDTH", 70)
        rowHeight = prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20)
        dockColumns = prefs.getInt("DOCKITEMSNO", 5)
        dockCellWidth = prefs.getInt("DOCKTXTWIDTH", 70)
        dragged = item
        // The dock is searched before the pages, so an item registered in both counts as the
        // dock's.
        origin = dockItems.firstOrNull { same(it.itemInfo, item) }
        originDock = origin != null
        originPage = DOCK_PAGE
        if (origin == null) {
            for ((page, list) in pageItems) {
                val entry = list.firstOrNull { same(it.itemInfo, item) } ?: continue
                origin = entry
                originPage = page
                break
            }
        }
        isActive = true
    }

    private fun finish() {
        pages.removeCallbacks(turn)
        turnDirection = 0
        setHighlighted(null)
        val item = dragged
        // Only a registered item's view was hidden, so only that view is shown again.
        if (origin != null) item?.view?.visibility = View.VISIBLE
        // Back into the positioner while it is still registered; removeItem takes it out again.
        origin?.let { if (originDock && dockItems.contains(it)) positioner.addEntry(it) }
        if (image != null) pages.rootView.overlay.remove(layer)
        image = null
        leftGlow.reset()
        rightGlow.reset()
        dragged = null
        origin = null
        overDock = false
        dockColumn = -1
        targetLayout = null
        targetX = -1
        targetY = -1
        targetValid = false
        isActive = false
    }

    private fun overDock() {
        leavePage()
        stopEdge()
        val item = dragged!!
        dock.getLocationOnScreen(location)
        // The column follows the image's left edge, not the finger, and is clamped so the item
        // fits. Example: 70 px cells and an image 160 px into the dock give 160 / 70 + 0.5 = 2.79,
        // so column 2; with 5 columns, a spanX of 2 is held to 3 at most.
        val column = cellOf(imageLeft - location[0] - dock.paddingLeft, dockCellWidth)
            .coerceIn(0, (dockColumns - item.spanX).coerceAtLeast(0))
        if (!overDock) {
            overDock = true
            positioner.reset()
        }
        dockColumn = column
        positioner.dragTo(column)
    }

    private fun leaveDock() {
        if (!overDock) return
        overDock = false
        dockColumn = -1
        setHighlighted(null)
        restore(dockItems, true, DOCK_PAGE)
    }

    private fun overPage(layout: HomePageLayout, x: Float, y: Float) {
        val item = dragged!!
        layout.getLocationOnScreen(location)
        edge(layout, x, y)
        // The list whose views sit in this layout; while the pager still moves it may be none.
        val page = pageItems.entries
            .firstOrNull { e -> e.value.any { it.itemInfo.view?.parent === layout } }?.key ?: currentPage
        val list = items(false, page)
        // If this page's views are not all in this layout, the lists and the pager disagree, so no
        // target is kept.
        if (list.any { it.itemInfo.view?.parent !== layout }) {
            leavePage()
            return
        }
        if (layout !== targetLayout) {
            // Entering another layout first returns the pending moves of the previous one.
            leavePage()
            targetLayout = layout
            targetPage = page
        }
        // Cells follow the image's top-left corner, while the folder test below uses the finger
        // itself.
        val cellX = cellOf(imageLeft - location[0] - layout.paddingLeft, colWidth)
            .coerceIn(0, (columns - item.spanX).coerceAtLeast(0))
        val cellY = cellOf(imageTop - location[1] - layout.paddingTop, rowHeight)
            .coerceIn(0, (rows - item.spanY).coerceAtLeast(0))
        // An app held over the middle of another app makes a folder of the two on drop.
        val fx = (x - location[0] - layout.paddingLeft) / colWidth.coerceAtLeast(1)
        val fy = (y - location[1] - layout.paddingTop) / rowHeight.coerceAtLeast(1)
        // Example: 70 px columns and a finger 100 px in give fx 1.43, whose fraction 0.43 lies in
        // the middle band; 60 px gives 0.86, which does not.
        val middle = fx - fx.toInt() in 0.25f..0.75f && fy - fy.toInt() in 0.25f..0.75f
        val covered = list.map { it.itemInfo }.firstOrNull {
            middle && !same(it, item) && it.cellX == fx.toInt() && it.cellY == fy.toInt() && it.spanX == 1 &&
                it.spanY == 1 && !it.className.orEmpty().startsWith(AppSettings.bangMarker)
        }
        if (cellX == targetX && cellY == targetY && covered === highlighted) return
        targetX = cellX
        targetY = cellY
        // An app or shortcut over a folder goes into it on drop.
        val folder = covered ?: list.map { it.itemInfo }.firstOrNull {
            !same(it, item) && it.className == AppSettings.folderPackage &&
                cellX >= it.cellX && cellX < it.cellX + it.spanX && cellY >= it.cellY && cellY < it.cellY + it.spanY
        }
        // Folders and items whose className starts with bangMarker never go into a folder, so for
        // them the covered items are shifted instead.
        if (folder != null && item.className != AppSettings.folderPackage &&
            !item.className.orEmpty().startsWith(AppSettings.bangMarker)) {
            restore(list, false, page)
            setHighlighted(folder)
            targetValid = false
            return
        }
        setHighlighted(null)
        // On failure every pending move on the page returns.
        targetValid = arrange(list, false, page, cellX, cellY, item.spanX, item.spanY)
        if (!targetValid) restore(list, false, page)
    }

    private fun leavePage() {
        if (targetLayout == null) return
        targetLayout = null
        targetX = -1
        targetY = -1
        targetValid = false
        setHighlighted(null)
        restore(items(false, targetPage), false, targetPage)
    }

    // Glow and a delayed page turn while the finger is at a side edge with a page beyond it
    private fun edge(layout: View, x: Float, y: Float) {
        // location still holds the layout's screen position from the call in overPage, so edge
        // must run after that call.
        val left = location[0]
        val top = location[1]
        val direction = when {
            // Example: within 20 dp of the layout's left side the direction is -1, and a turn also
            // needs a page on that side.
            x < left + edgeWidth -> -1
            x >= left + layout.width - edgeWidth -> 1
            else -> 0
        }
        if (direction == 0 || !listener.isPageValid(currentPage + direction)) {
            stopEdge()
            return
        }
        edgeRect.set(left, top, left + layout.width, top + layout.height)
        val glow = if (direction < 0) leftGlow else rightGlow
        glow.onSizeChanged(layout.height, layout.width)
        // The glow is pulled at the finger's height, as a fraction of the layout's height.
        glow.pull(EDGE_PULL, (y - top) / layout.height)
        layer.invalidateSelf()
        // Only a change of direction reposts the turn, so holding at the edge keeps the first
        // timer.
        if (turnDirection != direction) {
            pages.removeCallbacks(turn)
            turnDirection = direction
            pages.postDelayed(turn, TURN_DELAY)
        }
    }

    private fun stopEdge() {
        if (turnDirection == 0) return
        pages.removeCallbacks(turn)
        turnDirection = 0
        leftGlow.release()
        rightGlow.release()
        layer.invalidateSelf()
    }

    private fun dropOnDock(item: ItemInfo) {
        val column = dockColumn
        // The positioner decides whether the item fits at the column; if it does, the other dock
        // items' pending cells are stored and the item is placed in row 0.
        if (column >= 0 && positioner.dropAt(item.spanX, column)) {
            commit(dockItems)
            place(item, true, DOCK_PAGE, DOCK_PAGE, column, 0)
            return
        }
        val other = highlighted
        when {
            other == null -> endDrag()
            other.className == AppSettings.folderPackage -> intoFolder(item, other)
            // A swap needs an item that came from a page; for an item from the dock or a new item,
            // the drop is cancelled.
            origin != null && !originDock -> swap(item, other)
            else -> endDrag()
        }
    }

    private fun place(item: ItemInfo, toDock: Boolean, page: Int, pageId: Int, x: Int, y: Int) {
        // This is computed before finish clears origin, and a new item always counts as moved.
        val moved = origin == null || originDock != toDock || originPage != page
        setCell(item, x, y)
        item.pageId = pageId
        // id 0 marks an item that is not stored yet.
        if (item.id == 0) DragDropStore.saveItem(item) else DragDropStore.updateItem(item)
        finish()
        // When the item stays in its layout, its view is only moved to the new cell; otherwise
        // onItemDropped tells the listener to move the view.
        if (!moved) listener.onItemMoved(toDock, item, false, page)
        listener.onItemDropped(item, toDock, true, moved)
    }

    private fun intoFolder(item: ItemInfo, folder: ItemInfo) {
        // Pending moves on the dock and the page return before the item leaves the grid.
        leaveDock()
        leavePage()
        // A new item is stored before it is moved into the folder.
        if (item.id == 0) DragDropStore.saveItem(item)
        // Folder items keep the folder id (the folder's packageName) as pageId.
        DragDropStore.moveToFolder(item, folder.packageName)
        finish()
        listener.onItemSwapped(item, folder, -1)
    }

    // A new home folder takes other's cell, and other goes into it
    private fun makeFolder(other: ItemInfo): ItemInfo {
        val folder = ItemInfo()
        // other is stored in the folder and reported before the folder is returned, and drop then
        // puts the dragged item in as well.
        folder.pageId = other.pageId
        setCell(folder, other.cellX, other.cellY)
        folder.spanX = 1
        folder.spanY = 1
        folder.packageName = DragDropStore.createFolder()
        folder.className = AppSettings.folderPackage
        folder.label = pages.context.getString(R.string.new_folder)
        DragDropStore.saveItem(folder)
        DragDropStore.moveToFolder(other, folder.packageName)
        listener.onItemSwapped(other, folder, -1)
        return folder
    }

    // other takes the dragged item's cell on its page; the dragged item takes other's dock cell
    private fun swap(item: ItemInfo, other: ItemInfo) {
        leaveDock()
        // Example: an item at page cell 1, 2 and a dock item at 3, 0 trade cells and pageIds, and
        // both are stored and reported with the item's origin page.
        val page = originPage
        val pageId = item.pageId
        val x = item.cellX
        val y = item.cellY
        setCell(item, other.cellX, other.cellY)
        item.pageId = other.pageId
        setCell(other, x, y)
        other.pageId = pageId
        DragDropStore.updateItem(item)
        DragDropStore.updateItem(other)
        finish()
        listener.onItemSwapped(item, other, page)
    }

    /**
     * Items under the area x, y, spanX, spanY get the nearest free cells as pending cells, the
     * others their stored cells. False, with nothing changed, when the area leaves the grid or an
     * item finds no room.
     */
    private fun arrange(list: List<DragEntry>, isDock: Boolean, page: Int,
                        x: Int, y: Int, spanX: Int, spanY: Int): Boolean {
        val cols = if (isDock) dockColumns else columns
        val rowCount = if (isDock) 1 else rows
        // The area must lie inside the grid, which on the dock is one row of dockColumns cells and
        // on a page is rows by columns.
        if (x < 0 || y < 0 || x + spanX > cols || y + spanY > rowCount) return false
        val taken = Array(rowCount) { BooleanArray(cols) }
        mark(taken, x, y, spanX, spanY)
        // The dragged item's stored cell is not marked, so covered items may move into it.
        val others = list.map { it.itemInfo }.filter { !same(it, dragged) }
        val movers = others.filter {
            x < it.cellX + it.spanX && it.cellX < x + spanX && y < it.cellY + it.spanY && it.cellY < y + spanY
        }
        // Items that are not covered are held at their stored cells, which also undoes pending
        // moves from an earlier target.
        others.filter { it !in movers }.forEach { mark(taken, it.cellX, it.cellY, it.spanX, it.spanY) }
        val cells = HashMap<ItemInfo, IntArray>()
        // Movers are placed one at a time in list order, each taking the nearest cell still free.
        // Example: dragging a 1 by 1 item onto an app at 1, 0 with 0, 0 free moves the app to 0,
        // 0, because the row-major scan reaches it before the equally near 2, 0 and 1, 1.
        for (item in movers) {
            val cell = nearestFree(taken, item) ?: return false
            mark(taken, cell[0], cell[1], item.spanX, item.spanY)
            cells[item] = cell
        }
        for (item in others) {
            val cell = cells[item] ?: intArrayOf(item.cellX, item.cellY)
            // Only items whose pending cell changes are reported, and their views are animated.
            if (item.rank != cell[0] || item.screenIndex != cell[1]) {
                item.rank = cell[0]
                item.screenIndex = cell[1]
                listener.onItemMoved(isDock, item, true, page)
            }
        }
        return true
    }

    private fun nearestFree(taken: Array<BooleanArray>, item: ItemInfo): IntArray? {
        var best: IntArray? = null
        var bestDistance = Int.MAX_VALUE
        for (y in 0..taken.size - item.spanY) {
            for (x in 0..taken[0].size - item.spanX) {
                if (!isFree(taken, x, y, item.spanX, item.spanY)) continue
                // This is the squared distance from the stored cell, and the strict comparison
                // keeps the first of equally near cells in row-major order; an item bigger than
                // the grid gets null.
                val distance = (x - item.cellX) * (x - item.cellX) + (y - item.cellY) * (y - item.cellY)
                if (distance < bestDistance) {
                    best = intArrayOf(x, y)
                    bestDistance = distance
                }
            }
        }
        return best
    }

    private fun isFree(taken: Array<BooleanArray>, x: Int, y: Int, spanX: Int, spanY: Int): Boolean {
        for (row in y until y + spanY) for (col in x until x + spanX) if (taken[row][col]) return false
        return true
    }

    private fun mark(taken: Array<BooleanArray>, x: Int, y: Int, spanX: Int, spanY: Int) {
        // The loops are clamped to the grid, so an item stored partly outside it marks only its
        // inside part.
        for (row in y.coerceAtLeast(0) until (y + spanY).coerceAtMost(taken.size)) {
            for (col in x.coerceAtLeast(0) until (x + spanX).coerceAtMost(taken[row].size)) taken[row][col] = true
        }
    }

    // Stores pending cells; the views are already there
    private fun commit(list: List<DragEntry>) {
        for (entry in list) {
            val item = entry.itemInfo
            // The dragged item is left for place to store, and items whose cell is unchanged are
            // not written.
            if (same(item, dragged) || (item.rank == item.cellX && item.screenIndex == item.cellY)) continue
            setCell(item, item.rank, item.screenIndex)
            DragDropStore.updateItem(item)
        }
    }

    // Sends items with a pending cell back to their stored cell
    private fun restore(list: List<DragEntry>, isDock: Boolean, page: Int) {
        for (entry in list) {
            val item = entry.itemInfo
            if (same(item, dragged) || (item.rank == item.cellX && item.screenIndex == item.cellY)) continue
            // Pending cells go back to the stored ones, with animation.
            setCell(item, item.cellX, item.cellY)
            listener.onItemMoved(isDock, item, true, page)
        }
        if (isDock) positioner.reset()
    }

    private fun setCell(item: ItemInfo, x: Int, y: Int) {
        // Stored and pending cells are set alike, and also copied into cellIndex and rowIndex.
        item.cellX = x
        item.cellY = y
        item.rank = x
        item.screenIndex = y
        item.cellIndex = x
        item.rowIndex = y
    }

    private fun items(isDock: Boolean, page: Int): MutableList<DragEntry> =
        if (isDock) dockItems else pageItems.getOrPut(page) { ArrayList() }

    /**
     * Unsaved items, with id 0, only match themselves.
     */
    private fun same(a: ItemInfo, b: ItemInfo?) = a === b || (b != null && a.id != 0 && a.id == b.id)

    // Nearest cell to a pixel offset: 100 px with 70 px cells gives cell 1
    private fun cellOf(px: Float, size: Int) = if (size <= 0) 0 else Math.floor((px / size + 0.5f).toDouble()).toInt()

    private fun contains(view: View, x: Float, y: Float): Boolean {
        view.getLocationOnScreen(location)
        return x >= location[0] && x < location[0] + view.width && y >= location[1] && y < location[1] + view.height
    }

    private fun pageAt(group: ViewGroup, x: Float, y: Float): HomePageLayout? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // The search is depth first and does not look inside a HomePageLayout, so the first
            // shown one under the point is returned.
            if (child is HomePageLayout) {
                if (child.isShown && contains(child, x, y)) return child
            } else if (child is ViewGroup) {
                pageAt(child, x, y)?.let { return it }
            }
        }
        return null
    }

    // Drawn in the window overlay: the dragged image and the edge glows, in screen coordinates
    private inner class DragLayer : Drawable() {
        private val rootLocation = IntArray(2)

        override fun draw(canvas: Canvas) {
            // The overlay canvas uses root view coordinates while positions are kept in screen
            // coordinates, so the root's screen position is subtracted.
            pages.rootView.getLocationOnScreen(rootLocation)
            canvas.save()
            canvas.translate(-rootLocation[0].toFloat(), -rootLocation[1].toFloat())
            image?.let { canvas.drawBitmap(it, imageLeft, imageTop, null) }
            var animating = false
            if (!leftGlow.isIdle) {
                canvas.save()
                // The left glow is turned -90 degrees at the page's bottom-left so it runs up the
                // left edge; the right glow is turned 90 degrees at the top-right so it runs down
                // the right edge.
                canvas.translate(edgeRect.left.toFloat(), edgeRect.bottom.toFloat())
                canvas.rotate(-90f)
                animating = leftGlow.draw(canvas)
                canvas.restore()
            }
            if (!rightGlow.isIdle) {
                canvas.save()
                canvas.translate(edgeRect.right.toFloat(), edgeRect.top.toFloat())
                canvas.rotate(90f)
                animating = rightGlow.draw(canvas) || animating
                canvas.restore()
            }
            canvas.restore()
            // While a glow still animates, the layer asks to be drawn again.
            if (animating) invalidateSelf()
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    private companion object {
        /**
         * Serves both as the dock's page index and as the pageId stored for dock items.
         */
        const val DOCK_PAGE = -1
        /**
         * The time in ms an item must be held at a side edge before the page turns.
         */
        const val TURN_DELAY = 500L
        const val EDGE_PULL = 0.15f
    }
}
