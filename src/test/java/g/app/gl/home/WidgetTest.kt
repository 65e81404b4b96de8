/*
 * Registers two clock providers under the launcher's package with Robolectric's AppWidgetManager
 * shadow. It then drives the home menu's widget panels through their real views and listeners.
 * openList opens the first panel from the popup menu, and pick opens the launcher's entry and
 * long-presses a widget by its label. widgetRow and widgetFrame read back the center clock's
 * database row and its view on the first home page. The helpers rely on panel_host holding the app
 * list as child 0 and the chosen app's widget list as child 1.
 */
package g.app.gl.home

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import app.gl.database.DatabaseManager
import app.gl.drag.ItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Widgets picked from the home menu's widget list, placed, then resized. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * widgetRow finds this provider's row by its class name prefixed with "!", the form the cname
     * column holds for this widget in these tests.
     */
    private val clock = ComponentName("g.app.gl.home", "g.app.gl.widgets.CenterClockWidget")
    private val sideClock = ComponentName("g.app.gl.home", "g.app.gl.widgets.SideClockWidget")

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        // Lets widget-id binding succeed without asking the user, so a picked widget is bound at
        // once.
        manager.setAllowedToBindAppWidgets(true)
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { provider = clock })
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { provider = sideClock })
    }

    /** Home menu, widgets: the list of apps that offer them. */
    private fun openList(activity: HomeActivity): GridView {
        activity.showHomeMenu()
        // The popup shown by showHomeMenu is fetched from the shadow, and its click listener is
        // called as a tap would call it.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.home_menu_widgets))
        return activity.findViewById<ViewGroup>(R.id.panel_host).getChildAt(0).findViewById(R.id.widget_prev_img_gridView)
    }

    /** The widget list, the launcher's own entry, then a long press on the entry with this label. */
    private fun pick(activity: HomeActivity, label: String) {
        val apps = openList(activity)
        // Clicking the entry at position 0 opens a second panel, which is read as panel_host's
        // child 1.
        apps.performItemClick(apps.adapter.getView(0, null, apps), 0, 0)
        val widgets = activity.findViewById<ViewGroup>(R.id.panel_host).getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)
        // first throws if no widget carries the label, which fails the test instead of picking a
        // wrong one.
        val position = (0 until widgets.count).first { (widgets.adapter.getItem(it) as AppInfo).label == label }
        widgets.onItemLongClickListener.onItemLongClick(widgets, widgets.adapter.getView(position, null, widgets), position, 0)
        // The long-press listener is called directly; idling afterwards lets the placement that it
        // starts finish.
        HomeTestSupport.idle()
    }

    /** The launcher's "Shortcuts" entry lists every app's shortcut activity; the one picked gives a "+" item. */
    @Test
    fun pickedShortcutActivityGivesPlusItem() {
        val component = ComponentName("com.example.mail", "com.example.mail.NewMessage")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(component)
        // An activity answering ACTION_CREATE_SHORTCUT is the only entry the Shortcuts list can
        // hold, so it sits at position 0.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_CREATE_SHORTCUT))
        val activity = HomeTestSupport.startHome().get()
        pick(activity, "Shortcuts")
        // The shortcut activities appear in a dialog whose grid reuses the same view id as the
        // panels.
        val grid = ShadowAlertDialog.getLatestAlertDialog().findViewById<GridView>(R.id.widget_prev_img_gridView)
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        // Picking must start that activity for a result; the shadow hands back the request it
        // queued.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(component, request.intent.component)
        // The reply carries an intent, a name and an 8x8 icon, the extras a create-shortcut
        // activity returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent().setComponent(component))
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Write")
            .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT cname FROM drag_drop_table WHERE label='Write'", null)
        // moveToFirst is false when no row has the label 'Write', which fails the test the same as
        // a wrong cname.
        assertTrue(cursor.moveToFirst() && cursor.getString(0) == "+")
        cursor.close()
    }

    /** With no shortcut activity on the phone the list is empty, and still shows. */
    @Test
    fun emptyShortcutListShows() {
        // No activity answers ACTION_CREATE_SHORTCUT in this test, so the dialog's list has
        // nothing in it.
        val activity = HomeTestSupport.startHome().get()
        pick(activity, "Shortcuts")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    /** At 1.5 px per dp a 270 x 120 px provider is 180 x 80 dp: 3 cells wide, 1 high. */
    @Test
    @Config(qualifiers = "hdpi")
    fun widgetSpansFollowFractionalDensity() {
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.mail", "com.example.mail.Widget"); minWidth = 270; minHeight = 120
            // The providerInfo's package name is what files this provider under Mail in the list
            // of apps.
            providerInfo = android.content.pm.ActivityInfo().apply { packageName = "com.example.mail"; nonLocalizedLabel = "Inbox" }
        })
        val activity = HomeTestSupport.startHome().get()
        val apps = openList(activity)
        // The first panel's items are FolderItem, while the second panel's items are AppInfo.
        val position = (0 until apps.count).first { (apps.adapter.getItem(it) as FolderItem).label == "Mail" }
        apps.performItemClick(apps.adapter.getView(position, null, apps), position, 0)
        val widgets = activity.findViewById<ViewGroup>(R.id.panel_host).getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)
        // Mail offers only this provider, so it is item 0 of Mail's widget list.
        val widget = widgets.adapter.getItem(0) as AppInfo
        assertEquals(listOf(3, 1), listOf(widget.spanX, widget.spanY))
    }

    @Test
    fun widgetListNamesTheLauncherOnce() {
        val activity = HomeTestSupport.startHome().get()
        val apps = openList(activity)
        // Both clock providers belong to the launcher's package, yet its name must appear only
        // once.
        assertEquals(1, (0 until apps.count).count { (apps.adapter.getItem(it) as FolderItem).label == activity.getString(R.string.app_name) })
    }

    /** On a page holding apps, a 2x2 and a 4x2 clock each take a free area of their whole span (clamped to the grid). */
    @Test
    fun widgetsTakeFreeAreasOfTheirWholeSpan() {
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        val activity = HomeTestSupport.startHome().get()
        // Apps at (1,0), (0,1) and (1,1) leave (0,0) the only free cell of the top-left 2x2 block,
        // so the 2x2 clock cannot be put at the origin.
        for ((x, y) in listOf(1 to 0, 0 to 1, 1 to 1)) app.gl.drag.DragDropStore.saveItem(ItemInfo().apply {
            packageName = "com.example.mail"; className = "com.example.mail.Inbox"; cellX = x; cellY = y
        })
        pick(activity, "Round clock")
        pick(activity, "Side clock")
        // The defaults of 4 columns and 5 rows apply when the settings hold no value.
        val columns = AppSettings.prefs.getInt("HOMECOLUMNNO", 4)
        val rows = AppSettings.prefs.getInt("HOMEROWNO", 5)
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT pageid,x,y,spanx,spany FROM drag_drop_table WHERE pageid>=0", null)
        // Each row becomes [page, x, y, spanx, spany]; the sequence ends at the first null, when
        // the cursor passes its last row.
        val items = generateSequence { if (cursor.moveToNext()) List(5) { cursor.getInt(it) } else null }.toList()
        cursor.close()
        // Every cell each item covers, as (page, column, row): none twice, none off the grid, none lost to squeezing.
        val cells = items.flatMap { (page, x, y, w, h) -> (x until x + w).flatMap { cx -> (y until y + h).map { listOf(page, cx, it) } } }
        assertEquals(cells.distinct(), cells)
        assertTrue(cells.all { it[1] < columns && it[2] < rows })
        // The expected count is 3 app cells, plus 4 for the 2x2 clock, plus the 4x2 clock's width
        // capped at the column count times 2; with 4 columns that is 3 + 4 + 8 = 15.
        assertEquals(3 + 2 * 2 + columns.coerceAtMost(4) * 2, cells.size)
    }

    private fun widgetRow(): IntArray {
        // Returns the center clock's row as [widget id, spanx, spany].
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT wiid,spanx,spany FROM drag_drop_table WHERE cname=?",
            arrayOf("!" + clock.className))
        cursor.moveToFirst()
        val row = intArrayOf(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2))
        cursor.close()
        return row
    }

    private fun widgetFrame(activity: HomeActivity): View {
        val pager = activity.findViewById<ViewGroup>(R.id.home_pages)
        val page = pager.getChildAt(0) as ViewGroup
        // The frame is the first-page child whose ItemInfo tag carries the widget id stored in the
        // database.
        return (0 until page.childCount).map { page.getChildAt(it) }.first { (it.tag as? ItemInfo)?.widgetId == widgetRow()[0] }
    }

    @Test
    fun pickedWidgetLandsOnPageWithItsIdAndSpan() {
        val activity = HomeTestSupport.startHome().get()
        pick(activity, "Round clock")
        val (id, spanX, spanY) = widgetRow()
        // The stored widget id must be bound to the round clock's provider.
        assertEquals(clock, AppWidgetManager.getInstance(activity).getAppWidgetInfo(id).provider)
        assertEquals(2, spanX)
        assertEquals(2, spanY)
        // The test expects the widget's frame to hold an ErrorWidgetView as its first child.
        assertEquals(ErrorWidgetView::class.java, (widgetFrame(activity) as ViewGroup).getChildAt(0).javaClass)
        // Placing the widget must also close every panel.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.panel_host).childCount)
    }

    @Test
    fun resizeFromTheBottomHandlePersists() {
        val activity = HomeTestSupport.startHome().get()
        pick(activity, "Round clock")
        // A long press on the widget and a lift in place show its resize frame.
        val frame = widgetFrame(activity)
        val at = IntArray(2)
        frame.getLocationOnScreen(at)
        // These are the centre of the frame in screen coordinates, where the touch events are
        // sent.
        val x = at[0] + frame.width / 2f
        val y = at[1] + frame.height / 2f
        val decor = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Advancing the looper a full second passes the long-press timeout while the finger is
        // still down.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The lift reuses the down time and point, so there is no movement between the press and
        // the lift.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        HomeTestSupport.idle()
        val root = activity.findViewById<ViewGroup>(R.id.home_root)
        // The resize frame is taken to be the view most recently added to home_root.
        val resize = root.getChildAt(root.childCount - 1)
        val bottom = resize.findViewWithTag<View>("bottom")
        assertNotNull(bottom)
        // The bottom handle pulled one row down.
        val rowHeight = AppSettings.prefs.getInt("HOMEIMGHEIGHT", 50) + AppSettings.prefs.getInt("HOMETXTHEIGHT", 20)
        // Only the distance moved matters; the move and lift are one row height below the down
        // point.
        val by = 300f
        bottom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, by, 0))
        bottom.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10f, by + rowHeight, 0))
        bottom.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10f, by + rowHeight, 0))
        // Clicking the resize frame ends resizing: the span goes from 2 to 3 rows (210 px with the
        // defaults), and the frame is detached.
        resize.performClick()
        HomeTestSupport.idle()
        assertEquals(3, widgetRow()[2])
        assertEquals(3 * rowHeight, widgetFrame(activity).layoutParams.height)
        assertNull(resize.parent)
    }
}
