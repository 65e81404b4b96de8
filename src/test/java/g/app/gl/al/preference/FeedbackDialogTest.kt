/*
 * Checks the feedback and crash report rows of the settings screen. Each row opens a dialog whose
 * send button wraps a mailto SENDTO intent in a chooser. The mail helper checks that wrapper and
 * the single recipient both tests share, so each test only checks its own subject, and its body or
 * attachment.
 */
package g.app.gl.al.preference

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import g.app.gl.home.ErrorLogger
import g.app.gl.home.HomeTestSupport
import g.app.gl.home.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedbackDialogTest {
    @Before
    fun setUp() = HomeTestSupport.reset()

    @Test
    fun feedbackIsMailedWithTheDeviceLines() {
        val settings = HomeTestSupport.openSettingsRow(HomeTestSupport.startHome().get(), R.string.feedback)
        val form = ShadowDialog.getLatestDialog()
        form.findViewById<TextView>(R.id.email).performClick()
        // With an empty body, the send button sets an error on the field and starts nothing.
        assertEquals(settings.getString(R.string.email_cant_empty), form.findViewById<EditText>(R.id.mail_body).error)
        assertNull(shadowOf(settings).nextStartedActivity)

        form.findViewById<EditText>(R.id.mail_body).setText("Icons look great")
        form.findViewById<TextView>(R.id.email).performClick()
        val mail = mail(shadowOf(settings).nextStartedActivity)
        assertEquals(settings.getString(R.string.feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Icons look great"))
        // The body is followed by the app version, device brand, model and API level, each after a
        // newline and a leading space.
        assertTrue(text.contains("App Version : 1.0(44)\n Device Brand : ${Build.BRAND}\n Device Model : ${Build.MODEL}\n Device Api : ${Build.VERSION.SDK_INT}"))
    }

    @Test
    fun theCrashLogIsAttached() {
        val home = HomeTestSupport.startHome().get()
        // The exception is logged before the settings row opens, so the log file already holds
        // "broken" when the report is sent.
        ErrorLogger.logException(IllegalStateException("broken"))
        val settings = HomeTestSupport.openSettingsRow(home, R.string.crash_report)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message_box_btn).performClick()
        val mail = mail(shadowOf(settings).nextStartedActivity)
        assertEquals(settings.getString(R.string.crash_report), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val log = File(settings.getExternalFilesDir(null), ErrorLogger.logFileName)
        assertTrue(log.readText().contains("broken"))
        // The attachment is a file URI for the log in the app's external files dir.
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    private fun mail(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The actual mail intent travels as EXTRA_INTENT inside the chooser.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf("support@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        return mail
    }
}
