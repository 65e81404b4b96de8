/*
 * Builds one home-screen page as an absolutely positioned grid of app icons, folders, shortcuts
 * and app widgets, read from the drag_drop_table rows whose pageid matches this page. setup must
 * run first: it stores the DragController and DragListener, loads the grid settings and runs
 * query, which sends each row to an add method chosen by its className. Every add method sizes a
 * child view from the cell grid, tags the view with its ItemInfo and registers the item with the
 * DragController under pageNumber. Later moves, removals and placements go through the same
 * ItemInfo, its view and the controller, and padding and span changes are written back to
 * preferences or DragDropStore.
 */
package app.gl.drag

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import g.app.gl.home.AUGApplication
import g.app.gl.home.AppSettings
import g.app.gl.home.BadgeStore
import g.app.gl.home.ErrorWidgetView
import g.app.gl.home.HomeActivity
import g.app.gl.home.ThemeHelper
import g.app.gl.home.PageIconCache
import g.app.gl.home.R
import g.app.gl.al.appcache.AppCache
import app.gl.database.DatabaseManager
import app.gl.database.IconLoader
import app.gl.database.isEmpty
import g.app.gl.al.views.MyAbsoluteLayout

/**
 * tag holds the page id that setup later reads into pageId; pageNumber is the index passed to
 * every DragController call.
 */
