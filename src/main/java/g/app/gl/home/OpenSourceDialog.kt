/*
 * Builds and immediately shows a dialog of open-source credits, each row pairing a title with its
 * licence text, both read from string resources. Constructing the class does all the work. The
 * init block inflates a shared list layout, colours it from the stored theme, binds an adapter and
 * shows the dialog. Tapping a row maps its position to a web address and passes it to openUrl,
 * which starts a viewer or shows a toast if starting one fails.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class OpenSourceDialog(private val context: Context) {

    private var dialog: AlertDialog? = null
    
    init {
        // licences and titles are parallel arrays: index i of one belongs with index i of the
        // other. The adapter and the click handler both depend on this order, so a new entry must
        // be added to both arrays and to the position checks below.
        val licences = arrayOf(context.getString(R.string.android_support_lic), context.getString(R.string.color_picker_lic), context.getString(R.string.pattern_lic), context.getString(R.string.icons_from_lic))
        val titles = arrayOf(context.getString(R.string.android_support_library), context.getString(R.string.colorpicker), context.getString(R.string.pattern_lock_view), context.getString(R.string.icons))

        val view = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null, false)

        // A stored THEME of 0 gives opaque black text and the light dialog style. Any other value
        // gives opaque white text and the dark style, both here and when the builder theme is
        // picked.
        val theme = AppSettings.prefs.getInt("THEME", 0)

        val textColour = if (theme == 0) {
            0xFF000000.toInt()
        } else {
            0xFFFFFFFF.toInt()
        }

        view.findViewById<Button>(R.id.multiple_list_dialog_cancel).setTextColor(textColour)
        view.findViewById<Button>(R.id.multiple_list_dialog_cancel).setText(R.string.alert_dia_name_ok)
        view.findViewById<TextView>(R.id.multiple_list_dialog_title).setTextColor(textColour)
        view.findViewById<TextView>(R.id.multiple_list_dialog_title).setText(R.string.open_source_licences)
        view.findViewById<View>(R.id.multiple_list_dialog_msg).visibility = View.GONE
        // The lambda dereferences dialog, which is only assigned further down. This works because
        // a click can only happen after the dialog has been created and shown.
        view.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener{dialog!!.cancel()}

        val adapter = object : ArrayAdapter<String>(context, R.layout.open_source_item, licences) {

            private var textView: TextView? = null

            // The view type is the position, and there are as many types as entries, so a recycled
            // row is only ever reused for the same position.
            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getViewTypeCount(): Int {
                return count
            }

            // Both text views are looked up on every call because the row may be new or recycled.
            // The single textView field holds the title first and then the licence.
            override fun getView(position: Int, row: View?, parent: ViewGroup): View {
                var rowView = row
                if (rowView == null)
                    rowView = LayoutInflater.from(context).inflate(R.layout.open_source_item, null, false)

                textView = rowView!!.findViewById<TextView>(R.id.open_source_title)
                textView!!.text = titles[position]
                textView!!.setTextColor(textColour)

                textView = rowView.findViewById<TextView>(R.id.open_source_licence)
                textView!!.text = licences[position]
                textView!!.setTextColor(textColour)
                return rowView
            }
        }

        val listView = view.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        listView.divider = null
        listView.adapter = adapter

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val url: String


                // Positions 0 to 3 follow the array order above. Any other position returns
                // without opening anything.
                if (position == 0) {//Android Support Library
                    url = "https://developer.android.com/topic/libraries/support-library/"
                } else if (position == 1) {
                    url = "https://github.com/yukuku/ambilwarna"
                } else if (position == 2) {
                    url = "https://github.com/aritraroy/PatternLockView"
                } else if (position == 3) {
                    url = "https://github.com/google/material-design-icons"
                } else
                    return

                openUrl(url)
            }
        }

        dialog?.cancel()
        // The theme choice repeats the THEME check above, so the dialog style matches the text
        // colour.
        dialog = AlertDialog.Builder(context, if (AppSettings.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(view)
                .create()

        dialog!!.show()
    }

    /**
     * The flags keep the viewer out of history and start it as its own document task. Any
     * exception from startActivity, such as no app handling the address, is caught and reported
     * with a long toast instead of propagating.
     */
    private fun openUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.there_r_no_apps_for_access_internet, Toast.LENGTH_LONG).show()
        }

    }
}
