/*
 * Prepares two installed apps, a stored locker PIN and Mail as a locked app, then starts the home
 * activity. start takes the service intent that the home start issued and builds Passwordservice
 * from it, storing the result in the service field. toFront needs that field, so it must come
 * after start. toFront reports a foreground app through the usage-stats shadow and advances the
 * main looper so the service polls. overlay looks for the lock among the views the service added
 * to its WindowManager, and type enters a PIN and lets the looper run.
 */
package g.app.gl.locker

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.WindowManager
import app.gl.database.DatabaseManager
import g.app.gl.home.HomeTestSupport
import g.app.gl.home.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The locker service: a locked app in front is covered by the lock until the locker password is given. */
@RunWith(RobolectricTestRunner::class)
class PasswordserviceTest {
    private lateinit var service: Passwordservice

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        HomeTestSupport.installApp("com.example.notes", "com.example.notes.Main", "Notes")
        // Static fields outlive a single test in the same JVM, so previousPackage is reset to a
        // known value before each test.
        ReflectionHelpers.setStaticField(Passwordservice::class.java, "previousPackage", "old")
        HomeTestSupport.startHome()
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(0,'5678')")
        DatabaseManager.lockDb.execSQL("INSERT INTO lockedapps VALUES('com.example.mail')")
        DatabaseManager.lockDb.execSQL("UPDATE locked SET no=1")
    }

    /** A fresh home start, as after the phone restarts, starts the locker. */
    private fun start(): Intent {
        // Started services are cleared first, so the one read next is from this home start and not
        // the one in setUp.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        val intent = shadowOf(HomeTestSupport.startHome().get()).nextStartedService
        // Only create is run, not onStartCommand; the tests rely on polling that begins there.
        service = Robolectric.buildService(Passwordservice::class.java, intent).create().get()
        return intent
    }

    /** The app comes to the front, as usage stats report it; then one poll of the service runs. */
    private fun toFront(packageName: String, className: String = "") {
        val usm = shadowOf(service.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val now = System.currentTimeMillis()
        // A daily usage-stats entry and a MOVE_TO_FOREGROUND event are both recorded at the same
        // instant for the package.
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build())
        usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName).setClass(className)
            .setTimeStamp(now).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.lastOrNull { it.id == R.id.password_view }

    /** The PIN on the lock; a right one fades the overlay out in 500 ms. */
    private fun type(pad: View, pin: String) {
        HomeTestSupport.typePin(pad, pin)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun lockedAppIsCoveredUntilTheRightPin() {
        assertEquals(Passwordservice::class.java.name, start().component!!.className)
        // The service must run in the foreground with a notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        toFront("com.example.notes")
        // Notes is not locked, so nothing covers it.
        assertNull(overlay())
        toFront("com.example.mail")
        val pad = overlay()!!.findViewById<View>(R.id.PASSWORD_VIEW_ID)
        // Showing the lock also starts FakeLock.
        assertEquals(FakeLock::class.java.name, shadowOf(service).nextStartedActivity.component!!.className)
        type(pad, "1234")
        // A wrong PIN leaves the overlay in place.
        assertNotNull(overlay())
        type(pad, "5678")
        assertNull(overlay())
        // Staying in the app does not lock it again; the screen going off does.
        toFront("com.example.mail")
        assertNull(overlay())
        service.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idling the looper delivers the screen-off broadcast before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(overlay())
    }

    /** Another locked app opened while the unlocked one's lock still fades out is locked as well. */
    @Test
    fun secondLockedAppOpenedDuringTheFadeIsLocked() {
        DatabaseManager.lockDb.execSQL("INSERT INTO lockedapps VALUES('com.example.notes')")
        start()
        toFront("com.example.mail")
        // The right PIN, and at once the other app.
        for (key in listOf(R.id.button5, R.id.button6, R.id.button7, R.id.button8)) overlay()!!.findViewById<View>(key).performClick()
        toFront("com.example.notes")
        assertNotNull(overlay())
        // Alpha 1 means Notes gets a fully shown lock, not the one still fading out.
        assertEquals(1f, overlay()!!.alpha)
    }

    /** From API 28 the fingerprint lock (FakeLock) comes up beside the overlay; being in front it unlocks nothing. */
    @Test
    fun onApi28FakeLockInFrontKeepsTheLock() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 through reflection and restored in finally, so later tests see
        // the real value even if this one fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            start()
            toFront("com.example.mail")
            // FakeLock is built from the intent that the service started.
            val fake = Robolectric.buildActivity(FakeLock::class.java, shadowOf(service).nextStartedActivity).setup().get()
            // FakeLock in front reports the service's own package and FakeLock's class name.
            toFront(service.packageName, FakeLock::class.java.name)
            assertFalse(fake.isFinishing)
            assertNotNull(overlay())
            // The right PIN typed on FakeLock's own pad also removes the overlay.
            type(fake.findViewById<View>(R.id.PASSWORD_VIEW_ID), "5678")
            assertNull(overlay())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
