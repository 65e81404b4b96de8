/*
 * Hosts the launcher's home. At creation it opens the databases, loads settings and the app list,
 * then builds the drawer, dock, pages, user image and gesture overlay in an order each step relies
 * on. A companion keeps the live instance so other screens and worker threads can ask it to reload
 * pages, folders or the gesture list. Every touch first passes through dispatchTouchEvent, which
 * feeds the drawer's velocity tracker and hands item drags to the DragController or the folder's
 * drag layer before normal dispatch. Swipes, taps and drawn gestures resolve to swipe-database
 * rows or gesture-library entries and end in runEntry, which launches an app, starts a shortcut or
 * runs a launcher action.
 */
package g.app.gl.home

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.gesture.GestureOverlayView
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.animation.AnimationUtils
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.ArrayAdapter
import android.graphics.Rect
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.gesture.GestureActionSink
import app.keypad.PinLockLayout
import app.keypad.LockCallback
import app.keypad.PatternLockLayout
import app.gl.al.folder.FolderDb
import app.gl.al.folder.FolderView
import app.gl.al.homescreen.HomeScreenItem
import app.gl.al.homescreen.HomeScreenPanel
import app.gl.al.cache.AppCacheManager
import app.gl.al.fling.StepFlingController
import app.gl.al.fling.StepScrollCallback
import app.gl.database.AppListLoader
import app.gl.database.DataDirectory
import app.gl.database.InstallerInfo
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
import g.app.gl.al.resize.WidgetResizer
import g.app.gl.al.shortcut.AddToHomeShortcutListener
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
import g.app.gl.home.QuickActionHandler.Companion.BLUETOOTH_PERMISSION_REQUEST
import g.app.gl.home.QuickActionHandler.Companion.CALL_PERMISSION_REQUEST
import g.app.gl.home.QuickActionHandler.Companion.CAMERA_PERMISSION_REQUEST
import g.app.gl.home.QuickActionHandler.Companion.CONTACTS_PERMISSION_REQUEST
import g.app.gl.home.QuickActionHandler.Companion.WIFI_PERMISSION_REQUEST
import g.app.gl.locker.Passwordservice
import java.io.File
import kotlin.math.ceil
import kotlin.math.hypot

/**
 * The home screen, started as the HOME app: home pages, the dock, the user image and the app
 * drawer. It prepares the databases and settings that every other screen reads.
 */
