/*
 * The private primary constructor inflates list_dialog, colours it from the prefs and creates the
 * AlertDialog. Each secondary constructor then works on that shared layout, listView and dialog to
 * set the title and fill the list. Single-choice setups go through setSingleChoice, which hides OK
 * and sends item taps and cancelling to DialogBox. The backup and restore setup attaches its own
 * OK handler that reports to SelectionListener. RowAdapter draws every row in the dialog text
 * colour and, when icons are given, puts a square icon before the label.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.gl.database.IconLoader

/**
 * A list in a dialog, built but not shown by every constructor, so callers must call show().
 * Single choice: tapping an entry closes the dialog and reports its position; cancel, back or an
 * outside tap report onCancel. Multi choice: every entry starts checked and OK reports the checked
 * positions. Both listeners get the which tag back. Colours come from the dialog prefs, with the
 * same fallbacks as ConfirmDialog.
 */
class ListDialog private constructor(context: Context, private val which: String) {
    /**
     * Inflated with no parent, so the view only gets attached to the dialog through setView in
     * init.
     */
    private val layout = LayoutInflater.from(context).inflate(R.layout.list_dialog, null, false)
    private val listView = layout.findViewById<ListView>(R.id.list_dialog_list)
    /**
     * Assigned at the end of init, which runs before any secondary constructor body, so those
     * bodies can already attach listeners to it.
     */
    private val dialog: AlertDialog

    interface DialogBox {
        fun onItemSelected(dialog: ListDialog, position: Int, which: String)
        fun onCancel(dialog: ListDialog)
    }

    interface SelectionListener {
        fun onConfirm(dialog: ListDialog, selected: List<Int>, which: String)
    }

    init {
        val prefs = AppSettings.prefs
        layout.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE))
        layout.findViewById<TextView>(R.id.list_dialog_title).setTextColor(prefs.getInt("DALERTTITLECLR", 0xFFFF8000.toInt()))
        layout.findViewById<Button>(R.id.list_dialog_ok).setTextColor(prefs.getInt("DALERTBTNCLR", 0xFF1198E6.toInt()))
        layout.findViewById<Button>(R.id.list_dialog_cancel).setTextColor(prefs.getInt("DALERTBTNCLR", 0xFF1198E6.toInt()))
        // The lambda reads dialog only when the button is tapped, and init has assigned it by
        // then. In single choice, cancel also fires the cancel listener that setSingleChoice sets.
        layout.findViewById<View>(R.id.list_dialog_cancel).setOnClickListener { dialog.cancel() }
        // THEME 0 selects the light device theme, and any other value selects the dark one.
        dialog = AlertDialog.Builder(context, if (prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(layout).create()
    }

    /**
     * Single choice with a title and one icon resource per label. markSelected puts a radio mark
     * on the selected entry.
     */
    constructor(context: Context, listener: DialogBox, title: String, markSelected: Boolean, selected: Int, labels: Array<String>, icons: IntArray, which: String) : this(context, which) {
        setTitle(title)
        // icons must have at least as many entries as labels, because RowAdapter reads
        // icons[position] for every row.
        setSingleChoice(context, listener, markSelected, selected, labels.asList(), icons.map { IconLoader.Companion.getDrawable(context, it) })
    }

    /**
     * Single choice among icon packs, shown by label and icon, with the current one marked.
     */
    constructor(context: Context, listener: DialogBox, packs: List<FolderItem>, selected: Int, which: String) : this(context, which) {
        setTitle(null)
        // A pack with no label shows as an empty row text. The icon list follows the same order as
        // the packs.
        setSingleChoice(context, listener, true, selected, packs.map { it.label ?: "" }, packs.map { it.icon })
    }

    /**
     * A plain list of labels with no title and no mark; selected is only scrolled into view.
     */
    constructor(context: Context, listener: DialogBox, labels: Array<String>, selected: Int, which: String) : this(context, which) {
        setTitle(null)
        // A null icon list means RowAdapter draws no drawable on any row.
        setSingleChoice(context, listener, false, selected, labels.asList(), null)
    }

    /**
     * Multi choice for backup (which "backup") or restore (which "restore").
     */
    constructor(context: Context, labels: Array<String>, backup: Boolean, listener: SelectionListener) : this(context, if (backup) "backup" else "restore") {
        setTitle(context.getString(if (backup) R.string.lc_backup else R.string.lc_restore))
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.adapter = RowAdapter(context, android.R.layout.simple_list_item_multiple_choice, labels.asList(), null)
        // Every row starts checked, so tapping OK right away reports all positions.
        for (i in labels.indices) listView.setItemChecked(i, true)
        layout.findViewById<View>(R.id.list_dialog_ok).setOnClickListener {
            val checked = listView.checkedItemPositions
            val selected = ArrayList<Int>()
            // Positions are gathered in ascending order. For example, with three labels and the
            // second one unchecked, selected is [0, 2].
            for (i in labels.indices) if (checked.get(i)) selected.add(i)
            dialog.dismiss()
            listener.onConfirm(this, selected, which)
        }
    }

    private fun setTitle(title: String?) {
        val titleView = layout.findViewById<TextView>(R.id.list_dialog_title)
        // GONE also removes the space the title would take. A non-null title, even an empty one,
        // keeps the view.
        if (title == null) titleView.visibility = View.GONE else titleView.text = title
    }

    private fun setSingleChoice(context: Context, listener: DialogBox, markSelected: Boolean, selected: Int, labels: List<String>, icons: List<Drawable?>?) {
        // Picking an entry is the confirmation, so there is no OK button.
        layout.findViewById<View>(R.id.list_dialog_ok).visibility = View.GONE
        // The single_choice row has a radio mark, and simple_list_item_1 shows plain text only.
        val row = if (markSelected) android.R.layout.simple_list_item_single_choice else android.R.layout.simple_list_item_1
        listView.adapter = RowAdapter(context, row, labels, icons)
        if (markSelected) {
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            // The row is checked only when markSelected is true. Otherwise no row is in a checked
            // state.
            listView.setItemChecked(selected, true)
        }
        // setSelection runs in both modes and scrolls the selected row into view.
        listView.setSelection(selected)
        listView.setOnItemClickListener { _, _, position, _ ->
            // dismiss, unlike cancel, does not run the cancel listener.
            dialog.dismiss()
            listener.onItemSelected(this, position, which)
        }
        // Fires for the cancel button, back and an outside tap, but not for an item tap, which
        // dismisses instead.
        dialog.setOnCancelListener { listener.onCancel(this) }
    }

    private class RowAdapter(context: Context, resource: Int, labels: List<String>, private val icons: List<Drawable?>?) : ArrayAdapter<String>(context, resource, labels) {
        private val textColour = AppSettings.prefs.getInt("DALERTTXTCLR", Color.BLACK)
        /**
         * 32 dp in pixels, e.g. 64 px at density 2.0, which also gives 32 px of padding between
         * icon and text.
         */
        private val iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, context.resources.displayMetrics).toInt()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = super.getView(position, convertView, parent) as TextView
            row.setTextColor(textColour)
            val icon = icons?.get(position)
            // setCompoundDrawablesRelative draws with the drawable's current bounds, so the bounds
            // are set here first.
            icon?.setBounds(0, 0, iconSize, iconSize)
            // Passing a null icon also clears any drawable left on a recycled convertView.
            row.setCompoundDrawablesRelative(icon, null, null, null)
            row.compoundDrawablePadding = iconSize / 2
            return row
        }
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun show() {
        dialog.show()
    }
}
