/*
 * Robolectric tests that set, check, recover and delete the hidden-apps and locker passwords.
 * PasswordActivity is reached from Hidden's option menu. A New password button opens a kind dialog
 * (pattern or PIN) and then an entry dialog that wants the same value twice. The result is read
 * straight from passwordDb tables as kind:value rows. Hidden's lock view stays while the entry is
 * wrong and is gone once it matches, and the security answer given on the first visit, Blue sky,
 * is what recovery later accepts.
 */
package g.app.gl.home

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.gl.database.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** The hidden-apps and locker passwords, set in PasswordActivity and asked for by Hidden. */
@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        home = HomeTestSupport.startHome().get()
    }

    private fun openHidden() = HomeTestSupport.openHidden(home)

    /**
     * Null once the lock view has been removed, which is how the tests see that the lock was
     * passed.
     */
    private fun lock(hidden: ActivityController<Hidden>): View? = hidden.get().findViewById(R.id.PASSWORD_VIEW_ID)

    /**
     * Each row becomes its first two columns joined by a colon, so kind 0 and value 1234 give
     * 0:1234; the sequence ends at the first null after the last row, and use closes the cursor.
     */
    private fun rows(table: String): List<String> = DatabaseManager.passwordDb.rawQuery("SELECT * FROM $table", null)
        .use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)}:${c.getString(1)}" else null }.toList() }

    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        // Depth-first with children in order, so the first exact match wins.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Hidden's menu opens the password screen; the first visit asks for the security question. */
    private fun openPasswordScreen(): PasswordActivity {
        val hidden = openHidden().get()
        hidden.findViewById<View>(R.id.option).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_password, 0)
        val screen = Robolectric.buildActivity(PasswordActivity::class.java, shadowOf(hidden).nextStartedActivity).setup().get()
        // The question dialog comes up on the screen's first start, so it is answered right after
        // setup(), before the caller uses the screen.
        answer("Blue sky")
        return screen
    }

    private fun answer(text: String) {
        val question = ShadowDialog.getLatestDialog()
        question.findViewById<EditText>(R.id.forgot_ans).setText(text)
        question.findViewById<View>(R.id.forgot_ok).performClick()
    }

    /** "New password" (the button given, else the hidden-apps one), then the kind: row 0 pattern, 1 PIN. */
    private fun newPassword(screen: PasswordActivity, kind: Int, button: View? = null): View {
        (button ?: find(screen.window.decorView, screen.getString(R.string.lb_new_password)))!!.performClick()
        val kinds = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        kinds.performItemClick(kinds.getChildAt(kind), kind, 0)
        // The dialog shown after the kind is picked is the entry dialog; its decor view is where
        // PINs are typed and patterns drawn.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /** Draws cells (0 to 8, row by row) on the pattern view under root. */
    private fun draw(root: View, cells: String) {
        val view = root.findViewById<View>(R.id.pattern)
        val size = minOf(view.width, view.height) / 3f
        // Cell c sits at column c % 3 and row c / 3 of a centred square grid whose cells are a
        // third of the shorter side; on 300 by 400, for example, size is 100 and cell 5 is at
        // (250, 200).
        fun at(action: Int, c: Char) = MotionEvent.obtain(0, 0, action,
            (view.width - size * 3) / 2 + size * ((c - '0') % 3 + 0.5f), (view.height - size * 3) / 2 + size * ((c - '0') / 3 + 0.5f), 0)
        // The first cell gets DOWN and then also the first MOVE, every cell is moved through, and
        // UP lifts on the last.
        view.dispatchTouchEvent(at(MotionEvent.ACTION_DOWN, cells[0]))
        for (c in cells) view.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, c))
        view.dispatchTouchEvent(at(MotionEvent.ACTION_UP, cells.last()))
        // 300 ms of main-looper time lets work that the view posted with a delay run before the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun pinEnteredTwiceIsStoredAndAWrongPinKeepsHiddenLocked() {
        val entry = newPassword(openPasswordScreen(), 1)
        HomeTestSupport.typePin(entry, "1234")
        HomeTestSupport.typePin(entry, "1235")
        assertEquals(emptyList<String>(), rows("passwordhide"))
        // A wrong confirmation stores nothing but keeps the first entry, so one more matching 1234
        // stores it as kind 0.
        HomeTestSupport.typePin(entry, "1234")
        assertEquals(listOf("0:1234"), rows("passwordhide"))

        val hidden = openHidden()
        HomeTestSupport.typePin(lock(hidden)!!, "1111")
        assertNotNull(lock(hidden))
        HomeTestSupport.typePin(lock(hidden)!!, "1234")
        assertNull(lock(hidden))
    }

    @Test
    fun patternSetAndDrawnOpensHidden() {
        val entry = newPassword(openPasswordScreen(), 0)
        draw(entry, "012")
        draw(entry, "0125")
        // Since a mismatch keeps the first entry, as above, 012 cannot have counted as one: only
        // the two 0125 drawings do, and they are stored as kind 1.
        draw(entry, "0125")
        assertEquals(listOf("1:0125"), rows("passwordhide"))

        val hidden = openHidden()
        draw(lock(hidden)!!, "0124")
        assertNotNull(lock(hidden))
        draw(lock(hidden)!!, "0125")
        assertNull(lock(hidden))
    }

    @Test
    fun theSecurityAnswerRecoversAccess() {
        val entry = newPassword(openPasswordScreen(), 1)
        repeat(2) { HomeTestSupport.typePin(entry, "1234") }
        val hidden = openHidden()
        lock(hidden)!!.findViewById<View>(R.id.forgotpin).performClick()
        answer("green")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        answer("blue SKY")
        // The right answer in other letter case finishes Hidden, which has started
        // PasswordActivity.
        assertTrue(hidden.get().isFinishing)

        val screen = Robolectric.buildActivity(PasswordActivity::class.java, shadowOf(hidden.get()).nextStartedActivity).setup().get()
        // Opened after recovery, the screen shows no lock view and asks no question, so a new PIN
        // can be set straight away.
        assertNull(screen.findViewById(R.id.PASSWORD_VIEW_ID))
        val again = newPassword(screen, 1)
        repeat(2) { HomeTestSupport.typePin(again, "4321") }
        assertEquals(listOf("0:4321"), rows("passwordhide"))
    }

    @Test
    fun lockerPasswordAndOptions() {
        val screen = openPasswordScreen()
        val entry = newPassword(screen, 1)
        repeat(2) { HomeTestSupport.typePin(entry, "1234") }
        // The locker's own button leads to the same kind and entry dialogs but writes to the
        // password table.
        val locker = newPassword(screen, 1, screen.findViewById(R.id.locker_new_password))
        repeat(2) { HomeTestSupport.typePin(locker, "5678") }
        assertEquals(listOf("0:5678"), rows("password"))
        screen.findViewById<View>(R.id.locker_delete_password).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_no_alert_ok).performClick()
        assertEquals(emptyList<String>(), rows("password"))

        // The same password: the locker takes the hidden-apps one and has no password of its own.
        screen.findViewById<View>(R.id.password_use_same).performClick()
        // Use same copies the hidden-apps row into password and disables the locker's own New
        // password button.
        assertEquals(listOf("0:1234"), rows("password"))
        assertFalse(screen.findViewById<View>(R.id.locker_new_password).isEnabled)
        for (id in listOf(R.id.pattern_hide, R.id.pattern_vibrate, R.id.fingerprint_setting, R.id.for_owner_only))
            screen.findViewById<View>(id).performClick()
        assertEquals(listOf("1:1"), rows("passwordpattern"))
        assertTrue(rows("augutils").contains("finger:false"))
        // Each switch is clicked once from its default, which gives passwordpattern 1:1,
        // finger:false in augutils and FOR_OWNER_ONLY true.
        assertTrue(AppSettings.prefs.getBoolean("FOR_OWNER_ONLY", false))

        // Deleting the hidden-apps password takes the shared one with it and turns the locker off.
        assertTrue(screen.findViewById<View>(R.id.hided_delete_password).isEnabled)
        screen.findViewById<View>(R.id.hided_delete_password).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_no_alert_ok).performClick()
        assertEquals(emptyList<String>(), rows("passwordhide") + rows("password"))
        // The same delete also sets the locker's on/off flag to 0.
        DatabaseManager.lockDb.rawQuery("SELECT no FROM locked", null).use { assertTrue(it.moveToNext() && it.getInt(0) == 0) }
    }
}
