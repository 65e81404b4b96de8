/*
 * Walks the home page manager through one scenario: open it from the home menu, add pages, choose
 * the main page, drag a page to a new place and delete one. It then goes back and drops an app on
 * a page. Assertions read page_table for the page ids in row order and drag_drop_table for the
 * page an app sits on. They read the main page from the MAINHOMEPAGE pref, which the checks show
 * is stored as a position among the pages, not as a page id.
 */
package app.gl.al.homescreen

import android.graphics.PointF
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.gl.database.DatabaseManager
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import g.app.gl.home.AppSettings
import g.app.gl.home.HomeActivity
import g.app.gl.home.HomeTestSupport
import g.app.gl.home.HomeTestSupport.centre
import g.app.gl.home.HomeTestSupport.drag
import g.app.gl.home.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** The page manager, opened from the home menu: add, choose the main page, reorder, delete. */
@RunWith(RobolectricTestRunner::class)
class PageManagerTest {
    private fun pageIds(): List<Int> {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT pageid FROM page_table", null)
        val ids = ArrayList<Int>()
        while (cursor.moveToNext()) ids.add(cursor.getInt(0))
        cursor.close()
        return ids
    }

    /**
     * -1 if the pref was never written.
     */
    private fun mainPage() = AppSettings.prefs.getInt("MAINHOMEPAGE", -1)

    private fun pageIdOf(packageName: String): Int? {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname=?", arrayOf(packageName))
        // null when the app has no row, e.g. after its page was deleted.
        val id = if (cursor.moveToFirst()) cursor.getInt(0) else null
        cursor.close()
        return id
    }

    @Test
    fun addMainMoveDeletePages() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Main", "Mail")
        val home = HomeTestSupport.startHome().get()
        DragDropStore.saveItem(ItemInfo().apply {
            packageName = "com.example.mail"; className = "com.example.mail.Main"; spanX = 1; spanY = 1
        })
        HomeActivity.refreshPage("0")
        HomeTestSupport.idle()
        home.showHomeMenu()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.home_menu_pages))
        HomeTestSupport.idle()
        val list = home.findViewById<RecyclerView>(R.id.home_screens)
        assertTrue(list.layoutManager is GridLayoutManager)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.home_holder).visibility)
        fun tile(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun picture(position: Int) = tile(position).findViewById<ImageView>(R.id.home_screen_item_page)
        assertNotNull(picture(0).drawable)
        assertEquals(View.GONE, tile(0).findViewById<View>(R.id.home_screen_item_delete).visibility)

        // The last tile adds a page and a new last tile; a tap on a page makes it the main page.
        var inserted = -1
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Keeps the start of the latest insert so the effect of tapping the add tile can be
            // checked.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted = positionStart }
        })
        picture(1).performClick()
        HomeTestSupport.idle()
        // Tapping the add tile at position 1 adds page 1 there and a new add tile at position 2,
        // which is why the insert starts at 2.
        assertEquals(2, inserted)
        picture(2).performClick()
        HomeTestSupport.idle()
        assertEquals(listOf(0, 1, 2), pageIds())
        // Three pages plus the add tile make four items.
        assertEquals(4, list.adapter!!.itemCount)
        picture(2).performClick()
        // Position 2 now holds page 2, so this tap makes it the main page.
        assertEquals(2, mainPage())

        // Page 0 dragged to the third place: the main page (2) is now the second.
        drag(home, picture(0), centre(tile(1)), centre(tile(2)))
        assertEquals(listOf(1, 2, 0), pageIds())
        // Moving page 0 from first to third gives the order 1, 2, 0. Page 2 is unchanged but now
        // sits at index 1, so the stored main page follows it from 2 to 1.
        assertEquals(1, mainPage())

        // Deleting page 0 takes its app with it.
        tile(2).findViewById<View>(R.id.home_screen_item_delete).performClick()
        // After the move, tile(2) is page 0. Deleting it leaves pages 1, 2 and removes mail's row,
        // since mail was on page 0; the main page stays 1 because page 2 keeps index 1.
        HomeTestSupport.idle()
        assertEquals(listOf(1, 2), pageIds())
        assertEquals(1, mainPage())
        assertEquals(null, pageIdOf("com.example.mail"))

        // Back closes the manager; home shows the pages in their new order and takes drops on them.
        home.onBackPressed()
        HomeTestSupport.idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.home_holder).visibility)
        val pager = home.findViewById<ViewPager>(R.id.home_pages)
        // Each pager child's tag is its page id, so this shows the pager follows the new order.
        assertEquals(listOf(1, 2), (0 until pager.childCount).map { pager.getChildAt(it).tag })
        pager.setCurrentItem(0, false)
        home.openDrawer()
        HomeTestSupport.idle()
        val page = centre(pager)
        drag(home, home.findViewById<GridView>(R.id.mainGridView).getChildAt(0), PointF(page.x, page.y))
        // Dropped on the pager's first page, mail is stored with page id 1.
        assertEquals(1, pageIdOf("com.example.mail"))
    }
}
