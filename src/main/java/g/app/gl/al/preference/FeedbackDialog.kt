/*
 * Sends feedback by email through an ACTION_SENDTO chooser. With showDialog true, the constructor
 * builds a themed AlertDialog holding a subject spinner and a body field; pressing the email
 * button with a non-empty body closes it and sends. With showDialog false, it instead shows a
 * MessageBox offering to mail the crash log. Both paths go through sendEmail, which appends device
 * and app details, and then launchEmailIntent, which builds the intent and reports failures by
 * toast.
 */
package g.app.gl.al.preference

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import g.app.gl.home.AppSettings
import g.app.gl.home.ErrorLogger
import g.app.gl.home.MessageBox
import g.app.gl.home.R
import java.io.File

class FeedbackDialog(private val context: Context, showDialog: Boolean) {
    private lateinit var subjectSpinner: Spinner
    private lateinit var bodyEditText: EditText
    private var dialog: AlertDialog? = null

    init {
        if (showDialog) {
            val v = LayoutInflater.from(context).inflate(R.layout.contact, null, false)
            // A THEME value of 0 selects light, giving black button text and the light device
            // theme; any other value selects white text and the dark theme.
            val theme: Int = AppSettings.prefs.getInt("THEME", 0)
            val buttonTextColor = if (theme == 0) Color.BLACK else Color.WHITE

            subjectSpinner = v.findViewById<View>(R.id.mail_subject) as Spinner
            bodyEditText = v.findViewById<View>(R.id.mail_body) as EditText

            (v.findViewById<View>(R.id.email) as Button).setTextColor(buttonTextColor)

            // Must run after subjectSpinner is assigned, since populateSubjects reads that
            // lateinit field.
            populateSubjects()

            v.findViewById<View>(R.id.email).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val body = bodyEditText.text.toString()
                    // An empty body keeps the dialog open and flags the field; a body of only
                    // spaces counts as non-empty.
                    if (body.isNotEmpty()) {
                        dismiss()
                        sendEmail(body, false)
                    } else {
                        bodyEditText.error = context.getString(R.string.email_cant_empty)
                    }
                }
            })
            if (dialog != null) {
                dialog!!.cancel()
            }
            val builder = AlertDialog.Builder(context, if (theme == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            builder.setView(v)
            dialog = builder.create()
            dialog!!.show()
        } else {
            showSendOptions()
        }

    }

    private fun dismiss() {
        if (dialog != null) {
            dialog!!.cancel()
        }
    }

    private fun populateSubjects() {
        val subjects = arrayOf(context.getString(R.string.feedback), context.getString(R.string.bug_report), context.getString(R.string.other))
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, subjects)
        subjectSpinner.adapter = adapter
    }

    private fun launchEmailIntent(recipients: Array<String>, subject: String, body: String, attachment: File?) {
        try {
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            // SENDTO with a mailto: URI limits the chooser to apps that handle email.
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            // The log is attached only if it exists as a regular file, so a missing crash log
            // still sends the mail without it.
            if (attachment != null && attachment.exists() && attachment.isFile) {
                val fileUri = Uri.fromFile(attachment)
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            }
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email_via)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.there_r_no_apps_for_send_email, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show()
        }

    }

    private fun showSendOptions() {
        MessageBox(context, R.drawable.ic_info_black_48dp, R.string.send_crash_log, R.string.send_email, object : MessageBox.MessageBoxListener {
            // The action code is ignored; the crash_report string serves as both the subject and
            // the start of the body.
            override fun onAction(code: Int) {
                val body = context.getString(R.string.crash_report)
                sendEmail(body, true)
            }

        }, null, 0)
    }

    private fun sendEmail(body: String, crashReport: Boolean) {
        val message = ("$body\n\n( Please don't remove this information,"
                + "\n\n OS version : " + Build.VERSION.RELEASE
                + "\n App Version : " + context.getString(R.string.version) + "(" + context.getString(R.string.version_code) + ")"
                + "\n Device Brand : " + Build.BRAND
                + "\n Device Model : " + Build.MODEL
                + "\n Device Api : " + Build.VERSION.SDK_INT + " )\n")

        if (crashReport) {
            val recipients = arrayOf("support@mail.example")
            // The log file is looked up by ErrorLogger.logFileName in the app's external files
            // directory.
            val logFile = File(context.getExternalFilesDir(null), ErrorLogger.logFileName)
            launchEmailIntent(recipients, body, message, logFile)
        } else {
            val recipients = arrayOf("support@mail.example")
            // subjectSpinner is only initialised on the dialog path, which is the only caller
            // passing crashReport false.
            launchEmailIntent(recipients, subjectSpinner.selectedItem as String, message, null)
        }
    }
}
