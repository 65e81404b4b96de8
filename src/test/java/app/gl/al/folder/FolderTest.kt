/*
 * Drives drawer folders and home-page folders through a started HomeActivity, checking both the
 * views shown and the rows in the folder and view databases. Each test starts from a reset with
 * three installed apps, then either writes folder rows directly and refreshes, or builds folders
 * through the UI. Helpers read the state back: shown sorts the open folder's cells by column, and
 * folderApps and homeRows read the databases in position or x order with the package prefix
 * stripped. Opening, closing and dragging rely on elapse so the delayed steps finish before
 * anything is read.
 */
package app.gl.al.folder

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import app.gl.database.DatabaseManager
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import g.app.gl.home.AppSettings
import g.app.gl.home.FolderItem
import g.app.gl.home.GLsettings
import g.app.gl.home.HomeActivity
import g.app.gl.home.HomeTestSupport
import g.app.gl.home.HomeTestSupport.centre
import g.app.gl.home.HomeTestSupport.drag
import g.app.gl.home.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Drawer and home folders opened from the home screen: reorder, sort, settings, drag out, close. */
@RunWith(RobolectricTestRunner::class)
class FolderTest {
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        for (name in listOf("mail", "notes", "camera"))
            HomeTestSupport.installApp("com.example.$name", "com.example.$name.Main", name.replaceFirstChar { it.uppercase() })
        // Home starts only after the apps are installed, so the drawer lists all three.
        home = HomeTestSupport.startHome().get()
    }

    /** Drawer folder 1, "Work", holding the apps in this order; shown as a restore shows it. */
    private fun drawerFolder(vararg names: String) {
        // The folder and its apps go straight into the database, with positions 0, 1, 2 following
        // the argument order; refreshFolder then makes the home screen load them.
        DatabaseManager.folderDb.execSQL("INSERT INTO folder VALUES(1,'Work')")
        names.forEachIndexed { position, name ->
            DatabaseManager.folderDb.execSQL("INSERT INTO folderapps VALUES(1,?,?,?)", arrayOf("com.example.$name", "com.example.$name.Main", position))
        }
        HomeActivity.refreshFolder("1")
    }

    private fun openDrawerFolder() {
        home.openDrawer()
        HomeTestSupport.idle()
        val grid = home.findViewById<GridView>(R.id.mainGridView)
        // Clicks the first drawer cell, which holds the folder in these tests, as drawerLabels
        // shows; the 1000 ms elapse lets the folder open before its views are read.
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        HomeTestSupport.elapse(1000)
    }

    private fun shown(): List<View> {
        val content = home.findViewById<ViewGroup>(R.id.folder_content).getChildAt(0) as ViewGroup
        // Sorting by cellCol, not by child order, makes the list follow the order the folder
        // displays.
        return (0 until content.childCount).map { content.getChildAt(it) }.sortedBy { (it.tag as FolderItem).cellCol }
    }

    private fun app(label: String) = shown().first { (it.tag as FolderItem).label == label }

    private fun folderApps(): List<String> {
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT pname FROM folderapps WHERE id=1 ORDER BY position", null)
        val names = ArrayList<String>()
        // Stripping the prefix keeps assertions short, e.g. "com.example.mail" becomes "mail".
        while (cursor.moveToNext()) names.add(cursor.getString(0).removePrefix("com.example."))
        cursor.close()
        return names
    }

    /** The home-page rows of the apps, by x, as name@pageid. */
    private fun homeRows(): List<String> {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT pname,pageid FROM drag_drop_table ORDER BY x", null)
        val rows = ArrayList<String>()
        // Each row reads as name@pageid, e.g. mail on page 0 gives "mail@0".
        while (cursor.moveToNext()) rows.add(cursor.getString(0).removePrefix("com.example.") + "@" + cursor.getInt(1))
        cursor.close()
        return rows
    }

    private fun drawerLabels() = (0 until home.findViewById<GridView>(R.id.mainGridView).adapter.count)
        .map { (home.findViewById<GridView>(R.id.mainGridView).adapter.getItem(it) as FolderItem).label }

    /** A long press on the app, out of the folder, and onto the middle of the page shown. */
    private fun dragOut(label: String) {
        val page = home.findViewById<ViewGroup>(R.id.home_pages)
        val at = IntArray(2)
        page.getLocationOnScreen(at)
        // The drag passes first through a point 5 px below the pager's top at its horizontal
        // middle, then ends at the pager's centre.
        drag(home, app(label), PointF(page.width / 2f, at[1] + 5f), centre(page), hold = 700)
    }

    @Test
    fun drawerFolderReorderSortSettingsClose() {
        drawerFolder("mail", "notes", "camera")
        openDrawerFolder()
        assertEquals("Work", home.findViewById<TextView>(R.id.folder_name).text)
        assertEquals(listOf("Mail", "Notes", "Camera"), shown().map { (it.tag as FolderItem).label })
        // Mail dropped on Camera's cell after a 300 ms hold moves to the last place, so positions
        // become notes, camera, mail. The 500 ms elapse lets the new order be stored before it is
        // read.
        drag(home, app("Mail"), centre(app("Camera")), hold = 300)
        HomeTestSupport.elapse(500)
        assertEquals(listOf("notes", "camera", "mail"), folderApps())

        home.findViewById<View>(R.id.option).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The sort item rewrites the stored positions in label order: camera, mail, notes.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.folder_option_menu_sort))
        assertEquals(listOf("camera", "mail", "notes"), folderApps())
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.folder_option_menu_settings))
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(GLsettings::class.java.name, settings.component!!.className)
        // The settings item starts GLsettings with which set to folder.
        assertEquals("folder", settings.getStringExtra("which"))

        home.onBackPressed()
        HomeTestSupport.elapse(1000)
        // After back and 1000 ms, both the folder title and the folder content view are gone.
        assertNull(home.folderTitle)
        assertNull(home.findViewById(R.id.folder_content))
    }

    @Test
    fun selectedAppsBecomeDrawerFolderThatStaysOnHome() {
        home.openDrawer()
        HomeTestSupport.idle()
        val grid = home.findViewById<GridView>(R.id.mainGridView)
        // Held without moving, Camera is selected; taps select the others.
        HomeTestSupport.touch(home, MotionEvent.ACTION_DOWN, centre(grid.getChildAt(0)))
        HomeTestSupport.elapse(1000)
        HomeTestSupport.touch(home, MotionEvent.ACTION_UP, centre(grid.getChildAt(0)))
        grid.performItemClick(grid.getChildAt(1), 1, 0)
        grid.performItemClick(grid.getChildAt(2), 2, 0)
        // The count is 3: the held app plus the two tapped ones.
        assertEquals("3", home.findViewById<TextView>(R.id.selected_text).text)
        home.findViewById<View>(R.id.folder_img).performClick()
        HomeTestSupport.idle()
        // Making the folder takes the three apps out of the drawer, which now lists only the new
        // folder.
        assertEquals(listOf("Folder"), drawerLabels())
        openDrawerFolder()
        assertEquals(listOf("Camera", "Mail", "Notes"), shown().map { (it.tag as FolderItem).label })

        // Held and moved, the folder goes onto the page, and a new home start shows it there.
        home.onBackPressed()
        HomeTestSupport.elapse(1000)
        home.openDrawer()
        HomeTestSupport.idle()
        // The drag starts from the drawer's first cell, which is now the folder.
        drag(home, grid.getChildAt(0), centre(home.findViewById(R.id.home_pages)))
        // A second startHome builds a new activity from the stored rows, so the final check proves
        // the drop was saved, not only shown.
        val again = HomeTestSupport.startHome().get()
        val page = again.findViewById<ViewGroup>(R.id.home_pages).getChildAt(0) as ViewGroup
        assertEquals(AppSettings.folderPackage, (page.getChildAt(0)?.tag as? ItemInfo)?.className)
    }

    @Test
    fun homeFolderOpensAndReorderPersists() {
        // The folder item's packageName is the string "-100" and its className is the folder
        // marker. The two apps are stored with pageId -100 at x 0 and 1, and the later assertions
        // show them inside this folder.
        DragDropStore.saveItem(ItemInfo().apply {
            packageName = "-100"; className = AppSettings.folderPackage; label = "Games"; spanX = 1; spanY = 1
        })
        for ((x, name) in listOf("mail", "camera").withIndex()) DragDropStore.saveItem(ItemInfo().apply {
            packageName = "com.example.$name"; className = "com.example.$name.Main"; pageId = -100; cellX = x; spanX = 1; spanY = 1
        })
        HomeActivity.refreshPage("-100")
        HomeTestSupport.idle()
        val page = home.findViewById<ViewGroup>(R.id.home_pages).getChildAt(0) as ViewGroup
        // Clicking the folder's view on the first page opens it; 1000 ms lets it finish opening.
        page.getChildAt(0).performClick()
        HomeTestSupport.elapse(1000)
        assertEquals("Games", home.findViewById<TextView>(R.id.folder_name).text)
        assertEquals(listOf("Mail", "Camera"), shown().map { (it.tag as FolderItem).label })
        drag(home, app("Camera"), centre(app("Mail")), hold = 300)
        HomeTestSupport.elapse(500)
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=-100 ORDER BY x", null)
        val order = ArrayList<String>()
        while (cursor.moveToNext()) order.add(cursor.getString(0))
        cursor.close()
        // Camera dropped on Mail swaps their x values, so the rows ordered by x read camera, mail.
        assertEquals(listOf("com.example.camera", "com.example.mail"), order)

        // Dragged out, camera leaves the folder for the page.
        dragOut("Camera")
        // After the drag out, camera's row is on page 0 while mail stays at -100 inside the
        // folder.
        assertTrue(homeRows().contains("camera@0"))
        assertTrue(homeRows().contains("mail@-100"))
    }

    @Test
    fun appsDraggedOutLeaveDrawerFolderUntilItGoes() {
        drawerFolder("mail", "notes")
        // The folder is listed first, then Camera, which is outside it; Mail and Notes are absent
        // from the drawer while they sit in the folder.
        assertEquals(listOf("Work", "Camera"), drawerLabels())
        openDrawerFolder()
        dragOut("Mail")
        assertEquals(listOf("notes"), folderApps())
        assertEquals(listOf("mail@0"), homeRows())
        // Dropping on the page also hides the drawer, and Mail comes back into the drawer list
        // after the folder and Camera.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.drawer).visibility)
        assertEquals(listOf("Work", "Camera", "Mail"), drawerLabels())

        openDrawerFolder()
        dragOut("Notes")
        assertEquals(emptyList<String>(), folderApps())
        // Once its last app is dragged out the folder disappears, and the drawer lists only the
        // three apps.
        assertEquals(listOf("Camera", "Mail", "Notes"), drawerLabels())
    }
}
