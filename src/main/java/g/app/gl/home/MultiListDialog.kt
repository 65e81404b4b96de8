/*
 * Each constructor inflates multiple_list_dialog with the builder's themed context, fills its
 * ListView and assigns the one dialog field. The single-choice constructor reports through
 * Listener. The advanced-options constructor takes no listener and writes each tap straight to the
 * boolean prefs. Both use the same button, labelled cancel or OK, and the theme from dialogTheme.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

/**
 * A list dialog on the multiple_list_dialog layout. Every constructor creates the dialog but does
 * not show it, so callers must call show().
 */
class MultiListDialog {
    private val dialog: AlertDialog

    /**
     * Single choice: checked is the row shown as selected. A tap closes the dialog and reports the
     * row with the caller's which tag; the cancel button, back or an outside tap report onCancel.
     */
    constructor(context: Context, listener: Listener, options: Array<String>, checked: Int, which: String) {
        // The builder's context carries the chosen theme, so the inflated layout and the rows
        // match the dialog.
        val builder = AlertDialog.Builder(context, dialogTheme())
        val view = LayoutInflater.from(builder.context).inflate(R.layout.multiple_list_dialog, null, false)
        view.findViewById<View>(R.id.multiple_list_dialog_title).visibility = View.GONE
        view.findViewById<View>(R.id.multiple_list_dialog_msg).visibility = View.GONE
        val listView = view.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        listView.adapter = ArrayAdapter(builder.context, android.R.layout.simple_list_item_single_choice, options)
        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        // Only marks the row and does not scroll it into view.
        listView.setItemChecked(checked, true)
        dialog = builder.setView(view).create()
        // Fires for the button below, back and an outside tap.
        dialog.setOnCancelListener { listener.onCancel(this) }
        listView.setOnItemClickListener { _, _, position, _ ->
            // dismiss, not cancel, so a choice does not also report onCancel
            dialog.dismiss()
            listener.onItemSelected(this, position, which)
        }
        val cancel = view.findViewById<Button>(R.id.multiple_list_dialog_cancel)
        // The same button id becomes OK in the other constructor, so its label is set in both.
        cancel.setText(R.string.alert_dia_name_cancel)
        cancel.setOnClickListener { dialog.cancel() }
    }

    /**
     * The hidden apps advanced options: one checkable row per option, with its icon. Option i is
     * the boolean preference hiddenOptionKeys[i], written as soon as the row is tapped.
     */
    constructor(context: Context, options: Array<String>, iconIds: IntArray) {
        val builder = AlertDialog.Builder(context, dialogTheme())
        val view = LayoutInflater.from(builder.context).inflate(R.layout.multiple_list_dialog, null, false)
        view.findViewById<TextView>(R.id.multiple_list_dialog_title).setText(R.string.menu_advanced)
        view.findViewById<View>(R.id.multiple_list_dialog_msg).visibility = View.GONE
        val listView = view.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        listView.adapter = object : ArrayAdapter<String>(builder.context, android.R.layout.simple_list_item_multiple_choice, options) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent) as TextView
                // mutate keeps the colour filter off other drawables loaded from the same
                // resource. iconIds needs an entry for every option.
                val icon = context.getDrawable(iconIds[position])!!.mutate()
                // The icons are black, so they take the row's text colour to show on dark themes
                icon.setColorFilter(row.currentTextColor, PorterDuff.Mode.SRC_ATOP)
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                // Uses the row's start padding as the gap between icon and text.
                row.compoundDrawablePadding = row.paddingStart
                return row
            }
        }
        listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        for (i in options.indices)
            // hiddenOptionKeys and hiddenOptionDefaults are indexed by row, so options can have at
            // most four entries.
            listView.setItemChecked(i, AppSettings.prefs.getBoolean(hiddenOptionKeys[i], hiddenOptionDefaults[i]))
        // In multiple mode, ListView toggles the check before calling this listener, so
        // isItemChecked gives the new value to store.
        listView.setOnItemClickListener { _, _, position, _ ->
            AppSettings.prefs.edit().putBoolean(hiddenOptionKeys[position], listView.isItemChecked(position)).apply()
        }
        dialog = builder.setView(view).create()
        // Only dismisses, because each tap has already saved its preference and nothing else needs
        // reporting.
        val ok = view.findViewById<Button>(R.id.multiple_list_dialog_cancel)
        ok.setText(R.string.alert_dia_name_ok)
        ok.setOnClickListener { dialog.dismiss() }
    }

    /**
     * whichone is the which string given to the single-choice constructor, returned unchanged.
     */
    interface Listener {
        fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String)

        fun onCancel(dialog: MultiListDialog)
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private companion object {
        // In the order of R.array.hided_advanced; defaults as HomeSetup and SecurityBackup use
        val hiddenOptionKeys = arrayOf("HIDEDOPENGEST", "HIDEDOPENSWIPE", "HIDEDSHOWWIDGET", "HIDEDHIDEMENU")
        /**
         * Matched to hiddenOptionKeys by index and used when a key has never been written.
         */
        val hiddenOptionDefaults = booleanArrayOf(true, true, false, false)

        /**
         * THEME 0 selects the light device theme, and any other value selects the dark one.
         */
        fun dialogTheme() = if (AppSettings.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK
    }
}
