package g.app.gl.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.animation.AnimationUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.graphics.Rect
import android.view.Gravity
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.gesture.GestureActionSink
import app.gl.al.folder.FolderView
import app.gl.al.homescreen.HomeScreenItem
import app.gl.al.homescreen.HomeScreenPanel
import app.gl.al.cache.AppCacheManager
import app.gl.al.fling.StepFlingController
import app.gl.al.fling.StepScrollCallback
import app.gl.database.AppListLoader
import app.gl.database.DatabaseManager
import app.gl.database.HomeSetup
import app.gl.database.OwnerImageLoader
import app.gl.database.SwipeGestures
import app.gl.database.isNotEmpty
import app.gl.drag.CustomViewPager
import app.gl.drag.DockLayout
import app.gl.drag.DragController
import app.gl.drag.DragDropStore
import app.gl.drag.DragListener
import app.gl.drag.HomePageLayout
import app.gl.drag.ItemInfo
import app.launcher.drawer.DrawerGrid
import g.app.gl.al.appcache.AppCache
import g.app.gl.al.listeners.ItemClickListener
import g.app.gl.al.listeners.ItemLongClickListener
import g.app.gl.al.shortcut.LauncherAppsHelper
import g.app.gl.al.transform.CubeTransformer
import g.app.gl.al.transform.DepthTransformer
import g.app.gl.al.transform.FadeTransformer
import g.app.gl.al.transform.FlipTransformer
import g.app.gl.al.transform.Rotate2DTransformer
import g.app.gl.al.transform.RotateTransformer
import g.app.gl.al.transform.RotateUpTransformer
import g.app.gl.al.transform.ScaleAlphaTransformer
import g.app.gl.al.transform.TabletTransformer
import g.app.gl.al.transform.ZoomFadeTransformer
import g.app.gl.al.transform.ZoomOutTransformer
import g.app.gl.al.transform.ZoomTransformer
import g.app.gl.al.views.DockHost
import g.app.gl.al.views.MainAppDrawerHolder
import g.app.gl.al.views.MainHomeHolder
import g.app.gl.al.views.UserImageView
import java.io.File
import kotlin.math.ceil

/**
 * The home screen, started as the HOME app: home pages, the dock, the user image and the app
 * drawer. It prepares the databases and settings that every other screen reads.
 */
