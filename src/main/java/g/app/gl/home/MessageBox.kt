/*
 * Shows a one-button message dialog as soon as it is constructed, with an icon, a text and an
 * optional timer that closes it. It reports closure to a MessageBoxListener with the message
 * resource id. Both the button and a delayed Runnable on a main-thread handler lead to dismiss
 * followed by onAction. The button removes the pending Runnable first, and the Runnable acts only
 * while the dialog is showing. The same id chooses the icon tint and whether an extra section is
 * hidden.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.gl.database.InstallerInfo

class MessageBox {
    /**
     * Reports the message only if the dialog is still showing, so the timer stays silent after the
     * button or an outside dismiss has closed it.
     */
    private val autoDismiss: Runnable
    private val handler: Handler
    private var dialog: AlertDialog? = null

    constructor(context: Context, msgIcon: Int, msg: Int, btnText: Int, listener: MessageBoxListener, customMsg: String?, delay: Int) {
        handler = InstallerInfo.createMainHandler()
        autoDismiss = object : Runnable {
            override fun run() {
                if (dialog != null) {
                    if (dialog!!.isShowing) {
                        dismiss()
                        listener.onAction(msg)
                    }
                }
            }
        }
        val builder = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        val layout = LayoutInflater.from(context).inflate(R.layout.message_box, null, false)
        builder.setView(layout)

        layout.findViewById<ImageView>(R.id.message_box_img).setImageResource(msgIcon)
        // Notice and error ids both get the same tint over the icon; other ids keep the icon's own
        // colours.
        if (isNoticeMessage(msg)) {
            layout.findViewById<ImageView>(R.id.message_box_img).setColorFilter(-0xcfcfd0, PorterDuff.Mode.SRC_ATOP)
        } else if (isErrorMessage(msg)) {
            layout.findViewById<ImageView>(R.id.message_box_img).setColorFilter(-0xcfcfd0, PorterDuff.Mode.SRC_ATOP)
            // Only error-class ids hide the msg_box_augl_host view.
            layout.findViewById<View>(R.id.msg_box_augl_host).visibility = View.GONE
        }

        // A non-null customMsg replaces the text, but msg is still the id used for classification
        // and passed to onAction.
        if (customMsg != null) layout.findViewById<TextView>(R.id.message_box_msg).text = customMsg else layout.findViewById<TextView>(R.id.message_box_msg).setText(msg)
        layout.findViewById<Button>(R.id.message_box_btn).setText(btnText)

        layout.findViewById<Button>(R.id.message_box_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handler.removeCallbacks(autoDismiss)
                dismiss()
                listener.onAction(msg)
            }
        })

        if (dialog != null) dismiss()

        dialog = builder.create()
        // Shown at once, so setCancelable and setOnDismissListener act on a dialog that is already
        // visible.
        dialog!!.show()

        // Auto-dismiss after the given number of seconds
        if (delay > 0) {
            // delay is in seconds, so 3 posts the Runnable for 3000 ms; zero or negative means no
            // timer.
            handler.postDelayed(autoDismiss, (delay * 1000).toLong())
        }
    }

    private fun isErrorMessage(msg: Int): Boolean {
        return msg == R.string.rstr_error_file_corrupted || msg == R.string.bkup_error_file_size_max || msg == R.string.rstr_error_file_size_max || msg == R.string.rstr_error_valid_version || msg == R.string.rstr_error_unknown || msg == R.string.bkup_need_storage_permission || msg == R.string.bkup_error || msg == R.string.rstr_success || msg == R.string.bkup_saved_file
    }

    private fun isNoticeMessage(msg: Int): Boolean {
        return msg == R.string.no_ges_detected_file_empty || msg == R.string.no_ges_detected_is_media_mounted || msg == R.string.make_a_password_description || msg == R.string.free_trial_ends || msg == R.string.goto_gesture_list_first
    }

    interface MessageBoxListener {
        fun onAction(msg: Int)
    }

    /**
     * Any exception from cancel is swallowed, so repeated calls do nothing.
     */
    fun dismiss() {
        try {
            if (dialog != null) dialog!!.cancel()
        } catch (e: Exception) {
        }
    }

    fun setCancelable(flag: Boolean) {
        if (dialog != null) {
            dialog!!.setCancelable(flag)
        }
    }

    /**
     * Applies to every closing path, including the button, the timer and dismiss().
     */
    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        if (dialog != null) {
            dialog!!.setOnDismissListener(listener)
        }
    }
}
