/*
 * Robolectric tests that each settings screen reached from the home menu stores its preferences
 * and that HomeActivity shows them on return, after a restart and when built anew. The top-level
 * helpers, shared with IconPackTest, drive the UI. openScreen goes from the home menu through a
 * SettingsActivity row to GLsettings and returns its preference fragment. dragFromDrawer,
 * releaseOver and placeMail move a drawer app onto a page or the dock with touch events. Tests
 * usually stop home before opening a screen and restart it afterwards, then read AppSettings.prefs
 * and live views.
 */
package g.app.gl.home

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.gl.al.folder.FolderView
import app.gl.drag.DockLayout
import app.gl.drag.DragDropStore
import app.gl.drag.HomePageLayout
import app.gl.drag.ItemInfo
import g.app.gl.al.transform.CubeTransformer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The activity the app started last. */
fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Home menu, settings, then the settings list's row: the GLsettings screen and its fragment. */
fun openScreen(home: HomeActivity, row: Int): Pair<GLsettings, PreferenceFragmentCompat> {
    home.showHomeMenu()
    val menu = ShadowPopupMenu.getLatestPopupMenu()
    // The settings item is passed to the popup's click listener, taken from its shadow.
    shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.home_menu_settings))
    // The list rows clicked next, by position, are 0 home_gest, 1 home_drawer, 2 folder, 3 dock, 4
    // swipe, 5 app_drawer and 6 look_feel, the which extras the first test checks.
    val settings = Robolectric.buildActivity(SettingsActivity::class.java, nextStarted()).setup().get()
    (settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView).performItemClick(null, row, 0)
    val screen = Robolectric.buildActivity(GLsettings::class.java, nextStarted()).setup().get()
    // Idling lets pending work run before the preference fragment is looked up in
    // android.R.id.content.
    HomeTestSupport.idle()
    return screen to screen.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
}

/** A long press on the drawer's app labelled [label]: its drag starts. */
fun dragFromDrawer(home: HomeActivity, label: String) {
    home.openDrawer()
    HomeTestSupport.idle()
    val grid = home.findViewById<GridView>(R.id.mainGridView)
    val position = (0 until grid.count).first { (grid.getItemAtPosition(it) as FolderItem).label == label }
    // getChildAt(position) is the right row only while the grid's first visible child is at
    // position 0.
    grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(position), position, 0)
    HomeTestSupport.idle()
}

/** The finger of a drag moves to the centre of [target] and lifts there. */
fun releaseOver(home: Activity, target: View) {
    val rect = Rect()
    target.getGlobalVisibleRect(rect)
    // No DOWN is sent: the drag begun by the long press takes this MOVE and UP at the target's
    // on-screen centre.
    home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, rect.exactCenterX(), rect.exactCenterY(), 0))
    home.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0))
    HomeTestSupport.idle()
}

/** Mail, dragged from the drawer onto the first home page: its view there. */
fun placeMail(home: HomeActivity): View {
    dragFromDrawer(home, "Mail")
    releaseOver(home, home.findViewById(R.id.home_pages))
    return pageItem(home)
}

/**
 * The first child of the pager's first HomePageLayout, that is, the first item laid out on page 0.
 */