class HomeActivity : AppCompatActivity(), HomeCallbacks, GestureActionSink, StepScrollCallback,
    DragListener, ItemClickListener.Callback, ItemLongClickListener.LongClickCallback {

    companion object {
        /** The home screen while it exists; the static members that act on home read it. */
        private var home: HomeActivity? = null
        private var hiddenPackages: MutableList<String> = ArrayList()
        private var hiddenComponents: MutableList<String> = ArrayList()
        const val AllApps = "g.app.gl.al.HomeActivity.AllApps"

        /** Rounds up, as HomeSetup does, so small sizes never shrink to nothing. */
        fun dpToPx(dp: Int): Int = ceil(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics)
        ).toInt()

        val defaultNavHeight: Int
            get() {
                val res = Resources.getSystem()
                val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
                return if (id > 0) res.getDimensionPixelSize(id) else 0
            }

        /** The navigation bar the home screen draws under; 0 unless the bar is in the display. */
        val navHeight: Int get() = AppSettings.prefs.getInt("NAVHEIGHT", 0)

        val statusHeight: Int get() = AppSettings.prefs.getInt("STATUSHEIGHT", dpToPx(24))

        /** Content starts below the status bar. */
        val topInset: Int get() = statusHeight

        val isNavInDisplay: Boolean get() = AppSettings.prefs.getBoolean("ISNAVINDISP", false)

        fun getScreenSize(): Point {
            val metrics = AppSettings.getLauncherRepo().context.resources.displayMetrics
            return Point(metrics.widthPixels, metrics.heightPixels)
        }

        /** True when the system draws a navigation bar that the home screen can draw under. */
        fun isFullScreen(): Boolean = defaultNavHeight > 0

        /** The top margin of the lock screen's header: below the status bar. */
        fun lockerImage(): Int = statusHeight

        /** Reads the hidden apps of HideDB again; AppListLoader calls it before each load. */
        fun initCompanionState() {
            hiddenPackages = ArrayList()
            hiddenComponents = ArrayList()
            val cursor = DatabaseManager.hideDb.rawQuery("SELECT name,cla FROM hide", null)
            while (cursor.moveToNext()) {
                hiddenPackages.add(cursor.getString(0))
                hiddenComponents.add(cursor.getString(0) + "/" + cursor.getString(1))
            }
            cursor.close()
        }

        /** A hidden app leaves the drawer for the hidden list. */
        fun isDefaultFor(packageName: String, className: String): Boolean =
            isHiddenComponent(packageName, className)

        fun isInHiddenList(packageName: String): Boolean = hiddenPackages.contains(packageName)

        fun isHiddenActivity(className: String): Boolean = hiddenComponents.any { it.endsWith("/$className") }

        fun isHiddenComponent(packageName: String, className: String): Boolean =
            hiddenComponents.contains("$packageName/$className")

        /** Folder ids stand for installed items: they are numbers, where packages are not. */
        fun isValidId(packageName: String): Boolean = packageName.toIntOrNull() != null

        /** Home-screen folders have the negative ids of drag_drop_folder_table. */
        fun isFolderInDrag(id: String): Boolean = (id.toIntOrNull() ?: 0) < 0

        fun getAppInfo(packageName: String, className: String): FolderItem? =
            AppSettings.getAppsByPackage()?.get("$packageName/$className")

        /** A drawer folder that was deleted leaves the home pages and the dock too. */
        fun removeFromHome(context: Context, folderId: String) {
            DragDropStore.deleteItemsByPackage(folderId)
            home?.reloadPages()
        }

        fun refreshFolder(folderId: String) {
            AppSettings.getFolderIcons()?.removeAll { it.packageName == folderId }
            home?.let { FolderSync(it) }
            home?.reloadDrawer()
        }

        fun refreshPage(pageId: String) {
            PageIconCache().removeFromCache(pageId)
            home?.reloadPages()
        }

        /** An item placed while the home screen was not built shows at its next load. */
        fun onItemAdded(item: ItemInfo) {
            home?.onItemAdded(item)
        }

        /** Copies the gesture library from external storage, where a backup left it, if any. */
        fun restoreGesturesIfMounted() {
            val context = AppSettings.getLauncherRepo().context
            val source = File(context.getExternalFilesDir(null), "geshome")
            val target = File(context.filesDir, "geshome")
            if (source.exists() && !target.exists()) source.copyTo(target)
            AppSettings.prefs.edit().putBoolean("ADDED_GESTURES", true).apply()
        }

        /** A widget that scrolls keeps its own vertical swipes. */
        fun onScrollableChildFound() {
            home?.widgetScrolling = true
        }

        fun setNavBarTransparent(transparent: Boolean) {
            home?.window?.navigationBarColor = if (transparent) Color.TRANSPARENT else Color.BLACK
        }

        fun setStatusBarVisible(visible: Boolean) {
            home?.window?.decorView?.systemUiVisibility =
                if (visible) View.SYSTEM_UI_FLAG_LAYOUT_STABLE else View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        fun setTouching(touching: Boolean) {
            home?.touching = touching
        }

        fun setLockedFlag(locked: Boolean) {
            home?.lockedTouch = locked
        }
    }

    private lateinit var homeHolder: MainHomeHolder
    private lateinit var pager: CustomViewPager
    private lateinit var dockLayout: DockLayout
    private lateinit var drawer: MainAppDrawerHolder
    private lateinit var drawerGrid: DrawerGrid
    private lateinit var drawerFling: StepFlingController
    private lateinit var dragController: DragController
    private val pages = ArrayList<HomePageLayout>()
    private var velocityTracker: VelocityTracker? = null
    private var drawerOpen = false
    private var closedY = 0f
    private var widgetScrolling = false
    private var touching = false
    private var lockedTouch = false
    private lateinit var root: RelativeLayout
    private lateinit var folderView: FolderView
    private var folderDragging = false
    private var lastRawX = 0f
    private var lastRawY = 0f
    private lateinit var dropBar: ViewGroup
    private var draggedItem: ItemInfo? = null
    private var dragTouchCancelled = false
    private var folderSource: FolderItem? = null
    private var pagesPanel: HomeScreenPanel? = null

    /** The title of the folder shown, or of the one being opened. */
    var lastQuery: CharSequence? = null
        private set
    val isNavInDisplay: Boolean get() = Companion.isNavInDisplay

    /** The colour of the strip that a folder draws behind the navigation bar: its background. */
    val currentPage: Int get() = AppSettings.prefs.getInt("FOLDERBACKCLR", -0x1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        home = this
        DatabaseManager.openAll(this)
        AppSettings.initPrefs(this)
        AppSettings.setLauncherRepo(LauncherRepo(this))
        AppSettings.setHomeScreen(this)
        AppSettings.setThemeConfig(this)
        AppSettings.setIconSettings(this)
        AppSettings.setExcludedPackages(arrayListOf(packageName))
        AppSettings.setDrawerOpen(false)
        if (AppSettings.getFolderIcons() == null) AppSettings.setFolderIcons(ArrayList())
        val size = getScreenSize()
        HomeSetup(this, size.x, size.y)
        AppCache.initLatches()
        AppCacheManager.releaseStartupLatch()
        loadApps()
        ReceiverRegistrar.INSTANCE.registerAll(application)

        setContentView(R.layout.home)
        homeHolder = findViewById(R.id.home_holder)
        homeHolder.setListener(this)
        pager = findViewById(R.id.home_pages)
        drawer = findViewById(R.id.drawer)
        drawerGrid = findViewById(R.id.grid)
        root = findViewById(R.id.home_root)
        // Pages, dock, drawer and folders place themselves from STATUSHEIGHT and NAVHEIGHT.
        root.setOnApplyWindowInsetsListener(ConsumeWindowInsetsListener)
        dropBar = findViewById(R.id.home_drop_bar)
        folderView = FolderView(this, findViewById(R.id.folder_layer), findViewById(R.id.folder_drag_layer), AppSettings.prefs.getInt("FOLDERCLNNO", 3), size.y)
        folderView.setUp()
        buildDrawer(size.y)
        buildDock()
        buildPages()
        loadUserImage()
    }

    private fun loadApps() {
        AppListLoader(this)
        FolderSync(this)
    }

    // --- the drawer ---

    private fun buildDrawer(screenHeight: Int) {
        closedY = screenHeight.toFloat()
        drawerFling = StepFlingController()
        drawerFling.setSteps(floatArrayOf(closedY, 0f))
        drawerFling.setCallback(this)
        drawer.setSwipeActionForDrawer(drawerFling)
        drawer.loadPreferences()
        drawer.translationY = closedY
        val dim = ColorDrawable(Color.BLACK)
        dim.alpha = AppSettings.prefs.getInt("BACKALPHAWALL", 50)
        drawer.background = dim
        drawerGrid.setBackgroundColor(AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE))
        drawerGrid.apps.id = R.id.mainGridView
        drawerGrid.apps.setOnTouchListener(TouchHighlightListener)
        drawerGrid.apps.onItemClickListener = ItemClickListener(AppSettings.drawerLabel)
        drawerGrid.apps.onItemLongClickListener = ItemLongClickListener(this)
        reloadDrawer()
    }

    private fun reloadDrawer() {
        val grid = drawerGrid.apps
        grid.numColumns = AppSettings.prefs.getInt("COLUMNNO", 4)
        val iconHeight = AppSettings.prefs.getInt("IMGHEIGHTCURRENT", AppSettings.prefs.getInt("IMGHEIGHT", 50))
        val textSize = AppSettings.prefs.getInt("TXTSIZECURRENT", AppSettings.prefs.getInt("TXTSIZE", 10))
        val textColor = AppSettings.prefs.getInt("TXTCLR", Color.BLACK)
        grid.adapter = object : ArrayAdapter<FolderItem>(this, R.layout.list_item, AppSettings.cachedApps!!) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.list_item, parent, false)
                val item = getItem(position)!!
                val holder = view.findViewById<View>(R.id.item_app_icon_count_holder)
                holder.layoutParams.height = iconHeight
                holder.layoutParams.width = iconHeight
                view.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(item.overlay)
                val label = view.findViewById<TextView>(R.id.item_app_label)
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                label.setTextColor(textColor)
                label.text = item.label
                return view
            }
        }
    }

    fun openDrawer() {
        drawer.visibility = View.VISIBLE
        drawerFling.goToLast()
    }

    fun closeDrawer() {
        drawerFling.goToFirst()
    }

    val isDrawerShown: Boolean get() = drawerOpen

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The drawer's fling asks for the finger's speed when it is let go.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // A touch that starts on the user image or in the drawer is not a home gesture.
            touching = false
            lockedTouch = false
            velocityTracker?.recycle()
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(ev)
        lastRawX = ev.rawX
        lastRawY = ev.rawY
        // While an item is dragged over the home pages and the dock, the drag layer takes the touches.
        if (dragController.isActive && draggedItem != null) {
            if (!dragTouchCancelled) {
                dragTouchCancelled = true
                super.dispatchTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL })
            }
            when (ev.action) {
                MotionEvent.ACTION_MOVE -> if (dragController.moveTo(ev.rawX, ev.rawY)) return true
                MotionEvent.ACTION_UP -> {
                    val target = dropTargetAt(ev.rawX, ev.rawY)
                    val item = draggedItem!!
                    if (target == null) {
                        dragController.drop(ev.rawX, ev.rawY)
                    } else {
                        dragController.endDrag()
                        onDropTarget(target, item)
                    }
                    return true
                }
                MotionEvent.ACTION_CANCEL -> dragController.endDrag()
            }
        }
        // While an app is dragged inside a folder, the folder's drag layer takes every touch.
        if (folderDragging) {
            folderView.dispatchTouch(ev)
            if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) folderView.endDrag()
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun getVelocity(): Float {
        val tracker = velocityTracker ?: return 0f
        tracker.computeCurrentVelocity(1000)
        return tracker.yVelocity
    }

    override fun isAtEdge(): Boolean = !drawerFling.isAnimating()

    override fun onTargetChanged(f: Float, f2: Float) {
        drawer.visibility = View.VISIBLE
    }

    override fun onPositionChanged(f: Float, f2: Float) {
        drawer.translationY = f
    }

    override fun onSettled(f: Float, f2: Float) {
        drawer.translationY = f
        drawerOpen = f == 0f
        if (!drawerOpen) {
            drawer.visibility = View.INVISIBLE
            drawerGrid.scrollTo(0, 0)
        }
    }

    override fun onBackPressed() {
        pagesPanel?.let { pagesPanel = null; return it.dismiss() }
        if (lastQuery != null) closeFolder() else if (drawerOpen) closeDrawer()
    }

    // --- folders ---

    /** A drawer folder (a folder table id) or a home folder (a page of drag_drop_table). */
    fun openFolder(id: String, isPage: Boolean) {
        if (!folderView.showFolder(id, true, isPage)) lastQuery = null
    }

    fun closeFolder() {
        folderView.animateFolderExit()
        lastQuery = null
    }

    fun setFolderName(name: String?) {
        lastQuery = name
    }

    /** A copy of the drawer's app, for a folder to place; null when it is not installed. */
    fun findOrCreateApp(packageName: String?, className: String?): FolderItem? {
        val app = getAppInfo(packageName ?: return null, className ?: return null) ?: return null
        return FolderItem().apply {
            id = app.id
            owner = app.owner
            label = app.label
            subtitle = app.subtitle
            icon = app.icon
            overlay = app.overlay
            badge = app.badge
            isLocked = app.isLocked
            rows = BadgeStore.getBadgeCount(app.id!!)
        }
    }

    fun setDragMode() {
        folderView.dragopFolder.visibility = View.VISIBLE
        folderDragging = true
    }

    fun clearDragMode() {
        folderView.dragopFolder.visibility = View.INVISIBLE
        folderDragging = false
    }

    /** A folder's icon shows its first apps: after a change among them it is drawn again. */
    fun openItemById(id: String) {
        if (isFolderInDrag(id)) refreshPage(id) else {
            FolderIconBuilder().removeFolderIcon(id)
            refreshFolder(id)
        }
    }

    /** Each app shown in a folder: a tap launches it, and its unread count shows on it. */
    fun bindAppView(item: FolderItem, view: View) {
        view.setOnClickListener {
            if (item.owner!!.startsWith(AppSettings.plusMarker)) {
                startSafely(Intent.parseUri(item.intent, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else if (item.owner == AppSettings.folderPackage) {
                openFolder(item.id!!, isFolderInDrag(item.id!!))
                return@setOnClickListener
            } else launch(ComponentName(item.id!!, item.owner!!))
            if (AppSettings.prefs.getBoolean("FOLDERCLOSEONLAUNCH", false)) closeFolder()
        }
        view.findViewById<TextView>(R.id.item_app_label).text =
            if (item.rows > 0) "${item.label} (${item.rows})" else item.label
    }

    /** The picked app is dragged from where the finger holds it. */
    fun beginAppDrag(item: FolderItem) {
        val view = item.iconView ?: return
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        folderView.startDrag(view, lastRawX, lastRawY, rect)
    }

    // --- the dock and the home pages ---

    private fun buildDock() {
        val dockHost = findViewById<DockHost>(R.id.dock_host)
        dockLayout = DockLayout(this)
        dockHost.addView(dockLayout, ViewGroup.LayoutParams.MATCH_PARENT, DockDimens.getDockHeight())
        dockHost.attachSwipeAction(drawerFling, true)
        dragController = DragController(this, pager, dockLayout)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                dragController.currentPage = position
            }
        })
        dockLayout.initialize(dragController, this)
    }

    private fun buildPages() {
        // The drag layer forgets the old pages' items, which it keeps by page index.
        pages.forEach { it.removeAllViews() }
        pages.clear()
        val cursor = DragDropStore.queryPages()
        while (cursor.moveToNext()) {
            val page = HomePageLayout(this, cursor.getInt(0), pages.size)
            page.setup(dragController, this)
            pages.add(page)
        }
        cursor.close()
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = pages.size
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
            override fun getItemPosition(obj: Any): Int = POSITION_NONE
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pages[position])
                return pages[position]
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        pager.offscreenPageLimit = pages.size.coerceAtLeast(1)
        pager.setPageTransformer(true, pageTransformer(AppSettings.prefs.getInt("PAGEANIM", 0)))
        pager.currentItem = AppSettings.prefs.getInt("MAINHOMEPAGE", 0)
    }

    /** PAGEANIM 0 slides the pages; 1 to 12 pick one of the transitions. */
    private fun pageTransformer(anim: Int): CustomViewPager.PageTransformer? = when (anim) {
        1 -> CubeTransformer()
        2 -> DepthTransformer()
        3 -> FadeTransformer()
        4 -> FlipTransformer()
        5 -> Rotate2DTransformer()
        6 -> RotateTransformer()
        7 -> RotateUpTransformer()
        8 -> ScaleAlphaTransformer()
        9 -> TabletTransformer()
        10 -> ZoomFadeTransformer()
        11 -> ZoomOutTransformer()
        12 -> ZoomTransformer()
        else -> null
    }

    private fun reloadPages() {
        val current = pager.currentItem
        buildPages()
        pager.currentItem = current.coerceAtMost(pages.size - 1)
        dockLayout.reload()
    }

    private fun loadUserImage() {
        val image = findViewById<UserImageView>(R.id.user_image)
        image.setListener(this)
        image.setOnTouchListener(TouchHighlightListener)
        val owner = if (AppSettings.prefs.getBoolean("OWNERIMG", false))
            OwnerImageLoader().loadRoundedImage(this, "ownerimg") else null
        if (owner != null) image.setImageDrawable(owner) else image.setImageResource(R.drawable.aug_launcher)
    }

    // --- launching ---

    /** An app of the drawer or of a folder. */
    override fun onAppClick(item: FolderItem, view: View, from: String) {
        if (item.owner == AppSettings.folderPackage) return openFolder(item.id!!, false)
        launch(ComponentName(item.id!!, item.owner!!))
    }

    /** An item of a home page or of the dock. */
    override fun onItemClicked(itemInfo: ItemInfo) {
        val className = itemInfo.className ?: return
        when {
            className == AppSettings.folderPackage -> openFolder(itemInfo.packageName!!, isFolderInDrag(itemInfo.packageName!!))
            className.startsWith(AppSettings.doublePlus) ->
                LauncherAppsHelper(this).startShortcut(itemInfo.packageName!!, itemInfo.intentUri!!)
            className.startsWith(AppSettings.plusMarker) ->
                startSafely(Intent.parseUri(itemInfo.intentUri, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> launch(ComponentName(itemInfo.packageName!!, className))
        }
    }

    private fun launch(component: ComponentName) {
        startSafely(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
    }

    private fun startSafely(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /** A long press in the drawer drags the app (or folder) onto a home page. */
    override fun onAppLongClick(appDetail: FolderItem, view: View, tag: String): Boolean {
        closeDrawerAtOnce()
        val item = ItemInfo()
        item.spanX = 1
        item.spanY = 1
        item.packageName = appDetail.id
        item.className = appDetail.owner
        item.label = if (appDetail.owner == AppSettings.folderPackage) appDetail.label else AppSettings.bracketBang
        item.iconDrawable = appDetail.overlay
        startDrag(item)
        return true
    }

    private fun closeDrawerAtOnce() {
        drawerFling.setSteps(floatArrayOf(closedY, 0f))
        onSettled(closedY, 1f)
    }

    private fun startDrag(item: ItemInfo) {
        dragController.setOriginalItem(item)
        if (dragController.isActive) {
            draggedItem = item
            dragTouchCancelled = false
            pager.isPagingEnabled = false
            dropBar.visibility = View.VISIBLE
        }
    }

    private fun dropTargetAt(x: Float, y: Float): View? {
        if (dropBar.visibility != View.VISIBLE) return null
        val rect = Rect()
        for (i in 0 until dropBar.childCount) {
            val target = dropBar.getChildAt(i)
            if (target.getGlobalVisibleRect(rect) && rect.contains(x.toInt(), y.toInt())) return target
        }
        return null
    }

    /** Remove takes the item off home; the others act on its app. */
    private fun onDropTarget(target: View, item: ItemInfo) {
        val packageName = item.packageName ?: return
        when (target.id) {
            R.id.drop_remove -> if (item.id != 0) deleteFromHome(item)
            R.id.drop_uninstall -> startSafely(Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")))
            R.id.drop_info -> startSafely(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            R.id.drop_hide -> {
                AppSettings.appsToHide = listOfNotNull(getAppInfo(packageName, item.className ?: ""))
                startActivity(Intent(this, Hidden::class.java).putExtra("TOHIDE", true))
            }
        }
    }

    private fun deleteFromHome(item: ItemInfo) {
        val layout = item.view?.parent
        val isWidget = item.className.orEmpty().startsWith(AppSettings.bangMarker)
        when (layout) {
            is HomePageLayout -> if (isWidget) layout.deleteWidgetItem(item) else layout.deleteItem(item)
            is DockLayout -> if (isWidget) layout.deleteWidget(item) else layout.deleteItem(item)
            else -> DragDropStore.deleteItem(item)
        }
    }

    private fun removeViewOf(item: ItemInfo) {
        when (val layout = item.view?.parent) {
            is HomePageLayout -> layout.removeItem(item)
            is DockLayout -> layout.removeItem(item)
        }
    }

    private fun pageWithId(pageId: Int): HomePageLayout? = pages.firstOrNull { it.tag == pageId }

    // --- HomeCallbacks ---

    override fun setDragEnabled(enabled: Boolean) {
        dockLayout.reload()
    }

    override fun addAppShortcut(id: String, label: String, icon: Drawable, owner: String, persist: Boolean) {}

    override fun onCancel() {}

    override fun onClearAll() {
        reloadDrawer()
    }

    override fun onIntentReceived(intent: Intent) {}

    override fun onFinish() {}

    override fun onPermissionsResult(permissions: Array<String>) {}

    override fun onIconLoaded(position: Int, iconBytes: ByteArray, id: String, persist: Boolean) {}

    override fun onHide() {}

    override fun onLoad() {
        reloadPages()
    }

    /** An item that a shortcut request stored on a page: it shows there now. */
    override fun onDragStart(item: ItemInfo) {
        pageWithId(item.pageId)?.placeItem(item) ?: reloadPages()
    }

    /** The page manager closed; enabled: its pages were changed. */
    override fun setEditMode(enabled: Boolean) {
        if (enabled) reloadPages()
    }

    override fun setSearchMode(enabled: Boolean) {}

    override fun onShow() {}

    override fun setVisible(visible: Boolean) {
        reloadPages()
    }

    override fun onUpdate() {
        (drawerGrid.apps.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
    }

    public override fun onResume() {
        super.onResume()
        // While the home layout is locked nothing can be dragged from the drawer.
        drawerGrid.apps.onItemLongClickListener = if (AppSettings.prefs.getBoolean("HOMELOCKED", false))
            ConsumeLongClickListener else ItemLongClickListener(this)
    }

    public override fun onPause() {
        super.onPause()
    }

    /** HOME pressed again closes the drawer; storage coming and going reloads the apps. */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_MAIN == intent.action) {
            if (drawerOpen) closeDrawer() else pager.currentItem = AppSettings.prefs.getInt("MAINHOMEPAGE", 0)
        } else {
            loadApps()
            reloadDrawer()
        }
    }

    override fun onDestroy() {
        if (home === this) home = null
        super.onDestroy()
    }

    // --- gestures ---

    override fun hasPendingAction(): Boolean = !drawerOpen

    /** A double tap on home. */
    override fun performAction(swipeId: String) {
        if (!touching && !lockedTouch) runSwipe(SwipeGestures.getDoubleTap())
    }

    /** A long press on home, or on the user image. */
    override fun onActionSelected(swipeId: String) {
        if (dragController.isActive) return
        if (swipeId == SwipeGestures.getChangeUser()) runSwipe(SwipeGestures.getChangeUser())
        else if (!touching && !lockedTouch) runSwipe("longclick")
    }

    override fun onActionWithEvent(swipeId: String, e: MotionEvent) {}

    /** A swipe on home (its direction), or on the user image. */
    override fun onPairAction(swipeIdUp: String, swipeIdDown: String) {
        if (dragController.isActive) return
        when {
            swipeIdDown == SwipeGestures.getSwipeUpForApps() -> openDrawer()
            swipeIdUp == SwipeGestures.getChangeUser() -> runSwipe(SwipeGestures.getChangeUser())
            !touching && !lockedTouch -> runSwipe(swipeIdDown)
        }
    }

    /** Runs what is stored for a swipe type: an app, a shortcut or an action of the launcher. */
    fun runSwipe(type: String) {
        val cursor = DatabaseManager.swipeDb.rawQuery("SELECT pname,cname FROM swipe WHERE type=?", arrayOf(type))
        if (!cursor.moveToFirst()) return cursor.close()
        val packageName = cursor.getString(0)
        val className = cursor.getString(1)
        cursor.close()
        when {
            className.startsWith(AppSettings.getShellPrefixDouble()) ->
                LauncherAppsHelper(this).startShortcut(packageName, className.substring(AppSettings.getShellPrefixDouble().length))
            className.startsWith(AppSettings.getShellPrefix()) -> startSafely(
                Intent.parseUri(className.substring(AppSettings.getShellPrefix().length), 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            packageName == "g.app.gl.al" -> runAction(className)
            else -> launch(ComponentName(packageName, className))
        }
    }

    private fun runAction(action: String) {
        when (action) {
            AllApps -> openDrawer()
            "g.app.gl.al.OPTIONS" -> showHomeMenu()
            "g.app.gl.al.SWIPEPAGETOLEFT" -> if (pager.currentItem > 0) pager.currentItem = pager.currentItem - 1
            "g.app.gl.al.SWIPEPAGETORIGHT" -> if (pager.currentItem < pages.size - 1) pager.currentItem = pager.currentItem + 1
        }
    }

    /** The home menu (the OPTIONS action): widgets, wallpaper, the page manager and settings. */
    fun showHomeMenu() {
        val menu = PopupMenu(this, pager, Gravity.CENTER)
        menu.inflate(R.menu.home_menu)
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.home_menu_wallpaper -> startActivity(Intent(this, WallpaperSet::class.java))
                R.id.home_menu_pages -> showPagesPanel()
                R.id.home_menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            }
            true
        }
        menu.show()
    }

    /** The page manager over the home screen: a picture of each page, the main page marked. */
    private fun showPagesPanel() {
        val items = ArrayList<HomeScreenItem>()
        for ((index, page) in pages.withIndex()) {
            val item = HomeScreenItem()
            item.pageId = page.tag as Int
            item.position = index
            item.isEmpty = index == AppSettings.prefs.getInt("MAINHOMEPAGE", 0)
            if (page.width > 0 && page.height > 0) {
                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                page.draw(Canvas(bitmap))
                item.setBitmap(bitmap)
            }
            items.add(item)
        }
        pagesPanel = HomeScreenPanel(this, homeHolder, findViewById(R.id.panel_host), items,
            AnimationUtils.loadAnimation(this, android.R.anim.fade_in), AnimationUtils.loadAnimation(this, android.R.anim.fade_out))
    }

    // --- the drag layer ---

    override fun onItemAdded(itemInfo: ItemInfo) {}

    /** isDock: where it landed; placed false: back where it was; moved: it changed layout. */
    override fun onItemDropped(itemInfo: ItemInfo, firstFlag: Boolean, secondFlag: Boolean, thirdFlag: Boolean) {
        draggedItem = null
        pager.isPagingEnabled = true
        dropBar.visibility = View.INVISIBLE
        if (!secondFlag || !thirdFlag) {
            folderSource = null
            return
        }
        removeViewOf(itemInfo)
        if (firstFlag) dockLayout.addItemByType(itemInfo) else pageWithId(itemInfo.pageId)?.placeItem(itemInfo)
        leaveSourceFolder()
    }

    override fun onItemMoved(flag: Boolean, itemInfo: ItemInfo, secondFlag: Boolean, position: Int) {
        if (flag) dockLayout.moveItemToCell(itemInfo, secondFlag, true)
        else pages.getOrNull(position)?.moveItem(itemInfo, secondFlag, true)
    }

    /** Into a folder (position -1), or a swap of a dock item with the dragged page item. */
    override fun onItemSwapped(itemInfo: ItemInfo, other: ItemInfo, position: Int) {
        draggedItem = null
        pager.isPagingEnabled = true
        dropBar.visibility = View.INVISIBLE
        removeViewOf(itemInfo)
        if (position == -1) {
            val layout = other.view?.parent
            if (layout is DockLayout) layout.reAddItem(other)
            else if (layout is HomePageLayout) layout.reinsertItem(other)
            else pageWithId(other.pageId)?.placeItem(other)
            leaveSourceFolder()
            return
        }
        dockLayout.removeItem(other)
        pages.getOrNull(position)?.placeItem(other)
        dockLayout.addItemByType(itemInfo)
    }

    /** A long press on a home or dock item starts its drag (the layout has set it). */
    override fun onViewVisibility(view: View, visible: Boolean) {
        if (!dragController.isActive) return
        draggedItem = view.tag as ItemInfo
        dragTouchCancelled = false
        pager.isPagingEnabled = false
        dropBar.visibility = View.VISIBLE
    }

    override fun isPageValid(page: Int): Boolean = page >= 0 && page < pages.size

    /** Turns to the page beside page and returns its index, or -1 at the last page. */
    override fun findPageIndex(page: Int, flag: Boolean): Int {
        val next = if (flag) page + 1 else page - 1
        if (!isPageValid(next)) return -1
        pager.currentItem = next
        return next
    }

    /** The app dragged out of a folder onto home leaves that folder. */
    private fun leaveSourceFolder() {
        val app = folderSource ?: return
        folderSource = null
        if (isFolderInDrag(app.cellRow.toString())) refreshPage(app.cellRow.toString())
        else {
            DatabaseManager.folderDb.delete("folderapps", "id=? AND pname=? AND cname=?",
                arrayOf(app.cellRow.toString(), app.id, app.owner))
            openItemById(app.cellRow.toString())
        }
    }

    /** The finger left the open folder with an app: the drag goes on over the home pages. */
    fun restoreDragState(controller: app.drag.grid.DragController) {
        val app = controller.itemInfo ?: return
        clearDragMode()
        closeFolder()
        closeDrawerAtOnce()
        val item = ItemInfo()
        item.spanX = 1
        item.spanY = 1
        // A home folder's app keeps its row (its id is in position); a drawer folder's is added.
        if (isFolderInDrag(app.cellRow.toString())) item.id = app.position
        item.packageName = app.id
        item.className = app.owner
        item.label = app.label
        item.iconBytes = app.iconBytes
        item.intentUri = app.intent
        item.iconDrawable = app.overlay
        folderSource = app
        startDrag(item)
    }
}
