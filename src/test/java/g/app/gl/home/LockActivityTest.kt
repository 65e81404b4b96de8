/*
 * Robolectric tests of the app locker screen, LockActivity, opened from the home menu's settings
 * list. The first test follows the order the screen requires: both passwords, overlay permission,
 * the hidden-apps password, then choosing apps and switching the locker on, which starts
 * Passwordservice. The second shows that refused usage access switches the stored locker off and
 * ends the screen. State is read straight from DatabaseManager's lockDb tables and from the views
 * the window manager shadow holds.
 */
package g.app.gl.home

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import app.gl.database.DatabaseManager
import g.app.gl.locker.Passwordservice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The app locker screen, reached from the home menu's settings. */
@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        home = HomeTestSupport.startHome().get()
        // Services started while home launched are cleared, so nextStartedService later returns
        // the one the locker starts.
        shadowOf(home).clearStartedServices()
    }

    /** A long press on home opens the menu; settings; the app locker row. */
    private fun openLocker(): ActivityController<LockActivity> {
        HomeTestSupport.longPress(home.findViewById(R.id.home_holder))
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.home_menu_settings, 0)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The row is found by its label, not by its position in the settings list.
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == settings.getString(R.string.lb_app_locker) }
        list.performItemClick(list.getChildAt(row), row, 0)
        // Returned already set up, so each test drives its lifecycle.
        return Robolectric.buildActivity(LockActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
    }

    /**
     * Reads the yes/no dialog's message before answering it, so one call both checks which
     * question came and replies to it.
     */
    private fun choose(ok: Boolean): String {
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<TextView>(R.id.yes_no_alert_msg).text.toString()
        dialog.findViewById<View>(if (ok) R.id.yes_no_alert_ok else R.id.yes_no_alert_cancel).performClick()
        return message
    }

    /**
     * The PIN prompt is added straight to the window manager, not to an activity layout, so it is
     * found among the shadow's views by id; an empty list means it was removed.
     */
    private fun lockWindows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(home.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.filter { it.id == R.id.password_view }

    /**
     * First row of locked: its no column is the locker's on/off flag.
     */
    private fun locked(): Int = DatabaseManager.lockDb.rawQuery("SELECT no FROM locked", null).use { it.moveToNext(); it.getInt(0) }

    private fun lockedApps(): Int = DatabaseManager.lockDb.rawQuery("SELECT * FROM lockedapps WHERE name='com.example.mail'", null).use { it.count }

    @Test
    fun needsBothPasswordsThenChoosesAppsAndStartsTheService() {
        var locker = openLocker()
        assertEquals(home.getString(R.string.set_both_passwords), choose(true))
        assertEquals(PasswordActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Destroyed so that the next openLocker starts a new screen, which reads the passwords
        // inserted below.
        locker.pause().stop().destroy()

        DatabaseManager.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'1234')")
        // The leading 0 is the kind PasswordTest's stored PINs carry, so both passwords here are
        // PINs.
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(0,'5678')")
        locker = openLocker()
        assertEquals(home.getString(R.string.allow_permission_draw_overlay), choose(true))
        val request = shadowOf(locker.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        // Overlay permission is granted before RESULT_OK is fed back, so the screen goes on to the
        // password prompt.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(locker.get()).receiveResult(request.intent, Activity.RESULT_OK, null)
        // The list is behind the hidden-apps password.
        HomeTestSupport.typePin(lockWindows().single(), "1111")
        // The wrong 1111 keeps exactly one prompt; 1234, the hidden-apps PIN and not the locker's
        // 5678, removes it.
        HomeTestSupport.typePin(lockWindows().single(), "1234")
        assertEquals(emptyList<View>(), lockWindows())

        val list = locker.get().findViewById<ListView>(R.id.locklist)
        // Each tap on the first row toggles Mail's lockedapps row: added, removed, then added
        // again.
        for (expected in listOf(1, 0, 1)) {
            list.performItemClick(list.getChildAt(0), 0, 0)
            assertEquals(expected, lockedApps())
        }
        locker.get().findViewById<View>(R.id.lockswitch).performClick()
        assertEquals(1, locked())
        assertEquals(Passwordservice::class.java.name, shadowOf(locker.get()).nextStartedService.component!!.className)
    }

    @Test
    fun withoutUsageAccessTheLockerTurnsOff() {
        DatabaseManager.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'1234')")
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(0,'5678')")
        // The locker starts switched on, so the screen must turn it off itself.
        DatabaseManager.lockDb.execSQL("UPDATE locked SET no=1")
        // MODE_IGNORED for GET_USAGE_STATS denies usage access to this app's uid.
        shadowOf(home.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, home.applicationInfo.uid, home.packageName, AppOpsManager.MODE_IGNORED)
        val locker = openLocker()
        // The flag is already 0 right after setup(), before either dialog is answered.
        assertEquals(0, locked())
        assertEquals(home.getString(R.string.allow_permission_usage_access), choose(false))
        // Refusing the access request brings a second dialog, and refusing that one too finishes
        // the activity.
        assertEquals(home.getString(R.string.without_usage_access_locker_not_work), choose(false))
        assertTrue(locker.get().isFinishing)
    }
}
