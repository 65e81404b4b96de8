package g.app.gl.home

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.widget.GridView
import android.widget.TextView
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
        HomeTestSupport.idle()
    }

    /** The labels the drawer shows. */
    private fun drawer(activity: HomeActivity): List<String> {
        val grid = activity.findViewById<GridView>(R.id.mainGridView)
        return (0 until grid.adapter.count).map {
            grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.item_app_label).text.toString()
        }
    }

    @Test
    fun badgeBroadcastsRaiseAndLowerTheCount() {
        val activity = HomeTestSupport.startHome().get()
        val count = Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", "com.example.mail")
        send(count)
        send(count)
        assertEquals(listOf("Mail (2)", "Notes"), drawer(activity))
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED").putExtra("package", "com.example.mail"))
        assertEquals(listOf("Mail (1)", "Notes"), drawer(activity))
        send(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count_package_name", "com.example.notes").putExtra("badge_count", 5))
        assertEquals(listOf("Mail (1)", "Notes (5)"), drawer(activity))
    }

    @Test
    fun removedPackageLeavesDrawerAndHome() {
        val activity = HomeTestSupport.startHome().get()
        app.gl.drag.DragDropStore.placeItem(app.gl.drag.ItemInfo().apply {
            packageName = "com.example.mail"
            className = "com.example.mail.Inbox"
            label = AppSettings.bracketBang
        })
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.removeActivity(ComponentName("com.example.mail", "com.example.mail.Inbox"))
        pm.removePackage("com.example.mail")
        send(Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.mail")))
        assertEquals(listOf("Notes"), drawer(activity))
        val cursor = app.gl.database.DatabaseManager.viewDb.rawQuery("SELECT id FROM drag_drop_table WHERE pname='com.example.mail'", null)
        assertFalse(cursor.moveToFirst())
        cursor.close()
        HomeTestSupport.installApp("com.example.camera", "com.example.camera.Shoot", "Camera")
        send(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.camera")))
        assertEquals(listOf("Camera", "Notes"), drawer(activity))
    }
}
