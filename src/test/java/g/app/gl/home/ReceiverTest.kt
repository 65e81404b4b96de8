/*
 * Robolectric tests of the broadcasts the home screen reacts to: notification counts and badge
 * updates, shown as a count after an app's label, and package removal and addition. Each broadcast
 * goes through the application, and the main looper is idled so receivers have run before the
 * check. Labels are read from views the drawer adapter builds and from home pages and the dock,
 * where items are found by their ItemInfo tag. Removal is checked in the drawer, the drag-drop
 * table, the swipe table and the swipe preferences.
 */
package g.app.gl.home

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Broadcasts the home screen listens to: unread counts and package changes. */
@RunWith(RobolectricTestRunner::class)
class ReceiverTest {
    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        HomeTestSupport.installApp("com.example.notes", "com.example.notes.Main", "Notes")
    }

    private fun send(intent: Intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
        // sendBroadcast only queues delivery and idling runs it, so each send has finished before
        // the next one.
        HomeTestSupport.idle()
    }

    /** The labels the drawer shows. */
    private fun drawer(activity: HomeActivity): List<String> {
        val grid = activity.findViewById<GridView>(R.id.mainGridView)
        return (0 until grid.adapter.count).map {
            // getView with no convertView builds each row fresh, so every position is read whether
            // it is laid out or not.
            grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.item_app_label).text.toString()
        }
    }

    @Test
    fun badgeBroadcastsRaiseAndLowerTheCount() {
        val activity = HomeTestSupport.startHome().get()
        val count = Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", "com.example.mail")
        send(count)
        // Each NOTIFICATION_COUNT adds one for its package, so two sends give Mail (2), while
        // Notes, with no count, shows its bare label.
        send(count)
        assertEquals(listOf("Mail (2)", "Notes"), drawer(activity))
        // The removed action lowers the count by one instead of clearing it: 2 becomes 1.
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED").putExtra("package", "com.example.mail"))
        assertEquals(listOf("Mail (1)", "Notes"), drawer(activity))
        // BADGE_COUNT_UPDATE sets the count to badge_count outright, so Notes goes from none to 5.
        send(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count_package_name", "com.example.notes").putExtra("badge_count", 5))
        assertEquals(listOf("Mail (1)", "Notes (5)"), drawer(activity))
    }

    /** A stored app or folder at (x, 0) of a page (-1 is the dock). */
    private fun place(packageName: String, className: String, page: Int, x: Int) = ItemInfo().apply {
        // All placed items share the label Work, so only the count suffix tells them apart.
        this.packageName = packageName; this.className = className; pageId = page; cellX = x; label = "Work"
        DragDropStore.saveItem(this)
    }

    /** The label a home page or the dock shows on the item of this package (or folder id). */
    private fun homeLabel(view: View, packageName: String): String? =
        if ((view.tag as? ItemInfo)?.packageName == packageName) view.findViewById<TextView>(R.id.item_app_label).text.toString()
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { homeLabel(group.getChildAt(it), packageName) } }

    @Test
    fun badgesShowOnHomeDockAndHomeFolders() {
        HomeTestSupport.installApp("com.example.camera", "com.example.camera.Shoot", "Camera")
        HomeTestSupport.installApp("com.whatsapp", "com.whatsapp.Main", "WhatsApp")
        val activity = HomeTestSupport.startHome().get()
        place("com.example.mail", "com.example.mail.Inbox", 0, 0)
        place("com.example.notes", "com.example.notes.Main", -1, 0)
        // The id from createFolder is stored as the packageName, with AppSettings.folderPackage as
        // the class, and the folder is placed at page 0, cell 1.
        val folder = place(DragDropStore.createFolder(), AppSettings.folderPackage, 0, 1).packageName!!
        // Camera is saved at cell 2 and then moved into the folder, so its badge must show on the
        // folder.
        DragDropStore.moveToFolder(place("com.example.camera", "com.example.camera.Shoot", 0, 2), folder)
        // The items were saved to the store directly, so page 0 is refreshed to show them.
        HomeActivity.refreshPage("0")
        HomeTestSupport.idle()
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", "com.example.mail"))
        for ((app, count) in listOf("com.example.notes" to 3, "com.example.camera" to 2, "com.whatsapp" to 4))
            send(Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count_package_name", app).putExtra("badge_count", count))
        val home = activity.findViewById<View>(R.id.home_holder)
        // Mail on the page shows 1, Notes in the dock shows 3, and the folder shows its member
        // Camera's 2.
        assertEquals(listOf("Work (1)", "Work (3)", "Work (2)"), listOf("com.example.mail", "com.example.notes", folder).map { homeLabel(home, it) })
        // A WhatsApp event clears its count, which is off by default (UNREADCOUNT_com.whatsapp).
        assertEquals("WhatsApp (4)", drawer(activity)[3])
        // For this package a notification count clears the 4 instead of adding one, unlike Mail's
        // above.
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", "com.whatsapp"))
        assertEquals("WhatsApp", drawer(activity)[3])
    }

    @Test
    fun removedPackageLeavesDrawerAndHome() {
        val activity = HomeTestSupport.startHome().get()
        // A swipe bound to the app, as Swipe_pref stores it.
        app.gl.database.DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('swipedown','com.example.mail','com.example.mail.Inbox')")
        // The binding is written both to the swipe table and to the swipedown and swipedowncna
        // preferences, so removal must clear both.
        AppSettings.prefs.edit().putString("swipedown", "Mail").putString("swipedowncna", "com.example.mail.Inbox").commit()
        app.gl.drag.DragDropStore.placeItem(app.gl.drag.ItemInfo().apply {
            packageName = "com.example.mail"
            className = "com.example.mail.Inbox"
            label = AppSettings.bracketBang
        })
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The shadow drops the activity and the package first, so queries made on the broadcast no
        // longer find Mail.
        pm.removeActivity(ComponentName("com.example.mail", "com.example.mail.Inbox"))
        pm.removePackage("com.example.mail")
        send(Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.mail")))
        assertEquals(listOf("Notes"), drawer(activity))
        val cursor = app.gl.database.DatabaseManager.viewDb.rawQuery("SELECT id FROM drag_drop_table WHERE pname='com.example.mail'", null)
        assertFalse(cursor.moveToFirst())
        cursor.close()
        val swipe = app.gl.database.DatabaseManager.swipeDb.rawQuery("SELECT * FROM swipe WHERE type='swipedown'", null)
        assertFalse(swipe.moveToFirst())
        swipe.close()
        // Both preferences are reset to the string None, not removed.
        assertEquals(listOf("None", "None"), listOf("swipedown", "swipedowncna").map { AppSettings.prefs.getString(it, null) })
        HomeTestSupport.installApp("com.example.camera", "com.example.camera.Shoot", "Camera")
        // The addition broadcast brings Camera into the drawer, listed before Notes.
        send(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.camera")))
        assertEquals(listOf("Camera", "Notes"), drawer(activity))
    }
}
