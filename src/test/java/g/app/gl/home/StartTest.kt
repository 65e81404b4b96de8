/*
 * Installs four launchable apps and starts the home activity. It renders the activity's decor view
 * to a PNG, first on the home page and again after the drawer is opened, and asserts that the
 * pages view is still shown. shoot draws a view into a bitmap, writes it and logs what collect
 * gathers from a depth-first walk of the visible view tree.
 */
package g.app.gl.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (README): launches the home screen as Android launches a home app, with a
 * few apps installed, writes target/home.png and target/drawer.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.android.vending", "com.android.vending.AssetBrowserActivity", "Store")
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        HomeTestSupport.installApp("com.example.camera", "com.example.camera.Shoot", "Camera")
        HomeTestSupport.installApp("com.example.notes", "com.example.notes.Main", "Notes")
    }

    @Test
    fun startsAsHomeApp() {
        val activity = HomeTestSupport.startHome().get()
        shoot(activity.window.decorView, "home")
        activity.openDrawer()
        // Pending main-looper work queued by openDrawer runs before the second picture is drawn.
        HomeTestSupport.idle()
        shoot(activity.window.decorView, "drawer")
        assertTrue(activity.findViewById<View>(R.id.home_pages)!!.isShown)
    }

    private fun shoot(root: View, name: String) {
        // coerceAtLeast(1) keeps createBitmap from throwing on a zero width or height, which a
        // view with no layout yet would report.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        // use closes the stream even if compress throws; the quality 100 has no effect on lossless
        // PNG output.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = ArrayList<String>()
        collect(root, texts)
        println("On screen ($name): " + texts.joinToString(" | "))
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips the
        // whole hidden subtree.
        if (!view.isShown) return
        // Empty texts are left out so the printed list has no blank entries between the
        // separators.
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
