/*
 * Checks hiding apps when no password is set, with Mail and Notes installed. Apps are hidden
 * either by dragging onto the drop_hide target or by selecting them in the drawer and tapping its
 * hide button. Both paths start the Hidden activity, which the helpers build from home's started
 * intent and run through its lifecycle. The tests then check the hide table, the drawer grid, home
 * page views, drag_drop rows and folder members. They also drive the Hidden screen's grid, its
 * long-press actions, its option menu and its advanced dialog.
 */
package g.app.gl.home

import android.content.Intent
import android.graphics.Rect
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import app.gl.database.DatabaseManager
import app.gl.drag.ItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Hidden apps without a password: hide by the drop target, the list, unhide, and the advanced options. */
@RunWith(RobolectricTestRunner::class)
class HiddenTest {
    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        HomeTestSupport.installApp("com.example.notes", "com.example.notes.Main", "Notes")
    }

    /**
     * A grid with no adapter counts as empty, so an emptied grid gives an empty list.
     */
    private fun labels(grid: GridView) = (0 until (grid.adapter?.count ?: 0)).map { (grid.adapter.getItem(it) as FolderItem).label }

    private fun drawer(home: HomeActivity) = labels(home.findViewById(R.id.mainGridView))

    /** The finger, holding a dragged item, moves to (x, y) and lets go. */
    private fun dropAt(home: HomeActivity, x: Float, y: Float) {
        // Only the move and the release are dispatched, at times 10 and 20; the press that starts
        // the drag comes from the long click before this.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0))
        home.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0))
        HomeTestSupport.idle()
    }

    private fun longPressInDrawer(home: HomeActivity, label: String) {
        home.openDrawer()
        HomeTestSupport.idle()
        val grid = home.findViewById<GridView>(R.id.mainGridView)
        val position = drawer(home).indexOf(label)
        // The listener is called directly with the child at the label's index; child index equals
        // adapter position only while the grid shows from position 0.
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(position), position, 0)
        HomeTestSupport.idle()
    }

    /** Drop on the hide target: the hidden-apps screen hides the app and closes. */
    private fun dropOnHide(home: HomeActivity) {
        // Drops at the centre of the hide target's visible rectangle, in window coordinates.
        val r = Rect().also { home.findViewById<View>(R.id.drop_hide).getGlobalVisibleRect(it) }
        dropAt(home, r.exactCenterX(), r.exactCenterY())
        // Hidden runs from create to destroy, finishing the hide it was started for.
        Robolectric.buildActivity(Hidden::class.java, shadowOf(home).nextStartedActivity).setup().pause().stop().destroy()
        HomeTestSupport.idle()
    }

    /** Back closes the hidden-apps screen; home shows what changed. */
    private fun close(hidden: ActivityController<Hidden>) {
        // Back must finish Hidden; its lifecycle is then completed and home idles so it can show
        // the change.
        hidden.get().onBackPressed()
        assertTrue(hidden.get().isFinishing)
        hidden.pause().stop().destroy()
        HomeTestSupport.idle()
    }

    private fun pageViewOf(root: View, packageName: String): View? {
        if ((root.tag as? ItemInfo)?.packageName == packageName) return root
        // Depth-first through the children in order, returning the first view whose ItemInfo tag
        // names the package.
        if (root is ViewGroup) for (i in 0 until root.childCount) pageViewOf(root.getChildAt(i), packageName)?.let { return it }
        return null
    }

    private fun hideRows() = DatabaseManager.hideDb.rawQuery("SELECT * FROM hide", null).use { it.count }

    @Test
    fun hiddenAppLeavesDrawerPagesAndFolders() {
        val home = HomeTestSupport.startHome().get()
        longPressInDrawer(home, "Mail")
        // Drops Mail at (160, 200) on a home page, which gives the later hide a page view and a
        // drag_drop row to remove.
        dropAt(home, 160f, 200f)
        DatabaseManager.folderDb.execSQL("INSERT INTO folder VALUES(7,'Work')")
        DatabaseManager.folderDb.execSQL("INSERT INTO folderapps VALUES(7,'com.example.mail','com.example.mail.Inbox',0)")
        DatabaseManager.folderDb.execSQL("INSERT INTO folderapps VALUES(7,'com.example.notes','com.example.notes.Main',1)")
        // After this broadcast the drawer lists only folder Work, which holds both apps.
        home.sendBroadcast(Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE))
        HomeTestSupport.idle()
        assertEquals(listOf("Work"), drawer(home))

        pageViewOf(home.findViewById(R.id.home_pages), "com.example.mail")!!.performLongClick()
        dropOnHide(home)

        // One hide row; Mail's page view and its drag_drop row are gone, folder 7 keeps only
        // Notes, and the drawer still shows Work.
        assertEquals(1, hideRows())
        assertNull(pageViewOf(home.findViewById(R.id.home_pages), "com.example.mail"))
        DatabaseManager.viewDb.rawQuery("SELECT * FROM drag_drop_table WHERE pname='com.example.mail'", null).use { assertEquals(0, it.count) }
        DatabaseManager.folderDb.rawQuery("SELECT pname FROM folderapps WHERE id=7", null).use {
            assertTrue(it.moveToNext() && it.getString(0) == "com.example.notes" && !it.moveToNext())
        }
        assertEquals(listOf("Work"), drawer(home))
    }

    @Test
    fun hiddenListLaunchesShowsInfoUninstallsAndUnhides() {
        val home = HomeTestSupport.startHome().get()
        longPressInDrawer(home, "Mail")
        dropOnHide(home)
        assertEquals(listOf("Notes"), drawer(home))

        val controller = HomeTestSupport.openHidden(home)
        val hidden = controller.get()
        val grid = hidden.findViewById<GridView>(R.id.hiapps_list)
        assertEquals(listOf("Mail"), labels(grid))
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        // Tapping a hidden app launches it by its own component.
        assertEquals("com.example.mail.Inbox", shadowOf(hidden).nextStartedActivity.component!!.className)

        // Info and uninstall each start their action with data "package:" followed by the hidden
        // app's package.
        val actions = listOf(R.id.nav_info_img to Settings.ACTION_APPLICATION_DETAILS_SETTINGS, R.id.uninstall_img to Intent.ACTION_DELETE)
        for ((button, action) in actions) {
            // The app is long-pressed again before each button.
            grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(0), 0, 0)
            hidden.findViewById<View>(button).performClick()
            val started = shadowOf(hidden).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals("package:com.example.mail", started.dataString)
        }

        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(0), 0, 0)
        hidden.findViewById<View>(R.id.hided_img).performClick()
        // Unhiding the only hidden app leaves the grid with no adapter at all rather than an empty
        // one.
        assertNull(grid.adapter)
        close(controller)
        assertEquals(0, hideRows())
        // The unhidden app returns to the drawer, listed before Notes.
        assertEquals(listOf("Mail", "Notes"), drawer(home))
    }

    @Test
    fun unhideAllAndTheAdvancedOptions() {
        val home = HomeTestSupport.startHome().get()
        // Both selected in the drawer, they hide at once.
        longPressInDrawer(home, "Mail")
        val drawerGrid = home.findViewById<GridView>(R.id.mainGridView)
        // With Mail already selected by the long press, a tap on position 1 also selects Notes.
        drawerGrid.performItemClick(drawerGrid.getChildAt(1), 1, 0)
        home.findViewById<View>(R.id.hided_img).performClick()
        Robolectric.buildActivity(Hidden::class.java, shadowOf(home).nextStartedActivity).setup().pause().stop().destroy()
        HomeTestSupport.idle()
        assertEquals(2, hideRows())
        assertEquals(emptyList<String>(), drawer(home))

        val controller = HomeTestSupport.openHidden(home)
        val hidden = controller.get()
        hidden.findViewById<View>(R.id.option).performClick()
        // Unhide all asks for confirmation first; after yes the grid has no adapter left.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_unhide_all, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_no_alert_ok).performClick()
        assertNull(hidden.findViewById<GridView>(R.id.hiapps_list).adapter)

        // Advanced: "open by gesture" off, the long press on the user image opens its photo instead;
        // "hide menu" on, the hidden apps (by a swipe) show no menu button.
        hidden.findViewById<View>(R.id.option).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_advanced, 0)
        val options = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // The first advanced option starts checked; unchecking it stores HIDEDOPENGEST as false.
        assertTrue(options.isItemChecked(0))
        options.performItemClick(options.getChildAt(0), 0, 0)
        assertFalse(AppSettings.prefs.getBoolean("HIDEDOPENGEST", true))
        // Option 3 is the hide-menu switch described in the comment above.
        options.performItemClick(options.getChildAt(3), 3, 0)
        close(controller)
        assertEquals(listOf("Mail", "Notes"), drawer(home))
        HomeTestSupport.longPress(home.findViewById(R.id.user_image))
        // With HIDEDOPENGEST off, a long press on the user image starts WallpaperSet.
        assertEquals(WallpaperSet::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        HomeTestSupport.swipeUserImage(home)
        // The Hidden screen opened by the swipe must not show its option button.
        assertFalse(Robolectric.buildActivity(Hidden::class.java, shadowOf(home).nextStartedActivity).setup().get().findViewById<View>(R.id.option).isShown)
    }
}
