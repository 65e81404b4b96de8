package g.app.gl.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SharedClassesTest {
    @Before
    fun setUp() = HomeTestSupport.reset()

    @Test
    fun unreadCountsRiseFallAndStopAtZero() {
        HomeTestSupport.startHome()
        val counter = NotificationCounter()
        val post = Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", "com.example.mail")
        val removed = Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED").putExtra("package", "com.example.mail")
        counter.handleIntent(post)
        counter.handleIntent(post)
        counter.handleIntent(removed)
        assertEquals(1, BadgeStore.getBadgeCount("com.example.mail"))
        counter.handleIntent(removed)
        counter.handleIntent(removed)
        assertEquals(0, BadgeStore.getBadgeCount("com.example.mail"))
        BadgeIntentReceiver().handleBadgeIntent(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count_package_name", "com.example.mail").putExtra("badge_count", 7))
        assertEquals(7, BadgeStore.getBadgeCount("com.example.mail"))
        BadgeStore.resetBadge("com.example.mail")
        assertEquals(0, BadgeStore.getBadgeCount("com.example.mail"))
    }

    @Test
    fun themeStyleAndColoursFollowThemePref() {
        AppSettings.initPrefs(RuntimeEnvironment.getApplication())
        val styles = (0..2).map {
            AppSettings.prefs.edit().putInt("THEME", it).commit()
            listOf(ThemeHelper.themeStyle, ThemeHelper.backgroundColor, ThemeHelper.textColor)
        }
        assertEquals(listOf(R.style.AppThemeforPrefW, 0xFFF9F9F9.toInt(), Color.BLACK), styles[0])
        assertEquals(listOf(R.style.AppThemeforPrefB, 0xFF363636.toInt(), Color.WHITE), styles[1])
        assertEquals(listOf(R.style.AppThemeforPrefAmoledB, Color.BLACK, Color.WHITE), styles[2])
    }

    @Test
    fun iconsTravelAsPngAndBack() {
        val context = RuntimeEnvironment.getApplication()
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        val bytes = ThemeHelper.drawableToPng(BitmapDrawable(context.resources, bitmap))!!
        val back = (ThemeHelper.decodeDrawable(context, bytes) as BitmapDrawable).bitmap
        assertEquals(listOf(4, 3, Color.RED), listOf(back.width, back.height, back.getPixel(1, 1)))
        assertEquals(null, ThemeHelper.decodeDrawable(context, ByteArray(0)))
    }

    @Test
    fun exceptionsAreAppendedToTheLogFile() {
        val context = RuntimeEnvironment.getApplication()
        AppSettings.setLauncherRepo(LauncherRepo(context))
        ErrorLogger.logException(IllegalStateException("broken widget"))
        val log = File(context.getExternalFilesDir(null), ErrorLogger.logFileName).readText()
        assertTrue(log.contains("IllegalStateException: broken widget"))
    }
}
