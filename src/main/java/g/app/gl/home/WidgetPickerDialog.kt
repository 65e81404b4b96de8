/*
 * Presents a dark grid dialog of the activities that answer the create-shortcut intent, sorted by
 * label, and reports the tapped one to the listener. The constructor loads the excluded package
 * list before building the dialog, so showDialog's filter has its data. queryShortcutActivities
 * turns each resolved activity into an AppInfo with label, component and icon. showDialog drops
 * excluded packages unless the drawer is open, sorts the list, binds the grid, and cancels the
 * dialog before calling the listener.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

/**
 * Lists the activities that create shortcuts. which is passed back unchanged to the listener
 * together with the chosen component.
 */
class WidgetPickerDialog(private val context: Context, private val listener: OnWidgetPickedListener, private val which: String) {

    /**
     * Stays null until loadHiddenPackages fills it, so it must be loaded before showDialog reads
     * it.
     */
    private var hiddenPackages: MutableList<String>? = null
    private var dialog: AlertDialog? = null

    init {
        loadHiddenPackages()
        showDialog()
    }

    private fun loadHiddenPackages() {
        hiddenPackages = ArrayList()
        // The elements are copied into a new list, so the filter uses the excluded packages as
        // they stood at construction. The !! throws if the settings return null.
        hiddenPackages!!.addAll(AppSettings.getExcludedPackages()!!)
    }

    private fun queryShortcutActivities(manager: PackageManager): MutableList<AppInfo> {
        val pickers = ArrayList<AppInfo>()

        // Flags 0 requests no extra match filtering. Every activity resolving the create-shortcut
        // action is returned.
        val query = manager.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)

        query?.apply {

            var application: AppInfo

            for (target in query) {
                val info = target.activityInfo
                application = AppInfo()

                application.label = info.loadLabel(manager).toString()
                application.component = ComponentName(info.packageName, info.name)

                // The icon is first read from the activity's own icon resource. Any exception is
                // ignored, and a null icon falls back to loadIcon below.
                try {
                    application.icon = manager.getDrawable(info.packageName, info.iconResource, null)

                    application.noteLabel(info.loadLabel(manager).toString())
                } catch (ignored: Exception) {

                }

                if (application.icon == null) {
                    application.icon = info.loadIcon(manager)
                }

                application.isEnabled = false

                pickers.add(application)
            }
        }

        return pickers
    }

    private fun showDialog() {

        dialog?.cancel()
        val builder = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)

        val view = LayoutInflater.from(context).inflate(R.layout.widget_prev_original, null, false)
        view.isClickable = false
        (view.findViewById<View>(R.id.widget_prev_original_title) as TextView).setText(R.string.tap_a_sh_to_select)
        builder.setView(view)

        val gridView = view.findViewById<GridView>(R.id.widget_prev_img_gridView)
        val manager = context.packageManager
        val pickers = queryShortcutActivities(manager)

        // Hidden entries are removed only when the drawer is not open. Matching is by package
        // name, so every shortcut activity from an excluded package is dropped. Matches are
        // collected first and removed after the loop, because removing from pickers while
        // iterating it would throw.
        if (!AppSettings.isDrawerOpen()) {//Remove Hidden Apps
            val hiddenPickers = ArrayList<AppInfo>()

            for (picker in pickers) {
                if (hiddenPackages!!.contains(picker.component!!.packageName)) {
                    hiddenPickers.add(picker)
                }
            }

            pickers.removeAll(hiddenPickers)
        }

        // Labels are compared case-insensitively, e.g. "alpha" sorts before "Beta", and "Beta"
        // before "gamma".
        pickers.sortWith(Comparator { o1, o2 -> o1.label!!.compareTo(o2.label!!, ignoreCase = true) })


        gridView.adapter = object : ArrayAdapter<AppInfo>(context, R.layout.widgetitem, pickers) {

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getViewTypeCount(): Int {
                // maxOf keeps at least one view type when no shortcut activity is found, since
                // adapter views require a count of at least 1. With one type per position, each
                // row is recycled only for its own position.
                return maxOf(count, 1)
            }

            override fun getView(position: Int, rw: View?, parent: ViewGroup): View {
                var row = rw

                if (row == null)
                    row = LayoutInflater.from(context).inflate(R.layout.widgetitem, null, false)

                row!!.apply {
                    val imv = findViewById<ImageView>(R.id.wimview)
                    val txv = findViewById<TextView>(R.id.wtxtview)
                    imv.setImageDrawable(pickers[position].icon)
                    txv.text = pickers[position].label
                }

                return row
            }
        }

        // The item comes from the adapter, which wraps the same filtered and sorted pickers list.
        // The dialog is cancelled before the listener runs.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            dialog!!.cancel()

            listener.onWidgetPicked((parent.adapter.getItem(position) as AppInfo).component!!, which)
        }

        dialog = builder.create()
        dialog!!.show()
    }

    /**
     * As a fun interface it can be passed as a lambda. which is the string given to the dialog's
     * constructor.
     */
    fun interface OnWidgetPickedListener {
        fun onWidgetPicked(name: ComponentName, which: String)
    }
}
