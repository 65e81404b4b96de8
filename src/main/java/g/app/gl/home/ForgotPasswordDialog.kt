/*
 * Reads the stored recovery question and answer from the lock database and builds a themed dialog
 * that shows the question in a disabled spinner. It then compares what the person types with the
 * stored answer. The database is held only for the two reads, so the open dialog keeps no handle
 * to it. Results reach the caller only through the listener, and dismiss closes the dialog without
 * calling either listener method.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import app.gl.database.DatabaseManager

/**
 * Shows itself on construction: asks the security question set in PasswordActivity and checks the
 * answer against the lock database. A right answer closes the dialog and reports onAnswerCorrect;
 * the cancel button, back or an outside tap report onCancelled.
 */
class ForgotPasswordDialog(context: Context, private val listener: ForgotPasswordListener) {

    private val dialog: AlertDialog

    interface ForgotPasswordListener {
        fun onAnswerCorrect()

        fun onCancelled()
    }

    init {
        var question = ""
        var answer = ""
        // Acquired before the reads and released in finally, so the lock database is given back
        // even when a query throws.
        DatabaseManager.acquireLockDb(context)
        try {
            // forgot holds the question's index in PasswordActivity's list (4 is the custom one,
            // whose text is stored too); forgotans holds the trimmed answer.
            val qCursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgot", null)
            // Only the first row counts; with no forgot row the spinner shows an empty question.
            if (qCursor.moveToNext()) {
                // For example, a stored index of 2 shows the favourite-food string, while 4 or any
                // other value reads the custom text from column 1.
                question = when (qCursor.getInt(0)) {
                    0 -> context.getString(R.string.what_is_your_fav_clr)
                    1 -> context.getString(R.string.your_fav_car)
                    2 -> context.getString(R.string.your_fav_food)
                    3 -> context.getString(R.string.your_dob)
                    else -> qCursor.getString(1) ?: ""
                }
            }
            qCursor.close()
            val aCursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgotans", null)
            // Only the first forgotans row is read; with none, answer stays empty and OK can never
            // succeed.
            if (aCursor.moveToNext()) answer = aCursor.getString(0)
            aCursor.close()
        } finally {
            DatabaseManager.releaseLockDb()
        }

        // THEME 0 picks one dialog theme id and any other value picks the other.
        val builder = AlertDialog.Builder(context, if (AppSettings.prefs.getInt("THEME", 0) == 0) 5 else 4)
        // Inflating through builder.context gives the layout the dialog's theme rather than the
        // caller's.
        val view = LayoutInflater.from(builder.context).inflate(R.layout.forgot_password, null, false)
        // The question is only shown, not chosen
        val questionView = view.findViewById<Spinner>(R.id.forgot_qn)
        questionView.adapter = ArrayAdapter(builder.context, android.R.layout.simple_spinner_item, arrayOf(question))
        questionView.isEnabled = false
        val answerField = view.findViewById<EditText>(R.id.forgot_ans)
        dialog = builder.setView(view).create()
        // Set before show, so the cancel button's cancel() call, back and an outside tap all
        // arrive through this one listener.
        dialog.setOnCancelListener { listener.onCancelled() }
        view.findViewById<View>(R.id.forgot_cancel).setOnClickListener { dialog.cancel() }
        view.findViewById<View>(R.id.forgot_ok).setOnClickListener {
            // Case is ignored; an empty stored answer never matches
            val given = answerField.text.toString().trim { it <= ' ' }
            if (answer.isNotEmpty() && given.equals(answer, ignoreCase = true)) {
                // dismiss, not cancel, so a right answer does not also report onCancelled
                dialog.dismiss()
                listener.onAnswerCorrect()
            } else {
                // A wrong answer keeps the dialog open with the error on the field, so the person
                // can try again.
                answerField.error = context.getString(R.string.wrong_answer)
            }
        }
        // Shown as the last step of init, after every listener is in place, so no click can reach
        // a half-built dialog.
        dialog.show()
    }

    /**
     * Closes the dialog without reporting onCancelled or onAnswerCorrect, for a host that goes
     * away while it is open.
     */
    fun dismiss() {
        dialog.dismiss()
    }
}
