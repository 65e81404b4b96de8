package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * Asks for a name, starting from text. OK hands the typed text to the validator and closes the
 * dialog only when it returns true; a validator that refuses can explain why with showError.
 * Built but not shown by the constructor, so callers must call show().
 */
class NameInputDialog(context: Context, private val validator: NameValidator, text: String, title: String, message: String, hint: String) {
    private val input: EditText
    private val dialog: AlertDialog

    interface NameValidator {
        fun validate(text: String): Boolean
    }

    init {
        val prefs = AppSettings.prefs
        val layout = LayoutInflater.from(context).inflate(R.layout.name_input_dialog, null, false)
        val txtClr = prefs.getInt("DALERTTXTCLR", Color.BLACK)
        val btnClr = prefs.getInt("DALERTBTNCLR", 0xFF1198E6.toInt())
        layout.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE))
        layout.findViewById<TextView>(R.id.name_input_title).text = title
        layout.findViewById<TextView>(R.id.name_input_title).setTextColor(prefs.getInt("DALERTTITLECLR", 0xFFFF8000.toInt()))
        layout.findViewById<TextView>(R.id.name_input_msg).text = message
        layout.findViewById<TextView>(R.id.name_input_msg).setTextColor(txtClr)
        input = layout.findViewById(R.id.name_input_text)
        input.setText(text)
        input.setSelection(text.length)
        input.hint = hint
        input.setTextColor(txtClr)
        layout.findViewById<Button>(R.id.name_input_ok).setTextColor(btnClr)
        layout.findViewById<Button>(R.id.name_input_cancel).setTextColor(btnClr)
        layout.findViewById<View>(R.id.name_input_ok).setOnClickListener {
            if (validator.validate(input.text.toString())) dialog.dismiss()
        }
        layout.findViewById<View>(R.id.name_input_cancel).setOnClickListener { dialog.cancel() }
        dialog = AlertDialog.Builder(context, if (prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(layout).create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /**
     * Shows msg on the text field; the dialog stays open.
     */
    fun showError(msg: String) {
        input.error = msg
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun show() {
        dialog.show()
    }
}
