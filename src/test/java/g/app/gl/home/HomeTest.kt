/*
 * Robolectric tests of the home screen activity. Each test first clears the launcher's
 * process-wide state and installs three launchable apps. It then starts HomeActivity through
 * HomeTestSupport and drives it with touches, clicks and preference changes. Finally it checks
 * views, the database, preferences or recorded activity starts. OffsetWallpaperManager replaces
 * the wallpaper service only in the test whose Config names it, and keeps the last x offset in a
 * companion field that the assertions read.
 */
package g.app.gl.home

import android.app.WallpaperManager
import android.content.Intent
import android.os.IBinder
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.gl.database.DatabaseManager
import app.gl.drag.DragDropStore
import app.launcher.drawer.DrawerGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowWallpaperManager

/** Test stand-in for the system wallpaper service's offsets: keeps the x offset that the home screen set last. */
@Implements(WallpaperManager::class)
class OffsetWallpaperManager : ShadowWallpaperManager() {
    /**
     * With this shadow active, Robolectric routes every setWallpaperOffsets call here; the window
     * token and y offset are dropped.
     */
    @Implementation
    fun setWallpaperOffsets(windowToken: IBinder?, xOffset: Float, yOffset: Float) {
        x = xOffset
    }

    companion object {
        /**
         * Shared by all instances and kept across tests, since nothing here resets it. -1 means no
         * offset has been set since the class loaded, so a reading is only meaningful after the
         * home screen has set one.
         */
        var x = -1f
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() {
        // Runs before apps are installed, so static launcher state from an earlier test in the
        // same JVM is gone before the new application starts.
        HomeTestSupport.reset()
        // The labels sort as Camera, notes, Store only when case is ignored (in plain ASCII order,
        // "notes" would come last), which the drawer order test relies on.
        HomeTestSupport.installApp("com.android.vending", "com.android.vending.AssetBrowserActivity", "Store")
        HomeTestSupport.installApp("com.example.notes", "com.example.notes.Main", "notes")
        HomeTestSupport.installApp("com.example.camera", "com.example.camera.Shoot", "Camera")
    }

    @Test
    fun firstRunWritesDefaultDockAndPrefs() {
        HomeTestSupport.startHome()
        // The first start stores the app's version_code string under VERSION.
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.version_code), getString("VERSION"))
        // Rows with pageid -1 are read as the dock; pname and x are read for each of them.
        val dock = DatabaseManager.viewDb.rawQuery("SELECT pname,x FROM drag_drop_table WHERE pageid=-1", null)
        assertTrue(dock.moveToFirst())
        // Only the default dock apps that are installed are stored.
        assertEquals(listOf("com.android.vending", 2), listOf(dock.getString(0), dock.getInt(1)))
        // Only one row, even though three apps are installed.
        assertEquals(1, dock.count)
        dock.close()
        // A first run creates exactly one home page.
        assertEquals(1, app.gl.drag.DragDropStore.getPageCount())
    }

    @Test
    fun drawerListsAppsInOrderAndLaunchesThem() {
        val activity = HomeTestSupport.startHome().get()
        activity.openDrawer()
        HomeTestSupport.idle()
        val grid = activity.findViewById<GridView>(R.id.mainGridView)!!
        // Labels are read from the adapter's items rather than from views, so the drawer's sort
        // order is checked directly.
        val labels = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as FolderItem).label }
        assertEquals(listOf("Camera", "notes", "Store"), labels)
        // Position 1 is "notes" in the order above; the view passed in is built by the adapter, as
        // a real tap would supply.
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 1)
        // Robolectric records started activities instead of running them; the intent is checked
        // for the notes component and the launcher category.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.notes.Main", started.component!!.className)
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    @Test
    fun drawerOpensBySwipeUpFromTheDockAndClosesBySwipeDown() {
        val activity = HomeTestSupport.startHome().get()
        val drawer = activity.findViewById<View>(R.id.drawer)!!
        val dock = activity.findViewById<View>(R.id.dock_host)!!
        val location = IntArray(2)
        dock.getLocationOnScreen(location)
        // Starts 5 px inside the dock's left edge, at its vertical centre, in screen coordinates
        // as swipe expects.
        val x = location[0] + 5f
        val y = location[1] + dock.height / 2f
        // An upward swipe from the dock to y = 20 must leave the drawer visible.
        HomeTestSupport.swipe(activity.window.decorView, x, y, x, 20f)
        assertEquals(View.VISIBLE, drawer.visibility)
        // A downward swipe from y = 100 to 200 px below the dock centre must hide it again.
        HomeTestSupport.swipe(activity.window.decorView, x, 100f, x, y + 200)
        assertEquals(View.INVISIBLE, drawer.visibility)
        // Closed while its opening fling still runs, it stays closed.
        val closed = drawer.translationY
        activity.openDrawer()
        activity.closeDrawer()
        // Two seconds lets any motion started by openDrawer run out. The end state must match the
        // closed one taken before it, in both translationY and visibility.
        HomeTestSupport.elapse(2000)
        assertEquals(listOf(closed, View.INVISIBLE), listOf(drawer.translationY, drawer.visibility))
    }

    @Test
    fun drawerFastScrollsKeepsItsPlaceAndItsMenuBarOpensTheMenu() {
        // Forty more apps make the grid's content taller than the grid, so there is room to
        // scroll.
        for (i in 10..49) HomeTestSupport.installApp("com.example.a$i", "com.example.a$i.Main", "App $i")
        val controller = HomeTestSupport.startHome()
        val home = controller.get()
        home.openDrawer()
        HomeTestSupport.idle()
        val grid = home.findViewById<DrawerGrid>(R.id.grid)
        val at = IntArray(2)
        grid.getLocationOnScreen(at)
        // Two pixels inside the grid's right edge, the strip the scroll bar is dragged in.
        val x = at[0] + grid.width - 2f
        // The largest scrollY is the content child's height minus the grid's height, e.g. 3000 -
        // 1800 = 1200. It is asserted positive below so the check means something.
        val end = grid.getChildAt(0).height - grid.height
        // A finger down the scroll bar's strip goes to the end of the list; the drawer stays open.
        HomeTestSupport.swipe(home.window.decorView, x, at[1] + 10f, x, at[1] + grid.height.toFloat())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer).visibility)
        assertTrue(end > 0)
        assertEquals(end, grid.scrollY)
        // Closing and reopening must keep the scroll position while the preferences are at their
        // defaults.
        home.closeDrawer()
        HomeTestSupport.idle()
        home.openDrawer()
        HomeTestSupport.idle()
        assertEquals(end, grid.scrollY)
        home.findViewById<View>(R.id.drawer_menu).performClick()
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu())

        // The activity is paused and stopped around the preference clicks and then restarted and
        // resumed, as when a user leaves for settings and comes back.
        controller.pause().stop()
        val screen = openScreen(home, 5).second
        // Each click flips that preference. After that, the position is no longer kept and the
        // scroll-bar strip no longer scrolls the grid, as the assertions below check.
        for (key in listOf("REMEMBERPOSDRAWER", "FASTSCROLLVERTICAL")) screen.findPreference<Preference>(key)!!.performClick()
        controller.restart().resume()
        home.closeDrawer()
        HomeTestSupport.idle()
        assertEquals(0, grid.scrollY)
        home.openDrawer()
        HomeTestSupport.idle()
        // This swipe goes to the grid itself, so its coordinates are grid-local: x - at[0] is the
        // same strip near the right edge.
        HomeTestSupport.swipe(grid, x - at[0], 10f, x - at[0], grid.height.toFloat())
        assertEquals(0, grid.scrollY)
    }

    @Test
    @Config(shadows = [OffsetWallpaperManager::class])
    fun pageIndicatorAndWallpaperFollowThePages() {
        val home = HomeTestSupport.startHome().get()
        // The page manager closes with a page added.
        DragDropStore.newPageId()
        home.onPagesPanelClosed(true)
        HomeTestSupport.idle()
        val pager = home.findViewById<ViewPager>(R.id.home_pages)
        val indicator = home.findViewById<TextView>(R.id.page_indicator)
        // One dot per page, filled for the current page.
        assertEquals("● ○", indicator.text.toString())
        pager.setCurrentItem(1, false)
        assertEquals("○ ●", indicator.text.toString())
        // With two pages, page 1 gives an x offset of 1.
        assertEquals(1f, OffsetWallpaperManager.x)
        // Clicking HOMESCROLLWALLPAPER on settings screen 0 changes the offsets. Page 0 then gives
        // 0.5 rather than 0.
        openScreen(home, 0).second.findPreference<Preference>("HOMESCROLLWALLPAPER")!!.performClick()
        pager.setCurrentItem(0, false)
        assertEquals(0.5f, OffsetWallpaperManager.x)
    }

    /** An upgrade from version 36 whose createla is empty: its version-37 step deletes CreateDB, and home starts again after it. */
    @Test
    fun upgradeWithEmptyCreatedValuesStartsAgain() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Recreates an install at version 36: an empty createla table in CreateDB, a folderapps
        // table in FlDB, then STATUSHEIGHT and VERSION "36" in preferences.
        app.openOrCreateDatabase("CreateDB", 0, null).apply { execSQL("CREATE TABLE createla(name VARCHAR)") }.close()
        app.openOrCreateDatabase("FlDB", 0, null).apply { execSQL("CREATE TABLE folderapps(id INTEGER,pname VARCHAR,cname VARCHAR)") }.close()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("STATUSHEIGHT", 60).putString("VERSION", "36").commit()
        HomeTestSupport.startHome()
        assertEquals(app.getString(R.string.version_code), getString("VERSION"))
        // A second start after the upgrade must also end with VERSION at the current code.
        HomeTestSupport.startHome()
        assertEquals(app.getString(R.string.version_code), getString("VERSION"))
    }

    /**
     * Goes through AppSettings.prefs, which reset sets to null, so it is only usable after
     * startHome.
     */
    private fun getString(key: String) = AppSettings.prefs.getString(key, null)
}
