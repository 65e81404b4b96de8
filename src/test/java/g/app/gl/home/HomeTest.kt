package g.app.gl.home

import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import app.gl.database.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.android.vending", "com.android.vending.AssetBrowserActivity", "Store")
        HomeTestSupport.installApp("com.example.notes", "com.example.notes.Main", "notes")
        HomeTestSupport.installApp("com.example.camera", "com.example.camera.Shoot", "Camera")
    }

    @Test
    fun firstRunWritesDefaultDockAndPrefs() {
        HomeTestSupport.startHome()
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.version_code), getString("VERSION"))
        val dock = DatabaseManager.viewDb.rawQuery("SELECT pname,x FROM drag_drop_table WHERE pageid=-1", null)
        assertTrue(dock.moveToFirst())
        // Only the default dock apps that are installed are stored.
        assertEquals(listOf("com.android.vending", 2), listOf(dock.getString(0), dock.getInt(1)))
        assertEquals(1, dock.count)
        dock.close()
        assertEquals(1, app.gl.drag.DragDropStore.getPageCount())
    }

    @Test
    fun drawerListsAppsInOrderAndLaunchesThem() {
        val activity = HomeTestSupport.startHome().get()
        activity.openDrawer()
        HomeTestSupport.idle()
        val grid = activity.findViewById<GridView>(R.id.mainGridView)!!
        val labels = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as FolderItem).label }
        assertEquals(listOf("Camera", "notes", "Store"), labels)
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 1)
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
        val x = location[0] + 5f
        val y = location[1] + dock.height / 2f
        HomeTestSupport.swipe(activity.window.decorView, x, y, x, 20f)
        assertTrue(AppSettings.isDrawerOpen)
        assertEquals(View.VISIBLE, drawer.visibility)
        HomeTestSupport.swipe(activity.window.decorView, x, 100f, x, y + 200)
        assertTrue(!AppSettings.isDrawerOpen)
        assertEquals(View.INVISIBLE, drawer.visibility)
    }

    private fun getString(key: String) = AppSettings.prefs.getString(key, null)
}
