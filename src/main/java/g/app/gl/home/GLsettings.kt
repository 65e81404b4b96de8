/*
 * Shows one of six preference screens, picked by the "which" string extra of the launching intent
 * and placed over android.R.id.content, and handles picking an app shortcut for a swipe gesture.
 * Each onCreate publishes a listener in the companion object: ThemeFragment calls its theme
 * callback, and its shortcut callback records a component, swipe type and Swipe_pref, then
 * launches ACTION_CREATE_SHORTCUT. The result flows through onActivityResult and
 * handleShortcutResult into saveSwipeShortcut, which rewrites that type's swipe row and
 * preferences. The companion scrollPosition is written before HomeFragment is committed and read
 * when that fragment resumes.
 */
package g.app.gl.home

import android.content.ComponentName
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gl.database.DatabaseManager
import app.gl.drag.ItemInfo
import g.app.gl.al.preference.Swipe_pref
import g.app.gl.al.shortcut.LauncherAppsHelper

class GLsettings : AppCompatActivity() {

    /**
     * shortcutComponent, swipeType and swipePreference are set together in onShortcutSelected and
     * read in saveSwipeShortcut once the result comes back; if any is still null then, a !! there
     * throws and the catch shows the sorry toast.
     */
    private var shortcutComponent: ComponentName? = null
    private var swipeType: String? = null

    companion object {
        /**
         * Row that HomeFragment scrolls to on its first resume. It lives in the companion object
         * so the nested fragment class can read it without holding the activity.
         */
        private var scrollPosition = 0

        /**
         * Replaced on every onCreate with a listener bound to the new activity instance; only this
         * class can assign it. ThemeFragment dereferences it with !!, so it must be set before the
         * theme preference changes.
         */
        var shortcutListener: ShortcutListener? = null
            private set
    }

    private var swipePreference: Swipe_pref? = null
    /**
     * Tags the shortcut-creation launch so onActivityResult handles only that result.
     */
    private val shortcutRequestCode = 112

    interface ShortcutListener {
        fun onShortcutSelected(
            componentName: ComponentName,
            type: String,
            swipePref: Swipe_pref
        )
        fun onThemeChanged(@StyleRes themeRes: Int)
    }


    private fun showToast(id: Int) =
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show()


    /**
     * On API 26 and later a pinned shortcut in the result is tried first; when buildItemFromPin
     * returns nothing, or on older APIs, the legacy EXTRA_SHORTCUT_INTENT and EXTRA_SHORTCUT_NAME
     * extras are read instead. The two paths store URIs with different shell prefixes.
     */
    private fun handleShortcutResult(data:Intent) {


        try {

            if (Build.VERSION.SDK_INT >= 26) {
                val info = ItemInfo()
                val pinned = LauncherAppsHelper(this).buildItemFromPin(info, data)
                if (pinned != null) {
                    // A pinned item saves its label and intentUri behind the double shell prefix,
                    // and the return keeps the legacy path from running as well.
                    saveSwipeShortcut(pinned.label, AppSettings.getShellPrefixDouble() + pinned.intentUri)
                    return
                }
            }


            // Missing extras, or a missing name further down, make !! throw, and the catch shows
            // the same toast as a missing intent.
            val extras = data.extras!!

            // An extra that holds something other than an Intent fails this cast; that exception
            // is caught as well.
            val shortcutIntent = extras.get(Intent.EXTRA_SHORTCUT_INTENT) as Intent?

            if (shortcutIntent == null) {
                showToast(R.string.cant_select_sh)
                return
            }

            saveSwipeShortcut(extras.get(Intent.EXTRA_SHORTCUT_NAME)!!.toString(),
                AppSettings.getShellPrefix() + shortcutIntent.toUri(0)
            )

        } catch (e: Exception) {
            showToast(R.string.cant_select_sh)
        }
    }


