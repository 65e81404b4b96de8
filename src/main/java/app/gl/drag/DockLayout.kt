/*
 * Lays out dock items in a grid of fixed-size cells, with one row, placing each child by absolute
 * margins computed from its cell coordinates. Rows for this page are read from drag_drop_table and
 * routed by className to folder, widget, shortcut or plain-app binding. Each item gets a view
 * tagged with its ItemInfo and is registered with the DragController. initialize must run before
 * anything else, because it sets dragController, listener and pageId (taken from the view's tag).
 * reload rebuilds everything from settings and the table. Moves either set margins at once or
 * interpolate them with MoveAnimation, and long clicks pass the item to the drag controller and
 * listener.
 */
package app.gl.drag

import android.annotation.SuppressLint
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import g.app.gl.home.AUGApplication
import g.app.gl.home.HomeActivity
import g.app.gl.home.ThemeHelper
import g.app.gl.home.AppSettings
import g.app.gl.home.BadgeStore
import g.app.gl.home.ErrorWidgetView
import g.app.gl.home.PageIconCache
import g.app.gl.home.R
import g.app.gl.al.appcache.AppCache
import app.gl.database.DatabaseManager
import app.gl.database.IconLoader
import app.gl.database.isEmpty
import g.app.gl.al.views.MyAbsoluteLayout

@SuppressLint("ViewConstructor")
class DockLayout(context: Context) : MyAbsoluteLayout(context) {
    /**
     * Five dp converted to pixels for the current display, for example 10 px at density 2.0. It is
     * used only by toggleWidgetPadding as the padding value when padding is switched on.
     */
    private val padding: Int
    /**
     * loadDockSettings always sets this to 1, so loadItems skips every row whose cellY is greater
     * than 0.
     */
    private var rows = 0
    private var columns = 0
    private var iconHeight = 0
    private var labelTextSize = 0
    private var labelColor = 0
    /**
     * Cell size in pixels. Every child's margins are its cell index times these values, and widget
     * sizes are span times these values.
     */
    private var cellHeight = 0
    private var cellWidth = 0
    /**
     * Copied from the view's tag in initialize. It selects the table rows to load and is passed on
     * every dragController call.
     */
    private var pageId = 0
    private var dragController: DragController? = null
    /**
     * A single params object shared by the icon holders of all app, folder and shortcut items. It
     * is taken from the first inflated holder, squared to iconHeight, and reset to null at the
     * start of each load so a new iconHeight takes effect.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    private var listener: DragListener? = null
    private var touchAnimation: Animation? = null
    private var dragAnimation: Animation? = null
    /**
     * Fetched lazily in bindAppItem and cleared once loadItems finishes.
     */
    private var packageManager: PackageManager? = null

