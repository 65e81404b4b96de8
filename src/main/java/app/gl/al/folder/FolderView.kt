/*
 * Shows a folder's or a home page's items as an overlay grid and routes the grid's drag callbacks
 * to the activity. showFolder sets the title, loads database rows into FolderItem objects, hands
 * them to the DragGridView and adds the inflated layout to host. hideFolder removes the layout at
 * once, while animateFolderExit removes it only when the exit animation ends. The shown flag is
 * shared by these paths and by the background measuring work, so late callbacks do nothing after a
 * close. setUp must run before any show, close, touch or drag call, because it creates the
 * DragController and the popup menu those calls use. The last loaded id stays in
 * AppSettings.searchText, and addFolderApp and addDragDropItem query with it.
 */
package app.gl.al.folder

import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import g.app.gl.home.FolderItem
import g.app.gl.home.BadgeStore
import g.app.gl.home.GLsettings
import g.app.gl.home.HomeActivity
import g.app.gl.home.AppSettings
import g.app.gl.home.PageIconCache
import g.app.gl.home.R
import g.app.gl.home.ThemeHelper
import app.drag.grid.DragController
import app.drag.grid.DragGridView
import app.drag.grid.DragListener
import app.gl.database.DatabaseManager
import app.gl.database.InstallerInfo
import app.gl.database.isNotEmpty

/**
 * Acts as the DragListener for its own grid, so the grid's callbacks land here and are passed on
 * to the activity or back to the grid.
 */
