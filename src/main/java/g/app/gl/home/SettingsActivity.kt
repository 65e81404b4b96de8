package g.app.gl.home

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.backup.BackUpRestore
import g.app.gl.al.preference.FeedbackDialog

/**
 * The settings list: each row opens a GLsettings screen (extra "which") or another settings
 * screen or dialog.
 */
class SettingsActivity : AppCompatActivity() {

    private class Row(val title: Int, val open: () -> Unit)

    private var themeStyle = 0

    private fun glSettings(which: String): () -> Unit = {
        startActivity(Intent(this, GLsettings::class.java).putExtra("which", which))
    }

    private fun screen(cls: Class<*>): () -> Unit = { startActivity(Intent(this, cls)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppSettings.initPrefs(this)
        themeStyle = ThemeHelper.themeStyle
        setTheme(themeStyle)
        super.onCreate(savedInstanceState)
        setTitle(R.string.menu_settings)
        ThemeHelper.applyTitleBar(this)

        val rows = listOf(
            Row(R.string.home_ges, glSettings("home_gest")),
            Row(R.string.home_ges_items, glSettings("home_drawer")),
            Row(R.string.folder, glSettings("folder")),
            Row(R.string.dock, glSettings("dock")),
            Row(R.string.swipe, glSettings("swipe")),
            Row(R.string.app_drawer, glSettings("app_drawer")),
            Row(R.string.look_and_feel, glSettings("look_feel")),
            Row(R.string.lb_app_locker, screen(LockActivity::class.java)),
            Row(R.string.settings_backup, screen(BackUpRestore::class.java)),
            Row(R.string.settings_help, screen(HelpHelper::class.java)),
            Row(R.string.feedback) { FeedbackDialog(this, true) },
            Row(R.string.crash_report) { FeedbackDialog(this, false) },
            Row(R.string.aug_l_pro) { UpgradeDialog(this) },
            Row(R.string.settings_about, screen(About::class.java)))

        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows.map { getString(it.title) })
        list.setOnItemClickListener { _, _, position, _ -> rows[position].open() }
        setContentView(list)
    }

    /** A theme chosen in look and feel shows here once this screen is back in front. */
    override fun onRestart() {
        super.onRestart()
        if (ThemeHelper.themeStyle != themeStyle) recreate()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