    init {
        // Keeps a multi-touch gesture from being split across several dock items.
        setMotionEventSplittingEnabled(false)
        // Placeholder page number. initialize casts the tag to Int, so the owner must replace it
        // with an Int before calling initialize.
        setTag(-1)
        val r: Resources = getResources()
        padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5f,
            r.displayMetrics
        ).toInt()
    }

    /**
     * Fills the icon from AppCache, then picks a display name: the label, unless it is null or
     * equals AppSettings.bracketBang, in which case iconName is used. If the package has no launch
     * intent, the generic icon and the "app" string are used instead and the item's intent stays
     * null.
     */
    private fun bindAppItem(itemInfo: ItemInfo, isUsePageCache: Boolean) {
        AppCache.getFromCache(itemInfo, isUsePageCache)
        var itemName: String? = itemInfo.label
        if (itemInfo.label == null || itemInfo.label.equals(AppSettings.bracketBang)) {
            itemName = itemInfo.iconName
        }
        if (packageManager == null) packageManager = context.packageManager
        val launchIntent: Intent? = packageManager!!.getLaunchIntentForPackage(itemInfo.packageName!!)
        if (launchIntent == null) {
            itemInfo.iconDrawable = IconLoader(context).getDrawable(R.drawable.android_icon)
            itemName = context.getString(R.string.app)
            itemInfo.iconName = itemName
        }
        // The component is set only when an intent exists, so the stored class name wins over the
        // package's default launcher activity.
        launchIntent?.component = ComponentName(itemInfo.packageName!!, itemInfo.className!!)
        itemInfo.intent = launchIntent
        addItemView(itemInfo, itemName)
    }

    /**
     * Inflates list_item and places it at its cell. For example, with cellWidth 70 and cellX 3 the
     * leftMargin is 210, and with cellY 0 the topMargin is 0.
     */
    private fun addItemView(itemInfo: ItemInfo, itemName: String?) {
        itemInfo.iconName = itemName
        val itemHolder: View = LayoutInflater.from(context).inflate(R.layout.list_item, null, false)
        val params =
            MyAbsoluteLayout.LayoutParams(cellWidth, cellHeight)
        params.topMargin = cellHeight * itemInfo.cellY
        params.leftMargin = cellWidth * itemInfo.cellX
        addView(itemHolder, params)
        val countHolder: View = itemHolder.findViewById(R.id.item_app_icon_count_holder)
        // Only the first holder's params are resized; every later holder receives that same
        // instance.
        if (iconLayoutParams == null) {
            iconLayoutParams = countHolder.getLayoutParams()
            iconLayoutParams!!.height = iconHeight
            iconLayoutParams!!.width = iconHeight
        }
        countHolder.setLayoutParams(iconLayoutParams)
        val itemIcon: ImageView = countHolder.findViewById<View>(R.id.item_app_icon) as ImageView
        itemIcon.setImageDrawable(itemInfo.iconDrawable)
        val itemLabel: TextView = itemHolder.findViewById<View>(R.id.item_app_label) as TextView
        itemLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize.toFloat())
        itemLabel.setTextColor(labelColor)
        // The shown text comes from BadgeStore.countedLabel rather than from itemName directly.
        itemLabel.setText(BadgeStore.countedLabel(itemInfo))
        // The tag must be the ItemInfo, because the click listeners and removeView cast it back.
        itemHolder.tag = itemInfo
        itemHolder.setOnTouchListener(TouchListener())
        itemHolder.setOnClickListener(ItemClickListener())
        itemHolder.setOnLongClickListener(LongClickListener())
        itemInfo.view = itemHolder
        dragController!!.addItem(itemInfo, true, pageId)
    }

    /**
     * Reads cursor columns by fixed position 0 to 12. On an empty result it returns early, leaving
     * iconLayoutParams and packageManager as they were.
     */
    private fun loadItems(isUseCache: Boolean) {
        val query: String = "SELECT * FROM drag_drop_table WHERE pageid=" + pageId
        val cursor: Cursor = DatabaseManager.viewDb.rawQuery(query, null)
        if (isEmpty(cursor)) {
            cursor.close()
            return
        }
        iconLayoutParams = null
        while (cursor.moveToNext()) {
            val itemInfo = ItemInfo()
            itemInfo.id = cursor.getInt(0)
            itemInfo.pageId = cursor.getInt(1)
            itemInfo.cellX = cursor.getInt(2)
            itemInfo.cellY = cursor.getInt(3)
            // rank and screenIndex start equal to cellX and cellY. moveItemToCell later reads them
            // as the target column and row.
            itemInfo.rank = itemInfo.cellX
            itemInfo.screenIndex = itemInfo.cellY
            itemInfo.cellIndex = itemInfo.cellX
            itemInfo.rowIndex = itemInfo.cellY
            // Drops rows outside the grid. For example, with columns 5, a row with cellX 6 is
            // skipped, and with rows 1 any cellY of 1 or more is skipped; the stored row is left
            // in place.
            if ((itemInfo.cellX >= columns) or (itemInfo.cellY >= rows)) continue
            itemInfo.spanX = cursor.getInt(4)
            itemInfo.spanY = cursor.getInt(5)
            itemInfo.packageName = cursor.getString(6)
            itemInfo.className = cursor.getString(7)
            itemInfo.label = cursor.getString(8)
            itemInfo.currentIcon = cursor.getBlob(9)
            itemInfo.iconBytes = cursor.getBlob(10)
            itemInfo.intentUri = cursor.getString(11)
            itemInfo.iconName = ""

            // The test order matters. A folder is matched by exact className, then a className
            // containing bangMarker is treated as a widget before plusMarker is checked, and
            // anything left over is bound as an app.
            if (itemInfo.className == AppSettings.folderPackage) {
                // The flag is inverted: reload passes true, so the page cache is not used, while
                // initialize passes false, so it is used.
                addIconItem(itemInfo, !isUseCache)
                continue
            }
            if (itemInfo.className!!.contains(AppSettings.bangMarker)) {
                // Column 12 is read only for widget rows.
                itemInfo.widgetId = cursor.getInt(12)
                addAppWidgetItem(itemInfo)
                continue
            }
            if (itemInfo.className!!.contains(AppSettings.plusMarker)) {
                addShortcutItem(itemInfo)
                continue
            }
            bindAppItem(itemInfo, !isUseCache)

        }
        cursor.close()
        packageManager = null
    }

    /**
     * Binds a folder from the folder cache. If no drawable results, the stored row is deleted and
     * no view is added.
     */
    private fun addIconItem(itemInfo: ItemInfo, isUsePageCache: Boolean) {
        AppCache.getFromCacheFolder(itemInfo, isUsePageCache)
        if (itemInfo.iconDrawable == null) {
            DragDropStore.deleteItem(itemInfo)
            return
        }
        addItemView(itemInfo, itemInfo.label)
    }

    /**
     * Adds a single item using the same routing as loadItems, but with caches bypassed. A folder
     * first loses its iconBytes, drawable and page-cache entry so its icon is rebuilt. Widgets
     * here go through the synchronous addWidgetItem.
     */
    fun addItemByType(itemInfo: ItemInfo) {
        if (itemInfo.className == AppSettings.folderPackage) {
            itemInfo.iconBytes = null
            val pageIconCache = PageIconCache()
            pageIconCache.removeFromCache(itemInfo.packageName!!)
            itemInfo.iconDrawable = null
            addIconItem(itemInfo, false)
        } else if (itemInfo.className!!.contains(AppSettings.bangMarker))
            addWidgetItem(itemInfo)
        else if (itemInfo.className!!.contains(AppSettings.plusMarker)) addShortcutItem(itemInfo)
        else bindAppItem(itemInfo, false)
    }

    /**
     * Uses currentIcon when it is non-empty, otherwise iconBytes. The stored row is deleted if the
     * icon cannot be decoded or the intent URI cannot be parsed.
     */
    private fun addShortcutItem(itemInfo: ItemInfo) {
        val iconBytes = itemInfo.currentIcon
        itemInfo.iconDrawable =
            if (iconBytes != null && iconBytes.isNotEmpty()) ThemeHelper.decodeDrawable(
                context,
                itemInfo.currentIcon
            ) else ThemeHelper.decodeDrawable(
                context,
                itemInfo.iconBytes
            )
        if (itemInfo.iconDrawable == null) {
            DragDropStore.deleteItem(itemInfo)
            return
        }
        try {
            itemInfo.intent = Intent.parseUri(itemInfo.intentUri, 0)
        } catch (ex: Exception) {
            DragDropStore.deleteItem(itemInfo)
            return
        }
        addItemView(itemInfo, itemInfo.label)
    }

    /**
     * Clamps the widget span to the grid and persists the change. For example, with columns 5,
     * cellX 3 and spanX 4, spanX becomes 2. The widget view is then built synchronously.
     */
    private fun addWidgetItem(itemInfo: ItemInfo) {
        if (itemInfo.cellX + itemInfo.spanX > columns) {
            itemInfo.spanX = columns - itemInfo.cellX
            DragDropStore.updateItem(itemInfo)
        }
        // A hidden package gets a plain placeholder only while the drawer is closed and
        // HIDEDSHOWWIDGET is false; its long click is flagged as a hidden widget.
        if (HomeActivity.isInHiddenList(itemInfo.packageName!!) &&
            !AppSettings.isDrawerOpen && !AppSettings.prefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {
            val widgetHolder: View =
                LayoutInflater.from(context).inflate(R.layout.widget_hided, null, false)
            val cellWidth: Int = this.cellWidth * itemInfo.spanX
            val cellHeight: Int = this.cellHeight * itemInfo.spanY
            val layoutParams = MyAbsoluteLayout.LayoutParams(cellWidth, cellHeight)
            layoutParams.topMargin = this.cellHeight * itemInfo.cellY
            layoutParams.leftMargin = this.cellWidth * itemInfo.cellX
            addView(widgetHolder, layoutParams)
            itemInfo.view = widgetHolder
            widgetHolder.tag = itemInfo
            widgetHolder.setOnLongClickListener(LongClickListener(true))
        } else {
            val widgetInfo: AppWidgetProviderInfo? =
                AUGApplication.appWidgetManager.getAppWidgetInfo(itemInfo.widgetId)
            val appWidgetHostView: ErrorWidgetView =
                AUGApplication.appWidgetHost.createView(
                    context.applicationContext,
                    itemInfo.widgetId,
                    widgetInfo
                ) as ErrorWidgetView
            appWidgetHostView.setAppWidget(itemInfo.widgetId, widgetInfo)
            appWidgetHostView.setPadding(0, 0, 0, 0)
            val cellWidth: Int = this.cellWidth * itemInfo.spanX
            val cellHeight: Int = this.cellHeight * itemInfo.spanY
            appWidgetHostView.setMinimumHeight(cellHeight)
            appWidgetHostView.setMinimumWidth(cellWidth)
            // Minimum and maximum size are both reported as the full span size.
            appWidgetHostView.updateAppWidgetSize(null, cellWidth, cellHeight, cellWidth, cellHeight)
            appWidgetHostView.layoutParams = ViewGroup.LayoutParams(cellWidth, cellHeight)
            val widgetHolder: WidgetHost =
                LayoutInflater.from(context).inflate(R.layout.widgets, null, false) as WidgetHost
            val layoutParams = MyAbsoluteLayout.LayoutParams(cellWidth, cellHeight)
            layoutParams.topMargin = this.cellHeight * itemInfo.cellY
            layoutParams.leftMargin = this.cellWidth * itemInfo.cellX
            addView(widgetHolder, layoutParams)
            widgetHolder.addView(appWidgetHostView)
            // Per-widget padding is stored under WIDGETPADDING plus the widget id, defaulting to
            // 0, and is written by toggleWidgetPadding.
            val padding: Int =
                AppSettings.prefs.getInt("WIDGETPADDING" + itemInfo.widgetId, 0)
            widgetHolder.setPadding(padding, padding, padding, padding)
            widgetHolder.tag = itemInfo
            // A click listener is attached only when no provider info exists; the click is
            // reported through onItemAdded.
            if (widgetInfo == null) widgetHolder.setOnClickListener(
                WidgetClickListener()
            )
            widgetHolder.setOnLongClickListener(LongClickListener())
            itemInfo.view = widgetHolder
        }
        // Registration happens for both the placeholder and the real widget.
        dragController!!.addItem(itemInfo, true, pageId)
    }

    /**
     * The load-time variant of addWidgetItem. The placeholder is attached and registered at once,
     * while the real widget's holder is attached later through addWidgetHost.
     */
    private fun addAppWidgetItem(itemInfo: ItemInfo) {
        if (itemInfo.cellX + itemInfo.spanX > columns) {
            itemInfo.spanX = columns - itemInfo.cellX
            DragDropStore.updateItem(itemInfo)
        }
        if (HomeActivity.isInHiddenList(itemInfo.packageName!!)) {
            if (!AppSettings.isDrawerOpen && !AppSettings.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
                val widgetHolder: View =
                    LayoutInflater.from(context).inflate(R.layout.widget_hided, null, false)
                val cellHeight: Int = this.cellHeight * itemInfo.spanY
                val cellWidth: Int = this.cellWidth * itemInfo.spanX
                val layoutParams = MyAbsoluteLayout.LayoutParams(cellWidth, cellHeight)
                layoutParams.topMargin = this.cellHeight * itemInfo.cellY
                layoutParams.leftMargin = this.cellWidth * itemInfo.cellX
                addView(widgetHolder, layoutParams)
                itemInfo.view = widgetHolder
                widgetHolder.tag = itemInfo
                widgetHolder.setOnLongClickListener(LongClickListener(true))
                dragController!!.addItem(itemInfo, true, pageId)
                return
            }
        }
        val widgetInfo: AppWidgetProviderInfo? =
            AUGApplication.appWidgetManager.getAppWidgetInfo(itemInfo.widgetId)
        val appWidgetHostView: ErrorWidgetView =
            AUGApplication.appWidgetHost.createView(
                context.applicationContext,
                itemInfo.widgetId,
                widgetInfo
            ) as ErrorWidgetView
        appWidgetHostView.setAppWidget(itemInfo.widgetId, widgetInfo)
        appWidgetHostView.setPadding(0, 0, 0, 0)
        val cellHeight: Int = this.cellHeight * itemInfo.spanY
        val cellWidth: Int = this.cellWidth * itemInfo.spanX
        appWidgetHostView.setMinimumHeight(cellHeight)
        appWidgetHostView.setMinimumWidth(cellWidth)
        appWidgetHostView.updateAppWidgetSize(null, cellWidth, cellHeight, cellWidth, cellHeight)
        appWidgetHostView.layoutParams = ViewGroup.LayoutParams(cellWidth, cellHeight)
        addWidgetHost(itemInfo, appWidgetHostView)
    }

    /**
     * post defers the attachment to the view's message queue. The holder, itemInfo.view and the
     * drag controller entry therefore appear only after the current work, such as loadItems, has
     * returned. Provider info is read back from the host view.
     */
    private fun addWidgetHost(itemInfo: ItemInfo, appWidgetHostView: ErrorWidgetView) {
        post {
            val widgetHolder: WidgetHost =
                LayoutInflater.from(context).inflate(R.layout.widgets, null, false) as WidgetHost
            val width: Int = cellWidth * itemInfo.spanX
            val height: Int = cellHeight * itemInfo.spanY
            val layoutParams = MyAbsoluteLayout.LayoutParams(width, height)
            layoutParams.topMargin = cellHeight * itemInfo.cellY
            layoutParams.leftMargin = cellWidth * itemInfo.cellX
            addView(widgetHolder, layoutParams)
            widgetHolder.addView(appWidgetHostView)
            val padding: Int =
                AppSettings.prefs.getInt("WIDGETPADDING" + itemInfo.widgetId, 0)
            widgetHolder.setPadding(padding, padding, padding, padding)
            widgetHolder.tag = itemInfo
            if (appWidgetHostView.appWidgetInfo == null) widgetHolder.setOnClickListener(
                WidgetClickListener()
            )
            widgetHolder.setOnLongClickListener(LongClickListener())
            itemInfo.view = widgetHolder
            dragController!!.addItem(itemInfo, true, pageId)
        }
    }

    /**
     * Interpolates the view's margins from start to end over 200 ms. When the animation ends in
     * drag mode with the controller active, it starts dragAnimation, but only if the margins are
     * exactly at the target.
     */
    private fun animateMove(
        dragMode: Boolean,
        view: View,
        layoutParams: MyAbsoluteLayout.LayoutParams,
        startLeftMargin: Int,
        startTopMargin: Int,
        endLeftMargin: Int,
        endTopMargin: Int
    ) {
        val moveAnimation: MoveAnimation = MoveAnimation(
            layoutParams, startTopMargin, endTopMargin - startTopMargin,
            startLeftMargin, endLeftMargin - startLeftMargin, view
        )
        moveAnimation.setDuration(200)
        moveAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                if (dragMode && dragController!!.isActive) {
                    // At time 1 the margins equal start plus the full delta, for example 0 plus
                    // 140 gives 140, so the check holds unless the margins were changed during the
                    // animation.
                    if ((layoutParams.leftMargin == endLeftMargin) and (layoutParams.topMargin == endTopMargin))
                        view.startAnimation(dragAnimation)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        view.startAnimation(moveAnimation)
    }

    /**
     * Grid settings from preferences. columns defaults to 5 and cellWidth to 70. cellHeight is the
     * icon height plus the text height, for example 50 + 20 = 70.
     */
    private fun loadDockSettings() {
        rows = 1
        columns = AppSettings.prefs.getInt("DOCKITEMSNO", 5)
        iconHeight = AppSettings.prefs.getInt("DOCKIMGHEIGHT", 50)
        labelTextSize = AppSettings.prefs.getInt("DOCKTXTSIZE", 10)
        labelColor = AppSettings.prefs.getInt("DOCKTXTCLR", -1)
        cellWidth = AppSettings.prefs.getInt("DOCKTXTWIDTH", 70)
        cellHeight = iconHeight + AppSettings.prefs.getInt("DOCKTXTHEIGHT", 20)
    }

    /**
     * Loads both animations before the items, because the touch and drag listeners use them.
     * Settings must already be loaded.
     */
    private fun initAnimations(isUseCache: Boolean) {
        touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touch_anim)
        dragAnimation = AnimationUtils.loadAnimation(context, R.anim.draged_anim)
        loadItems(isUseCache)
    }

    /**
     * removeAllViews also clears this page's controller items, so the reload starts empty and then
     * loads with the page cache bypassed.
     */
    fun reload() {
        loadDockSettings()
        removeAllViews()
        initAnimations(true)
    }

    /**
     * Detaches the item without touching its stored row, then rebuilds it from its current fields.
     */
    fun reAddItem(itemInfo: ItemInfo) {
        removeItem(itemInfo)
        addItemByType(itemInfo)
    }

    /**
     * Calls super.removeView because the overridden removeView would call this method again.
     */
    fun deleteItem(itemInfo: ItemInfo) {
        DragDropStore.deleteItem(itemInfo)
        dragController!!.removeItem(itemInfo, true, pageId)
        super.removeView(itemInfo.view)
    }

    /**
     * Removes the view and the controller entry but keeps the stored row.
     */
    fun removeItem(itemInfo: ItemInfo) {
        dragController!!.removeItem(itemInfo, true, pageId)
        super.removeView(itemInfo.view)
    }

    /**
     * Frees the host widget id and its padding preference before deleting the row and the view.
     */
    fun deleteWidget(itemInfo: ItemInfo?) {
        if (itemInfo == null) return
        AUGApplication.appWidgetHost.deleteAppWidgetId(itemInfo.widgetId)
        AppSettings.prefs.edit()
            .remove("WIDGETPADDING" + itemInfo.widgetId).apply()
        deleteItem(itemInfo)
        super.removeView(itemInfo.view)
    }

    /**
     * Requires dragController, so calling this before initialize throws.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        dragController!!.clearItems(true, pageId)
    }

    /**
     * Every removeView on this layout also deletes the item from the store and the drag
     * controller. The view's tag must be an ItemInfo. Internal removals call super.removeView
     * so the stored row survives.
     */
    override fun removeView(view: View) {
        deleteItem(view.tag as ItemInfo)
    }

    /**
     * Moves the item to the cell given by rank and screenIndex. For example, with cellWidth 70 and
     * rank 2, the target leftMargin is 140.
     */
    fun moveItemToCell(
        itemInfo: ItemInfo,
        animate: Boolean,
        dragMode: Boolean
    ) {
        val endLeftMargin: Int = cellWidth * itemInfo.rank
        val endTopMargin: Int = cellHeight * itemInfo.screenIndex
        val itemHolder: View = itemInfo.view!!
        val layoutParams =
            itemHolder.layoutParams as MyAbsoluteLayout.LayoutParams
        if (animate)
            animateMove(
                dragMode,
                itemHolder,
                layoutParams,
                layoutParams.leftMargin,
                layoutParams.topMargin,
                endLeftMargin,
                endTopMargin
            )
        else {
            // Stops any running MoveAnimation, which would otherwise keep overwriting the margins
            // set below.
            itemHolder.clearAnimation()
            layoutParams.topMargin = endTopMargin
            layoutParams.leftMargin = endLeftMargin
            itemHolder.layoutParams = layoutParams
        }
    }

    /**
     * Switches between 0 and padding, based on the current top padding, and saves the new value
     * for the next rebuild.
     */
    fun toggleWidgetPadding(itemInfo: ItemInfo) {
        val widgetHolder: WidgetHost = itemInfo.view as WidgetHost
        val newPadding: Int = if (widgetHolder.paddingTop == 0) padding else 0
        widgetHolder.setPadding(newPadding, newPadding, newPadding, newPadding)
        AppSettings.prefs.edit()
            .putInt("WIDGETPADDING" + itemInfo.widgetId, newPadding).apply()
    }

    /**
     * Must be called once before items are added or removed, since every later path dereferences
     * dragController.
     */
    fun initialize(dragController: DragController, listener: DragListener) {
        this.dragController = dragController
        this.listener = listener
        pageId = tag as Int
        loadDockSettings()
        initAnimations(false)
    }

    /**
     * On touch-down it makes the nav bar transparent and plays touchAnimation. It returns false so
     * click and long-click still fire.
     */
    private inner class TouchListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.setNavBarTransparent(true)
                v.startAnimation(touchAnimation)
            }
            return false
        }
    }

    private inner class ItemClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            listener!!.onItemClicked(v.tag as ItemInfo)
        }
    }

    /**
     * hidedWidget is true only for hidden-widget placeholders and is forwarded to
     * onViewVisibility.
     */
    private inner class LongClickListener @JvmOverloads constructor(private val hidedWidget: Boolean = false) :
        View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // The drag controller learns the original item before the listener is notified.
            dragController!!.setOriginalItem(v.tag as ItemInfo)
            listener!!.onViewVisibility(v, hidedWidget)
            return true
        }
    }

    private inner class WidgetClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            listener!!.onItemAdded(v.tag as ItemInfo)
        }
    }

    /**
     * Sets the margins linearly from the interpolated time, truncating to whole pixels. For
     * example, start 70, delta -70 and time 0.5 give 35.
     */
    private class MoveAnimation(
        private val params: MyAbsoluteLayout.LayoutParams,
        private val startTopMargin: Int,
        private val deltaTop: Int,
        private val startLeftMargin: Int,
        private val deltaLeft: Int,
        private val view: View
    ) : Animation() {
        override fun applyTransformation(time: Float, trans: Transformation) {
            params.topMargin = startTopMargin + (deltaTop * time).toInt()
            params.leftMargin = startLeftMargin + (deltaLeft * time).toInt()
            // Reassigning the params makes the parent lay the view out again at the new margins.
            view.layoutParams = params
        }
    }
}
