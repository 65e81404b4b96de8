/*
 * Installs five apps, starts home, and builds the same folder in two stores: a drawer folder in
 * folderDb, and a home item whose package is "-id", whose members are saved on page -id. The tests
 * compare the folder bitmap in the drawer's cached app list and the one on home page 0 with what
 * FolderIconBuilder composes from the first columnLimit member icons. They do this before and
 * after the folder background colour is changed through the settings colour picker. A folder with
 * no members must vanish from the folder table, the drawer, home and drag_drop_table.
 */
package g.app.gl.home

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import app.gl.database.DatabaseManager
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Folder icons of the drawer (FolderIconBuilder) and of home pages (PageIconCache), as home shows them. */
@RunWith(RobolectricTestRunner::class)
class FolderIconTest {
    /**
     * Five apps, so the folder holds more members than the icon draws whenever
     * AppSettings.columnLimit is below five.
     */
    private val names = listOf("a", "b", "c", "d", "e")
    /**
     * The controller is kept so the colour test can pause, stop, restart and resume home around
     * the settings screen.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        for (name in names) HomeTestSupport.installApp("com.example.$name", "com.example.$name.Main", name.uppercase())
        controller = HomeTestSupport.startHome()
        home = controller.get()
    }

    /** Drawer folder id and home folder "-$id" (on page 0), each holding members. */
    private fun folders(id: Int, members: List<String>) {
        DatabaseManager.folderDb.execSQL("INSERT INTO folder VALUES(?,'Work')", arrayOf(id))
        // className folderPackage marks the item as a folder, and packageName "-id" ties it to
        // drawer folder id.
        DragDropStore.saveItem(ItemInfo().apply { packageName = "-$id"; className = AppSettings.folderPackage; spanX = 1; spanY = 1 })
        members.forEachIndexed { position, name ->
            DatabaseManager.folderDb.execSQL("INSERT INTO folderapps VALUES(?,?,?,?)", arrayOf(id, "com.example.$name", "com.example.$name.Main", position))
            // Each member is also saved on page -id, with cellX equal to its drawer position, so
            // both folders list the members in the same order.
            DragDropStore.saveItem(ItemInfo().apply {
                packageName = "com.example.$name"; className = "com.example.$name.Main"; pageId = -id; cellX = position; spanX = 1; spanY = 1
            })
        }
        // Both refreshes make home rebuild from the rows just written; idling lets the posted work
        // finish before any assertion.
        HomeActivity.refreshFolder(id.toString())
        HomeActivity.refreshPage("-$id")
        HomeTestSupport.idle()
    }

    private fun homeFolders(): List<ItemInfo> {
        val page = home.findViewById<ViewGroup>(R.id.home_pages).getChildAt(0) as ViewGroup
        // The cast is not a safe one, so a page child whose tag is not an ItemInfo makes this
        // throw.
        return (0 until page.childCount).map { page.getChildAt(it).tag as ItemInfo }.filter { it.className == AppSettings.folderPackage }
    }

    /** Both folders show the first four members on the folder background (FOLDERICCLR). */
    private fun assertIconsComposed(): Bitmap {
        // The expected bitmap is composed from each member's overlay icon; the !! fails the test
        // if an app or its overlay is missing.
        val expected = FolderIconBuilder().composeIcon(names.take(AppSettings.columnLimit).map {
            HomeActivity.getAppInfo("com.example.$it", "com.example.$it.Main")!!.overlay!!
        })
        // first() throws when the drawer has no folder, and single() below requires exactly one
        // folder on page 0.
        val drawerFolder = AppSettings.cachedApps!!.first { it.owner == AppSettings.folderPackage }
        assertTrue((drawerFolder.overlay as BitmapDrawable).bitmap.sameAs(expected))
        assertTrue((homeFolders().single().iconDrawable as BitmapDrawable).bitmap.sameAs(expected))
        return expected
    }

    @Test
    fun iconsComposeTheFirstFourMembersOnTheChosenBackground() {
        folders(100, names)
        val before = assertIconsComposed()
        // Another icon background from the folder settings: the top right of the picker's square.
        controller.pause().stop()
        openScreen(home, 2).second.findPreference<Preference>("FOLDERICCLR")!!.performClick()
        HomeTestSupport.idle()
        val picker = ShadowDialog.getLatestDialog()
        val square = picker.findViewById<View>(R.id.ambilwarna_viewSatBri)
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.width.toFloat(), 0f, 0))
        picker.findViewById<View>(R.id.txt_clr_picker_ok).performClick()
        controller.restart().resume()
        HomeTestSupport.idle()
        // The recomposed icons must still match each other and the builder's result, yet differ
        // from the earlier bitmap.
        assertFalse(assertIconsComposed().sameAs(before))
    }

    @Test
    fun emptyFoldersGo() {
        // Folder 100 with no members: both the drawer folder and the home item are written, and
        // then both must be gone.
        folders(100, emptyList())
        assertEquals(emptyList<FolderItem>(), AppSettings.cachedApps!!.filter { it.owner == AppSettings.folderPackage })
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folder", null)
        assertEquals(0, cursor.count)
        cursor.close()
        assertEquals(emptyList<ItemInfo>(), homeFolders())
        // No rows at all remain, so the "-100" home item was removed as well.
        assertEquals(0, DatabaseManager.viewDb.rawQuery("SELECT * FROM drag_drop_table", null).use { it.count })
    }
}