    /**
     * The stored name is the label followed by the text of R.string.shortcut. The delete before
     * the insert leaves this method's row as the only one for the swipe type. The columns are
     * type, target package and URI.
     */
    private fun saveSwipeShortcut(label: String, uri: String) {
        val name = label + getString(R.string.shortcut)
        try {

            // Values are bound as arguments so quotes inside them cannot break the statement
            DatabaseManager.swipeDb.execSQL("DELETE FROM swipe WHERE type=?", arrayOf<Any?>(swipeType))
            DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES(?,?,?);",
                arrayOf<Any?>(
                    swipeType,
                    shortcutComponent!!.packageName,
                    uri))

            // For a swipe type T the class name goes under key T followed by "cna", and the
            // display name under key T itself.
            AppSettings.getPrefs().edit()
                .putString(swipeType!! + "cna", shortcutComponent!!.className)
                .putString(swipeType, name)
                .apply()
            // Updates the visible summary so the row shows the new shortcut without reloading the
            // screen.
            swipePreference!!.setSummary(name)

        } catch (e: Exception) {
            showToast(R.string.sorry)
        }
    }


    private fun sendThemeChangedBroadcast() {
        // Receivers registered for this action string are told the theme changed before this
        // activity recreates itself.
        sendBroadcast(Intent().apply { action = "g.app.gl.al.THEME_CHANGED" })
    }

    override fun getTheme(): Resources.Theme {
        return super.getTheme()
    }

    /**
     * Results with no data, including canceled ones without an intent, stop here. Only RESULT_OK
     * for the shortcut request code goes on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int,data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        if (resultCode == RESULT_OK && requestCode == shortcutRequestCode) { handleShortcutResult(data) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate for it to apply to the window and views
        // the base class creates.
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(savedInstanceState)

        try {

            // The listener captures this instance. onThemeChanged broadcasts, then calls
            // recreate(), which runs onCreate again under ThemeHelper.themeStyle and replaces this
            // listener.
            shortcutListener = object : ShortcutListener {

                override fun onShortcutSelected(
                    componentName: ComponentName,
                    type: String,
                    swipePref: Swipe_pref
                ) {
                    shortcutComponent = componentName
                    swipeType = type
                    swipePreference = swipePref

                    startActivityForResult(
                        Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(shortcutComponent),
                        shortcutRequestCode)
                }

                override fun onThemeChanged(@StyleRes themeRes: Int) {
                    sendThemeChangedBroadcast()
                    recreate()
                }
            }


            // Missing extras make !! throw and end in the sorry toast. A value matching no branch
            // leaves the content empty and the title unchanged.
            when (intent.extras!!.getString("which")) {


                "home_gest" -> {
                    // scrollPosition is static and can still hold 11 from an earlier home_drawer
                    // launch, so it is reset here.
                    scrollPosition = 0
                    setTitle(getString(R.string.home_ges))
                    supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        HomeFragment()).commit()
                }
                "home_drawer" -> {
                    setTitle(getString(R.string.home_ges))
                    // Set before the fragment commit, so HomeFragment's first onResume jumps
                    // straight to row 11.
                    scrollPosition = 11
                    // The list these rows set up shows on home behind them.
                    HomeActivity.openGestureList()
                    supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        HomeFragment()).commit()
                }
                "folder" -> {
                    setTitle(getString(R.string.folder))
                    supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        FolderFragment()).commit()
                }
                "dock" -> {
                    setTitle(getString(R.string.dock))
                    supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        DockFragment()).commit()
                }
                "swipe" -> {
                    setTitle(getString(R.string.swipe))
                    supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        SwipeFragment()).commit()
                }
                "app_drawer" -> {
                    setTitle(getString(R.string.app_drawer))
                    supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        AppDrawerFragment()).commit()
                }
                "look_feel" -> {
                    setTitle(getString(R.string.look_and_feel))
                    supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        ThemeFragment()).commit()
                }
            }
        } catch (ex: Exception) {
            Toast.makeText(this, R.string.sorry, Toast.LENGTH_SHORT).show()
        }

        // Outside the try, so the title bar is styled even when fragment setup fails.
        ThemeHelper.applyTitleBar(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes this screen and returns to whatever started it.
        if (item.itemId == android.R.id.home) {finish();return true}
        return super.onOptionsItemSelected(item)
    }

    /**
     * Scrolls once to scrollPosition after the list exists. onCreatePreferences arms
     * scrollPending, onViewCreated stores the RecyclerView, and onResume performs the scroll and
     * disarms it, so later resumes keep the user's position. A recreated fragment runs
     * onCreatePreferences again and scrolls again.
     */
    class HomeFragment : PreferenceFragmentCompat() {

        private var listView: RecyclerView? = null
        private var scrollPending = false

        override fun onResume() {
            super.onResume()
            if (listView != null && scrollPending) {
                // A nonzero target puts that row at the top. Row 0 uses a plain scroll.
                if (scrollPosition != 0) {
                    (listView?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(scrollPosition, 0)
                } else {
                    listView?.smoothScrollToPosition(scrollPosition)
                }
            }
            // Cleared even when listView was null, so each onCreatePreferences leads to at most
            // one scroll attempt.
            scrollPending = false
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            listView = getListView()
        }
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.pref_home)
            setHasOptionsMenu(true)
            scrollPending = true
        }
        private val cache: HashMap<*,*>?=null
        fun clearCache() { cache?.clear() }
        override fun onDestroyView() { super.onDestroyView();clearCache() }
        override fun onOptionsItemSelected(item : MenuItem):Boolean {
            // This fragment's up handler opens SettingsActivity instead of finishing.
            if (item.itemId == android.R.id.home) {startActivity(
                Intent(context, SettingsActivity::class.java));return true}
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loads the folder preferences with an options menu and the same up handling as HomeFragment.
     */
    class FolderFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_folder_pref)
            setHasOptionsMenu(true)
        }
        private val cache: HashMap<*,*>?=null
        fun clearCache() { cache?.clear() }
        override fun onDestroyView() { super.onDestroyView();clearCache() }
        override fun onOptionsItemSelected(item : MenuItem):Boolean {
            if (item.itemId == android.R.id.home) {startActivity(
                Intent(context, SettingsActivity::class.java));return true}
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loads the dock preferences. When HOMELOCKED is set, two dock controls are disabled and a
     * non-selectable header explains why.
     */
    class DockFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_dock_pref)
            if(AppSettings.getPrefs().getBoolean("HOMELOCKED", false)) {
                val ctx = requireActivity().applicationContext
                val pref = Preference(ctx)
                pref.setLayoutResource(R.layout.pref_header_no_top)
                pref.setTitle(R.string.home_locked_unlock_for_dock)
                pref.setSelectable(false)
                // These !! calls throw if the keys are missing from gl_dock_pref.
                findPreference<Preference>("dock_size_pref")!!.setEnabled(false)
                findPreference<Preference>("DOCK")!!.setEnabled(false)
                findPreference<PreferenceScreen>("dock_pref_screen")!!.addPreference(pref)
            }

            setHasOptionsMenu(true)

        }
        private val cache: HashMap<*,*>?=null
        fun clearCache() { cache?.clear() }
        override fun onDestroyView() { super.onDestroyView();clearCache() }
        override fun onOptionsItemSelected(item : MenuItem):Boolean {
            if (item.itemId == android.R.id.home) {startActivity(
                Intent(context, SettingsActivity::class.java));return true}
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loads the app drawer preferences with the same options menu and up handling as
     * FolderFragment.
     */
    class AppDrawerFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_appdrawer_pref)
            setHasOptionsMenu(true)
        }
        private val cache: HashMap<*,*>?=null
        fun clearCache() { cache?.clear() }
        override fun onDestroyView() { super.onDestroyView();clearCache() }
        override fun onOptionsItemSelected(item : MenuItem):Boolean {
            if (item.itemId == android.R.id.home) {startActivity(
                Intent(context, SettingsActivity::class.java));return true}
            return super.onOptionsItemSelected(item)
        }
    }

    class ThemeFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_theme_pref)
            setHasOptionsMenu(true)

            // Status-bar black decor is removed below API 23. The navigation category is hidden
            // when ISNAVINDISP is false; when it is true, only its black decor item is removed
            // below API 26. Example: API 24 with ISNAVINDISP true keeps both categories, keeps the
            // status item and drops the nav item.
            if(Build.VERSION.SDK_INT < 23) {
                findPreference<PreferenceCategory>("CUSTHEMECAT")!!.removePreference(findPreference<Preference>("BLACKSYSTEMDECORSTATUS")!!)
            }

            if(!AppSettings.getPrefs().getBoolean("ISNAVINDISP", false)) {
                findPreference<Preference>("CUSTHEMECATNAV")!!.setVisible(false)
            }
            else if(Build.VERSION.SDK_INT < 26) {
                findPreference<PreferenceCategory>("CUSTHEMECATNAV")!!.removePreference(findPreference<Preference>("BLACKSYSTEMDECORNAV")!!)
            }

            // New value 0 picks AppThemeforPrefW and any other value picks AppThemeforPrefB. The
            // listener then broadcasts and recreates the activity.
            findPreference<Preference>("THEME")!!.setOnPreferenceChangeListener(
                Preference.OnPreferenceChangeListener { _, any ->
                    shortcutListener!!.onThemeChanged(
                        if (any as Int == 0) R.style.AppThemeforPrefW
                        else R.style.AppThemeforPrefB
                    )
                    // Returning true accepts the change so the preference stores the new value.
                    true
                })
        }
        private val cache: HashMap<*,*>?=null
        fun clearCache() { cache?.clear() }
        override fun onDestroyView() { super.onDestroyView();clearCache() }
        override fun onOptionsItemSelected(item : MenuItem):Boolean {
            // Unlike the other fragments, this one starts SettingsActivity with
            // FLAG_ACTIVITY_NEW_TASK.
            if (item.itemId == android.R.id.home) {startActivity(
                Intent(context, SettingsActivity::class
                    .java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));return true}
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loads the swipe gesture preferences; its lifecycle overrides only call the superclass.
     */
    class SwipeFragment : PreferenceFragmentCompat() {

        override fun onPause() {
            super.onPause()
        }

        override fun onStart() {
            super.onStart()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_swipe_pref)
            setHasOptionsMenu(true)
            AppSettings.getPrefs().getBoolean("ISPRO", false)
            if(1 == 0) {
                val sw2 = findPreference<PreferenceCategory>("swipe_2_preference")!!
                sw2.setSummary(R.string.pro_feature)
            }
        }
        private val cache: HashMap<*,*>?=null

        fun clearCache() { cache?.clear() }

        override fun onDestroyView() { super.onDestroyView();clearCache() }

        override fun onOptionsItemSelected(item : MenuItem):Boolean {
            if (item.itemId == android.R.id.home) {startActivity(
                Intent(context, SettingsActivity::class.java));return true}
            return super.onOptionsItemSelected(item)
        }
    }
}
