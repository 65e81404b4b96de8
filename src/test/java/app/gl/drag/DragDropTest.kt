/*
 * Exercises drag and drop on the home pages, in the dock and from the drawer. Tests drive real
 * touch sequences through HomeTestSupport.drag and touch, then check the stored rows in
 * drag_drop_table and which layout holds each view. Items are placed by saving rows with
 * DragDropStore and refreshing the page, which loads them as views tagged with their ItemInfo.
 * Finger positions are computed from the same grid prefs the home screen reads, so cell and
 * dockCell stay in step with the layout sizes.
 */
package app.gl.drag

import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.gl.database.DatabaseManager
import g.app.gl.home.AppSettings
import g.app.gl.home.Hidden
import g.app.gl.home.HomeActivity
import g.app.gl.home.HomeTestSupport
import g.app.gl.home.HomeTestSupport.centre
import g.app.gl.home.HomeTestSupport.drag
import g.app.gl.home.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drag and drop on the home pages and the dock, started by long presses as a person does. */
@RunWith(RobolectricTestRunner::class)
class DragDropTest {
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity
    /**
     * Both fall back to 70: a column is 70 wide, and a row is 50 for the image plus 20 for the
     * text.
     */
    private val colWidth get() = AppSettings.prefs.getInt("HOMETXTWIDTH", 70)
    private val rowHeight get() = AppSettings.prefs.getInt("HOMEIMGHEIGHT", 50) + AppSettings.prefs.getInt("HOMETXTHEIGHT", 20)
    private val pager get() = home.findViewById<ViewPager>(R.id.home_pages)
    /**
     * The dock layout is the first child of its host.
     */
    private val dock get() = home.findViewById<ViewGroup>(R.id.dock_host).getChildAt(0)

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        for (name in listOf("mail", "camera", "notes", "maps", "clock", "music"))
            HomeTestSupport.installApp("com.example.$name", "com.example.$name.Main", name.replaceFirstChar { it.uppercase() })
        controller = HomeTestSupport.startHome()
        home = controller.get()
    }

    /** A stored item (page -1 is the dock); the home screen loads it again. */
    private fun place(name: String, page: Int, x: Int, y: Int) {
        DragDropStore.saveItem(ItemInfo().apply {
            packageName = "com.example.$name"; className = "com.example.$name.Main"
            pageId = page; cellX = x; cellY = y; spanX = 1; spanY = 1; label = AppSettings.bracketBang
        })
        // The refresh loads the saved row into a view; idle lets that finish before the test looks
        // for the item.
        HomeActivity.refreshPage(page.toString())
        HomeTestSupport.idle()
    }

    /** pageid, x, y of the app's row. */
    private fun row(name: String): List<Int> {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT pageid,x,y FROM drag_drop_table WHERE pname=?", arrayOf("com.example.$name"))
        val row = if (cursor.moveToFirst()) listOf(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)) else emptyList()
        cursor.close()
        return row
    }

    /**
     * Searches depth-first from the home holder, so it finds items both on pages and in the dock.
     * It matches the tag's packageName and returns null when nothing matches.
     */
    private fun view(packageName: String, group: ViewGroup = home.findViewById(R.id.home_holder)): View? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if ((child.tag as? ItemInfo)?.packageName == packageName) return child
            if (child is ViewGroup) view(packageName, child)?.let { return it }
        }
        return null
    }

    private fun item(name: String) = view("com.example.$name")!!

    /** The finger at fraction (dx, dy) of cell (x, y) of the page shown; a page item's picture then covers that cell. */
    private fun cell(x: Int, y: Int, dx: Float = 0.2f, dy: Float = 0.2f): PointF {
        val page = pager.getChildAt(pager.currentItem)
        val at = IntArray(2)
        page.getLocationOnScreen(at)
        // With the fallback sizes, cell(2, 1) is (2 + 0.2) * 70 = 154 px right and (1 + 0.2) * 70
        // = 84 px down from the page's top-left corner.
        return PointF(at[0] + (x + dx) * colWidth, at[1] + (y + dy) * rowHeight)
    }

    /** The finger where the picture of dragged covers dock column c. */
    private fun dockCell(c: Int, dragged: View) = PointF(
        centre(dock).x - dock.width / 2f + c * AppSettings.prefs.getInt("DOCKTXTWIDTH", 70) + dragged.width / 2f, centre(dock).y)

    @Test
    fun moveOnPagePersistsCell() {
        place("mail", 0, 0, 0)
        drag(home, item("mail"), cell(2, 1))
        assertEquals(listOf(0, 2, 1), row("mail"))
        // The long press that picked the item does not also open the home menu.
        assertEquals(null, org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu())
        val lp = item("mail").layoutParams as ViewGroup.MarginLayoutParams
        // The margins follow the new cell: two columns across and one row down.
        assertEquals(listOf(2 * colWidth, rowHeight), listOf(lp.leftMargin, lp.topMargin))
    }

    @Test
    fun crowdedTargetsMakeRoom() {
        place("mail", 0, 0, 0)
        place("camera", 0, 1, 0)
        // On a page the covered item takes the nearest free cell.
        drag(home, item("camera"), cell(0, 0))
        // Camera takes (0, 0), and Mail, which was there, moves to (1, 0), the cell camera just
        // left.
        assertEquals(listOf(0, 0, 0), row("camera"))
        assertEquals(listOf(0, 1, 0), row("mail"))
        // In the dock DragPositioner shifts it to a free column.
        place("notes", -1, 0, 0)
        place("maps", -1, 1, 0)
        drag(home, item("mail"), dockCell(1, item("mail")))
        // The dock held notes at column 0 and maps at column 1; mail dropped on column 1 takes it,
        // and maps shifts to 2.
        assertEquals(listOf(-1, 1, 0), row("mail"))
        assertEquals(listOf(-1, 2, 0), row("maps"))
        // A full dock swaps the covered app with the dragged one.
        place("clock", -1, 3, 0)
        place("music", -1, 4, 0)
        // The dock is now full, with columns 0 to 4 held by notes, mail, maps, clock and music.
        // Camera, coming from (0, 0) on page 0, takes column 2, and maps goes to camera's old cell
        // on page 0.
        drag(home, item("camera"), dockCell(2, item("camera")))
        assertEquals(listOf(-1, 2, 0), row("camera"))
        assertEquals(listOf(0, 0, 0), row("maps"))
        assertTrue(item("maps").parent is HomePageLayout)
        // Within the full dock the covered app takes the dragged one's column.
        drag(home, item("notes"), dockCell(2, item("notes")))
        assertEquals(listOf(-1, 2, 0), row("notes"))
        assertEquals(listOf(-1, 0, 0), row("camera"))
    }

    @Test
    fun intoAndOutOfDockAndAcrossPages() {
        // Adds a second page so there is a page 1 to turn to.
        DragDropStore.newPageId()
        place("mail", 0, 0, 0)
        drag(home, item("mail"), dockCell(0, item("mail")))
        assertEquals(listOf(-1, 0, 0), row("mail"))
        assertTrue(item("mail").parent is DockLayout)
        // Held at the right edge, the next page turns in; Robolectric draws no frames, so the
        // pager's scroll is stepped by hand.
        val start = centre(item("mail"))
        HomeTestSupport.touch(home, MotionEvent.ACTION_DOWN, start)
        HomeTestSupport.elapse(1000)
        // After the 1000 ms press, a move to the same point starts the drag without shifting the
        // finger.
        HomeTestSupport.touch(home, MotionEvent.ACTION_MOVE, start)
        HomeTestSupport.touch(home, MotionEvent.ACTION_MOVE, PointF(pager.width - 5f, centre(pager).y))
        // Held 5 px from the pager's right edge for 1000 ms, the pager begins turning, and
        // computeScroll completes the turn.
        HomeTestSupport.elapse(1000)
        pager.computeScroll()
        assertEquals(1, pager.currentItem)
        HomeTestSupport.touch(home, MotionEvent.ACTION_MOVE, cell(1, 1))
        HomeTestSupport.touch(home, MotionEvent.ACTION_UP, cell(1, 1))
        HomeTestSupport.idle()
        assertEquals(listOf(1, 1, 1), row("mail"))
        // A page item's parent is the page view, whose tag is its page id.
        assertEquals(1, (item("mail").parent as View).tag)
    }

    @Test
    fun appOnAppMakesHomeFolder() {
        place("mail", 0, 0, 0)
        place("camera", 0, 1, 0)
        // The 0.5 fractions put the finger in the middle of camera's cell, and that makes a folder
        // instead of pushing camera aside.
        drag(home, item("mail"), cell(1, 0, 0.5f, 0.5f))
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT id FROM drag_drop_folder_table", null)
        assertTrue(cursor.moveToFirst())
        // The folder id is read back from the folder table; the folder's view carries it as
        // packageName, which is what view() matches.
        val folderId = cursor.getString(0)
        cursor.close()
        assertEquals(-100, row("mail")[0])
        assertEquals(-100, row("camera")[0])
        val folder = view(folderId)!!
        assertEquals(AppSettings.folderPackage, (folder.tag as ItemInfo).className)
        // The folder takes camera's cell, (1, 0).
        assertEquals(listOf(1, 0), (folder.tag as ItemInfo).let { listOf(it.cellX, it.cellY) })

        // Uninstall and App info are for apps: a folder dropped there starts nothing and stays.
        for (target in listOf(R.id.drop_uninstall, R.id.drop_info)) drag(home, view(folderId)!!, centre(home.findViewById(target)))
        assertEquals(null, shadowOf(home).nextStartedActivity)
        // Removed, the folder leaves no rows: neither its own, its apps' nor its folder id's.
        drag(home, view(folderId)!!, centre(home.findViewById(R.id.drop_remove)))
        assertEquals(0, DatabaseManager.viewDb.rawQuery("SELECT * FROM drag_drop_table", null).use { it.count })
        assertEquals(0, DatabaseManager.viewDb.rawQuery("SELECT * FROM drag_drop_folder_table", null).use { it.count })
    }

    @Test
    fun dropTargetsActOnTheApp() {
        place("mail", 0, 0, 0)
        place("camera", 0, 1, 0)
        place("notes", 0, 2, 0)
        drag(home, item("mail"), centre(home.findViewById(R.id.drop_remove)))
        // Remove deletes the app's row.
        assertEquals(emptyList<Int>(), row("mail"))
        drag(home, item("camera"), centre(home.findViewById(R.id.drop_uninstall)))
        val uninstall = shadowOf(home).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DELETE, Uri.parse("package:com.example.camera")), listOf(uninstall.action, uninstall.data))
        // Uninstall starts the system delete for the package URI, and the row stays where it was.
        assertEquals(listOf(0, 1, 0), row("camera"))
        drag(home, item("camera"), centre(home.findViewById(R.id.drop_info)))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).nextStartedActivity.action)
        drag(home, item("notes"), centre(home.findViewById(R.id.drop_hide)))
        val hide = shadowOf(home).nextStartedActivity
        assertEquals(Hidden::class.java.name, hide.component!!.className)
        // Hide starts Hidden with TOHIDE true and puts notes in appsToHide; after the drop the
        // drop bar is hidden again.
        assertTrue(hide.getBooleanExtra("TOHIDE", false))
        assertEquals(listOf("com.example.notes"), AppSettings.appsToHide!!.map { it.id })
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.home_drop_bar).visibility)
    }

    @Test
    fun drawerLongPressAddsAppToPage() {
        home.openDrawer()
        HomeTestSupport.idle()
        val grid = home.findViewById<GridView>(R.id.mainGridView)
        val mail = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.item_app_label).text == "Mail" }
        drag(home, mail, cell(1, 1))
        assertEquals(listOf(0, 1, 1), row("mail"))
        // Dropping an app from the drawer closes the drawer and puts a view on the page.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.drawer).visibility)
        assertTrue(item("mail").parent is HomePageLayout)
    }

    @Test
    fun lockedHomeStartsNoDrag() {
        place("mail", 0, 0, 0)
        AppSettings.prefs.edit().putBoolean("HOMELOCKED", true).apply()
        // The lock is written after the home screen started; the pause and resume put it in effect
        // before the drag is tried.
        controller.pause().resume()
        drag(home, item("mail"), cell(2, 2))
        assertEquals(listOf(0, 0, 0), row("mail"))
        home.openDrawer()
        HomeTestSupport.idle()
        val app = home.findViewById<GridView>(R.id.mainGridView).getChildAt(0)
        drag(home, app, centre(app))
        // In locked mode a drawer long press leaves the drawer open, so no drag began.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer).visibility)
    }
}
