/*
 * Checks the About screen and the pro unlock, both reached from rows of the settings list. Every
 * page opened from About must be an ACTION_VIEW intent that carries all the flags in ownTask, and
 * the licences dialog must list four entries. The pro check runs ClearDataComplete with a fixed
 * handshake intent. It must answer "not success" before the pro package is installed, and again
 * after it is installed from a source other than the store, and ISPRO must stay false. The theme
 * test requires the About card's text to differ strongly in luminance from the card's background
 * in both themes.
 */
package g.app.gl.home

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AboutProTest {
    /**
     * assertPage masks the started flags with this value, so extra flags pass but a missing one
     * fails.
     */
    private val ownTask = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK

    @Before
    fun setUp() = HomeTestSupport.reset()

    @Test
    fun aboutOpensThePrivacyPageAndTheLicencePages() {
        val about = HomeTestSupport.openSettingsRow(HomeTestSupport.startHome().get(), R.string.settings_about)
        tap(about, R.string.la_privacy_policy)
        assertPage("https://homepage.example/", shadowOf(about).nextStartedActivity)
        tap(about, R.string.open_source_licences)
        val licences = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // Four licence entries; clicking position 2 must open that entry's page, with the same
        // flags as the privacy page.
        assertEquals(4, licences.count)
        licences.performItemClick(null, 2, 0)
        assertPage("https://github.com/aritraroy/PatternLockView", shadowOf(about).nextStartedActivity)
    }

    @Test
    fun theProCheckRefusesWithoutTheProAppFromTheStore() {
        val settings = HomeTestSupport.openSettingsRow(HomeTestSupport.startHome().get(), R.string.aug_l_pro)
        // Confirming the pro dialog sends the user to the store listing of the pro package.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.yes_no_alert_ok).performClick()
        assertPage("market://details?id=g.app.augl.auglpro", shadowOf(settings).nextStartedActivity)

        val app = RuntimeEnvironment.getApplication()
        // An explicit intent to ClearDataComplete inside this package; both handshake extras are
        // passed exactly as written.
        val handshake = Intent(app, ClearDataComplete::class.java).setPackage(app.packageName)
            .putExtra("ISITTHECORRECTPROOWNER", "YES i'm contributed.makeAUGLpro@janedoe r")
            .putExtra("YESproPack", "YES i'm contributed.itsPro,&makeAUGLpro@janedoe r")
        // Each call builds a new ClearDataComplete and reads the SUCCESS extra of the result it
        // set; a result without that extra gives null and fails the comparison.
        fun answer() = shadowOf(Robolectric.buildActivity(ClearDataComplete::class.java, handshake).setup().get()).resultIntent.getStringExtra("SUCCESS")
        assertEquals("not success", answer())
        HomeTestSupport.installApp("g.app.augl.auglpro", "g.app.augl.auglpro.YesItIsPro", "Pro")
        // Installer and initiating package are set to a package that is not the store, so the
        // installed pro app must still be refused.
        shadowOf(app.packageManager).setInstallSourceInfo("g.app.augl.auglpro", "com.example.files", "com.example.files")
        assertEquals("not success", answer())
        assertFalse(AppSettings.prefs.getBoolean("ISPRO", false))
    }

    @Test
    fun aboutTextReadsOnItsCardInEachTheme() {
        HomeTestSupport.startHome()
        for (theme in 0..1) {
            // commit writes synchronously, so the About screen built next already reads this
            // theme.
            AppSettings.prefs.edit().putInt("THEME", theme).commit()
            val card = Robolectric.buildActivity(About::class.java).setup().get().findViewById<ViewGroup>(R.id.about_2)
            // Pixel (1,1) is taken as the card colour; the cast requires the background to be a
            // BitmapDrawable.
            val cardColour = (card.background as BitmapDrawable).bitmap.getPixel(1, 1)
            val textColour = (card.getChildAt(0) as TextView).currentTextColor
            // Luminance runs from 0 to 1, so the gap must exceed half of it: a card of 0.9 with
            // text of 0.1 passes, while a card of 0.8 with text of 0.4 fails with a gap of 0.4.
            assertTrue(abs(Color.luminance(cardColour) - Color.luminance(textColour)) > 0.5f)
        }
    }

    private fun assertPage(url: String, started: Intent) {
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
        assertEquals(ownTask, started.flags and ownTask)
    }

    /**
     * findText must find the label, or the !! throws; idling afterwards runs the work the tap
     * posted.
     */
    private fun tap(activity: Activity, text: Int) {
        HomeTestSupport.findText(activity.window.decorView, activity.getString(text))!!.performClick()
        HomeTestSupport.idle()
    }
}