class FolderView(
    private val activity: HomeActivity,
    private val host: RelativeLayout,
    private val dragHost: RelativeLayout,
    gridRows: Int,
    private val screenHeight: Int) : DragListener {

    private val folderView: ViewGroup
    /**
     * Public view that showFolder hides on each open and setUp tints.
     */
    val dragopFolder: ViewGroup
    private val gridView: DragGridView
    /**
     * Assigned in setUp; endDrag and dispatchTouch throw UninitializedPropertyAccessException if
     * they run before that.
     */
    private lateinit var controller: DragController
    /**
     * Assigned by setupPopupMenu; hideFolder and animateFolderExit dismiss it, so they also need
     * setUp first.
     */
    private lateinit var popupMenu: PopupMenu
    private val exitAnimation: Animation
    private val enterAnimation: Animation
    private val layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT)
    /**
     * Items of the folder or page loaded last; each load replaces it with a new list, and
     * showFolder passes that list to the grid.
     */
    private var apps: MutableList<FolderItem>? = null
    /**
     * Set to true just before the view is added and cleared by both close paths, so repeated
     * closes and stale worker runs return early.
     */
    private var shown = false

    init {
        // Inflated with no parent so the same view can be added to and removed from host on every
        // open.
        folderView = LayoutInflater.from(activity).inflate(R.layout.folder_view_main, null, false) as ViewGroup
        dragopFolder = folderView.findViewById<View>(R.id.dragop_folder) as ViewGroup
        // fails early if the layout has no top gradient view
        folderView.findViewById<View>(R.id.top_gradient_grid) as View
        gridView = folderView.findViewById(R.id.folder_content)
        exitAnimation = AnimationUtils.loadAnimation(activity, R.anim.folder_exit)
        enterAnimation = AnimationUtils.loadAnimation(activity, R.anim.folder_enter)
        // Removal waits for the end of the exit animation so the folder stays visible while it
        // plays.
        exitAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                removeFolderView()
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    private fun removeFolderView() {
        host.removeView(folderView)
    }

    private fun setTitleFromFolderId(id: String): Boolean {
        // Copies the folder's name to the activity; with no matching row it returns false and
        // showFolder aborts before touching the grid.
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT name FROM folder WHERE id=$id", null)
        if (cursor.moveToNext()) {
            val folderName = cursor.getString(0)
            activity.setFolderName(folderName)
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    private fun setTitleFromPackage(idValue: String): Boolean {
        // In page mode the title is the label of the drag_drop_table row whose pname equals the id
        // text.
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT label FROM drag_drop_table WHERE pname=?", arrayOf(idValue))
        if (cursor.moveToNext()) {
            val data = cursor.getString(0)
            activity.setFolderName(data)
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    private fun loadFolderApps(folderIdText: String): Int {
        // Stored before any early return, so later addFolderApp calls use this id even when
        // loading stops here.
        AppSettings.setSearchText(folderIdText)
        // -1 means the app list is not ready yet; showFolder rejects it the same way as an empty
        // folder, since both are below 1.
        if (AppSettings.allApps == null) return -1
        apps = null
        apps = ArrayList()
        // Non-numeric id text makes parseInt throw NumberFormatException; the parsed id becomes
        // each item's cellRow.
        val folderId = java.lang.Integer.parseInt(AppSettings.searchText!!)
        // Sorted by position so the list keeps the stored grid order; rows whose app cannot be
        // found are skipped.
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=$folderIdText ORDER BY position ASC", null)
        while (cursor.moveToNext()) {
            val detail = createAppDetail(cursor, folderId)
            if (detail != null) apps!!.add(detail)
        }
        cursor.close()
        return apps!!.size
    }

    private fun loadPageApps(pageIdText: String): Int {
        AppSettings.setSearchText(pageIdText)
        if (AppSettings.allApps == null) return -1
        apps = null
        apps = ArrayList()
        // This column order fixes the indexes createDragDropItem reads: 0 id, 1 x, 2 pname, 3
        // cname, 4 label, 5 current_icon, 6 icon, 7 intent.
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT id,x,pname,cname,label,current_icon,icon,intent FROM drag_drop_table WHERE pageid=$pageIdText ORDER BY x ASC", null)
        val pageId = java.lang.Integer.parseInt(pageIdText)
        while (cursor.moveToNext()) {
            val detail = createDragDropItem(cursor, pageId)
            if (detail != null) apps!!.add(detail)
        }
        cursor.close()
        return apps!!.size
    }

    private fun setGridTopView(grid: DragGridView, topGradient: View) {
        grid.setTopView(topGradient)
    }

    /**
     * Called on each open to refresh the title and to hide dragopFolder and the top gradient.
     */
    private fun hideFolderViews() {
        updateTitle()
        dragopFolder.visibility = View.INVISIBLE
        val topGradient = folderView.findViewById<View>(R.id.top_gradient_grid)
        topGradient.visibility = View.INVISIBLE
    }

    private fun refreshGrid() {
        // The sort menu item re-lays out the grid only while the folder is shown.
        if (!shown) return
        gridView.layoutApps()
    }

    /**
     * On-screen bounds of the folder host, which the showFolder worker passes to computeBounds.
     */
    private fun getVisibleRect(folderHost: View): Rect {
        val visibleRect = Rect()
        folderHost.getGlobalVisibleRect(visibleRect)
        return visibleRect
    }

    private fun createAppDetail(cursor: Cursor, folderId: Int): FolderItem? {
        // Columns 1 and 2 identify the app and column 3 becomes the column index; cellRow keeps
        // the folder id, which onItemDropped later uses as the icon to redraw.
        val detail = activity.findOrCreateApp(cursor.getString(1), cursor.getString(2))
        if (detail != null) {
            detail.cellCol = cursor.getInt(3)
            detail.cellRow = folderId
        }
        return detail
    }

    /**
     * Chooses one of three paths by owner: equal to folderPackage, starting with the plus marker,
     * or any other owner. A null result means the row is not shown.
     */
    private fun createDragDropItem(cursor: Cursor, pageId: Int): FolderItem? {
        val detail = FolderItem().apply {
            // Holds the row's id column, and the DELETE statements below use it as the row key.
            position = cursor.getInt(0)
            layoutName = AppSettings.homeLabel
            cellRow = pageId
            cellCol = cursor.getInt(1)
            id = cursor.getString(2)
            owner = cursor.getString(3)
            label = cursor.getString(4)
            iconBytes = cursor.getBlob(5)
        }
        // folderPackage entries use the stored icon bytes first and the page icon cache second;
        // rows carries the badge count.
        if (detail.owner!! == AppSettings.folderPackage) {
            if (detail.iconBytes != null && detail.iconBytes!!.isNotEmpty()) {
                detail.overlay = ThemeHelper.decodeDrawable(activity, detail.iconBytes)
            }
            if (detail.overlay == null) {
                detail.overlay = PageIconCache().getPageIcon(detail.id, activity).icon
                if (detail.overlay == null) {
                    // no icon can be restored, so the stale entry is dropped
                    DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_table WHERE id=" + detail.position)
                    return null
                }
            }
            detail.rows = BadgeStore.getBadgeCount(detail.id!!)
            return detail
        }
        // Plus-marker entries try current_icon and then the icon column; if neither decodes, the
        // row is deleted, otherwise the intent URI is attached.
        if (detail.owner!!.startsWith(AppSettings.getPlusMarker())) {
            detail.overlay = ThemeHelper.decodeDrawable(activity, detail.iconBytes)
            if (detail.overlay == null) detail.overlay = ThemeHelper.decodeDrawable(activity, cursor.getBlob(6))
            if (detail.overlay == null) {
                DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_table WHERE id=" + detail.position)
                return null
            }
            detail.setIntentUri(cursor.getString(7))
            return detail
        }
        // Any other owner must resolve through the activity; if it doesn't, null is returned but
        // the row is kept.
        val resolved = activity.findOrCreateApp(detail.id, detail.owner)
        if (resolved != null) {
            // A missing label, or one equal to bracketBang, is replaced by the resolved app's
            // subtitle.
            if (detail.label == null || detail.label == AppSettings.bracketBang) detail.label = resolved.subtitle
            // Non-empty custom icon bytes override the app icon; badge, lock state and rows are
            // copied from the resolved app.
            detail.overlay = if (detail.iconBytes != null && !detail.iconBytes!!.isEmpty()) ThemeHelper.decodeDrawable(activity, detail.iconBytes!!) else resolved.icon
            detail.badge = resolved.badge
            detail.isLocked = resolved.isLocked
            detail.rows = resolved.rows
            return detail
        }
        return null
    }

    /**
     * Closes without animation and does nothing when the folder is not shown.
     */
    fun hideFolder() {
        if (!shown) return
        shown = false
        popupMenu.dismiss()
        removeFolderView()
    }

    /**
     * Returns false and adds nothing when the title row is missing or fewer than one item loads;
     * the grid is cleared only after the title check passes.
     */
    fun showFolder(idText: String, animate: Boolean, isPage: Boolean): Boolean {
        var loaded = false
        if (if (isPage) !setTitleFromPackage(idText) else !setTitleFromFolderId(idText)) {
            return false
        }
        gridView.clearAll()
        if ((if (isPage) loadPageApps(idText) else loadFolderApps(idText)) < 1) {
            return false
        }
        gridView.setFolder(this.apps!!, idText)
        hideFolderViews()
        // Set before the view is added so the worker below sees the folder as open.
        shown = true
        // Drops any animation still attached to folderView before the view is added again.
        folderView.clearAnimation()
        host.addView(folderView, layoutParams)
        // waits for the grid to finish initializing, then measures the folder bounds on the UI thread
        val prepareFolder = object : Runnable {
            override fun run() {
                // Runs on a worker thread: it reads the grid's initedLock, then stops if the
                // folder was closed in the meantime.
                gridView.initedLock
                if (!shown) return
                // Posted back to folderView so the bounds are read and applied on the UI thread.
                folderView.post(object : Runnable {
                    override fun run() {
                        val folderHost = folderView.findViewById<View>(R.id.folder_host)
                        val visibleRect = getVisibleRect(folderHost)
                        gridView.computeBounds(visibleRect)
                    }
                })
            }
        }
        folderView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on its first call, so the worker starts once per open, after the added
                // view is laid out.
                folderView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                Thread(prepareFolder).start()
            }
        })
        if (animate) {
            folderView.startAnimation(enterAnimation)
            // A true result means preloading is queued; it runs 10 ms before the enter animation
            // ends, for example at 290 ms for a 300 ms animation.
            loaded = InstallerInfo.createMainHandler().postDelayed(object : Runnable {
                override fun run() {
                    gridView.preloadInitial()
                }
            }, (enterAnimation.duration - 10).toLong())
        }
        // Without animation, or if the post was not queued, the grid preloads at once.
        if (!loaded) {
            gridView.preloadInitial()
        }
        return true
    }

    /**
     * Shows the activity's current folderTitle; setUp and each open both call this path.
     */
    fun updateTitle() {
        val folderTitle = folderView.findViewById<TextView>(R.id.folder_name)
        folderTitle.text = activity.folderTitle
    }

    fun setupPopupMenu() {
        // A THEME value of 0 selects the W preference style for the menu; any other value selects
        // B.
        val isWhiteTheme = AppSettings.prefs.getInt("THEME", 0) == 0
        val themeWrapper = ContextThemeWrapper(activity, if (isWhiteTheme) R.style.AppThemeforPrefW else R.style.AppThemeforPrefB)
        popupMenu = PopupMenu(themeWrapper, folderView.findViewById(R.id.option), Gravity.END)
        popupMenu.inflate(R.menu.folder_option)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                var handled = true
                when (item.itemId) {
                    R.id.folder_option_menu_sort -> refreshGrid()
                    R.id.folder_option_menu_settings -> {
                        activity.startActivity(Intent(activity, GLsettings::class.java).apply {
                            putExtras(Bundle().apply { putString("which", "folder") })
                        })
                    }
                    else -> handled = false
                }
                // Unknown items return false so the click is not marked handled.
                return handled
            }
        })
    }

    fun startDrag(dragView: View, pickOffsetX: Float, pickOffsetY: Float, folderRect: Rect) {
        gridView.startDrag(dragView, pickOffsetX, pickOffsetY, folderRect)
    }

    /**
     * When the grid reports the drag view removed, the activity switches to drag mode.
     */
    override fun onDragViewRemoved(removedView: View) {
        activity.setDragMode()
    }

    /**
     * A drag that ends through the controller is handed to the activity as a drag out of the
     * folder.
     */
    override fun onDragEnd(dragController: DragController) {
        activity.dragOutOfFolder(dragController)
    }

    /**
     * Saves the position and rebinds the item at its new column. The folder icon is redrawn only
     * when the item moved and either end is below columnLimit: with a limit of 4, a move from 6 to
     * 2 redraws, but 6 to 7 does not.
     */
    override fun onItemDropped(dropItem: FolderItem, pickScreen: Int) {
        FolderDb.updatePosition(dropItem)
        gridView.removeTopView()
        gridView.bindItem(dropItem, dropItem.cellCol)
        if ((pickScreen < AppSettings.columnLimit || dropItem.cellCol < AppSettings.columnLimit) && dropItem.cellCol != pickScreen) {
            activity.redrawFolderIcon(dropItem.cellRow.toString())
        }
    }

    /**
     * Messages from the grid are used as ids of folder icons to redraw.
     */
    override fun onMessage(message: String) {
        activity.redrawFolderIcon(message)
    }

    /**
     * Attached views must carry their FolderItem as tag; any other tag type throws
     * ClassCastException.
     */
    override fun onViewAttached(view: View) {
        val detail = view.tag as FolderItem
        activity.bindAppView(detail, view)
    }

    override fun onItemPicked(pickedItem: FolderItem) {
        activity.beginAppDrag(pickedItem)
    }

    override fun onItemMoved(fromIndex: Int, toIndex: Int) {
        gridView.shiftItems(fromIndex, toIndex)
    }

    fun reloadGridSettings() {
        gridView.reloadSettings()
    }

    /**
     * The controller drops first, then the activity leaves drag mode.
     */
    fun endDrag() {
        controller.drop()
        activity.clearDragMode()
    }

    fun dispatchTouch(event: MotionEvent) {
        controller.onTouch(event)
    }

    /**
     * Wires the drag controller, menu, tints, position mode, title and host size. Preferences are
     * read only here, so later changes need another setUp.
     */
    fun setUp() {
        controller = DragController(activity, this, dragHost)
        gridView.attachDragController(this, controller)
        reloadGridSettings()
        // Read here but applied to the folder host at the end.
        val folderBackgroundColor = AppSettings.prefs.getInt("FOLDERBACKCLR", -0x1)
        setupPopupMenu()
        folderView.findViewById<View>(R.id.option).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                popupMenu.show()
            }
        })
        val folderIconColor = AppSettings.prefs.getInt("FOLDERICONCOLR", -0x1000000)
        // One color tints the option button, every dragopFolder image and its text.
        folderView.findViewById<ImageView>(R.id.option).setColorFilter(folderIconColor, PorterDuff.Mode.SRC_ATOP)
        dragopFolder.findViewById<ImageView>(R.id.remove_frm_flder_img).setColorFilter(folderIconColor, PorterDuff.Mode.SRC_ATOP)
        dragopFolder.findViewById<ImageView>(R.id.uninstall_img).setColorFilter(folderIconColor, PorterDuff.Mode.SRC_ATOP)
        dragopFolder.findViewById<ImageView>(R.id.nav_info_img).setColorFilter(folderIconColor, PorterDuff.Mode.SRC_ATOP)
        dragopFolder.findViewById<ImageView>(R.id.hided_img).setColorFilter(folderIconColor, PorterDuff.Mode.SRC_ATOP)
        dragopFolder.findViewById<ImageView>(R.id.folder_img).setColorFilter(folderIconColor, PorterDuff.Mode.SRC_ATOP)
        dragopFolder.findViewById<ImageView>(R.id.selected_text_back_img).setColorFilter(folderIconColor, PorterDuff.Mode.SRC_ATOP)
        (dragopFolder.findViewById<View>(R.id.selected_text) as TextView).setTextColor(folderIconColor)
        dragopFolder.setBackgroundColor(Color.TRANSPARENT)
        val folderHostView = folderView.findViewById<RelativeLayout>(R.id.folder_host)
        val navigationBar = folderView.findViewById<View>(R.id.navigation_bar)
        // Hidden by default; only position modes 3 and 0 show it, as a navHeight-tall spacer when
        // the navigation bar is on screen.
        navigationBar.visibility = View.GONE
        val padding = HomeActivity.dpToPx(2)
        gridView.setContentPadding(padding, padding, padding, padding)
        // FOLDERPOS 1 (default) aligns top, 2 centre, 3 bottom, 0 top; modes 3 and 0 also add
        // navHeight to the grid's bottom padding.
        when (AppSettings.prefs.getInt("FOLDERPOS", 1)) {
            1 -> {
                val folderHostAll = folderView.findViewById<LinearLayout>(R.id.folder_host_all)
                folderHostAll.gravity = Gravity.TOP
            }
            2 -> {
                val folderHostAll = folderView.findViewById<LinearLayout>(R.id.folder_host_all)
                folderHostAll.gravity = Gravity.CENTER
            }
            3 -> {
                val folderHostAll = folderView.findViewById<LinearLayout>(R.id.folder_host_all)
                folderHostAll.gravity = Gravity.BOTTOM
                if (activity.isNavInDisplay) {
                    val bottomGap = padding + HomeActivity.navHeight
                    gridView.setContentPadding(padding, padding, padding, bottomGap)
                    navigationBar.visibility = View.VISIBLE
                    val params = navigationBar.layoutParams
                    params.height = HomeActivity.navHeight
                    navigationBar.layoutParams = params
                    navigationBar.setBackgroundColor(activity.folderBackgroundColor)
                }
            }
            0 -> {
                val folderHostAll = folderView.findViewById<LinearLayout>(R.id.folder_host_all)
                folderHostAll.gravity = Gravity.TOP
                if (activity.isNavInDisplay) {
                    val bottomGap = padding + HomeActivity.navHeight
                    gridView.setContentPadding(padding, padding, padding, bottomGap)
                    navigationBar.visibility = View.VISIBLE
                    val params = navigationBar.layoutParams
                    params.height = HomeActivity.navHeight
                    navigationBar.layoutParams = params
                    navigationBar.setBackgroundColor(activity.folderBackgroundColor)
                }
            }
        }
        // Long presses on the folder area are consumed and go no further.
        folderView.findViewById<View>(R.id.folder_host_all).setOnLongClickListener(ConsumeLongClickListener)
        val folderName = folderView.findViewById<TextView>(R.id.folder_name)
        folderName.text = activity.folderTitle
        folderName.setTextColor(AppSettings.prefs.getInt("FOLDERTITLECLR", -0x1000000))
        // Tapping the title closes the folder, and any exception from closeFolder is swallowed.
        folderName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    activity.closeFolder()
                } catch (ignored: Exception) {
                }
            }
        })
        setGridTopView(gridView, folderView.findViewById(R.id.top_gradient_grid))
        val hostLayoutParams = folderHostView.layoutParams as LinearLayout.LayoutParams
        // Mode 0 fills the parent; other modes take two thirds of screenHeight with integer
        // division, so 1000 px gives 333 * 2 = 666 px.
        hostLayoutParams.height = if (AppSettings.prefs.getInt("FOLDERPOS", 1) == 0) RelativeLayout.LayoutParams.MATCH_PARENT else (screenHeight / 3) * 2
        folderHostView.layoutParams = hostLayoutParams
        folderHostView.setPadding(0, HomeActivity.topInset, 0, 0)
        folderHostView.setBackgroundColor(folderBackgroundColor)
    }

    /**
     * Refreshes one grid item by package and class in the folder last loaded, via searchText; with
     * no matching row the grid is unchanged.
     */
    fun addFolderApp(packageName: String, className: String) {
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=${AppSettings.searchText} AND pname=? AND cname=?", arrayOf(packageName, className))
        if (isNotEmpty(cursor) && cursor.moveToNext()) {
            val detail = createAppDetail(cursor, java.lang.Integer.parseInt(AppSettings.searchText!!))
            if (detail != null) gridView.updateAppDetail(packageName, className, detail)
        }
        cursor.close()
    }

    /**
     * Page-mode counterpart keyed by row id; createDragDropItem may delete the row, and a null
     * result leaves the grid item as it was.
     */
    fun addDragDropItem(dragItemId: Int) {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT id,x,pname,cname,label,current_icon,icon,intent FROM drag_drop_table WHERE pageid=${AppSettings.searchText} AND id=$dragItemId", null)
        if (isNotEmpty(cursor) && cursor.moveToNext()) {
            val detail = createDragDropItem(cursor, java.lang.Integer.parseInt(AppSettings.searchText!!))
            if (detail != null) gridView.updateAppDetailById(dragItemId, detail)
        }
        cursor.close()
    }

    /**
     * shown is cleared at once, so repeat calls and the pending worker return early, while the
     * view is removed only when exitAnimation ends.
     */
    fun animateFolderExit() {
        if (!shown) return
        shown = false
        popupMenu.dismiss()
        folderView.startAnimation(exitAnimation)
    }
}