fun pageItem(home: HomeActivity): View = (home.findViewById<ViewPager>(R.id.home_pages).getChildAt(0) as HomePageLayout).getChildAt(0)

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
    }

    private fun choose(screen: Pair<GLsettings, PreferenceFragmentCompat>, key: String, index: Int) {
        screen.second.findPreference<Preference>(key)!!.performClick()
        HomeTestSupport.idle()
        // Clicking a list preference shows its dialog as a DialogFragment under the androidx
        // preference dialog tag; picking a row by index stores that entry's value, and idling lets
        // the change apply.
        val dialog = screen.first.supportFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        (dialog.dialog as AlertDialog).listView.performItemClick(null, index, 0)
        HomeTestSupport.idle()
    }

    /** The preference of a screen that opens SizeSettings for [type]. */
    private fun sizePref(group: PreferenceGroup, type: String): Preference? = (0 until group.preferenceCount)
        .map { group.getPreference(it) }
        .firstNotNullOfOrNull { if (it is PreferenceGroup) sizePref(it, type) else it.takeIf { p -> p.intent?.getStringExtra("TYPE") == type } }

    @Test
    fun eachScreenOpensFromTheHomeMenu() {
        val home = HomeTestSupport.startHome().get()
        val screens = listOf("home_gest" to "HOMELOCKED", "home_drawer" to "HORIZONTALGESSEARCH", "folder" to "FOLDERTITLECLR",
            "dock" to "DOCK", "swipe" to "swipeup", "app_drawer" to "PAGEANIM", "look_feel" to "THEME")
        // The pairs are in row order, so withIndex gives each row; the second of each pair is a
        // key that must exist on that screen.
        for ((row, screen) in screens.withIndex()) {
            val (activity, fragment) = openScreen(home, row)
            assertEquals(screen.first, activity.intent.getStringExtra("which"))
            assertNotNull(screen.second, fragment.findPreference(screen.second))
        }
    }

    @Test
    fun changedPreferencesAreStoredAndHomeFollowsThem() {
        val controller = HomeTestSupport.startHome()
        val home = controller.get()
        val mail = placeMail(home)
        // Mail is placed before home stops, so the lock switched on below can be tried on it.
        controller.pause().stop()
        // One click turns HOMELOCKED from false to true.
        openScreen(home, 0).second.findPreference<Preference>("HOMELOCKED")!!.performClick()
        // The folder name's colour: the top right of the picker's square, the full colour.
        val titleColour = AppSettings.prefs.getInt("FOLDERTITLECLR", 0)
        openScreen(home, 2).second.findPreference<Preference>("FOLDERTITLECLR")!!.performClick()
        HomeTestSupport.idle()
        val picker = ShadowDialog.getLatestDialog()
        val square = picker.findViewById<View>(R.id.ambilwarna_viewSatBri)
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.width.toFloat(), 0f, 0))
        picker.findViewById<View>(R.id.txt_clr_picker_ok).performClick()
        choose(openScreen(home, 5), "PAGEANIM", 1)
        // Index 1 of each list stores 1; THEME 1 must give the AppThemeforPrefB style in
        // ThemeHelper.
        choose(openScreen(home, 6), "THEME", 1)
        assertTrue(AppSettings.prefs.getBoolean("HOMELOCKED", false))
        assertEquals(1, AppSettings.prefs.getInt("PAGEANIM", 0))
        assertEquals(1, AppSettings.prefs.getInt("THEME", 0))
        assertEquals(R.style.AppThemeforPrefB, ThemeHelper.themeStyle)
        assertNotEquals(titleColour, AppSettings.prefs.getInt("FOLDERTITLECLR", 0))

        controller.restart().resume()
        val pager = home.findViewById<ViewPager>(R.id.home_pages)
        // mPageTransformer is private to ViewPager and is read by reflection; PAGEANIM 1 must have
        // set a CubeTransformer.
        val transformer = ViewPager::class.java.getDeclaredField("mPageTransformer").apply { isAccessible = true }.get(pager)
        assertTrue(transformer is CubeTransformer)
        val folder = HomeActivity::class.java.getDeclaredField("folderView").apply { isAccessible = true }.get(home)
        // folderView is private in both HomeActivity and FolderView; the folder title must carry
        // the newly stored colour.
        val folderRoot = FolderView::class.java.getDeclaredField("folderView").apply { isAccessible = true }.get(folder) as View
        assertEquals(AppSettings.prefs.getInt("FOLDERTITLECLR", 0), folderRoot.findViewById<TextView>(R.id.folder_name).currentTextColor)
        // A locked home lets no item be dragged.
        mail.performLongClick()
        // With HOMELOCKED on, the long press must not show the drop bar.
        assertNotEquals(View.VISIBLE, home.findViewById<View>(R.id.home_drop_bar).visibility)
    }

    /** Bars, dock, page indicator, drawer menu bar and card, as the switches below leave them. */
    private fun assertSwitchedShown(home: HomeActivity) {
        assertEquals(listOf(Color.BLACK, Color.BLACK), listOf(home.window.statusBarColor, home.window.navigationBarColor))
        val flags = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // Masking with flags compares only these three bits, whatever other system UI flags are
        // set.
        assertEquals(flags, home.window.decorView.systemUiVisibility and flags)
        for (id in listOf(R.id.dock_host, R.id.page_indicator, R.id.drawer_menu)) assertEquals(View.GONE, home.findViewById<View>(id).visibility)
        assertNotNull(home.findViewById<View>(R.id.mainGridView).background)
    }

    @Test
    fun barDockIndicatorAndDrawerSwitchesShowOnReturnAndAfterARestart() {
        val controller = HomeTestSupport.startHome()
        val home = controller.get()
        assertEquals(Color.TRANSPARENT, home.window.statusBarColor)
        // The state before any switch: a transparent status bar and a visible dock.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.dock_host).visibility)
        // The navigation bar's settings are offered when the bar is in the display.
        AppSettings.prefs.edit().putBoolean("ISNAVINDISP", true).commit()
        controller.pause().stop()
        // Each pair is a settings row and the switch keys clicked once on its screen, all while
        // home is stopped.
        for ((row, keys) in listOf(6 to listOf("SHOWSTATUS", "ISINVISSTATUS", "BLACKSYSTEMDECORSTATUS", "ISINVISNAV", "BLACKSYSTEMDECORNAV"),
                0 to listOf("HOMEPAGEINDICATOR"), 3 to listOf("DOCK"), 5 to listOf("SHOWMENUBAR", "CARDBKGRND"))) {
            val screen = openScreen(home, row).second
            for (key in keys) screen.findPreference<Preference>(key)!!.performClick()
        }
        controller.restart().resume()
        assertSwitchedShown(home)
        controller.pause().stop().destroy()
        // Checked once after restarting the same activity and again on a new one after the first
        // is destroyed, so the values must be read from storage.
        assertSwitchedShown(HomeTestSupport.startHome().get())
    }

    /** Depth leaves the page beside the shown one transparent; back on Slide, that page shows when turned to. */
    @Test
    fun slideAfterDepthShowsThePageTurnedTo() {
        val controller = HomeTestSupport.startHome()
        val home = controller.get()
        DragDropStore.newPageId()
        // A second page id and the closed pages panel give the pager pages 0 and 1 to turn
        // between.
        home.onPagesPanelClosed(true)
        HomeTestSupport.idle()
        val pager = home.findViewById<ViewPager>(R.id.home_pages)
        // Depth (2) and then Slide (0): each time home is restarted and turned to page 1 and back,
        // so Depth has acted on page 1 before Slide is chosen.
        for (anim in listOf(2, 0)) {
            controller.pause().stop()
            choose(openScreen(home, 5), "PAGEANIM", anim)
            controller.restart().resume()
            pager.setCurrentItem(1, false)
            pager.setCurrentItem(0, false)
        }
        pager.setCurrentItem(1, false)
        val page = pager.getChildAt(1)
        // Under Slide the page turned to must be fully opaque, alpha 1, and VISIBLE.
        assertEquals(listOf(1f, View.VISIBLE), listOf(page.alpha, page.visibility))
    }

    @Test
    fun drawerLabelsSwitchedOffLeaveTheDrawer() {
        val home = HomeTestSupport.startHome().get()
        // Row 5's size preference of type view opens SizeSettings for the drawer items.
        sizePref(openScreen(home, 5).second.preferenceScreen, "view")!!.performClick()
        val sizes = Robolectric.buildActivity(SizeSettings::class.java, nextStarted()).setup()
        sizes.get().findViewById<View>(R.id.label_switch).performClick()
        // SizeSettings goes through pause, stop and destroy before the drawer is opened.
        sizes.pause().stop().destroy()
        home.openDrawer()
        HomeTestSupport.idle()
        val grid = home.findViewById<GridView>(R.id.mainGridView)
        // A switched-off label keeps its view but has a text size of 0.
        assertEquals(0f, grid.adapter.getView(0, null, grid).findViewById<TextView>(R.id.item_app_label).textSize)
    }

    @Test
    fun swipeBoundToAnAppRunsIt() {
        val home = HomeTestSupport.startHome().get()
        openScreen(home, 4).second.findPreference<Preference>("swipedown")!!.performClick()
        val rows = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Picking swipe_pick_app opens a second alert that lists apps by label.
        rows.clickOnItem(rows.items.indexOf(home.getString(R.string.swipe_pick_app)))
        val apps = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(apps).clickOnItem(shadowOf(apps).items.indexOf("Mail"))
        // Only the label is checked here, stored under swipedown.
        assertEquals("Mail", AppSettings.prefs.getString("swipedown", null))

        val holder = home.findViewById<View>(R.id.home_holder)
        // From (160, 150) to (160, 320) on the home holder is a swipe down, which must start
        // Mail's activity.
        HomeTestSupport.swipe(holder, 160f, 150f, 160f, 320f)
        assertEquals(ComponentName("com.example.mail", "com.example.mail.Inbox"), nextStarted().component)
    }

    /** SizeSettings of [type], from the screen of settings row [row]: one column (or with [rows], one row) more or less. */
    private fun pickColumns(home: HomeActivity, row: Int, type: String, step: Int, rows: Boolean = false) {
        sizePref(openScreen(home, row).second.preferenceScreen, type)!!.performClick()
        val sizes = Robolectric.buildActivity(SizeSettings::class.java, nextStarted()).setup()
        (sizes.get().findViewById<View>(R.id.grid_txt).parent as View).performClick()
        // The grid row was just clicked, so the latest dialog is the picker; the child taken is 2
        // or 0, and (step > 0) != rows gives 2 for a column plus or a row minus, so step 1 with
        // rows gives child 0, the row picker's plus.
        val picker = ShadowDialog.getLatestDialog()
        // The column picker's plus is on the right, the row picker's on top.
        picker.findViewById<ViewGroup>(if (rows) R.id.norows else R.id.nocolumns).getChildAt(if ((step > 0) != rows) 2 else 0).performClick()
        // OK stores the value; SizeSettings is then paused, stopped and destroyed, with idling
        // before and after so the caller sees a settled state.
        picker.findViewById<View>(R.id.grid_picker_ok).performClick()
        HomeTestSupport.idle()
        sizes.pause().stop().destroy()
        HomeTestSupport.idle()
    }

    @Test
    fun gridPickedInSizeSettingsChangesThePageGrid() {
        val home = HomeTestSupport.startHome().get()
        val width = placeMail(home).layoutParams.width
        val columns = AppSettings.prefs.getInt("HOMECOLUMNNO", 0)
        // Step 1 on row 0's home grid adds one column.
        pickColumns(home, 0, "home", 1)
        assertEquals(columns + 1, AppSettings.prefs.getInt("HOMECOLUMNNO", 0))
        val item = pageItem(home)
        assertEquals(AppSettings.prefs.getInt("HOMETXTWIDTH", 0), item.layoutParams.width)
        // With one more column, the item's width must equal the stored HOMETXTWIDTH and no longer
        // match the old width.
        assertNotEquals(width, item.layoutParams.width)
    }

    /** Each row's app shows whole and takes a tap on its middle. */
    private fun assertRowsTakeTaps(home: HomeActivity) {
        val page = home.findViewById<ViewPager>(R.id.home_pages).getChildAt(0) as ViewGroup
        for (row in 0 until AppSettings.prefs.getInt("HOMEROWNO", 0)) {
            // Each row's item is found by its cellY, since one item per row was saved.
            val item = (0 until page.childCount).map { page.getChildAt(it) }.first { (it.tag as ItemInfo).cellY == row }
            val shown = Rect()
            item.getGlobalVisibleRect(shown)
            // Equal heights mean the item is not clipped by the page or by whatever lies below it.
            assertEquals(item.height, shown.height())
            HomeTestSupport.touch(home, MotionEvent.ACTION_DOWN, HomeTestSupport.centre(item))
            HomeTestSupport.touch(home, MotionEvent.ACTION_UP, HomeTestSupport.centre(item))
            HomeTestSupport.idle()
            // The tap at the item's centre must start that row's own app, for example
            // com.example.r3.Main for row 3.
            assertEquals("com.example.r$row.Main", nextStarted().component!!.className)
        }
    }

    /** Home's rows fit its pages, also with a row more; the dock off leaves the pages and the drawer's swipe, also after a restart; the drawer's selection bar leaves its first row. */
    @Test
    fun homeRowsTheDockSwitchAndTheDrawersFirstRowTakeTheirTouches() {
        val controller = HomeTestSupport.startHome()
        val home = controller.get()
        for (row in 0..4) {
            HomeTestSupport.installApp("com.example.r$row", "com.example.r$row.Main", "Row $row")
            // Five apps, each 1 by 1, saved at cellY 0 to 4.
            DragDropStore.saveItem(ItemInfo().apply { packageName = "com.example.r$row"; className = "com.example.r$row.Main"; cellY = row; spanX = 1; spanY = 1 })
        }
        DragDropStore.newPageId()
        home.onPagesPanelClosed(true)
        HomeTestSupport.idle()
        assertRowsTakeTaps(home)
        pickColumns(home, 0, "home", 1, rows = true)
        // One more row gives 5, so HOMEROWNO started at 4 and the first check tapped rows 0 to 3;
        // now row 4 is tapped too.
        assertEquals(5, AppSettings.prefs.getInt("HOMEROWNO", 0))
        assertRowsTakeTaps(home)

        // Without the dock the pages reach the bottom, turn, and a swipe up opens the drawer.
        fun assertWithoutDock(home: HomeActivity) {
            HomeTestSupport.idle()
            val root = home.window.decorView
            // The pages' bottom plus the indicator's height must reach the window's height, so no
            // room is left for a dock.
            assertEquals(root.height, home.findViewById<View>(R.id.home_gestures).bottom + home.findViewById<View>(R.id.page_indicator).height)
            HomeTestSupport.swipe(root, 300f, 200f, 20f, 200f)
            // The leftward swipe turns to page 1, and the upward one below must open the drawer.
            assertEquals(1, home.findViewById<ViewPager>(R.id.home_pages).currentItem)
            HomeTestSupport.swipe(root, 160f, 300f, 160f, 100f)
            assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer).visibility)
        }
        controller.pause().stop()
        // One click turns the dock off.
        openScreen(home, 3).second.findPreference<Preference>("DOCK")!!.performClick()
        controller.restart().resume()
        assertWithoutDock(home)
        controller.pause().stop().destroy()
        // A fresh HomeActivity, built after the first is destroyed, must also start without the
        // dock.
        val again = HomeTestSupport.startHome().get()
        assertWithoutDock(again)

        // The first app selected, a tap on the second selects it too.
        val grid = again.findViewById<GridView>(R.id.mainGridView)
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(0), 0, 0)
        // The long press selects the first app and shows the selection bar.
        HomeTestSupport.idle()
        HomeTestSupport.touch(again, MotionEvent.ACTION_DOWN, HomeTestSupport.centre(grid.getChildAt(1)))
        HomeTestSupport.touch(again, MotionEvent.ACTION_UP, HomeTestSupport.centre(grid.getChildAt(1)))
        // After 500 ms the bar counts 2, so the tap on the second app reached the grid rather than
        // the bar.
        HomeTestSupport.elapse(500)
        assertEquals("2", again.findViewById<TextView>(R.id.selected_text).text.toString())
    }

    /** The gesture list's settings row shows the list on home; a column more in its SizeSettings shows there. */
    @Test
    fun gestureListFollowsItsColumns() {
        val home = HomeTestSupport.startHome().get()
        val columns = AppSettings.prefs.getInt("GESCOLUMNNO", 0)
        pickColumns(home, 1, "viewges", 1)
        val list = home.findViewById<ViewGroup>(R.id.panel_host).getChildAt(0) as RecyclerView
        // The gesture list in panel_host is a RecyclerView whose span count must follow
        // GESCOLUMNNO, now one higher.
        assertEquals(columns + 1, (list.layoutManager as GridLayoutManager).spanCount)
    }

    /** "Horizontal list" switched on while the gesture list shows on home: the list is horizontal on return. */
    @Test
    fun gestureListSwitchShowsInTheOpenListOnReturn() {
        val controller = HomeTestSupport.startHome()
        val home = controller.get()
        controller.pause().stop()
        // One click turns HORIZONTALGESSEARCH on while home is stopped; the list's layout manager
        // must be horizontal after resume.
        openScreen(home, 1).second.findPreference<Preference>("HORIZONTALGESSEARCH")!!.performClick()
        controller.restart().resume()
        val list = home.findViewById<ViewGroup>(R.id.panel_host).getChildAt(0) as RecyclerView
        assertEquals(RecyclerView.HORIZONTAL, (list.layoutManager as GridLayoutManager).orientation)
    }

    /** Settings → Gesture list lands on the gesture list's rows, the last of them in view. */
    @Test
    fun gestureListScreenOpensAtItsRows() {
        val rows = openScreen(HomeTestSupport.startHome().get(), 1).second.listView
        val last = HomeTestSupport.findText(rows, rows.context.getString(R.string.lc_close_on_launch))
        // getGlobalVisibleRect returns false for a view wholly out of sight, so true means the
        // last row shows.
        assertTrue(last != null && last.getGlobalVisibleRect(Rect()))
    }

    /** The dock's grid picker has no row picker (its value stays 0): only the columns change. */
    @Test
    fun dockGridChangesItsColumns() {
        val home = HomeTestSupport.startHome().get()
        dragFromDrawer(home, "Mail")
        releaseOver(home, home.findViewById(R.id.dock_host))
        val dock = home.findViewById<ViewGroup>(R.id.dock_host).getChildAt(0) as ViewGroup
        val width = dock.getChildAt(0).layoutParams.width
        val columns = AppSettings.prefs.getInt("DOCKITEMSNO", 0)
        // Step -1 on columns takes child 0, the column picker's minus.
        pickColumns(home, 3, "dock", -1)
        assertEquals(columns - 1, AppSettings.prefs.getInt("DOCKITEMSNO", 0))
        assertEquals(AppSettings.prefs.getInt("DOCKTXTWIDTH", 0), dock.getChildAt(0).layoutParams.width)
        assertNotEquals(width, dock.getChildAt(0).layoutParams.width)
    }

    @Test
    fun dockStyleIsDrawn() {
        val home = HomeTestSupport.startHome().get()
        // Preference 2 of the dock screen opens DockBackground.
        openScreen(home, 3).second.preferenceScreen.getPreference(2).performClick()
        val style = Robolectric.buildActivity(DockBackground::class.java, nextStarted()).setup()
        // The top-left corner is set to 0, and then the top margin switch's row is clicked.
        style.get().findViewById<SeekBar>(R.id.left_top_corner).progress = 0
        (style.get().findViewById<View>(R.id.top_m_switch).parent as View).performClick()
        // Only paused and stopped, not destroyed, before home is checked.
        style.pause().stop()
        HomeTestSupport.idle()

        val dockLayout = home.findViewById<ViewGroup>(R.id.dock_host).getChildAt(0) as DockLayout
        val background = dockLayout.background as GradientDrawable
        // cornerRadii holds an x, y pair per corner, clockwise from the top left, so index 0 is
        // the top-left x radius and index 2 the top-right x radius.
        assertEquals(0f, background.cornerRadii!![0])
        assertEquals(AppSettings.prefs.getInt("DOCKBKrighttop", -1).toFloat(), background.cornerRadii!![2])
        // After the switch, the dock's top margin must be 0.
        assertEquals(0, (dockLayout.layoutParams as LinearLayout.LayoutParams).topMargin)
        val bitmap = Bitmap.createBitmap(dockLayout.width, dockLayout.height, Bitmap.Config.ARGB_8888)
        dockLayout.draw(Canvas(bitmap))
        // Drawing into a bitmap and reading the pixel 10 px above the bottom at mid width checks
        // that the fill is the stored DOCKBKbkclr.
        assertEquals(AppSettings.prefs.getInt("DOCKBKbkclr", 0), bitmap.getPixel(dockLayout.width / 2, dockLayout.height - 10))
    }
}
