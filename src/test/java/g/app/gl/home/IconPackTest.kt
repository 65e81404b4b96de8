package g.app.gl.home

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Xml
import android.view.View
import android.widget.GridView
import android.widget.ListView
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
    override fun getIdentifier(name: String, defType: String, defPackage: String): Int =
        when (name) { "appfilter" -> 1; "mail_icon" -> 2; else -> 0 }

    override fun getXml(id: Int): XmlResourceParser {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader("<resources><item component=\"ComponentInfo{com.example.mail/com.example.mail.Inbox}\" drawable=\"mail_icon\"/></resources>"))
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, method, args ->
            parser.javaClass.getMethod(method.name, *method.parameterTypes).invoke(parser, *(args ?: arrayOf()))
        } as XmlResourceParser
    }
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
        shadowOf(app.packageManager).addDrawableResolution("com.example.pack", 2, ColorDrawable(Color.RED))
    }

    private fun drawerIcon(home: HomeActivity, label: String): Int {
        val grid = home.findViewById<GridView>(R.id.mainGridView)
        return centreColour((0 until grid.count).map { grid.getItemAtPosition(it) as FolderItem }.first { it.label == label }.overlay!!)
    }

    @Test
    fun chosenPackReplacesTheIconsItNames() {
        val controller = HomeTestSupport.startHome()
        val home = controller.get()
        val notes = drawerIcon(home, "Notes")
        controller.pause().stop()
        val screen = openScreen(home, 6).second
        (0 until screen.preferenceScreen.preferenceCount).map { screen.preferenceScreen.getPreference(it) }
            .first { it.intent?.component?.className == IconPack::class.java.name }.performClick()
        val packs = Robolectric.buildActivity(IconPack::class.java, nextStarted()).setup().get()
        (packs.findViewById<View>(R.id.icon_pack_summary).parent as View).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_dialog_list)
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == "Pack" }, 0)
        for (i in 0 until 200) {
            if (AppSettings.prefs.getString("ICONPACKPACKAGE", "") == "com.example.pack") break
            Thread.sleep(10)
        }
        HomeTestSupport.idle()

        controller.restart().resume()
        assertEquals(Color.RED, drawerIcon(home, "Mail"))
        assertEquals(notes, drawerIcon(home, "Notes"))
        assertNotEquals(Color.RED, notes)
    }
}
