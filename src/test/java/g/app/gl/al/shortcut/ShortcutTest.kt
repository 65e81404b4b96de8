/*
 * Runs the home screen under Robolectric and checks that shortcuts offered by other apps are
 * stored as rows in drag_drop_table and shown as views on the first home page. One test sends two
 * INSTALL_SHORTCUT broadcasts and expects them in neighbouring cells of row 0. The other wraps a
 * reflective IPinItemRequest in a PinItemRequest, opens PinShortcutRequestReceiver with it and
 * taps the automatic add button. Both tests expect cell (0,0) to be the first free one after
 * HomeTestSupport.reset.
 */
package g.app.gl.al.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.gl.database.DatabaseManager
import app.gl.drag.ItemInfo
import g.app.gl.home.HomeActivity
import g.app.gl.home.HomeTestSupport
import g.app.gl.home.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/** Shortcuts that other apps ask the launcher to place: INSTALL_SHORTCUT broadcasts and pin requests. */
@RunWith(RobolectricTestRunner::class)
class ShortcutTest {
    @Before
    fun setUp() {
        // Runs before every test, so the cells asserted below do not depend on what an earlier
        // test stored.
        HomeTestSupport.reset()
    }

    /** Cells and class of the stored row with this label. */
    private fun row(label: String): List<String> {
        // Columns come back in the order x, y, cname, pname, all read as text. Only the first
        // matching row is read; a label with no row leaves the cursor empty, and getString then
        // throws.
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT x,y,cname,pname FROM drag_drop_table WHERE label=?", arrayOf(label))
        cursor.moveToFirst()
        val row = listOf(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3))
        cursor.close()
        return row
    }

    /**
     * Looks only at the direct children of the first page in home_pages and matches the label of
     * their ItemInfo tag; children with any other tag are skipped by the safe cast.
     */
    private fun shownOnPage(activity: HomeActivity, label: String): Boolean {
        val page = activity.findViewById<ViewGroup>(R.id.home_pages).getChildAt(0) as ViewGroup
        return (0 until page.childCount).any { (page.getChildAt(it).tag as? ItemInfo)?.label == label }
    }

    @Test
    fun installShortcutBroadcastsTakeTheFirstFreeCells() {
        val activity = HomeTestSupport.startHome().get()
        val context = RuntimeEnvironment.getApplication()
        // An icon resource, then a bitmap icon (the package comes from the shortcut's intent).
        context.sendBroadcast(Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")))
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Site")
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher)))
        // Idling after each broadcast lets the first shortcut be stored before the second arrives,
        // which is why the expected cells are (0,0) and then (1,0).
        HomeTestSupport.idle()
        context.sendBroadcast(Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent().setComponent(ComponentName("com.example.mail", "com.example.mail.Compose")))
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Write")
            .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        HomeTestSupport.idle()
        // The class column holds "+" for both broadcast shortcuts; only the package differs.
        assertEquals(listOf("0", "0", "+", "g.app.gl.home"), row("Site"))
        assertEquals(listOf("1", "0", "+", "com.example.mail"), row("Write"))
        assertTrue(shownOnPage(activity, "Site") && shownOnPage(activity, "Write"))
    }

    @Test
    fun pinRequestPlacedAutomaticallyIsAccepted() {
        val activity = HomeTestSupport.startHome().get()
        val context = RuntimeEnvironment.getApplication()
        val shortcut = ShortcutInfo.Builder(context, "compose").setShortLabel("Compose")
            .setIntent(Intent(Intent.ACTION_VIEW)).setIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).build()
        var accepted = false
        // A dynamic proxy implements IPinItemRequest: getShortcutInfo returns the shortcut above,
        // isValid is always true, accept sets the flag and returns true, and every other method
        // returns null.
        val inner = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPinItemRequest::class.java)) { _, method, _ ->
            when (method.name) {
                "getShortcutInfo" -> shortcut
                "accept" -> true.also { accepted = true }
                "isValid" -> true
                else -> null
            }
        } as IPinItemRequest
        val request = LauncherApps.PinItemRequest(inner, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        val confirm = Robolectric.buildActivity(PinShortcutRequestReceiver::class.java,
            Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)).setup().get()
        // Uses the two-argument extension below, so only Buttons whose text matches la_add_auto
        // are returned.
        val add = confirm.window.decorView.findViewsWithText(context.getString(R.string.la_add_auto))
        add.first().performClick()
        HomeTestSupport.idle()
        assertTrue(accepted)
        // A pinned shortcut's class column is "++" followed by its shortcut id, here "compose",
        // and it takes cell (0,0).
        assertEquals(listOf("0", "0", "++compose", "g.app.gl.home"), row("Compose"))
        assertTrue(shownOnPage(activity, "Compose"))
    }

    /**
     * Fills a list through View's three-argument findViewsWithText and keeps only the Buttons, so
     * first() throws NoSuchElementException when no button carries the text.
     */
    private fun View.findViewsWithText(text: String): List<View> =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.filterIsInstance<Button>()
}
