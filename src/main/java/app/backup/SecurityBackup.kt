/*
 * Moves three security switches between the app's shared preferences and a one-line text record
 * made of a header, comma-joined key=value entries and a trailing end marker. exportSettings
 * reloads the fields from preferences before building the record. importSettings parses a record
 * into the same fields and then writes them back through savePrefs. The private fields are the
 * only state, and they hold values between a load or parse and the following save or export.
 */
package app.backup

import g.app.gl.home.AppSettings

class SecurityBackup(private val screenInfo: ScreenInfo) {

    private var hideHiddenMenu: Boolean = false
    private var forOwnerOnly: Boolean = false
    private var changeUserOnLock: Boolean = true

    private val separator = ","
    private val keyValueSeparator = "="

    private var hideHiddenMenuKey = "hideHiddenMenu"
    private var changeUserOnLockKey = "changeUserOnLock"
    /**
     * The record keys differ from the preference keys (advancedPrivacy is stored as
     * FOR_OWNER_ONLY), so renaming either side alone stops existing records from mapping onto the
     * right preference.
     */
    private var advancedPrivacyKey = "advancedPrivacy"

    fun getSeparator() = separator
    fun getKeyValueSeparator() = keyValueSeparator

    fun getHeader() = "[SECURITY]->"

    fun loadPrefs() {
        hideHiddenMenu = AppSettings.getPrefs().getBoolean("HIDEDHIDEMENU", false)
        changeUserOnLock = AppSettings.getPrefs().getBoolean("CHNGEUSERONLOCK", true)
        forOwnerOnly = AppSettings.getPrefs().getBoolean("FOR_OWNER_ONLY", false)
    }

    fun savePrefs() {
        with(AppSettings.getPrefs().edit()) {
            putBoolean("HIDEDHIDEMENU", hideHiddenMenu)
            putBoolean("CHNGEUSERONLOCK", changeUserOnLock)
            putBoolean("FOR_OWNER_ONLY", forOwnerOnly)
            apply()
        }
    }

    fun importSettings(str: String) {
        // The header is removed by length only, so the caller must pass a string that starts with
        // getHeader(); a shorter string makes substring throw.
        val text = str.substring(getHeader().length)
        val list = text.split(separator)
        for (aList in list) {
            // Entries are matched with contains, but the value is read from the fixed offset of
            // key length plus one, so each entry must start with its key: "hideHiddenMenu=true" is
            // cut at index 15 to give "true". Unrecognised entries are skipped, and a missing key
            // leaves its field unchanged.
            if (aList.contains(hideHiddenMenuKey)) {
                hideHiddenMenu = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                hideHiddenMenuKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(changeUserOnLockKey)) {
                changeUserOnLock = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                changeUserOnLockKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(advancedPrivacyKey)) {
                forOwnerOnly = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                advancedPrivacyKey.length + getKeyValueSeparator().length
                        )
                )
            }
        }
        // Preferences are written once, after every entry has been parsed.
        savePrefs()
    }

    fun exportSettings(): String {
        // The record is built from what is stored in preferences, not from fields left over by an
        // earlier import.
        loadPrefs()
        return getHeader() +
                hideHiddenMenuKey + getKeyValueSeparator() + hideHiddenMenu + getSeparator() +
                changeUserOnLockKey + getKeyValueSeparator() + changeUserOnLock + getSeparator() +
                advancedPrivacyKey + getKeyValueSeparator() + forOwnerOnly + " <-[END]->"
    }

}