@SuppressLint("ViewConstructor")
class HomePageLayout(
    private val context: Context,
    pageTag: Int,
    private val pageNumber: Int
) : MyAbsoluteLayout(context) {

    /**
     * Copied from the view tag in setup and used as the pageid filter in the SQL query.
     */
    private var pageId = 0
    private var rows = 0
    private var columns = 0
    /**
     * Width and height in pixels of each icon holder; loadSettings reads it and adds the label
     * height to get rowHeight.
     */
    private var iconHeight = 0
    private var labelSize = 0
    private var labelColor = 0
    /**
     * colWidth and rowHeight are the pixel size of one grid cell; every child's margins are cell
     * index times these, so cellX 2 with colWidth 70 gives leftMargin 140.
     */
    private var colWidth = 0
    private var rowHeight = 0
    /**
     * One LayoutParams object that every icon holder on the page shares; query sets it to null so
     * the first view built afterwards picks up the current iconHeight.
     */
    private var iconLP: ViewGroup.LayoutParams? = null
    private var dragController: DragController? = null
    private var itemListener: DragListener? = null
    /**
     * Fetched once for a query pass by addAppItem and set back to null when the pass ends.
     */
    private var packageManager: PackageManager? = null
    private var touchAnimation: Animation? = null
    private var dragAnimation: Animation? = null
    /**
     * 5 dp converted to pixels; toggleWidgetPadding switches a widget frame between this padding
     * and none.
     */
    private val paddingPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics
    ).toInt()

    init {
        // Turns off motion event splitting, so touches landing on two children at once are not
        // split between them.
        isMotionEventSplittingEnabled = false
        tag = pageTag
    }

    // Execute query and populate data from database
    private fun query(animate: Boolean) {
        // Reads cursor columns by position: 0 to 11 hold id, page, cell, span, package, class,
        // label, both icon blobs and the intent URI, and column 12 is read only for widgets.
        val cursor = DatabaseManager.viewDb.rawQuery(
            "SELECT * FROM drag_drop_table WHERE pageid=$pageId", null
        )
        // An empty result closes the cursor and returns, leaving existing views and iconLP
        // unchanged.
        if (cursor.isEmpty()) { cursor.close(); return }
        iconLP = null
        while (cursor.moveToNext()) {
            val item = ItemInfo()
            item.id = cursor.getInt(0)
            item.pageId = cursor.getInt(1)
            item.cellX = cursor.getInt(2)
            item.cellY = cursor.getInt(3)
            // Rows whose anchor cell lies outside the current grid are skipped but stay in the
            // table, so they appear again if rows or columns grow.
            if (item.cellX >= columns || item.cellY >= rows) continue
            // rank and screenIndex start equal to the stored cell; moveItem turns them into pixel
            // margins.
            item.rank = item.cellX
            item.screenIndex = item.cellY
            item.cellIndex = item.cellX
            item.rowIndex = item.cellY
            item.spanX = cursor.getInt(4)
            item.spanY = cursor.getInt(5)
            item.packageName = cursor.getString(6)
            item.className = cursor.getString(7)
            item.label = cursor.getString(8)
            item.currentIcon = cursor.getBlob(9)
            item.iconBytes = cursor.getBlob(10)
            item.intentUri = cursor.getString(11)
            item.iconName = ""
            // Exact folderPackage class means a folder, a bangMarker prefix means a widget and a
            // plusMarker prefix means a shortcut; anything else is treated as an app. The flag
            // passed on is the inverse of animate, so setup, which passes false, asks for
            // asynchronous cache loads.
            when {
                item.className == AppSettings.folderPackage -> addIconItem(item, !animate)
                item.className!!.startsWith(AppSettings.bangMarker) -> {
                    item.widgetId = cursor.getInt(12)
                    placeAppWidget(item)
                }
                item.className!!.startsWith(AppSettings.plusMarker) -> addShortcutItem(item)
                else -> addAppItem(item, !animate)
            }
        }
        cursor.close()
        // Lets go of the PackageManager cached during this pass.
        packageManager = null
    }

    private fun addIconItem(item: ItemInfo, async: Boolean) {
        AppCache.getFromCacheFolder(item, async)
        // A folder with no drawable after the cache lookup is removed from the store and gets no
        // view.
        if (item.iconDrawable == null) { DragDropStore.deleteItem(item); return }
        addItemView(item, item.label)
    }

    private fun addAppItem(item: ItemInfo, async: Boolean) {
        AppCache.getFromCache(item, async)
        var label = item.label
        // A null label or the bracketBang value falls back to the iconName filled in by the cache.
        if (item.label == null || item.label == AppSettings.bracketBang) {
            label = item.iconName
        }
        if (packageManager == null) {
            packageManager = context.packageManager
        }
        var intent = packageManager!!.getLaunchIntentForPackage(item.packageName!!)
        // Packages with no launch intent get the generic Android icon and the generic app label,
        // and item.intent stays null.
        if (intent == null) {
            item.iconDrawable = IconLoader(context).getDrawable(R.drawable.android_icon)
            item.iconName = context.getString(R.string.app)
            label = context.getString(R.string.app)
        }
        if (intent != null) {
            // Points the launch intent at the stored class instead of the package's default
            // launcher activity.
            intent.component = ComponentName(item.packageName!!, item.className!!)
        }
        item.intent = intent
        addItemView(item, label)
    }

    private fun addShortcutItem(item: ItemInfo) {
        // The customised currentIcon wins unless it is null or empty, then the stored iconBytes
        // are used; a decode failure or an intent URI that will not parse deletes the item from
        // the store.
        item.iconDrawable = if (item.currentIcon == null || item.currentIcon.isEmpty())
            ThemeHelper.decodeDrawable(context, item.iconBytes)
        else
            ThemeHelper.decodeDrawable(context, item.currentIcon as ByteArray)
        if (item.iconDrawable == null) { DragDropStore.deleteItem(item); return }
        try { item.intent = Intent.parseUri(item.intentUri, 0) }
        catch (e: Exception) { DragDropStore.deleteItem(item); return }
        addItemView(item, item.label)
    }

    @SuppressLint("InflateParams")
    private fun addItemView(item: ItemInfo, label: String?) {
        // The label shown is also stored as iconName so later code sees the same text.
        item.iconName = label
        val root = LayoutInflater.from(context).inflate(R.layout.list_item, null, false)
        val lp = LayoutParams(colWidth, rowHeight)
        lp.topMargin = rowHeight * item.cellY
        lp.leftMargin = colWidth * item.cellX
        addView(root, lp)

        val iconHolder = root.findViewById<View>(R.id.item_app_icon_count_holder)
        // Only the first holder built after iconLP was cleared sizes it to an iconHeight square;
        // later holders reuse that same object.
        if (iconLP == null) {
            iconLP = iconHolder.layoutParams
            iconLP!!.height = iconHeight
            iconLP!!.width = iconHeight
        }
        iconHolder.layoutParams = iconLP
        iconHolder.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(item.iconDrawable)

        val tv = root.findViewById<TextView>(R.id.item_app_label)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize.toFloat())
        tv.setTextColor(labelColor)
        // The label text comes from BadgeStore.countedLabel rather than the plain label.
        tv.text = BadgeStore.countedLabel(item)

        root.tag = item
        root.setOnTouchListener(TouchAnimListener())
        root.setOnClickListener(ItemTapListener())
        root.setOnLongClickListener(ItemLongClickListener())
        item.view = root
        // Registered without a flag set to true, under this page's index, once the view exists and
        // is tagged.
        dragController!!.addItem(item, false, pageNumber)
    }

    /**
     * Builds and attaches a widget immediately; placeItem uses it, while query uses
     * placeAppWidget, which defers attaching.
     */
    @SuppressLint("InflateParams")
    private fun addAppWidget(item: ItemInfo) {
        // widgetId -1 marks a widget with no id, which is deleted from the store.
        if (item.widgetId == -1) { DragDropStore.deleteItem(item); return }

        var resized = false
        // Spans reaching past the grid edge are clipped and saved: with 4 columns, cellX 3 and
        // spanX 2 becomes spanX 1.
        if (item.cellX + item.spanX > columns) {
            item.spanX = columns - item.cellX
            resized = true
        }
        if (item.cellY + item.spanY > rows) {
            item.spanY = rows - item.cellY
            resized = true
        }
        if (resized) {
            DragDropStore.updateItem(item)
        }

        // A widget whose package is in the hidden list shows a placeholder, unless the drawer is
        // open or HIDEDSHOWWIDGET is set; the placeholder's long-click passes hidden true to the
        // listener.
        if (HomeActivity.isInHiddenList(item.packageName!!) &&
            !AppSettings.isDrawerOpen && !AppSettings.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
            val hidden = LayoutInflater.from(context)
                .inflate(R.layout.widget_hided, null, false)
            val w = colWidth * item.spanX
            val h = rowHeight * item.spanY
            val lp = LayoutParams(w, h)
            lp.topMargin = rowHeight * item.cellY
            lp.leftMargin = colWidth * item.cellX
            addView(hidden, lp)
            item.view = hidden
            hidden.tag = item
            // This touch listener returns false, so the long-click listener still fires.
            hidden.setOnTouchListener(ScreenTouchListener())
            hidden.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(item, false, pageNumber)
            return
        }

        val appWidgetInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId)
        val hostView = AUGApplication.appWidgetHost
            .createView(context.applicationContext, item.widgetId, appWidgetInfo) as ErrorWidgetView
        hostView.setPadding(0, 0, 0, 0)
        val w = colWidth * item.spanX
        val h = rowHeight * item.spanY
        hostView.minimumHeight = h
        hostView.minimumWidth = w
        // The same w by h pixel size is given as both minimum and maximum widget size.
        hostView.updateAppWidgetSize(null, w, h, w, h)
        hostView.layoutParams = ViewGroup.LayoutParams(w, h)
        val frame = LayoutInflater.from(context)
            .inflate(R.layout.widgets, null, false) as WidgetHost
        val lp = LayoutParams(w, h)
        lp.topMargin = rowHeight * item.cellY
        lp.leftMargin = colWidth * item.cellX
        addView(frame, lp)
        frame.addView(hostView)
        // Padding saved per widget id by toggleWidgetPadding is applied again here.
        val pad = AppSettings.prefs.getInt("WIDGETPADDING" + item.widgetId, 0)
        frame.setPadding(pad, pad, pad, pad)
        item.view = frame
        frame.tag = item
        // A tap reaches onItemAdded only when the widget manager has no info for the id.
        if (appWidgetInfo == null) frame.setOnClickListener(ItemClickListener())
        frame.setOnLongClickListener(ItemLongClickListener())
        dragController!!.addItem(item, false, pageNumber)
    }

    @SuppressLint("InflateParams")
    private fun placeAppWidget(item: ItemInfo) {
        if (item.widgetId == -1) { DragDropStore.deleteItem(item); return }

        var resized = false
        if (item.cellX + item.spanX > columns) {
            item.spanX = columns - item.cellX
            resized = true
        }
        if (item.cellY + item.spanY > rows) {
            item.spanY = rows - item.cellY
            resized = true
        }
        if (resized) {
            DragDropStore.updateItem(item)
        }

        if (HomeActivity.isInHiddenList(item.packageName!!) &&
            !AppSettings.isDrawerOpen && !AppSettings.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
            val hidden = LayoutInflater.from(context)
                .inflate(R.layout.widget_hided, null, false)
            val w = colWidth * item.spanX
            val h = rowHeight * item.spanY
            val lp = LayoutParams(w, h)
            lp.topMargin = rowHeight * item.cellY
            lp.leftMargin = colWidth * item.cellX
            addView(hidden, lp)
            item.view = hidden
            hidden.tag = item
            hidden.setOnTouchListener(ScreenTouchListener())
            hidden.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(item, false, pageNumber)
            return
        }

        val appWidgetInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId)
        val hostView = AUGApplication.appWidgetHost
            .createView(context.applicationContext, item.widgetId, appWidgetInfo) as ErrorWidgetView
        hostView.setPadding(0, 0, 0, 0)
        val w = colWidth * item.spanX
        val h = rowHeight * item.spanY
        hostView.minimumHeight = h
        hostView.minimumWidth = w
        hostView.updateAppWidgetSize(null, w, h, w, h)
        hostView.layoutParams = ViewGroup.LayoutParams(w, h)
        // Everything up to creating the host view runs inside the query loop; the frame is
        // attached later.
        addWidgetHost(item, hostView)
    }

    // Attach the widget frame later on the UI thread
    private fun addWidgetHost(item: ItemInfo, widget: ErrorWidgetView) {
        // post runs the block on the UI thread after the current work, so the frame is added after
        // the query loop ends, reading colWidth and rowHeight at that later time.
        post {
            val frame = LayoutInflater.from(context)
                .inflate(R.layout.widgets, null, false) as WidgetHost
            val w = colWidth * item.spanX
            val h = rowHeight * item.spanY
            val lp = LayoutParams(w, h)
            lp.topMargin = rowHeight * item.cellY
            lp.leftMargin = colWidth * item.cellX
            addView(frame, lp)
            frame.addView(widget)
            val pad = AppSettings.prefs.getInt("WIDGETPADDING" + item.widgetId, 0)
            frame.setPadding(pad, pad, pad, pad)
            item.view = frame
            frame.tag = item
            if (widget.appWidgetInfo == null) frame.setOnClickListener(ItemClickListener())
            frame.setOnLongClickListener(ItemLongClickListener())
            dragController!!.addItem(item, false, pageNumber)
        }
    }

    // Load grid, icon and label settings
    private fun loadSettings() {
        // Defaults give a 5 by 4 grid with cells 70 wide and 50 + 20 = 70 high.
        rows = AppSettings.prefs.getInt("HOMEROWNO", 5)
        columns = AppSettings.prefs.getInt("HOMECOLUMNNO", 4)
        iconHeight = AppSettings.prefs.getInt("HOMEIMGHEIGHT", 50)
        labelSize = AppSettings.prefs.getInt("HOMETXTSIZE", 10)
        labelColor = AppSettings.prefs.getInt("HOMETXTCLR", -1)
        colWidth = AppSettings.prefs.getInt("HOMETXTWIDTH", 70)
        rowHeight = iconHeight + AppSettings.prefs.getInt("HOMETXTHEIGHT", 20)
    }

    /**
     * The flag goes straight to query as its animate argument.
     */
    private fun reloadItems(async: Boolean) {
        query(async)
    }

    /**
     * Only each child's anchor cell is compared, so a cell covered by another child's span but not
     * anchored there counts as free; every tagged child is assumed to hold an ItemInfo.
     */
    private fun isOccupied(item: ItemInfo): Boolean {
        for (i in 0 until childCount) {
            val other = getChildAt(i)
            if (other.tag != null) {
                val otherItem = other.tag as ItemInfo
                if (otherItem.cellX == item.cellX && item.cellY == otherItem.cellY) return true
            }
        }
        return false
    }

    private fun animateItemMove(drag: Boolean, view: View, lp: LayoutParams,
                                oldLeft: Int, oldTop: Int, newLeft: Int, newTop: Int) {
        // Moves from the old margins to the new ones over 200 ms.
        val anim = MoveAnimation(lp, oldTop, newTop - oldTop, oldLeft, newLeft - oldLeft, view)
        anim.duration = 200L
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // The drag animation restarts only while a drag is active and the view actually
                // ended at this move's target.
                if (drag && dragController!!.isActive) {
                    if (lp.leftMargin == newLeft && lp.topMargin == newTop) {
                        view.startAnimation(dragAnimation)
                    }
                }
            }
        })
        view.startAnimation(anim)
    }

    /**
     * Animations and settings are loaded before reloadItems because query and the views it builds
     * need rows, columns and cell sizes; every other public method relies on the dragController
     * set here.
     */
    fun setup(dc: DragController, listener: DragListener) {
        dragController = dc
        itemListener = listener
        pageId = tag as Int
        touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touch_anim)
        dragAnimation = AnimationUtils.loadAnimation(context, R.anim.draged_anim)
        loadSettings()
        reloadItems(false)
    }

    /**
     * Reloads settings without rebuilding views and asks the controller to lay out this page
     * again.
     */
    fun refresh() {
        loadSettings()
        dragController!!.layoutPage(pageNumber)
    }

    /**
     * Rebuilds the page from the table; the overridden removeAllViews also clears this page's
     * items in the controller.
     */
    fun reset() {
        loadSettings()
        removeAllViews()
        reloadItems(true)
    }

    /**
     * The old view is removed first, so isOccupied in placeItem does not find the item itself.
     */
    fun reinsertItem(item: ItemInfo) {
        removeItem(item)
        placeItem(item)
    }

    /**
     * Removes the row from the store, the item from the controller and its view; removeItem does
     * the last two and keeps the row.
     */
    fun deleteItem(item: ItemInfo) {
        DragDropStore.deleteItem(item)
        dragController!!.removeItem(item, false, pageNumber)
        super.removeView(item.view)
    }

    fun removeItem(item: ItemInfo) {
        dragController!!.removeItem(item, false, pageNumber)
        super.removeView(item.view)
    }

    /**
     * Frees the widget id with the host and drops its saved padding before deleting the item.
     */
    fun deleteWidgetItem(item: ItemInfo?) {
        if (item == null) return
        AUGApplication.appWidgetHost.deleteAppWidgetId(item.widgetId)
        AppSettings.prefs.edit().remove("WIDGETPADDING" + item.widgetId).apply()
        deleteItem(item)
        super.removeView(item.view)
    }

    fun placeItem(item: ItemInfo) {
        if (isOccupied(item)) return
        when {
            // For a folder, the cached icon and bytes are cleared so addIconItem fetches them
            // again synchronously.
            item.className == AppSettings.folderPackage -> {
                item.iconBytes = null
                PageIconCache().removeFromCache(item.packageName!!)
                item.iconDrawable = null
                addIconItem(item, false)
            }
            item.className!!.startsWith(AppSettings.bangMarker) -> addAppWidget(item)
            item.className!!.startsWith(AppSettings.plusMarker) -> addShortcutItem(item)
            else -> addAppItem(item, false)
        }
    }

    override fun removeAllViews() {
        super.removeAllViews()
        dragController!!.clearItems(false, pageNumber)
    }

    /**
     * Any removeView call on this layout deletes the tagged item from the store as well as
     * removing it.
     */
    override fun removeView(view: View) {
        deleteItem(view.tag as ItemInfo)
    }

    fun moveItem(item: ItemInfo, animate: Boolean, dragMode: Boolean) {
        // rank and screenIndex are column and row indexes: rank 1 with colWidth 70 gives targetX
        // 70.
        val targetX = colWidth * item.rank
        val targetY = rowHeight * item.screenIndex
        val childView = item.view
        val lp = childView!!.layoutParams as LayoutParams
        if (animate) {
            animateItemMove(dragMode, childView, lp, lp.leftMargin, lp.topMargin, targetX, targetY)
        } else {
            // Stops any running move animation so it cannot overwrite the margins set next.
            childView.clearAnimation()
            lp.topMargin = targetY
            lp.leftMargin = targetX
            childView.layoutParams = lp
        }
    }

    fun toggleWidgetPadding(item: ItemInfo) {
        val host = item.view as ViewGroup
        // The current top padding decides the toggle: zero becomes paddingPx, any other value
        // becomes zero, and the result is saved under the widget's id.
        val pad = if (host.paddingTop == 0) paddingPx else 0
        host.setPadding(pad, pad, pad, pad)
        AppSettings.prefs.edit().putInt("WIDGETPADDING" + item.widgetId, pad).apply()
    }

    private class MoveAnimation(
        private val lp: MyAbsoluteLayout.LayoutParams,
        private val oldTop: Int, private val deltaTop: Int,
        private val oldLeft: Int, private val deltaLeft: Int,
        private val view: View
    ) : Animation() {
        /**
         * t runs from 0 to 1: with oldTop 0 and deltaTop 140, t 0.5 gives topMargin 70.
         */
        override fun applyTransformation(t: Float, out: Transformation) {
            lp.topMargin = oldTop + (deltaTop * t).toInt()
            lp.leftMargin = oldLeft + (deltaLeft * t).toInt()
            view.layoutParams = lp
        }
    }

    private inner class ScreenTouchListener : OnTouchListener {
        /**
         * On touch down the navigation bar is made transparent; returning false leaves the event
         * to the view's other listeners.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) HomeActivity.setNavBarTransparent(true)
            return false
        }
    }

    private inner class TouchAnimListener : OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Plays the touch animation on press and, like the screen listener, returns false
                // so tap and long-click still fire.
                v.startAnimation(touchAnimation)
                HomeActivity.setNavBarTransparent(true)
            }
            return false
        }
    }

    private inner class ItemClickListener : OnClickListener {
        /**
         * Passes the tapped frame's item to onItemAdded.
         */
        override fun onClick(v: View) { itemListener!!.onItemAdded(v.tag as ItemInfo) }
    }

    private inner class ItemTapListener : OnClickListener {
        override fun onClick(v: View) { itemListener!!.onItemClicked(v.tag as ItemInfo) }
    }

    private inner class ItemLongClickListener : OnLongClickListener {
        private val hidden: Boolean
        constructor(hidden: Boolean = false) { this.hidden = hidden }
        /**
         * Records the pressed item with the controller before the listener hears of it, and
         * returns true so the long press is consumed.
         */
        override fun onLongClick(v: View): Boolean {
            dragController!!.setOriginalItem(v.tag as ItemInfo)
            itemListener!!.onViewVisibility(v, hidden)
            return true
        }
    }
}
