/*
 * Builds a two-button confirmation dialog from a shared yes/no layout and reports the user's
 * choice to a ConfirmListener, along with a caller-supplied tag string. Each constructor inflates
 * the layout, fills in or colours its texts, and wires both buttons to close the dialog and then
 * call onChoice: true for the OK button, false for the cancel button. It ends by creating the
 * AlertDialog without showing it. Callers must call show() afterwards; dismiss, setCancelable and
 * show all act on the dialog stored by the constructor.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

class ConfirmDialog {
    /**
     * Receives every button choice. The same instance and tag are passed back, so one listener can
     * serve several dialogs by switching on which.
     */
    private val listener: ConfirmListener
    /**
     * Null until the last line of whichever constructor ran; the click handlers and public methods
     * dereference it without a check.
     */
    private var dialog: AlertDialog? = null

    /**
     * Uses a fixed white background and default text colours. The which tag selects the button
     * labels. Note that msg comes before title here, while the six-argument constructor takes
     * title before msg.
     */
    constructor(context: Context, listen: ConfirmListener, msg: String, title: String, which: String) {
        listener = listen
        val layout = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false)
        layout.setBackgroundColor(Color.WHITE)
        layout.findViewById<TextView>(R.id.yes_no_alert_msg).text = msg
        layout.findViewById<TextView>(R.id.yes_no_alert_title).text = title
        // For example, "admin_approve" shows activate on OK and keeps a cancel button. Any tag not
        // listed, such as "no_usage_stats", falls to give_permission.
        when (which) {
            // Informational dialogs: a single acknowledge button, no cancel
            "unread", "clear_data", "widget_picker", "wallpaper_exit", "wallpaper_not_exit" -> {
                layout.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.got_it)
                layout.findViewById<Button>(R.id.yes_no_alert_cancel).visibility = View.GONE
            }
            "admin_approve" -> layout.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.activate)
            "accessibility" -> layout.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.enable)
            "set_passwords" -> layout.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.set_password)
            "make_password" -> layout.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.set_password)
            "free_trial" -> layout.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.goto_gesture_list)
            else -> layout.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.give_permission)
        }
        // Every tag gets the default cancel label first; the second when then overrides it for
        // five tags. So "set_passwords" ends with set_password on OK and exit on cancel.
        layout.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.alert_dia_name_cancel)
        when (which) {
            "wallpaper_permission" -> layout.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.exit)
            "wallpaper_permission_allow" -> layout.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.exit)
            "set_passwords" -> layout.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.exit)
            "no_usage_stats" -> layout.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.exit)
            "no_draw_overlay" -> layout.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.exit)
        }
        // Closes the dialog before reporting acceptance, so the listener runs with this dialog
        // already cancelled.
        layout.findViewById<Button>(R.id.yes_no_alert_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog!!.cancel()
                listener.onChoice(this@ConfirmDialog, true, which)
            }
        })
        layout.findViewById<Button>(R.id.yes_no_alert_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog!!.cancel()
                listener.onChoice(this@ConfirmDialog, false, which)
            }
        })
        if (dialog != null) dialog!!.cancel()

        // Only this constructor forces the light device-default theme; the other two use the
        // builder's default theme.
        dialog = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(layout).create()
    }

    /**
     * Sets no title or message, so the inflated layout's own texts stay. This constructor only
     * recolours the dialog from preferences and leaves the buttons with their layout labels.
     */
    constructor(context: Context, listen: ConfirmListener, which: String, sp: SharedPreferences) {
        listener = listen
        val layout = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false)
        // Each colour is an int stored under a DALERT key; a missing key falls back to the default
        // given here.
        val txtClr = sp.getInt("DALERTTXTCLR", Color.BLACK)
        val btnClr = sp.getInt("DALERTBTNCLR", 0xFF1198E6.toInt())
        val ttlClr = sp.getInt("DALERTTITLECLR", 0xFFFF8000.toInt())
        layout.setBackgroundColor(sp.getInt("DALERTBKCLR", Color.WHITE))
        layout.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(txtClr)
        layout.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(ttlClr)
        layout.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(btnClr)
        layout.findViewById<Button>(R.id.yes_no_alert_cancel).setTextColor(btnClr)
        layout.findViewById<Button>(R.id.yes_no_alert_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog!!.cancel()
                listener.onChoice(this@ConfirmDialog, true, which)
            }
        })
        layout.findViewById<Button>(R.id.yes_no_alert_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog!!.cancel()
                listener.onChoice(this@ConfirmDialog, false, which)
            }
        })
        if (dialog != null) dialog!!.cancel()

        dialog = AlertDialog.Builder(context).setView(layout).create()
    }

    /**
     * Same preference-driven colouring as the four-argument constructor, plus caller-supplied
     * title and message, with title before msg. Button labels are not changed from the layout.
     */
    constructor(context: Context, listen: ConfirmListener, title: String, msg: String, which: String, prefs: SharedPreferences) {
        listener = listen
        val layout = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false)

        val txtClr = prefs.getInt("DALERTTXTCLR", Color.BLACK)
        val btnClr = prefs.getInt("DALERTBTNCLR", 0xFF1198E6.toInt())
        val ttlClr = prefs.getInt("DALERTTITLECLR", 0xFFFF8000.toInt())
        layout.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE))

        layout.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(txtClr)

        layout.findViewById<TextView>(R.id.yes_no_alert_msg).text = msg
        layout.findViewById<TextView>(R.id.yes_no_alert_title).setText(title)
        layout.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(ttlClr)
        layout.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(btnClr)
        layout.findViewById<Button>(R.id.yes_no_alert_cancel).setTextColor(btnClr)
        layout.findViewById<Button>(R.id.yes_no_alert_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog!!.cancel()
                listener.onChoice(this@ConfirmDialog, true, which)
            }
        })
        layout.findViewById<Button>(R.id.yes_no_alert_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog!!.cancel()
                listener.onChoice(this@ConfirmDialog, false, which)
            }
        })
        if (dialog != null) dialog!!.cancel()

        dialog = AlertDialog.Builder(context).setView(layout).create()
    }

    /**
     * Implemented by callers. accept is true only for the OK button, and which echoes the tag
     * given at construction.
     */
    interface ConfirmListener {
        fun onChoice(dialog: ConfirmDialog, accept: Boolean, which: String)
    }

    fun dismiss() {
        // Cancelling also fires any cancel and dismiss handling the AlertDialog has.
        dialog!!.cancel()
    }

    fun setCancelable(flag: Boolean) {
        // When false, back presses and outside touches no longer close the dialog, so only the two
        // buttons can end it.
        dialog!!.setCancelable(flag)
    }

    /**
     * Must be called after construction; no constructor shows the dialog itself.
     */
    fun show() {
        dialog!!.show()
    }
}