class HomeActivity : AppCompatActivity(), HomeCallbacks, GestureActionSink, StepScrollCallback,
    DragListener, ItemClickListener.Callback, ItemLongClickListener.LongClickCallback, WidgetPreview.WidgetPickListener,
    WidgetPickerDialog.OnWidgetPickedListener, QuickActionHandler.ActionCallback {

    companion object {
        /** The home screen while it exists; the static members that act on home read it. */
        private var home: HomeActivity? = null
        /**
         * Filled by loadHiddenApps: the first list holds packages alone, and the second holds
         * "package/class" strings that the lookups below match exactly or by suffix.
         */
        private var hiddenPackages: MutableList<String> = ArrayList()
        private var hiddenComponents: MutableList<String> = ArrayList()
        /**
         * The action name that runAction maps to opening the drawer.
         */
        const val AllApps = "g.app.gl.al.HomeActivity.AllApps"

        /** Rounds up, as HomeSetup does, so small sizes never shrink to nothing. */
        fun dpToPx(dp: Int): Int = ceil(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics)
        ).toInt()

        /**
         * Looks the platform's navigation_bar_height dimen up by name. getIdentifier returns 0
         * when no such resource exists, and the height is then 0.
         */
        val defaultNavHeight: Int
            get() {
                val res = Resources.getSystem()
                val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
                return if (id > 0) res.getDimensionPixelSize(id) else 0
            }

        /** The navigation bar the home screen draws under; 0 unless the bar is in the display. */
        val navHeight: Int get() = AppSettings.prefs.getInt("NAVHEIGHT", 0)

        /**
         * With nothing stored, 24 dp is rounded up to pixels: for example, 63 at density 2.625.
         */
        val statusHeight: Int get() = AppSettings.prefs.getInt("STATUSHEIGHT", dpToPx(24))

        /** Content starts below the status bar. */
        val topInset: Int get() = statusHeight

        val isNavInDisplay: Boolean get() = AppSettings.prefs.getBoolean("ISNAVINDISP", false)

        /**
         * The full display size in pixels. It sets the drawer's closed position, the folder view's
         * height and the gesture list's cell width.
         */
        fun getScreenSize(): Point {
            val metrics = AppSettings.getLauncherRepo().context.resources.displayMetrics
            return Point(metrics.widthPixels, metrics.heightPixels)
        }

        /** True when the system draws a navigation bar that the home screen can draw under. */
        fun isFullScreen(): Boolean = defaultNavHeight > 0

        /** The top margin of the lock screen's header: below the status bar. */
        fun lockHeaderTop(): Int = statusHeight

        /** Reads the hidden apps of HideDB again; AppListLoader calls it before each load. */
        fun loadHiddenApps() {
            // Fresh lists replace the old ones instead of being cleared, so a list handed to
            // setExcludedPackages earlier keeps its contents.
            hiddenPackages = ArrayList()
            hiddenComponents = ArrayList()
            val cursor = DatabaseManager.hideDb.rawQuery("SELECT name,cla FROM hide", null)
            while (cursor.moveToNext()) {
                hiddenPackages.add(cursor.getString(0))
                // A row (p, c) adds "p" to the package list and "p/c" to the component list, so a
                // package with two hidden activities appears twice in the first list.
                hiddenComponents.add(cursor.getString(0) + "/" + cursor.getString(1))
            }
            cursor.close()
            AppSettings.setExcludedPackages(hiddenPackages)
        }

        /** A hidden app leaves the drawer for the hidden list. */
        fun isDefaultFor(packageName: String, className: String): Boolean =
            isHiddenComponent(packageName, className)

        /**
         * True when any activity of the package is hidden, since every hidden row adds its
         * package.
         */
        fun isInHiddenList(packageName: String): Boolean = hiddenPackages.contains(packageName)

        /**
         * Suffix match on "/class": true for that class name under any package.
         */
        fun isHiddenActivity(className: String): Boolean = hiddenComponents.any { it.endsWith("/$className") }

        fun isHiddenComponent(packageName: String, className: String): Boolean =
            hiddenComponents.contains("$packageName/$className")

        /** Folder ids stand for installed items: they are numbers, where packages are not. */
        fun isFolderId(packageName: String): Boolean = packageName.toIntOrNull() != null

        /** Home-screen folders have the negative ids of drag_drop_folder_table. */
        fun isFolderInDrag(id: String): Boolean = (id.toIntOrNull() ?: 0) < 0

        /**
         * Looks up the drawer's map keyed "package/class"; null when the map is not loaded or the
         * app is not in it.
         */
        fun getAppInfo(packageName: String, className: String): FolderItem? =
            AppSettings.getAppsByPackage()?.get("$packageName/$className")

        /** A drawer folder that was deleted leaves the home pages and the dock too. */
        fun removeFromHome(context: Context, folderId: String) {
            // Deletes the home and dock rows whose package is the folder id, then rebuilds the
            // pages when a home exists.
            DragDropStore.deleteItemsByPackage(folderId)
            home?.reloadPages()
        }

        /** Restore calls these two from its worker thread: the views reload on the main thread. */
        fun refreshFolder(folderId: String) {
            // Drops that folder's cached icon so FolderSync draws it again.
            AppSettings.getFolderIcons()?.removeAll { it.packageName == folderId }
            // runOnUiThread runs at once on the main thread and posts otherwise; FolderSync runs
            // before the drawer adapter is rebuilt, so the drawer shows the new icon.
            home?.let { it.runOnUiThread { FolderSync(it); it.reloadDrawer() } }
        }

        fun refreshPage(pageId: String) {
            // Drops the home folder page's cached icon before the pages are rebuilt from the
            // store.
            PageIconCache().removeFromCache(pageId)
            home?.let { it.runOnUiThread { it.reloadPages() } }
        }

        /** An item placed while the home screen was not built shows at its next load. */
        fun onItemAdded(item: ItemInfo) {
            // The instance's override acts only on widget items (bangMarker class names): it frees
            // the old widget id and binds the provider again. Without a live home nothing happens.
            home?.onItemAdded(item)
        }

        /** The gesture list's settings show the list on home too. */
        fun openGestureList() {
            // The instance rebuilds the list from the library file; with no home, nothing happens.
            home?.showGestureList()
        }

        /** Copies the gesture library from external storage, where a backup left it, if any. */
        fun restoreGesturesIfMounted() {
            val context = AppSettings.getLauncherRepo().context
            val source = File(context.getExternalFilesDir(null), "geshome")
            val target = File(context.filesDir, "geshome")
            // Copies only when the internal file is missing, so an existing library is never
            // overwritten; ADDED_GESTURES is set even when nothing was copied.
            if (source.exists() && !target.exists()) source.copyTo(target)
            AppSettings.prefs.edit().putBoolean("ADDED_GESTURES", true).apply()
        }

        /** A widget that scrolls keeps its own vertical swipes. */
        fun onScrollableChildFound() {
            home?.widgetScrolling = true
        }

        /** A touch on home puts the bars back as Look and feel sets them (the system shows a hidden status bar on a touch). */
        fun setNavBarTransparent(transparent: Boolean) {
            home?.applySystemBars()
        }

        fun setStatusBarVisible(visible: Boolean) {
            home?.applySystemBars()
        }

        fun setTouching(touching: Boolean) {
            // Cleared again on every ACTION_DOWN in dispatchTouchEvent, so the flag covers a
            // single touch sequence.
            home?.touching = touching
        }

        fun setDrawerGridTouch(touched: Boolean) {
            // Like touching, it is reset on each ACTION_DOWN and makes the home tap and swipe
            // handlers ignore the touch.
            home?.drawerGridTouch = touched
        }
    }

    private lateinit var homeHolder: MainHomeHolder
    private lateinit var pager: CustomViewPager
    private lateinit var dockLayout: DockLayout
    private lateinit var drawer: MainAppDrawerHolder
    private lateinit var drawerGrid: DrawerGrid
    private lateinit var drawerFling: StepFlingController
    private lateinit var dragController: DragController
    /**
     * Built in buildPages in the store's row order. The list index is the pager position, and
     * pageWithId and the page manager read each page's tag as its page id.
     */
    private val pages = ArrayList<HomePageLayout>()
    /**
     * Obtained on each ACTION_DOWN and recycled on the next, so it holds the movements of the
     * current touch only.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Set in onSettled: true only when the drawer rests at translation 0.
     */
    private var drawerOpen = false
    /**
     * The drawer's off-screen position, one screen height down, which is also the first fling
     * step.
     */
    private var closedY = 0f
    private var widgetScrolling = false
    private var touching = false
    private var drawerGridTouch = false
    private lateinit var root: RelativeLayout
    private lateinit var folderView: FolderView
    /**
     * While true, dispatchTouchEvent sends every event to the folder view and returns without
     * normal dispatch.
     */
    private var folderDragging = false
    /**
     * lastRaw* hold the latest event's screen coordinates, and lastDown* hold the last
     * ACTION_DOWN's. They are used for the drag start, the touch slop test and itemAt.
     */
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var lastDownX = 0f
    private var lastDownY = 0f
    private lateinit var dropBar: ViewGroup
    /**
     * Set by showDragTargets; non-null only while a home drag is shown with its drop bar.
     */
    private var draggedItem: ItemInfo? = null
    /**
     * Makes the views below receive exactly one ACTION_CANCEL per drag.
     */
    private var dragTouchCancelled = false
    /**
     * The folder app that a drag out of a folder came from. It is cleared once the drop decides
     * whether the app leaves that folder.
     */
    private var folderSource: FolderItem? = null
    /** The icon pack settings the apps were last loaded with. */
    private var iconPackState = ""
    /**
     * Non-null while the page manager is shown; back dismisses it.
     */
    private var pagesPanel: HomeScreenPanel? = null
    /** The drawer's apps selected for its bar (dragop), and the one held down: moved, it drags to home. */
    private val selectedApps = ArrayList<FolderItem>()
    private var pressedApp: FolderItem? = null

    /** The title of the folder shown, or of the one being opened. */
    var folderTitle: CharSequence? = null
        private set
    val isNavInDisplay: Boolean get() = Companion.isNavInDisplay

    /** The colour of the strip that a folder draws behind the navigation bar: its background. */
    val folderBackgroundColor: Int get() = AppSettings.prefs.getInt("FOLDERBACKCLR", Color.WHITE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any setup, so static callers already reach this instance. onDestroy
        // clears it only if it still points here.
        home = this
        // Databases and prefs must be ready before HomeSetup, loadApps and the view builders read
        // them.
        DatabaseManager.openAll(this)
        AppSettings.initPrefs(this)
        AppSettings.setLauncherRepo(LauncherRepo(this))
        AppSettings.setHomeScreen(this)
        AppSettings.setItemClickCallback(this)
        AppSettings.setLongClickCallback(this)
        AppSettings.setDrawerOpen(false)
        // Created only when no list exists yet; a list from an earlier instance in the same
        // process is kept.
        if (AppSettings.getFolderIcons() == null) AppSettings.setFolderIcons(ArrayList())
        val size = getScreenSize()
        HomeSetup(this, size.x, size.y)
        AppCache.initLatches()
        AppCacheManager.releaseStartupLatch()
        // Runs before the views are built, because the drawer adapter in reloadDrawer requires
        // AppSettings.cachedApps to be set.
        loadApps()
        ReceiverRegistrar.INSTANCE.registerAll(application)
        // The app locker covers locked apps from the phone's start; it stops itself when off or for the owner.
        startService(Intent(this, Passwordservice::class.java))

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
        // The folder's column count comes from FOLDERCLNNO (3 by default), and its height is the
        // screen height in pixels.
        folderView = FolderView(this, findViewById(R.id.folder_layer), findViewById(R.id.folder_drag_layer), AppSettings.prefs.getInt("FOLDERCLNNO", 3), size.y)
        folderView.setUp()
        // Order matters here. The drawer creates drawerFling, which buildDock attaches to the
        // dock. buildDock then creates dragController, which every page registers with in
        // buildPages.
        buildDrawer(size.y)
        buildDock()
        buildPages()
        loadUserImage()
        buildHomeGestures()
        // Applied after every view exists, since it sets their visibility and backgrounds.
        applyScreenPrefs()
        // Opens the first-run helper over home at every creation until STARTHELPERCOMPLETED is
        // stored.
        if (!AppSettings.prefs.getBoolean("STARTHELPERCOMPLETED", false)) startActivity(Intent(this, StartHelper::class.java))
    }

    private fun loadApps() {
        AppListLoader(this)
        FolderSync(this)
        // Snapshot of the icon pack settings the apps were just loaded with, so onRestart can tell
        // whether a reload is needed.
        iconPackState = iconPackPrefs()
    }

    /**
     * Four settings joined into one string, for example "true p 1 false"; changing any one of them
     * changes the string.
     */
    private fun iconPackPrefs(): String = AppSettings.prefs.run {
        "${getBoolean("ICONPACK", false)} ${getString("ICONPACKPACKAGE", "")} ${getInt("ICONPACKICONFACTOR", 1)} ${getBoolean("SHOULDSHOWDYNAMICICON", false)}"
    }

    /** Edited icons and labels, or another icon pack: the drawer and home are loaded again. */
    private fun reloadApps() {
        loadApps()
        reloadDrawer()
        reloadPages()
    }

    private fun buildDrawer(screenHeight: Int) {
        // The drawer starts a full screen height below its resting place, out of view.
        closedY = screenHeight.toFloat()
        drawerFling = StepFlingController()
        // Two fling steps: index 0 is closed (screen height) and the last is open (0). goToFirst
        // and goToLast move between them.
        drawerFling.setSteps(floatArrayOf(closedY, 0f))
        drawerFling.setCallback(this)
        drawer.setSwipeActionForDrawer(drawerFling)
        drawer.loadPreferences()
        drawer.translationY = closedY
        val dim = ColorDrawable(Color.BLACK)
        // BACKALPHAWALL (50 by default) is the alpha, out of 255, of the black dim drawn behind
        // the grid.
        dim.alpha = AppSettings.prefs.getInt("BACKALPHAWALL", 50)
        drawer.background = dim
        drawerGrid.setBackgroundColor(AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE))
        drawerGrid.apps.id = R.id.mainGridView
        drawerGrid.apps.setOnTouchListener(TouchStartListener)
        drawerGrid.apps.onItemClickListener = ItemClickListener(AppSettings.drawerLabel)
        drawerGrid.apps.onItemLongClickListener = ItemLongClickListener(this)
        findViewById<View>(R.id.drawer_menu).setOnClickListener { showHomeMenu() }
        // Builds the adapter once the grid's listeners are in place.
        reloadDrawer()
    }

    /** The status and navigation bars of the home window, as Look and feel sets them. */
    private fun applySystemBars() {
        val prefs = AppSettings.prefs
        // Transparent unless the ISINVIS option is off, in which case the stored colour shows; the
        // same rule holds for the navigation bar below.
        window.statusBarColor = if (prefs.getBoolean("ISINVISSTATUS", true)) Color.TRANSPARENT else prefs.getInt("STATUSBARCLR", Color.BLACK)
        window.navigationBarColor = if (prefs.getBoolean("ISINVISNAV", true)) Color.TRANSPARENT else prefs.getInt("NAVBARCLR", Color.BLACK)
        // Content always lays out behind both bars; the options only add flags to this base.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        // SHOWSTATUS off hides the status bar itself, not just its colour.
        if (!prefs.getBoolean("SHOWSTATUS", true)) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Dark icons, for a light bar.
        if (prefs.getBoolean("BLACKSYSTEMDECORSTATUS", false)) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (prefs.getBoolean("BLACKSYSTEMDECORNAV", false)) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        window.decorView.systemUiVisibility = flags
    }

    /** The bars, the dock, the page indicator and the drawer's scroll bar, menu bar and card, as their settings are. */
    private fun applyScreenPrefs() {
        val prefs = AppSettings.prefs
        applySystemBars()
        findViewById<View>(R.id.dock_host).visibility = if (prefs.getBoolean("DOCK", true)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.page_indicator).visibility = if (prefs.getBoolean("HOMEPAGEINDICATOR", true)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.drawer_menu).visibility = if (prefs.getBoolean("SHOWMENUBAR", true)) View.VISIBLE else View.GONE
        drawerGrid.fastScroll = prefs.getBoolean("FASTSCROLLVERTICAL", true)
        drawerGrid.apps.background = ThemeHelper.cardBackground(this)
    }

    private fun reloadDrawer() {
        val grid = drawerGrid.apps
        // COLUMNNO is read again on each call, so a column change applies without recreating the
        // activity.
        grid.numColumns = AppSettings.prefs.getInt("COLUMNNO", 4)
        val iconHeight = AppSettings.prefs.getInt("IMGHEIGHT", 50)
        val textSize = AppSettings.prefs.getInt("TXTSIZE", 10)
        val textColor = AppSettings.prefs.getInt("TXTCLR", Color.BLACK)
        // Every call makes a new adapter over the live cachedApps list. Changes that touch only
        // the selection or the counts call notifyDataSetChanged instead.
        grid.adapter = object : ArrayAdapter<FolderItem>(this, R.layout.list_item, AppSettings.cachedApps!!) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Rows are recycled, so every property is set on each bind.
                val view = convertView ?: layoutInflater.inflate(R.layout.list_item, parent, false)
                val item = getItem(position)!!
                // The resource 0 removes the selection background that a recycled row may still
                // carry.
                view.setBackgroundResource(if (item in selectedApps) R.drawable.selecteditem else 0)
                val holder = view.findViewById<View>(R.id.item_app_icon_count_holder)
                // IMGHEIGHT is applied directly, in pixels, as both the icon holder's width and
                // its height.
                holder.layoutParams.height = iconHeight
                holder.layoutParams.width = iconHeight
                view.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(item.overlay)
                val label = view.findViewById<TextView>(R.id.item_app_label)
                // TXTSIZE is taken as a pixel size, not sp.
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                label.setTextColor(textColor)
                // rows carries the unread count: for example, label Mail with rows 3 shows "Mail
                // (3)", and 0 shows the label alone.
                label.text = if (item.rows > 0) "${item.label} (${item.rows})" else item.label
                return view
            }
        }
    }

    fun openDrawer() {
        // Made visible before the animation, because onSettled hides the drawer whenever it
        // settles closed.
        drawer.visibility = View.VISIBLE
        drawerFling.goToLast()
    }

    fun closeDrawer() {
        drawerFling.goToFirst()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The drawer's fling asks for the finger's speed when it is let go.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // A touch that starts on the user image or in the drawer is not a home gesture.
            touching = false
            drawerGridTouch = false
            lastDownX = ev.rawX
            lastDownY = ev.rawY
            // The previous tracker is recycled so each touch starts a fresh velocity history.
            velocityTracker?.recycle()
            velocityTracker = VelocityTracker.obtain()
        }
        // Every event of the touch is added, including the final up that getVelocity reads
        // afterwards.
        velocityTracker?.addMovement(ev)
        lastRawX = ev.rawX
        lastRawY = ev.rawY
        // A drawer app held down and then moved is dragged to home.
        val pressed = pressedApp
        // Any event other than a move (down, up or cancel) ends the hold-to-drag state.
        if (ev.action != MotionEvent.ACTION_MOVE) pressedApp = null
        else if (pressed != null && hypot(ev.rawX - lastDownX, ev.rawY - lastDownY) > ViewConfiguration.get(this).scaledTouchSlop)
            // For example, with a slop of 24 px, a move 20 px right and 15 px down is 25 px from
            // the down point, so the drag starts.
            dragToHome(pressed)
        // While an item is dragged over the home pages and the dock, the drag layer takes the touches.
        if (dragController.isActive && draggedItem != null) {
            // A copy of the event is sent once as ACTION_CANCEL, so the views that took the down
            // stop their own handling while the drag layer takes over.
            if (!dragTouchCancelled) {
                dragTouchCancelled = true
                super.dispatchTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL })
            }
            when (ev.action) {
                // When moveTo returns false, the move falls through to the folder check and normal
                // dispatch.
                MotionEvent.ACTION_MOVE -> if (dragController.moveTo(ev.rawX, ev.rawY)) return true
                MotionEvent.ACTION_UP -> {
                    // A release over one of the drop bar's targets ends the drag and acts on the
                    // item; anywhere else the controller drops it in place.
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
                // A cancel ends the drag and then still falls through to normal dispatch.
                MotionEvent.ACTION_CANCEL -> dragController.endDrag()
            }
        }
        // While an app is dragged inside a folder, the folder's drag layer takes every touch.
        if (folderDragging) {
            folderView.dispatchTouch(ev)
            // The folder's drag ends with the touch, but folderDragging stays set until
            // clearDragMode.
            if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) folderView.endDrag()
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun getVelocity(): Float {
        val tracker = velocityTracker ?: return 0f
        // In pixels per second (units of 1000 ms), positive downwards; 0 when no touch has been
        // tracked yet.
        tracker.computeCurrentVelocity(1000)
        return tracker.yVelocity
    }

    /**
     * Reports true whenever drawerFling is not animating, so a new drag cannot take over an
     * animation in progress.
     */
    override fun isAtEdge(): Boolean = !drawerFling.isAnimating()

    override fun onTargetChanged(target: Float, fraction: Float) {
        // Any change of target shows the drawer first, so an opening animation is visible.
        drawer.visibility = View.VISIBLE
    }

    override fun onPositionChanged(position: Float, fraction: Float) {
        drawer.translationY = position
    }

    override fun onSettled(position: Float, fraction: Float) {
        drawer.translationY = position
        // Open only at exactly 0, the last step.
        drawerOpen = position == 0f
        if (!drawerOpen) {
            // A closed drawer drops its selection and hides; with REMEMBERPOSDRAWER off, the grid
            // also scrolls back to the top.
            clearSelection()
            drawer.visibility = View.INVISIBLE
            if (!AppSettings.prefs.getBoolean("REMEMBERPOSDRAWER", true)) drawerGrid.scrollTo(0, 0)
        }
    }

    override fun onBackPressed() {
        val panel = pagesPanel
        // Back closes only the topmost layer, in this order: resize frame, gesture list, widget
        // preview, page manager, folder, drawer selection, drawer. With none open nothing happens,
        // and super is never called, so back does not finish home.
        when {
            resizeFrame != null -> endResize()
            gestureList != null -> closeGestureList()
            // The preview pops one view per back press and is forgotten only when removeTopView
            // reports true.
            widgetPreview != null -> if (widgetPreview!!.removeTopView()) widgetPreview = null
            panel != null -> {
                pagesPanel = null
                panel.dismiss()
            }
            folderTitle != null -> closeFolder()
            selectedApps.isNotEmpty() -> clearSelection()
            drawerOpen -> closeDrawer()
        }
    }

    /** A drawer folder (a folder table id) or a home folder (a page of drag_drop_table). */
    fun openFolder(id: String, isPage: Boolean) {
        // folderTitle is cleared when showFolder reports false; on success it keeps what
        // setFolderName set.
        if (!folderView.showFolder(id, true, isPage)) folderTitle = null
    }

    fun closeFolder() {
        folderView.animateFolderExit()
        folderTitle = null
    }

    fun setFolderName(name: String?) {
        folderTitle = name
    }

    /** A copy of the drawer's app, for a folder to place; null when it is not installed. */
    fun findOrCreateApp(packageName: String?, className: String?): FolderItem? {
        // A null package or class, or an app missing from the drawer map, gives null.
        val app = getAppInfo(packageName ?: return null, className ?: return null) ?: return null
        // A new FolderItem, so the folder can change its own entry's fields without touching the
        // drawer's; the badge count is read from BadgeStore again.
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
        // Shows the folder's drag layer; while folderDragging is set, dispatchTouchEvent routes
        // every touch to the folder view.
        folderView.dragopFolder.visibility = View.VISIBLE
        folderDragging = true
    }

    fun clearDragMode() {
        folderView.dragopFolder.visibility = View.INVISIBLE
        folderDragging = false
    }

    /** A folder's icon shows its first apps: after a change among them it is drawn again. */
    fun redrawFolderIcon(id: String) {
        // Negative ids are home folders, which are pages, so their cached page icon goes and the
        // pages reload. Other ids are drawer folders, whose icon is removed and rebuilt.
        if (isFolderInDrag(id)) refreshPage(id) else {
            FolderIconBuilder().removeFolderIcon(id)
            refreshFolder(id)
        }
    }

    /** Each app shown in a folder: a tap launches it, and its unread count shows on it. */
    fun bindAppView(item: FolderItem, view: View) {
        view.setOnClickListener {
            // plusMarker owners hold a stored intent URI, folder entries open the nested folder,
            // and anything else is the activity owner of package id.
            if (item.owner!!.startsWith(AppSettings.plusMarker)) {
                startSafely(Intent.parseUri(item.intent, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else if (item.owner == AppSettings.folderPackage) {
                openFolder(item.id!!, isFolderInDrag(item.id!!))
                // The return skips FOLDERCLOSEONLAUNCH, so opening a nested folder does not close
                // the folder view.
                return@setOnClickListener
            } else launch(ComponentName(item.id!!, item.owner!!))
            if (AppSettings.prefs.getBoolean("FOLDERCLOSEONLAUNCH", false)) closeFolder()
        }
        view.findViewById<TextView>(R.id.item_app_label).text =
            if (item.rows > 0) "${item.label} (${item.rows})" else item.label
    }

    /** The picked app is dragged from where the finger holds it. */
    fun beginAppDrag(item: FolderItem) {
        // Without an icon view no drag starts. Otherwise it starts at the last raw touch, with the
        // icon's on-screen bounds.
        val view = item.iconView ?: return
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        folderView.startDrag(view, lastRawX, lastRawY, rect)
    }

    private fun buildDock() {
        val dockHost = findViewById<DockHost>(R.id.dock_host)
        dockLayout = DockLayout(this)
        // The height comes from DockDimens; applyDockBackground then adjusts it for margins and
        // the navigation bar.
        dockHost.addView(dockLayout, ViewGroup.LayoutParams.MATCH_PARENT, DockDimens.getDockHeight())
        applyDockBackground()
        // Swipes on the dock drive the drawer's fling controller.
        dockHost.attachSwipeAction(drawerFling, true)
        // Created after the dock because it needs both the pager and the dock; buildPages depends
        // on it next.
        dragController = DragController(this, pager, dockLayout)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Keeps the controller's page index in step with the page shown.
                dragController.currentPage = position
                showPageIndicator()
            }

            /** The wallpaper moves with the pages, or stays centred. */
            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
                // For example, 5 pages, on index 2 with offset 0.5, gives 2.5 / 4 = 0.625. A
                // single page, or the option off, keeps 0.5.
                val x = if (AppSettings.prefs.getBoolean("HOMESCROLLWALLPAPER", true) && pages.size > 1) (position + offset) / (pages.size - 1) else 0.5f
                WallpaperManager.getInstance(this@HomeActivity).setWallpaperOffsets(pager.windowToken, x, 0.5f)
            }
        })
        dockLayout.initialize(dragController, this)
    }

    /** The dock's background as DockBackground stores it: fill, stroke, corners, margins, nav bar. */
    private fun applyDockBackground() {
        val prefs = AppSettings.prefs
        val background = GradientDrawable()
        val radii = listOf("DOCKBKlefttop", "DOCKBKrighttop", "DOCKBKrightbottom", "DOCKBKleftbottom")
            .flatMap { val r = prefs.getInt(it, 0).toFloat(); listOf(r, r) }
        background.cornerRadii = radii.toFloatArray()
        background.setColor(prefs.getInt("DOCKBKbkclr", 285212671))
        background.setStroke(prefs.getInt("DOCKBKstrokesize", 0), prefs.getInt("DOCKBKstrokeclr", 285212671))
        // Each enabled margin is 5 dp in pixels, and a disabled one is 0.
        val margin = dpToPx(5)
        fun marginIf(key: String) = if (prefs.getBoolean(key, false)) margin else 0
        // Behind the navigation bar the dock grows by its height; otherwise it sits above it.
        val behindNav = prefs.getBoolean("DOCKBKdrawnavbar", true)
        val top = marginIf("DOCKBKmtop")
        val bottom = marginIf("DOCKBKmbottom")
        val params = dockLayout.layoutParams as LinearLayout.LayoutParams
        // Drawn behind the navigation bar, the dock extends down over it. Otherwise its bottom
        // margin grows by the bar's height so it sits above.
        params.setMargins(marginIf("DOCKBKmleft"), top, marginIf("DOCKBKmright"), bottom + if (behindNav) 0 else navHeight)
        // For example, with a dock of 200 px, top and bottom margins of 14 px and a bar of 126 px:
        // behind the bar the height is 200 - 28 + 126 = 298 with a bottom margin of 14; above it
        // the height is 172 with a bottom margin of 140.
        params.height = DockDimens.getDockHeight() - top - bottom + if (behindNav) navHeight else 0
        dockLayout.layoutParams = params
        dockLayout.background = background
    }

    private fun buildPages() {
        // The old pages leave the drag layer before the new ones register their items.
        pages.forEach { it.removeAllViews() }
        pages.clear()
        val cursor = DragDropStore.queryPages()
        while (cursor.moveToNext()) {
            // Each page takes its id from the cursor's first column and its list index as its
            // position.
            val page = HomePageLayout(this, cursor.getInt(0), pages.size)
            page.setup(dragController, this)
            pages.add(page)
        }
        cursor.close()
        // The pages live in the pages list; the adapter only adds and removes those existing
        // views.
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = pages.size
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
            // POSITION_NONE makes the pager drop and re-add every page whenever the adapter
            // reports a change.
            override fun getItemPosition(obj: Any): Int = POSITION_NONE
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pages[position])
                return pages[position]
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        // Every page stays attached, so none is destroyed while scrolling; for example, 4 pages
        // give a limit of 4, and the limit is never below 1.
        pager.offscreenPageLimit = pages.size.coerceAtLeast(1)
        // Draws pages in reverse order; a null transformer leaves the plain slide.
        pager.setPageTransformer(true, pageTransformer(AppSettings.prefs.getInt("PAGEANIM", 0)))
        // MAINHOMEPAGE is the page shown first; the pager clamps a value past the last page.
        pager.currentItem = AppSettings.prefs.getInt("MAINHOMEPAGE", 0)
        showPageIndicator()
    }

    /** A dot for each page, the one shown filled. */
    private fun showPageIndicator() {
        // For example, 3 pages with the second shown read "○ ● ○".
        findViewById<TextView>(R.id.page_indicator).text = pages.indices.joinToString(" ") { if (it == pager.currentItem) "●" else "○" }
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
        // Keeps the page shown unless pages were removed: index 4 with 3 pages left goes to 2.
        pager.currentItem = current.coerceAtMost(pages.size - 1)
        dockLayout.reload()
    }

    private fun loadUserImage() {
        val image = findViewById<UserImageView>(R.id.user_image)
        image.setListener(this)
        image.setOnTouchListener(TouchStartListener)
        // The photo of the user in use: the owner's or the guest's.
        val owner = if (AppSettings.prefs.getBoolean(if (isOwner()) "OWNERIMG" else "GUESTIMG", false))
            OwnerImageLoader().loadRoundedImage(this, if (isOwner()) "ownerimg" else "guestimg") else null
        if (owner != null) image.setImageDrawable(owner) else image.setImageResource(R.drawable.aug_launcher)
    }

    /** An app of the drawer or of a folder; while drawer apps are selected, a tap selects or unselects it. */
    override fun onAppClick(item: FolderItem, view: View, from: String) {
        // Passing the negated membership toggles: a selected app is removed and an unselected one
        // added.
        if (selectedApps.isNotEmpty()) selectApp(item, item !in selectedApps)
        else if (item.owner == AppSettings.folderPackage) openFolder(item.id!!, false)
        else launch(ComponentName(item.id!!, item.owner!!))
    }

    /** An item of a home page or of the dock. */
    override fun onItemClicked(itemInfo: ItemInfo) {
        val className = itemInfo.className ?: return
        // The tests run in order and the first match wins, so doublePlus class names never reach
        // the plusMarker branch.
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
        // Launches as a launcher tap does: MAIN and LAUNCHER with NEW_TASK, plus
        // RESET_TASK_IF_NEEDED, which lets the system reset the app's task when it is due.
        startSafely(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
    }

    private fun startSafely(intent: Intent) {
        try {
            // A failure to start, such as ActivityNotFoundException for an app that is gone, is
            // logged instead of ending home.
            startActivity(intent)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /** A long press in the drawer selects the app (or folder) for the bar; the finger moved on drags it to home. */
    override fun onAppLongClick(appDetail: FolderItem, view: View, tag: String): Boolean {
        // Returning true consumes the long press, so the grid does not also report a click.
        selectApp(appDetail, true)
        pressedApp = appDetail
        return true
    }

    private fun dragToHome(appDetail: FolderItem) {
        pressedApp = null
        // The drawer shuts without animation, so the pages underneath can take the drop.
        closeDrawerAtOnce()
        val item = ItemInfo()
        item.spanX = 1
        item.spanY = 1
        item.packageName = appDetail.id
        item.className = appDetail.owner
        // A folder keeps its label; apps get the bracketBang marker instead.
        item.label = if (appDetail.owner == AppSettings.folderPackage) appDetail.label else AppSettings.bracketBang
        item.iconDrawable = appDetail.overlay
        startDrag(item)
    }

    /** Selects or unselects a drawer app (null: all). The bar shows while any is selected: their count, app info only for one. */
    private fun selectApp(app: FolderItem?, selected: Boolean) {
        // The app is removed first, so adding it again never leaves a duplicate; null clears the
        // whole selection.
        if (app == null) selectedApps.clear() else selectedApps.remove(app)
        if (selected) selectedApps.add(app!!)
        val bar = findViewById<View>(R.id.dragop)
        bar.visibility = if (selectedApps.isEmpty()) View.INVISIBLE else View.VISIBLE
        bar.findViewById<TextView>(R.id.selected_text).text = selectedApps.size.toString()
        // Info acts on one app, so with 0 or 2+ selected its button is dimmed to 40% and made
        // unclickable.
        bar.findViewById<View>(R.id.nav_info_img).alpha = if (selectedApps.size == 1) 1f else .4f
        bar.findViewById<View>(R.id.nav_info_img).isClickable = selectedApps.size == 1
        (drawerGrid.apps.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
    }

    fun clearSelection(view: View? = null) {
        selectApp(null, false)
    }

    /** The selected apps become a new drawer folder, which the drawer lists first. */
    fun folderSelected(view: View) {
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT MAX(id) FROM folder", null)
        // One above the largest id, for example 8 for ids 1, 2 and 7; the MAX aggregate returns a
        // row even on an empty table.
        val folderId = if (cursor.moveToFirst()) cursor.getInt(0) + 1 else 1
        cursor.close()
        DatabaseManager.folderDb.execSQL("INSERT INTO folder VALUES(?,?)", arrayOf(folderId, getString(R.string.new_folder)))
        for (app in selectedApps) FolderDb.addToFolder(folderId, app.id!!, app.owner!!, -1)
        clearSelection()
        // Reloads the drawer on the main thread, so the new folder shows with a freshly drawn
        // icon.
        refreshFolder(folderId.toString())
    }

    /** The selected apps go to the hidden apps, as the Hide target sends one. */
    fun hideSelected(view: View) {
        // A copy, because clearSelection empties selectedApps right after.
        AppSettings.appsToHide = ArrayList(selectedApps)
        clearSelection()
        startActivity(Intent(this, Hidden::class.java).putExtra("TOHIDE", true))
    }

    fun uninstallSelected(view: View) {
        // Folders are skipped, and each app gets its own uninstall request.
        for (app in selectedApps) if (app.owner != AppSettings.folderPackage)
            startSafely(Intent(Intent.ACTION_DELETE, Uri.parse("package:${app.id}")))
        clearSelection()
    }

    fun infoSelected(view: View) {
        // first() needs a selection; selectApp leaves the info button clickable only when exactly
        // one app is selected.
        val app = selectedApps.first()
        if (app.owner != AppSettings.folderPackage)
            startSafely(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.id}")))
        clearSelection()
    }

    private fun closeDrawerAtOnce() {
        // Sets the same two steps again and calls onSettled directly, so the drawer jumps shut and
        // runs the same closing work as a settled fling.
        drawerFling.setSteps(floatArrayOf(closedY, 0f))
        onSettled(closedY, 1f)
    }

    private fun startDrag(item: ItemInfo) {
        dragController.setOriginalItem(item)
        // Drop targets show only if setOriginalItem actually started a drag.
        if (dragController.isActive) showDragTargets(item)
    }

    /** While an item is dragged the touches go to the drag layer, the pages stay, the drop targets show. */
    private fun showDragTargets(item: ItemInfo?) {
        // Null ends drag mode: paging comes back on and the drop bar hides. An item turns paging
        // off, so pages turn only through findPageIndex.
        draggedItem = item
        dragTouchCancelled = false
        pager.isPagingEnabled = item == null
        dropBar.visibility = if (item == null) View.INVISIBLE else View.VISIBLE
    }

    private fun dropTargetAt(x: Float, y: Float): View? {
        // Hit-tests the drop bar's children in screen coordinates; the first child that contains
        // the point wins, and a hidden bar gives null.
        if (dropBar.visibility != View.VISIBLE) return null
        val rect = Rect()
        for (i in 0 until dropBar.childCount) {
            val target = dropBar.getChildAt(i)
            if (target.getGlobalVisibleRect(rect) && rect.contains(x.toInt(), y.toInt())) return target
        }
        return null
    }

    /** Remove takes the item off home; the others act on its app, and a folder or shortcut has none. */
    private fun onDropTarget(target: View, item: ItemInfo) {
        val packageName = item.packageName ?: return
        if (target.id in intArrayOf(R.id.drop_uninstall, R.id.drop_info, R.id.drop_hide) &&
            (item.className == AppSettings.folderPackage || item.className.orEmpty().startsWith(AppSettings.plusMarker))) return
        when (target.id) {
            // Id 0 marks an item with no stored row, such as one dragged from the drawer, so there
            // is nothing to delete.
            R.id.drop_remove -> if (item.id != 0) deleteFromHome(item)
            R.id.drop_uninstall -> startSafely(Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")))
            R.id.drop_info -> startSafely(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            // Widgets (bangMarker) are not edited. Items with a row open IconEdit as home edits,
            // and all others as drawer edits.
            R.id.drop_edit -> if (!item.className.orEmpty().startsWith(AppSettings.bangMarker))
                startActivity(Intent(this, IconEdit::class.java).putExtra("packageName", packageName)
                    .putExtra("className", item.className).putExtra("id", item.id)
                    .putExtra("from", if (item.id != 0) AppSettings.homeLabel else AppSettings.drawerLabel))
            R.id.drop_hide -> {
                // Looked up in the drawer map; an app not found gives an empty list.
                AppSettings.appsToHide = listOfNotNull(getAppInfo(packageName, item.className ?: ""))
                startActivity(Intent(this, Hidden::class.java).putExtra("TOHIDE", true))
            }
        }
    }

    private fun deleteFromHome(item: ItemInfo) {
        // A home folder's contents go first. Then the view's parent tells which layout deletes the
        // item, and an item with no view in a layout is deleted from the store directly.
        if (item.className == AppSettings.folderPackage && isFolderInDrag(item.packageName!!)) deleteHomeFolder(item.packageName!!)
        val layout = item.view?.parent
        val isWidget = item.className.orEmpty().startsWith(AppSettings.bangMarker)
        when (layout) {
            is HomePageLayout -> if (isWidget) layout.deleteWidgetItem(item) else layout.deleteItem(item)
            is DockLayout -> if (isWidget) layout.deleteWidget(item) else layout.deleteItem(item)
            else -> DragDropStore.deleteItem(item)
        }
    }

    /** A home folder goes with its apps, the folders inside it and its folder row. */
    private fun deleteHomeFolder(folderId: String) {
        // Depth-first: nested home folders (negative ids among this folder page's entries) are
        // deleted before this folder's own page, row and cached icon.
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=? AND cname=?", arrayOf(folderId, AppSettings.folderPackage))
        while (cursor.moveToNext()) if (isFolderInDrag(cursor.getString(0))) deleteHomeFolder(cursor.getString(0))
        cursor.close()
        // The folder id is its page id, since a home folder is a page of drag_drop_table.
        DragDropStore.deletePage(folderId.toInt())
        DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", arrayOf(folderId))
        PageIconCache().removeFromCache(folderId)
    }

    private fun removeViewOf(item: ItemInfo) {
        // The layout is chosen from the view's parent; a view in neither a page nor the dock is
        // left alone.
        when (val layout = item.view?.parent) {
            is HomePageLayout -> layout.removeItem(item)
            is DockLayout -> layout.removeItem(item)
        }
    }

    /**
     * Linear search by tag; null when no page has that id.
     */
    private fun pageWithId(pageId: Int): HomePageLayout? = pages.firstOrNull { it.tag == pageId }

    /** The dock's sizes (SizeSettings) or its background (DockBackground) changed. */
    override fun onDockChanged(sizesChanged: Boolean) {
        dockLayout.reload()
        applyDockBackground()
    }

    /** A drawer app's icon or label was edited (IconEdit, WallpaperSet); it is stored already. */
    override fun onDrawerAppEdited(packageName: String, className: String, icon: Drawable?, label: String, iconChanged: Boolean) {
        // Reloads the whole app list, drawer and pages, not only the edited entry.
        reloadApps()
    }

    override fun onCancel() {}

    override fun onDrawerLookChanged() {
        reloadDrawer()
    }

    /** Package broadcasts: the drawer loads again; a removed app also leaves home, the dock, the swipes and the gestures. */
    override fun onIntentReceived(intent: Intent) {
        // The package is the data URI's scheme-specific part ("package:p" gives "p"); an intent
        // without data is ignored.
        val packageName = intent.data?.schemeSpecificPart ?: return
        // Only a full removal cleans up home, swipes and gestures; other package broadcasts just
        // reload the app list and drawer.
        if (intent.action == Intent.ACTION_PACKAGE_FULLY_REMOVED) {
            DragDropStore.deleteItemsByPackage(packageName)
            Hidden.deleteSwipeEntries(packageName)
            GestureEntryRenamer(packageName, applicationContext).run()
            // Rebuilt only when the list itself is shown, not while the drawing overlay (a
            // GestureOverlayView) is.
            if (gestureList is RecyclerView) showGestureList()
            reloadPages()
        }
        loadApps()
        reloadDrawer()
    }

    override fun onFinish() {}

    /** A WhatsApp notification event: with its count off (UNREADCOUNT_com.whatsapp), its count is cleared. */
    override fun onNotificationEvent(sources: Array<String>) {
        // The badge resets only when unread counts for that package are turned off in prefs.
        if ("whatsapp" in sources && !AppSettings.prefs.getBoolean("UNREADCOUNT_${BadgeStore.whatsappPackage}", true))
            BadgeStore.resetBadge(BadgeStore.whatsappPackage)
    }

    /** A home item's icon or label was edited (IconEdit, WallpaperSet); its row holds it already. */
    override fun onHomeItemEdited(itemId: Int, iconBytes: ByteArray?, label: String, iconChanged: Boolean) {
        reloadPages()
    }

    /** The owner or guest photo changed. */
    override fun onUserImageChanged() {
        loadUserImage()
    }

    /** The folder's grid, sizes or colours changed (SizeSettings). */
    override fun onFolderLookChanged() {
        folderView.setUp()
    }

    /** An item that a shortcut request stored on a page: it shows there now. */
    override fun onItemPlaced(item: ItemInfo) {
        // With no page of that id, all pages are rebuilt from the store instead.
        pageWithId(item.pageId)?.placeItem(item) ?: reloadPages()
    }

    /** The page manager closed; modified: its pages were changed. */
    override fun onPagesPanelClosed(modified: Boolean) {
        if (modified) reloadPages()
    }

    /** The gesture list's grid, sizes or colours changed (SizeSettings): a list shown is built again. */
    override fun onGestureListLookChanged(sizesChanged: Boolean) {
        if (gestureList != null) showGestureList()
    }

    override fun onShow() {}

    override fun setVisible(visible: Boolean) {
        reloadPages()
    }

    /** Unread counts changed: each drawer entry, home and dock app and home folder shows its count again. */
    override fun refreshBadges() {
        // Entries without an id are skipped; rows is where the drawer keeps the count that its
        // adapter appends to the label.
        AppSettings.cachedApps?.forEach { it.rows = BadgeStore.getBadgeCount(it.id ?: return@forEach) }
        (drawerGrid.apps.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        // pages + dockLayout makes one list of every layout. Each child's label is rewritten from
        // its ItemInfo tag, and children lacking a label view or tag are passed over.
        for (layout in pages + dockLayout) for (i in 0 until layout.childCount) {
            val view = layout.getChildAt(i)
            view.findViewById<TextView>(R.id.item_app_label)?.text = BadgeStore.countedLabel(view.tag as? ItemInfo ?: continue)
        }
    }

    public override fun onResume() {
        // GestureRegion calls this as a HomeCallbacks call after saving: only the gestures are read again.
        if (lifecycle.currentState != Lifecycle.State.STARTED) {
            applyGesturePrefs()
            return
        }
        super.onResume()
        applyGesturePrefs()
        // While the home layout is locked nothing can be dragged from the drawer.
        drawerGrid.apps.onItemLongClickListener = if (AppSettings.prefs.getBoolean("HOMELOCKED", false))
            ConsumeLongClickListener else ItemLongClickListener(this)
    }

    /** Back from the settings screens: the page transition, drawer, folder look, icon pack and gesture list they set. */
    override fun onRestart() {
        super.onRestart()
        // The pages drop what the last transition left on them.
        for (page in pages) page.apply {
            alpha = 1f
            visibility = View.VISIBLE
            scaleX = 1f
            scaleY = 1f
            rotation = 0f
            rotationX = 0f
            rotationY = 0f
            translationX = 0f
            translationY = 0f
        }
        // A new PAGEANIM applies as soon as home shows again.
        pager.setPageTransformer(true, pageTransformer(AppSettings.prefs.getInt("PAGEANIM", 0)))
        drawer.loadPreferences()
        drawerGrid.setBackgroundColor(AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE))
        folderView.setUp()
        // Compares with the snapshot from the last load; any change in the four icon pack settings
        // reloads drawer and pages.
        if (iconPackState != iconPackPrefs()) reloadApps()
        // Another folder icon background (FOLDERICCLR): the folder icons of drawer and home are drawn on a new one.
        if (AppSettings.getFolderBackground() != null && FolderIconBitmap.colour != AppSettings.prefs.getInt("FOLDERICCLR", 0x96FFFFFF.toInt())) {
            // Checked only once a background has been drawn. The cleared background and icon cache
            // leave nothing of the old colour for the reload.
            AppSettings.setFolderBackground(null)
            AppSettings.folderIconCache.clear()
            reloadApps()
        }
        applyScreenPrefs()
        // A shown list is rebuilt with the new look; the drawing overlay is left as it is.
        if (gestureList is RecyclerView) showGestureList()
    }

    public override fun onPause() {
        super.onPause()
    }

    /** HOME pressed again closes the drawer; storage coming and going reloads the apps. */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_MAIN == intent.action) {
            // For example, pressing home on page 3 with the drawer shut returns to MAINHOMEPAGE;
            // with the drawer open it only closes the drawer.
            if (drawerOpen) closeDrawer() else pager.currentItem = AppSettings.prefs.getInt("MAINHOMEPAGE", 0)
        } else {
            loadApps()
            reloadDrawer()
        }
    }

    /** Also HomeCallbacks.onDestroy: Hidden calls it on the live home after apps were hidden or shown. */
    override fun onDestroy() {
        if (!isDestroyed) {
            reloadApps()
            return
        }
        // Cleared only if it still points here, so a newer home created before this one's destroy
        // stays registered.
        if (home === this) home = null
        super.onDestroy()
    }

    /**
     * Home gestures are refused while the drawer is open.
     */
    override fun acceptsTouch(): Boolean = !drawerOpen

    /** A double tap on home. */
    override fun onDoubleTap(source: String) {
        // Ignored when this touch began a drawn gesture or in the drawer grid.
        if (!touching && !drawerGridTouch) runSwipe(SwipeGestures.getDoubleTap())
    }

    /** A long press on home, or on the user image. */
    override fun onLongPress(source: String) {
        // No long-press action while an item is being dragged.
        if (dragController.isActive) return
        // A long press on the user image opens the hidden apps, or, with that option off or closed to the guest, its photo.
        if (source == SwipeGestures.getChangeUser()) {
            if (AppSettings.prefs.getBoolean("HIDEDOPENGEST", true) && hiddenOpen()) startActivity(Intent(this, Hidden::class.java))
            else changeUserPhoto()
        }
        // A long press on an item of a page or the dock starts its drag instead.
        else if (!touching && !drawerGridTouch && !itemAt(lastDownX, lastDownY)) runSwipe("longclick")
    }

    override fun onSingleTap(source: String, e: MotionEvent) {}

    /** A swipe on home (its direction), or on the user image. */
    override fun onSwipe(source: String, direction: String) {
        // Swipe up for apps is tested before the source, so it opens the drawer from the user
        // image as well; other swipes there switch user or open the hidden apps.
        if (dragController.isActive) return
        when {
            direction == SwipeGestures.getSwipeUpForApps() -> openDrawer()
            source == SwipeGestures.getChangeUser() ->
                if (AppSettings.prefs.getBoolean("HIDEDOPENSWIPE", true) && hiddenOpen()) startActivity(Intent(this, Hidden::class.java)) else switchUser()
            !touching && !drawerGridTouch -> runSwipe(direction)
        }
    }

    /** Whether the screen point is on an item of the page shown or of the dock. */
    private fun itemAt(x: Float, y: Float): Boolean {
        // Only the current page and the dock are tested; an out-of-range current index leaves just
        // the dock.
        val rect = Rect()
        return listOfNotNull(pages.getOrNull(pager.currentItem), dockLayout).any { layout ->
            (0 until layout.childCount).any { layout.getChildAt(it).getGlobalVisibleRect(rect) && rect.contains(x.toInt(), y.toInt()) }
        }
    }

    /** Runs what is stored for a swipe type: an app, a shortcut or an action of the launcher. */
    fun runSwipe(type: String) {
        // Swipes, the double tap and the long press are one-finger actions; the "2" swipes are two-finger ones.
        if (!AppSettings.prefs.getBoolean(if (type.endsWith("2")) "SWIPE_TWO_FINGER" else "SWIPE_ONE_FINGER", true)) return
        // Only the first row of that type is used; with none, the swipe does nothing.
        val cursor = DatabaseManager.swipeDb.rawQuery("SELECT pname,cname FROM swipe WHERE type=?", arrayOf(type))
        if (!cursor.moveToFirst()) {
            cursor.close()
            return
        }
        val packageName = cursor.getString(0)
        val className = cursor.getString(1)
        cursor.close()
        runEntry(packageName, className)
    }

    /** A swipe row's or a gesture entry's package and class: an app, a shortcut or an action of the launcher. */
    private fun runEntry(packageName: String, className: String) {
        // The double shell prefix is tested before the single one, and the rest of the class name
        // is the shortcut id or the intent URI. Package g.app.gl.al names a launcher action by
        // class.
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
        // Unknown actions do nothing. Page moves stop at the ends, so on page 0 SWIPEPAGETOLEFT
        // does nothing. The toggles pass their last dotted part in lower case, so g.app.gl.al.WIFI
        // gives "wifi".
        when (action) {
            AllApps -> openDrawer()
            "g.app.gl.al.OPTIONS" -> showHomeMenu()
            "g.app.gl.al.SWIPEPAGETOLEFT" -> if (pager.currentItem > 0) pager.currentItem = pager.currentItem - 1
            "g.app.gl.al.SWIPEPAGETORIGHT" -> if (pager.currentItem < pages.size - 1) pager.currentItem = pager.currentItem + 1
            "g.app.gl.al.CONTACT" -> {
                // CONTACT only arms the search; the next drawn gesture supplies the contact's name
                // in runGesture.
                contactSearch = true
                showMessage(getString(R.string.contact_search_draw))
            }
            "g.app.gl.al.TORCH", "g.app.gl.al.WIFI", "g.app.gl.al.BLUETOOTH", "g.app.gl.al.HOTSPOT", "g.app.gl.al.DATA" ->
                quickActions.handle(action.substringAfterLast('.').lowercase(), "toggle")
            "g.app.gl.al.RECENTS" -> sendGlobalAction(InstallerInfo.getRecentsAction())
            "g.app.gl.al.NOTIFICATIONS" -> sendGlobalAction(InstallerInfo.getNotificationsAction())
            "g.app.gl.al.QUICKSETTINGS" -> sendGlobalAction(InstallerInfo.getQuickSettingsAction())
            "g.app.gl.al.LOCKSCREEN" -> sendGlobalAction(InstallerInfo.getLockScreenAction())
        }
    }

    /** The home menu (the OPTIONS action): widgets, wallpaper, the page manager and settings. */
    fun showHomeMenu() {
        val menu = PopupMenu(this, pager, Gravity.CENTER)
        menu.inflate(R.menu.home_menu)
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Kept in widgetPreview so back can step through its views.
                R.id.home_menu_widgets -> widgetPreview = WidgetPreview(this, findViewById(R.id.panel_host), this,
                    AnimationUtils.loadAnimation(this, R.anim.folder_enter), AnimationUtils.loadAnimation(this, R.anim.folder_exit))
                R.id.home_menu_wallpaper -> startActivity(Intent(this, WallpaperSet::class.java))
                R.id.home_menu_pages -> showPagesPanel()
                R.id.home_menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            }
            // Every click is reported as handled, even for an id not listed.
            true
        }
        menu.show()
    }

    /** The page manager over the home screen: a picture of each page, the main page marked. */
    private fun showPagesPanel() {
        val items = ArrayList<HomeScreenItem>()
        for ((index, page) in pages.withIndex()) {
            val item = HomeScreenItem()
            // Each page's tag holds its page id.
            item.pageId = page.tag as Int
            item.position = index
            item.isMainPage = index == AppSettings.prefs.getInt("MAINHOMEPAGE", 0)
            // A page not yet laid out has no picture, since createBitmap rejects a zero width or
            // height.
            if (page.width > 0 && page.height > 0) {
                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                page.draw(Canvas(bitmap))
                item.setBitmap(bitmap)
            }
            items.add(item)
        }
        // Stored so back can dismiss it; onPagesPanelClosed rebuilds the pages when it changed
        // them.
        pagesPanel = HomeScreenPanel(this, homeHolder, findViewById(R.id.panel_host), items,
            AnimationUtils.loadAnimation(this, android.R.anim.fade_in), AnimationUtils.loadAnimation(this, android.R.anim.fade_out))
    }

    /** A widget frame that has no provider was tapped: the provider is bound again under a new id. */
    override fun onItemAdded(itemInfo: ItemInfo) {
        // Only widgets are handled. The old id is freed, then bindWidget allocates a new one for
        // the same provider, and since the item's id is non-zero, placeWidget updates its row.
        if (!itemInfo.className.orEmpty().startsWith(AppSettings.bangMarker)) return
        AUGApplication.appWidgetHost.deleteAppWidgetId(itemInfo.widgetId)
        bindWidget(itemInfo)
    }

    /** isDock: where it landed; placed false: back where it was; moved: it changed layout. */
    override fun onItemDropped(itemInfo: ItemInfo, isDock: Boolean, placed: Boolean, moved: Boolean) {
        // Drag mode ends first, whatever the outcome.
        showDragTargets(null)
        // Not placed or not moved: the folder source is forgotten, so the app stays in its folder,
        // and a widget that landed back on a page shows its resize frame.
        if (!placed || !moved) {
            folderSource = null
            if (placed && !isDock && itemInfo.className.orEmpty().startsWith(AppSettings.bangMarker)) startResize(itemInfo)
            return
        }
        // Otherwise the view moves to its new layout, and the folder it came from, if any, loses
        // the app.
        removeViewOf(itemInfo)
        if (isDock) dockLayout.addItemByType(itemInfo) else pageWithId(itemInfo.pageId)?.placeItem(itemInfo)
        leaveSourceFolder()
    }

    override fun onItemMoved(isDock: Boolean, itemInfo: ItemInfo, animate: Boolean, position: Int) {
        // position is the page index in the pages list; an out-of-range index moves nothing.
        if (isDock) dockLayout.moveItemToCell(itemInfo, animate, true)
        else pages.getOrNull(position)?.moveItem(itemInfo, animate, true)
    }

    /** Into a folder (position -1), or a swap of a dock item with the dragged page item. */
    override fun onItemSwapped(itemInfo: ItemInfo, other: ItemInfo, position: Int) {
        showDragTargets(null)
        removeViewOf(itemInfo)
        // Position -1: the dragged item's view goes and other is added back to its layout, or
        // placed on its page if it has no view there.
        if (position == -1) {
            val layout = other.view?.parent
            if (layout is DockLayout) layout.reAddItem(other)
            else if (layout is HomePageLayout) layout.reinsertItem(other)
            else pageWithId(other.pageId)?.placeItem(other)
            leaveSourceFolder()
            return
        }
        // Otherwise other moves from the dock to the page at position, and the dragged item takes
        // its place in the dock.
        dockLayout.removeItem(other)
        pages.getOrNull(position)?.placeItem(other)
        dockLayout.addItemByType(itemInfo)
    }

    /** A long press on a home or dock item starts its drag (the layout has set it). */
    override fun onViewVisibility(view: View, visible: Boolean) {
        // The view's tag must be its ItemInfo.
        if (dragController.isActive) showDragTargets(view.tag as ItemInfo)
    }

    override fun isPageValid(page: Int): Boolean = page >= 0 && page < pages.size

    /** Turns to the page beside page and returns its index, or -1 at the last page. */
    override fun findPageIndex(page: Int, toRight: Boolean): Int {
        // For example, with 3 pages, page 1 toward the right turns to 2, while page 2 toward the
        // right gives -1 and stays; turning left from page 0 gives -1 too.
        val next = if (toRight) page + 1 else page - 1
        if (!isPageValid(next)) return -1
        pager.currentItem = next
        return next
    }

    /** The app dragged out of a folder onto home leaves that folder. */
    private fun leaveSourceFolder() {
        // cellRow holds the folder's id. A home folder's app kept its row through the drag (its
        // id), so only the page icon is refreshed, while a drawer folder's row is deleted and its
        // icon redrawn.
        val app = folderSource ?: return
        folderSource = null
        if (isFolderInDrag(app.cellRow.toString())) refreshPage(app.cellRow.toString())
        else {
            DatabaseManager.folderDb.delete("folderapps", "id=? AND pname=? AND cname=?",
                arrayOf(app.cellRow.toString(), app.id, app.owner))
            redrawFolderIcon(app.cellRow.toString())
        }
    }

    /** The finger left the open folder with an app: the drag goes on over the home pages. */
    fun dragOutOfFolder(controller: app.drag.grid.DragController) {
        val app = controller.itemInfo ?: return
        // Folder drag mode ends and the folder closes before the home drag begins, so touches stop
        // going to the folder view.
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
        // Recorded so the drop can remove the app from that folder, or forget it when the drop
        // puts it back.
        folderSource = app
        startDrag(item)
    }

    /**
     * Non-null while the widget list is shown; back pops its views one at a time.
     */
    private var widgetPreview: WidgetPreview? = null
    /** The widget whose new id waits for the bind or the configure screen. */
    private var pendingWidget: ItemInfo? = null
    /** The resize frame of a widget, while it is shown. */
    private var resizeFrame: View? = null
    /**
     * Request codes that onActivityResult tells apart; shortcut results do not use pendingWidget.
     */
    private val requestBindWidget = 301
    private val requestConfigureWidget = 302
    private val requestShortcut = 303

    /** A widget is bound, configured and placed; a shortcut activity is asked for its shortcut. */
    override fun onWidgetLongClick(info: AppInfo, view: View) {
        // The widget list closes before anything else.
        widgetPreview?.dismiss()
        widgetPreview = null
        val component = info.component ?: return
        // Entries with isEnabled false take the shortcut path: the launcher's Shortcuts entry
        // opens the picker, and any other is asked directly for a shortcut.
        if (!info.isEnabled) {
            // The launcher's own entry lists the shortcut activities of every app.
            if (component.className == "g.app.gl.al.Shortcuts") WidgetPickerDialog(this, this, "home")
            else onWidgetPicked(component, "home")
            return
        }
        val item = ItemInfo()
        item.packageName = component.packageName
        // bangMarker before the provider class marks a widget item; bindWidget strips it off
        // again.
        item.className = AppSettings.bangMarker + component.className
        item.label = info.label
        item.spanX = info.spanX
        item.spanY = info.spanY
        bindWidget(item)
    }

    override fun onWidgetPicked(name: ComponentName, which: String) {
        try {
            // An ACTION_CREATE_SHORTCUT request to the chosen activity, answered under
            // requestShortcut; a failure to start is logged.
            startActivityForResult(Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(name), requestShortcut)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /** A new id for the widget's provider; the system asks the person when the launcher may not bind it. */
    private fun bindWidget(item: ItemInfo) {
        val provider = ComponentName(item.packageName!!, item.className!!.substring(AppSettings.bangMarker.length))
        item.widgetId = AUGApplication.appWidgetHost.allocateAppWidgetId()
        // pendingWidget carries the item across the bind and configure screens until placeWidget
        // or a refusal clears it.
        pendingWidget = item
        // When the launcher may bind directly, configuration follows at once; otherwise the system
        // bind screen answers under requestBindWidget.
        if (AUGApplication.appWidgetManager.bindAppWidgetIdIfAllowed(item.widgetId, provider)) configureWidget(item)
        else startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, item.widgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider), requestBindWidget)
    }

    /** The provider's configure screen comes first, if it has one. */
    private fun configureWidget(item: ItemInfo) {
        // A provider with no configure activity is placed at once; otherwise its configure screen
        // answers under requestConfigureWidget.
        if (AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId)?.configure == null) placeWidget(item)
        else AUGApplication.appWidgetHost.startAppWidgetConfigureActivityForResult(this, item.widgetId, 0, requestConfigureWidget, null)
    }

    /** A new widget goes to the first page with room; one bound again keeps its cell with the new id. */
    private fun placeWidget(item: ItemInfo) {
        pendingWidget = null
        // A non-zero id is a rebind from onItemAdded: the row is updated with the new widget id
        // and the pages rebuilt.
        if (item.id != 0) {
            DragDropStore.updateItem(item)
            reloadPages()
            return
        }
        val placed = DragDropStore.placeItem(item)
        // A null from placeItem means no page had room, so the allocated id is freed and a message
        // shown.
        if (placed != null) onItemPlaced(placed) else {
            AUGApplication.appWidgetHost.deleteAppWidgetId(item.widgetId)
            showMessage(getString(R.string.cant_add_shortcut))
        }
    }

    /** A shortcut activity's result: a pinned shortcut ("++"), or an intent with a name and an icon ("+"). */
    private fun placeShortcut(data: Intent) {
        // Pinned shortcut requests exist from API 26; older systems, or data that is no pin, go
        // through the INSTALL_SHORTCUT receiver.
        val pinned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LauncherAppsHelper(this).buildItemFromPin(ItemInfo(), data) else null
        if (pinned == null) {
            AddToHomeShortcutListener().onReceive(this, data.setAction("com.android.launcher.action.INSTALL_SHORTCUT"))
            return
        }
        pinned.className = AppSettings.doublePlus + pinned.intentUri
        // A null from placeItem (no room) drops the shortcut without a message.
        DragDropStore.placeItem(pinned)?.let { onItemPlaced(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Shortcut results are handled first and never touch pendingWidget.
        if (requestCode == requestShortcut) {
            if (resultCode == RESULT_OK && data != null) placeShortcut(data)
            return
        }
        // A widget result with nothing pending is ignored; a refused bind or a cancelled configure
        // frees the allocated id.
        val widget = pendingWidget ?: return
        if (resultCode != RESULT_OK) {
            pendingWidget = null
            AUGApplication.appWidgetHost.deleteAppWidgetId(widget.widgetId)
        } else if (requestCode == requestBindWidget) configureWidget(widget)
        else if (requestCode == requestConfigureWidget) placeWidget(widget)
    }

    /** A widget let go on its own page shows its resize frame; a tap beside the handles, or back, ends it. */
    private fun startResize(item: ItemInfo) {
        val prefs = AppSettings.prefs
        val page = IntArray(2)
        val host = IntArray(2)
        pager.getLocationInWindow(page)
        root.getLocationInWindow(host)
        // A cell is HOMETXTWIDTH wide and HOMEIMGHEIGHT + HOMETXTHEIGHT tall (70 by 70 by
        // default). The last argument is the pager's top minus the root's in window coordinates,
        // so a pager at 72 over a root at 0 gives 72.
        WidgetResizer(this, root, item, dragController, prefs.getInt("HOMETXTWIDTH", 70),
            prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20),
            prefs.getInt("HOMEROWNO", 5), prefs.getInt("HOMECOLUMNNO", 4), page[1] - host[1])
        // The frame is taken as the root's last child, so WidgetResizer must have just added it
        // there.
        resizeFrame = root.getChildAt(root.childCount - 1)
        resizeFrame!!.setOnClickListener { endResize() }
    }

    private fun endResize() {
        // Removing the frame also ends the controller's drag.
        root.removeView(resizeFrame)
        resizeFrame = null
        dragController.endDrag()
    }

    /**
     * Created on first use.
     */
    private val quickActions by lazy { QuickActionHandler(this, this) }
    /** After the CONTACT action, the next drawn gesture names the contact to call. */
    private var contactSearch = false
    /**
     * Maps each quick action request code to its runtime permission; requestPermission reads it
     * with getValue, which throws for a code not in the map.
     */
    private val quickPermissions = mapOf(CONTACTS_PERMISSION_REQUEST to Manifest.permission.READ_CONTACTS,
        CALL_PERMISSION_REQUEST to Manifest.permission.CALL_PHONE, CAMERA_PERMISSION_REQUEST to Manifest.permission.CAMERA,
        BLUETOOTH_PERMISSION_REQUEST to Manifest.permission.BLUETOOTH_ADMIN, WIFI_PERMISSION_REQUEST to Manifest.permission.CHANGE_WIFI_STATE)

    /** Gestures drawn over the pages run the entry of the gesture library (filesDir/geshome) they match. */
    private fun buildHomeGestures() {
        val overlay = findViewById<GestureOverlayView>(R.id.home_gestures)
        overlay.addOnGestureListener(object : GestureOverlayView.OnGestureListener {
            override fun onGestureStarted(view: GestureOverlayView, event: MotionEvent) {
                // A gesture starting outside the set region is cancelled at once and never
                // recognised.
                if (!inGestureRegion(view, event.x, event.y)) view.cancelGesture()
            }
            override fun onGesture(view: GestureOverlayView, event: MotionEvent) {}
            override fun onGestureEnded(view: GestureOverlayView, event: MotionEvent) {}
            override fun onGestureCancelled(view: GestureOverlayView, event: MotionEvent) {}
        })
        // A drawn gesture is not a swipe of home as well.
        overlay.addOnGesturingListener(object : GestureOverlayView.OnGesturingListener {
            override fun onGesturingStarted(view: GestureOverlayView) {
                // Marks the touch as taken, so the home swipe and tap handlers ignore it.
                touching = true
            }
            override fun onGesturingEnded(view: GestureOverlayView) {}
        })
        overlay.addOnGesturePerformedListener { _, gesture -> runGesture(gesture) }
        // A swipe up that starts on the dock opens the drawer (on the user image, any swipe up counts);
        // one down from the status bar is the system's.
        homeHolder.viewTreeObserver.addOnGlobalLayoutListener {
            val dock = IntArray(2)
            val dockHost = findViewById<View>(R.id.dock_host)
            // dock[1] is the dock's top on screen.
            dockHost.getLocationOnScreen(dock)
            // With the dock off, no swipe starts below it.
            if (dockHost.visibility == View.GONE) dock[1] = homeHolder.height
            homeHolder.setGestureOptions(dock[1], AppSettings.prefs.getBoolean("DOCK", true))
            findViewById<UserImageView>(R.id.user_image).setSwipeUpForAppsFactor(dock[1])
        }
    }

    private fun applyGesturePrefs() {
        val overlay = findViewById<GestureOverlayView>(R.id.home_gestures)
        overlay.isEnabled = AppSettings.prefs.getBoolean("HOMEGESTURE", true)
        overlay.gestureColor = AppSettings.prefs.getInt("HOMEGESCOLOUR", Color.WHITE)
        // The stroke width defaults to 5 dp in pixels.
        overlay.gestureStrokeWidth = AppSettings.prefs.getInt("HOMEGESWIDTH", dpToPx(5)).toFloat()
    }

    /** The area that GestureRegion sets (HOMEGESPOSITION and sizes, as its preview pads them), on the main page only if so set. */
    private fun inGestureRegion(overlay: View, x: Float, y: Float): Boolean {
        val prefs = AppSettings.prefs
        if (prefs.getBoolean("HOMEGESONMAINHONLY", false) && pager.currentItem != prefs.getInt("MAINHOMEPAGE", 0)) return false
        val width = overlay.width
        val height = overlay.height
        // Integer steps of an eighth. For example, a 1080 by 2000 overlay with the defaults gives
        // a side of 135 and a vertical of 250, so (100, 500) is rejected and (540, 1000) accepted.
        // "top" and "bottom" keep only that half and ignore the vertical size.
        val side = when (prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")) {
            "noneHorizontal" -> 0
            "smallHorizontal" -> width / 8
            else -> width / 8 * 2
        }
        val vertical = when (prefs.getString("HOMEGESVERTICALSIZE", "smallVertical")) {
            "noneVertical" -> 0
            "smallVertical" -> height / 8
            "mediumVertical" -> height / 8 * 2
            else -> height / 8 * 3
        }
        val (top, bottom) = when (prefs.getString("HOMEGESPOSITION", "fill")) {
            "top" -> 0 to height / 2
            "bottom" -> height / 2 to 0
            else -> vertical to vertical
        }
        return x >= side && x < width - side && y >= top && y < height - bottom
    }

    /** A missing, unreadable or empty library shows a notice whose button opens the gesture list. */
    private fun runGesture(gesture: Gesture) {
        val library = gestureLibrary()
        val notice = when {
            // Checked in order: a missing file, then a failed load, then an empty library.
            !gestureFile().exists() -> R.string.no_ges_detected_is_media_mounted
            !library.load() -> R.string.no_ges_detected_file_empty
            library.gestureEntries.isEmpty() -> R.string.goto_gesture_list_first
            else -> 0
        }
        if (notice != 0) {
            MessageBox(this, R.drawable.ic_gesture_black_24dp, notice, R.string.goto_gesture_list, object : MessageBox.MessageBoxListener {
                override fun onAction(msg: Int) {
                    showGestureList()
                }
            }, null, 0)
            return
        }
        // Only a prediction scoring above 1.0 counts; with none, nothing happens.
        val name = library.recognize(gesture).firstOrNull { it.score > 1.0 }?.name ?: return
        if (contactSearch) {
            contactSearch = false
            // The entry's label, the part before " / ", is taken as the contact's name.
            quickActions.handle("call", name.substringBefore(" / "))
        } else runGestureEntry(name)
    }

    /** Entries read "label / [!na]package[!cln]class/OnApp?!/", as GestureEntryRenamer reads them. */
    private fun runGestureEntry(name: String) {
        // For example, "Clock / [!na]p[!cln]p.Main/OnApp?!/" gives package p and class p.Main; a
        // name without [!na] gives an empty package, and nothing runs.
        val packageName = name.substringAfter("[!na]", "").substringBefore("[!cln]")
        if (packageName.isNotEmpty()) runEntry(packageName, name.substringAfter("[!cln]").substringBefore("/On"))
    }

    private fun gestureFile() = File(filesDir.toString() + DataDirectory.path)

    private fun gestureLibrary() = GestureLibraries.fromFile(gestureFile())

    /** The gesture list, or the view a new gesture is drawn on, while shown. */
    private var gestureList: View? = null

    /** The saved gestures and their labels in GESCOLUMNNO columns (rows when HORIZONTALGESSEARCH), then +. */
    fun showGestureList() {
        // Any list or drawing overlay shown is removed first, so the panel host holds at most one.
        closeGestureList()
        val prefs = AppSettings.prefs
        val library = gestureLibrary()
        library.load()
        // The entries sorted by name, plus an empty name that becomes the + cell.
        val names = library.gestureEntries.sorted() + ""
        val horizontal = prefs.getBoolean("HORIZONTALGESSEARCH", false)
        val columns = prefs.getInt("GESCOLUMNNO", 2)
        // Cells are a fifth of the screen wide, as SizeSettings shows them.
        val cell = getScreenSize().x / 5
        // A hidden icon or label keeps its view but gets size 0.
        val iconHeight = if (prefs.getBoolean("GESIMGVISIBLE", true)) prefs.getInt("GESIMGHEIGHTCURRENT", 50) else 0
        val textSize = if (prefs.getBoolean("GESTXTVISIBLE", true)) prefs.getInt("GESTXTSIZECURRENT", 10) else 0
        val textColor = prefs.getInt("GESTXTCLR", Color.WHITE)
        val list = RecyclerView(this)
        list.layoutManager = GridLayoutManager(this, columns, if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
        list.setBackgroundColor(prefs.getInt("HOMEGESBACK", 0x30000000))
        // A vertical list clears the status bar at the top, and both clear the navigation bar at
        // the bottom.
        list.setPadding(0, if (horizontal) 0 else topInset, 0, navHeight)
        list.adapter = GestureAdapter(names, library, cell, iconHeight, textSize, textColor)
        val params = RelativeLayout.LayoutParams(if (horizontal) ViewGroup.LayoutParams.MATCH_PARENT else cell * columns,
            if (horizontal) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT)
        // Vertical lists stand along the end edge at full height, and horizontal ones along the
        // bottom at full width.
        params.addRule(if (horizontal) RelativeLayout.ALIGN_PARENT_BOTTOM else RelativeLayout.ALIGN_PARENT_END)
        findViewById<RelativeLayout>(R.id.panel_host).addView(list, params)
        gestureList = list
    }

    private fun closeGestureList() {
        findViewById<RelativeLayout>(R.id.panel_host).removeView(gestureList)
        gestureList = null
    }

    /** The gesture list's cells: each entry's gesture and label, + last. */
    private inner class GestureAdapter(private val names: List<String>, private val library: GestureLibrary, private val cell: Int,
                                       private val iconHeight: Int, private val textSize: Int, private val textColor: Int) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = names.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.list_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val name = names[position]
            val view = holder.itemView
            // Each cell is one cell width wide, set on every bind.
            view.layoutParams.width = cell
            val iconHolder = view.findViewById<View>(R.id.item_app_icon_count_holder)
            iconHolder.layoutParams.height = iconHeight
            iconHolder.layoutParams.width = iconHeight
            val icon = view.findViewById<ImageView>(R.id.item_app_icon)
            // The empty name is the + cell. Otherwise the first gesture saved under the name is
            // drawn in the label colour, but only when icons are shown.
            if (name.isEmpty()) icon.setImageResource(android.R.drawable.ic_input_add)
            else if (iconHeight > 0) icon.setImageBitmap(library.getGestures(name)[0].toBitmap(iconHeight, iconHeight, 0, textColor))
            val label = view.findViewById<TextView>(R.id.item_app_label)
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            label.setTextColor(textColor)
            // The label is the part before " / ", for example "Clock".
            label.text = if (name.isEmpty()) getString(R.string.add_gesture) else name.substringBefore(" / ")
            view.setOnClickListener {
                if (name.isEmpty()) pickGestureApp() else {
                    runGestureEntry(name)
                    if (AppSettings.prefs.getBoolean("GESCLOSEONLAUNCH", false)) closeGestureList()
                }
            }
        }
    }

    /** + in the gesture list: an installed app, then its gesture drawn over home and saved under its entry name. */
    private fun pickGestureApp() {
        // Folders are left out, since only an app can be launched by a gesture.
        val apps = AppSettings.cachedApps!!.filter { it.owner != AppSettings.folderPackage }
        ListDialog(this, object : ListDialog.DialogBox {
            override fun onItemSelected(dialog: ListDialog, position: Int, which: String) {
                // position indexes the filtered list, in the same order as the labels shown.
                drawGesture(apps[position])
            }
            override fun onCancel(dialog: ListDialog) {}
        }, apps.map { it.label.orEmpty() }.toTypedArray(), 0, "gesture").show()
    }

    private fun drawGesture(app: FolderItem) {
        closeGestureList()
        // A full-size overlay over home; the first gesture drawn on it is saved and the list
        // returns, which also removes this overlay.
        val overlay = GestureOverlayView(this)
        overlay.setBackgroundColor(AppSettings.prefs.getInt("HOMEGESBACK", 0x30000000))
        overlay.addOnGesturePerformedListener { _, gesture ->
            val library = gestureLibrary()
            // Loaded first so save writes the existing entries along with the new one.
            library.load()
            // For example, label Clock, package p and class p.Main give "Clock /
            // [!na]p[!cln]p.Main/OnApp?!/", which runGestureEntry parses back.
            library.addGesture("${app.label} / [!na]${app.id}[!cln]${app.owner}/OnApp?!/", gesture)
            library.save()
            showGestureList()
        }
        findViewById<RelativeLayout>(R.id.panel_host).addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        gestureList = overlay
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun requestPermission(permissionCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(quickPermissions.getValue(permissionCode)), permissionCode)
    }

    /** A permission is asked for again; any other text (the hotspot's settings note) is shown. */
    override fun showPermissionRationale(permission: String) {
        // A reverse lookup from permission to request code; text that is no known permission is
        // shown as a toast instead.
        val code = quickPermissions.entries.firstOrNull { it.value == permission }?.key
        if (code != null) requestPermission(code) else showMessage(permission)
    }

    /** A quick action that waited for its permission goes on once it is given. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for one permission, so only the first result counts; a denial or an
        // empty result does nothing.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) return
        when (requestCode) {
            // The value QuickActionHandler kept is reused: passed to "call" again after the
            // contacts permission, or dialled as tel: after the call permission.
            CONTACTS_PERMISSION_REQUEST -> quickActions.handle("call", quickActions.getAction())
            CALL_PERMISSION_REQUEST -> startSafely(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + quickActions.getAction())))
            CAMERA_PERMISSION_REQUEST -> quickActions.applyTorch()
            BLUETOOTH_PERMISSION_REQUEST -> quickActions.applyBluetooth()
            WIFI_PERMISSION_REQUEST -> quickActions.applyWifi()
        }
    }

    /** Notifications, quick settings, recents and the lock screen: ExpandNotificationAccessibilityService performs them. */
    private fun sendGlobalAction(action: Int) {
        val manager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        // True when any enabled accessibility service belongs to this package. Otherwise
        // accessibility settings open and the action is not performed.
        val enabled = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { it.resolveInfo.serviceInfo.packageName == packageName }
        if (!enabled) {
            startSafely(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            return
        }
        // The action code travels in the event's action field to this package's service.
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
        event.action = action
        event.packageName = packageName
        manager.sendAccessibilityEvent(event)
    }

    /** lockDb owner: 1 while the owner uses the phone (the locker rests), 0 for a guest. */
    private fun isOwner(): Boolean {
        val cursor = DatabaseManager.lockDb.rawQuery("SELECT no FROM owner", null)
        // No row, or any value other than 1, counts as a guest.
        val owner = cursor.moveToFirst() && cursor.getInt(0) == 1
        cursor.close()
        return owner
    }

    /** The hidden apps open for the owner, and for the guest unless "owner only" is on. */
    private fun hiddenOpen(): Boolean = isOwner() || !AppSettings.prefs.getBoolean("FOR_OWNER_ONLY", false)

    /** A swipe on the user image: the owner hands over to the guest; the guest needs the locker password. */
    private fun switchUser() {
        // Owner to guest needs nothing; guest to owner needs the locker's password.
        if (isOwner()) {
            setOwner(false)
            return
        }
        val cursor = DatabaseManager.passwordDb.rawQuery("SELECT type,no FROM password", null)
        // The last password row decides; with no row, the owner is set at once.
        if (!cursor.moveToLast()) {
            cursor.close()
            setOwner(true)
            return
        }
        // A non-zero type means a pattern, and zero a PIN.
        val pattern = cursor.getInt(0) != 0
        val password = cursor.getString(1)
        cursor.close()
        val theme = AppSettings.prefs.getInt("THEME", 0)
        val colour = AppSettings.prefs.getInt("DEF_LOCKERBKCLR", -0x8000)
        val vibrate = AppSettings.prefs.getBoolean("VIBRATEPATTERN", false)
        // lateinit lets the callback remove the lock view that is created after it.
        lateinit var lock: View
        val callback = object : LockCallback {
            override fun onUnlocked() {
                root.removeView(lock)
                setOwner(true)
            }
            // A forgotten PIN removes the lock and leaves the guest in place.
            override fun onForgotPin() {
                root.removeView(lock)
            }
        }
        lock = if (pattern) PatternLockLayout(this).apply {
            configure(callback, password, theme, vibrate, AppSettings.prefs.getBoolean("HIDEPATTERN", false), false, colour)
            setupPatternNoFingerprint(null, statusHeight, navHeight)
        } else PinLockLayout(this).apply {
            configure(callback, password, theme, vibrate, false, false, colour)
            initWithoutFingerprint(null, statusHeight, navHeight)
        }
        // Covers the whole root until onUnlocked or onForgotPin removes it.
        root.addView(lock, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** The locker service reads the owner row when it starts: it stops for the owner. */
    private fun setOwner(owner: Boolean) {
        // The table holds a single row: it is deleted, then written again.
        DatabaseManager.lockDb.execSQL("DELETE FROM owner")
        DatabaseManager.lockDb.execSQL("INSERT INTO owner VALUES(?)", arrayOf<Any>(if (owner) 1 else 0))
        val locker = Intent(this, Passwordservice::class.java)
        if (owner) stopService(locker) else startService(locker)
        // The user image switches to the new user's photo.
        loadUserImage()
    }

    /** A long press on the user image changes the photo of the user in use. */
    private fun changeUserPhoto() {
        // "which" tells WallpaperSet whose photo to change.
        startActivity(Intent(this, WallpaperSet::class.java).putExtra("which", if (isOwner()) "OWNER" else "GUEST"))
    }
}
