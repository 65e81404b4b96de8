/*
 * Offers a list of actions for one swipe type and stores the one picked. onClick builds the rows,
 * and picking None, an internal action or an app leads to save. save swaps the swipe row for the
 * type and writes both prefs entries, then updates the summary. A shortcut pick goes through
 * pickActivity and then on to GLsettings' listener instead of save.
 */
package g.app.gl.al.preference

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.Toast
import androidx.preference.Preference
import app.gl.database.DatabaseManager
import g.app.gl.home.AppSettings
import g.app.gl.home.GLsettings
import g.app.gl.home.R

/**
 * The action of one swipe type (the key). A choice is stored as a swipe(type, pname, cname) row
 * plus the prefs type (label shown as summary) and type + "cna" (class or action name). "None"
 * removes the row. Shortcut activities are handed to GLsettings, which stores their result.
 */
class Swipe_pref(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    /**
     * packageName and className become the pname and cname of the stored row.
     */
    private class Choice(val label: String, val packageName: String, val className: String)

    /**
     * Internal actions all use this package name and differ only by class name, so the stored
     * cname tells them apart.
     */
    private val ownPackage = "g.app.gl.al"

    init {
        // key has already been read from the XML attributes by the Preference constructor; if
        // nothing was chosen yet, the none label is shown.
        summary = AppSettings.prefs.getString(key, AppSettings.getNoneLabel())
    }

    /**
     * THEME 0 picks the light dialog theme and any other value the dark one.
     */
    private fun builder(): AlertDialog.Builder = AlertDialog.Builder(context,
        if (AppSettings.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        else AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(title)

    override fun onClick() {
        val actions = listOf(
            Choice(context.getString(R.string.contact_mode_small), ownPackage, "$ownPackage.CONTACT"),
            Choice(context.getString(R.string.show_option), ownPackage, "$ownPackage.OPTIONS"),
            Choice(context.getString(R.string.app_drawer), ownPackage, "$ownPackage.HomeActivity.AllApps"),
            Choice(context.getString(R.string.page_left), ownPackage, "$ownPackage.SWIPEPAGETOLEFT"),
            Choice(context.getString(R.string.page_right), ownPackage, "$ownPackage.SWIPEPAGETORIGHT"),
            // Quick actions: HomeActivity hands them to QuickActionHandler or to the accessibility service.
            Choice(context.getString(R.string.action_torch), ownPackage, "$ownPackage.TORCH"),
            Choice(context.getString(R.string.action_wifi), ownPackage, "$ownPackage.WIFI"),
            Choice(context.getString(R.string.action_bluetooth), ownPackage, "$ownPackage.BLUETOOTH"),
            Choice(context.getString(R.string.action_hotspot), ownPackage, "$ownPackage.HOTSPOT"),
            Choice(context.getString(R.string.action_data), ownPackage, "$ownPackage.DATA"),
            Choice(context.getString(R.string.action_notifications), ownPackage, "$ownPackage.NOTIFICATIONS"),
            Choice(context.getString(R.string.action_quick_settings), ownPackage, "$ownPackage.QUICKSETTINGS"),
            Choice(context.getString(R.string.action_recents), ownPackage, "$ownPackage.RECENTS"),
            Choice(context.getString(R.string.action_lock_screen), ownPackage, "$ownPackage.LOCKSCREEN"))
        // Rows: None, the internal actions, then the app list and the shortcut list.
        val rows = listOf(context.getString(R.string.lc_none)) + actions.map { it.label } +
                listOf(context.getString(R.string.swipe_pick_app), context.getString(R.string.swipe_pick_shortcut))
        // With the 14 actions, which 0 is None, 1..14 map to actions[which - 1] (3 is the app
        // drawer), 15 opens the app list, and 16 opens the shortcut list.
        builder().setItems(rows.toTypedArray()) { _, which ->
            when {
                which == 0 -> save(null)
                which <= actions.size -> save(actions[which - 1])
                which == actions.size + 1 ->
                    pickActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) { save(it) }
                else -> pickActivity(Intent(Intent.ACTION_CREATE_SHORTCUT)) {
                    // Nothing is saved here; the component, key and this preference are passed on
                    // so that the result can be applied to this preference.
                    GLsettings.shortcutListener!!.onShortcutSelected(
                        ComponentName(it.packageName, it.className), key, this)
                }
            }
        }.show()
    }

    /** Lists the activities answering the intent, sorted by label. */
    private fun pickActivity(intent: Intent, onPicked: (Choice) -> Unit) {
        val pm = context.packageManager
        // Labels are compared in lower case so that sorting ignores case.
        val choices = pm.queryIntentActivities(intent, 0)
            .map { Choice(it.loadLabel(pm).toString(), it.activityInfo.packageName, it.activityInfo.name) }
            .sortedBy { it.label.lowercase() }
        // The dialog rows are in the same order as choices, so which indexes straight into it.
        builder().setItems(choices.map { it.label }.toTypedArray()) { _, which -> onPicked(choices[which]) }.show()
    }

    /** A null choice is "None": the row goes and both prefs hold the none label. */
    private fun save(choice: Choice?) {
        try {
            // Deleting first keeps at most one row per swipe type.
            DatabaseManager.swipeDb.execSQL("DELETE FROM swipe WHERE type=?", arrayOf<Any?>(key))
            if (choice != null) {
                DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES(?,?,?);",
                    arrayOf<Any?>(key, choice.packageName, choice.className))
            }
            val label = choice?.label ?: AppSettings.getNoneLabel()
            // Both entries go in one edit and are written only after the database calls succeed;
            // on an exception neither they nor the summary change.
            AppSettings.prefs.edit()
                .putString(key + "cna", choice?.className ?: AppSettings.getNoneLabel())
                .putString(key, label)
                .apply()
            summary = label
        } catch (e: Exception) {
            Toast.makeText(context, R.string.sorry, Toast.LENGTH_SHORT).show()
        }
    }
}
