/*
 * Robolectric tests that an icon pack chosen on the IconPack screen replaces the drawer, home-page
 * and dock icons of the components its appfilter names and leaves the others alone. A second test
 * checks that a pack labelled by a styled string is listed by its plain text. PackResources
 * answers the launcher's resource lookups for the pack. setUp registers it with the package
 * manager shadow, along with a red drawable for id 2, so a red icon centre marks the pack's icon.
 */
package g.app.gl.home

import android.content.ComponentName
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.GridView
import android.widget.ListView
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageManager
import java.io.StringReader
import java.lang.reflect.Proxy

/** An icon pack's resources: an appfilter that gives Mail the drawable mail_icon (id 2). */
class PackResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
    /**
     * Only these two names resolve; every other name gives 0, the value getIdentifier returns for
     * no resource, so no other app gets a pack drawable.
     */
    override fun getIdentifier(name: String, defType: String, defPackage: String): Int =
        when (name) { "appfilter" -> 1; "mail_icon" -> 2; else -> 0 }

    override fun getXml(id: Int): XmlResourceParser {
        val parser = Xml.newPullParser()
        // A new parser on each call means every read of the appfilter starts at the beginning of
        // the document.
        parser.setInput(StringReader("<resources><item component=\"ComponentInfo{com.example.mail/com.example.mail.Inbox}\" drawable=\"mail_icon\"/></resources>"))
        // The pull parser is not an XmlResourceParser, so a dynamic proxy forwards each call to it
        // by method name and parameter types; args is null for methods without parameters, hence
        // the empty array.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, method, args ->
            parser.javaClass.getMethod(method.name, *method.parameterTypes).invoke(parser, *(args ?: arrayOf()))
        } as XmlResourceParser
    }

    /** String 3, the pack's label where a test names it: styled, as a string resource with markup reads. */
    override fun getText(id: Int): CharSequence =
        if (id == 3) SpannableString("Bold Pack").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 4, 0) } else super.getText(id)
}

@RunWith(RobolectricTestRunner::class)
class IconPackTest {
    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        HomeTestSupport.installApp("com.example.notes", "com.example.notes.Main", "Notes")
        installThemeApp("com.example.pack", "Pack")
        val app = RuntimeEnvironment.getApplication()
        ShadowPackageManager.resources["com.example.pack"] = PackResources(app.resources)
        // Id 2 is mail_icon from getIdentifier; resolving it to solid red lets centreColour tell
        // the pack's icon from Mail's own.
        shadowOf(app.packageManager).addDrawableResolution("com.example.pack", 2, ColorDrawable(Color.RED))
    }

    private fun drawerIcon(home: HomeActivity, label: String): Int {
        val grid = home.findViewById<GridView>(R.id.mainGridView)
        // The drawer item is found by label and its overlay's centre colour is read; !! throws if
        // that item has no overlay.
        return centreColour((0 until grid.count).map { grid.getItemAtPosition(it) as FolderItem }.first { it.label == label }.overlay!!)
    }

    private fun icon(item: View) = centreColour(item.findViewById<ImageView>(R.id.item_app_icon).drawable)

    /** Settings → Look and feel → Icon pack: the IconPack screen. */
    private fun openPacks(home: HomeActivity): IconPack {
        // Row 6 is the look and feel screen; the icon pack preference is found by the class its
        // intent names, and the IconPack activity is built from the intent its click started.
        val screen = openScreen(home, 6).second
        (0 until screen.preferenceScreen.preferenceCount).map { screen.preferenceScreen.getPreference(it) }
            .first { it.intent?.component?.className == IconPack::class.java.name }.performClick()
        return Robolectric.buildActivity(IconPack::class.java, nextStarted()).setup().get()
    }

    @Test
    fun chosenPackReplacesTheIconsItNames() {
        val controller = HomeTestSupport.startHome()
        val home = controller.get()
        // Notes' colour before any pick, compared at the end to show that an app the appfilter
        // doesn't name keeps its icon.
        val notes = drawerIcon(home, "Notes")
        placeMail(home)
        dragFromDrawer(home, "Mail")
        releaseOver(home, home.findViewById(R.id.dock_host))
        controller.pause().stop()
        val packs = openPacks(home)
        (packs.findViewById<View>(R.id.icon_pack_summary).parent as View).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_dialog_list)
        // The dialog row is picked by the label that installThemeApp gave the pack.
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == "Pack" }, 0)
        // The pick is stored on a worker thread, then the preview is refreshed and the progress hidden.
        for (i in 0 until 200) {
            // Up to 200 rounds 10 ms apart, about 2 s; each round idles the looper and stops once
            // the progress host is GONE, and if it never hides the loop just ends and the checks
            // below fail.
            HomeTestSupport.idle()
            if (packs.findViewById<View>(R.id.progress_host).visibility == View.GONE) break
            Thread.sleep(10)
        }
        // The screen's own preview shows the pack: Mail is among its first apps.
        val preview = packs.findViewById<GridView>(R.id.icon_pack_grid)
        assertTrue((0 until preview.childCount).any { icon(preview.getChildAt(it)) == Color.RED })

        controller.restart().resume()
        assertEquals(Color.RED, drawerIcon(home, "Mail"))
        // Home and dock show the pack's icon as the drawer does.
        assertEquals(Color.RED, icon(pageItem(home)))
        assertEquals(Color.RED, icon((home.findViewById<ViewGroup>(R.id.dock_host).getChildAt(0) as ViewGroup).getChildAt(0)))
        assertEquals(notes, drawerIcon(home, "Notes"))
        // Notes must not be red itself, otherwise the equality above would not show that it kept
        // its own icon.
        assertNotEquals(Color.RED, notes)
    }

    /** A pack whose label is a styled string resource is listed by its text. */
    @Test
    fun packWithStyledLabelIsListed() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // With no nonLocalizedLabel the label comes from labelRes 3, which PackResources.getText
        // returns as a bold SpannableString.
        pm.addActivityIfNotPresent(ComponentName("com.example.pack", "com.example.pack.Main")).apply { nonLocalizedLabel = null; labelRes = 3 }
        (openPacks(HomeTestSupport.startHome().get()).findViewById<View>(R.id.icon_pack_summary).parent as View).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_dialog_list)
        // The item is compared with a plain String, which a SpannableString never equals, so the
        // list must hold the label's text without its spans.
        assertTrue((0 until list.count).any { list.getItemAtPosition(it) == "Bold Pack" })
    }
}
