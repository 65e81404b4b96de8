/*
 * Shows a yes/no dialog offering the pro version, styled with colours read from stored
 * preferences. The init block inflates and colours the layout, wires both buttons, then creates
 * and shows the dialog. The upgrade button closes the dialog and calls openPlayStore. That method
 * first tries the store app's market URI, then a web address for the same id.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

class UpgradeDialog(private val context: Context) {

    private var dialog: AlertDialog? = null

    init {

        val view = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false)

        // Each colour has its own preference key and a built-in default, so a missing key still
        // yields a full style.
        val textClr = AppSettings.prefs.getInt("DALERTTXTCLR", 0xFF000000.toInt())
        val btnClr = AppSettings.prefs.getInt("DALERTBTNCLR", 0xFF1198E6.toInt())
        val titleTxtClr = AppSettings.prefs.getInt("DALERTTITLECLR", 0xFFFF8000.toInt())

        view.setBackgroundColor(AppSettings.prefs.getInt("DALERTBKCLR", 0xFFFFFFFF.toInt()))

        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setTextColor(textClr)
        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setText(R.string.augl_pro)
        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        (view.findViewById<View>(R.id.yes_no_alert_title) as TextView).setText(R.string.aug_l_pro)
        (view.findViewById<View>(R.id.yes_no_alert_title) as TextView).setTextColor(titleTxtClr)

        (view.findViewById<View>(R.id.yes_no_alert_ok) as Button).setTextColor(btnClr)
        (view.findViewById<View>(R.id.yes_no_alert_ok) as Button).setText(R.string.upgrade)
        (view.findViewById<View>(R.id.yes_no_alert_cancel) as Button).setText(R.string.alert_dia_name_cancel)
        (view.findViewById<View>(R.id.yes_no_alert_cancel) as Button).setTextColor(btnClr)

        // The listeners use null-checked calls because dialog is only assigned after they are set.
        // By the time a click arrives, it holds the shown dialog.
        view.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener{
            dialog?.cancel()
            openPlayStore()
        }
        view.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener{dialog?.cancel()}

        dialog = AlertDialog.Builder(context).setView(view).create()
        dialog?.show()
    }

    private fun openPlayStore() {
        val uri = Uri.parse("market://details?id=g.app.augl.auglpro")

        val goToMarket = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        // Only ActivityNotFoundException is caught. When no app handles the market scheme, a plain
        // browser intent without the extra flags is started instead. A failure of that second call
        // is not caught here.
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=g.app.augl.auglpro")))
        }

    }
}
