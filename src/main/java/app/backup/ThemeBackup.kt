/*
 * Moves the look-and-feel settings (theme mode, dialog colours, system bar visibility, decor and
 * colours, locker background) between shared preferences and a one-line text record of the form
 * header, comma-joined key=value entries, end marker. exportSettings reloads every field from
 * preferences and then serialises them. importSettings parses entries into the fields, drops a
 * pro-only theme via checkProTheme, and persists everything with savePrefs. Depending on
 * customDialog, savePrefs also writes a derived set of dialog preferences or hands the theme mode
 * to ThemeHelper. The private fields are shared staging state for these steps.
 */
package app.backup

import android.graphics.Color
import g.app.gl.home.AppSettings
import g.app.gl.home.R
import g.app.gl.home.ThemeHelper

class ThemeBackup(private val screenInfo: ScreenInfo) {
    /**
     * Theme index passed to ThemeHelper.applyTheme; checkProTheme treats the value 2 specially.
     */
    private var themeMode: Int = 0
    private var titleColor: Int = 0
    private var textColor: Int = 0
    private var buttonColor: Int = 0
    private var backgroundColor: Int = 0
    private var iconColor: Int = 0
    /**
     * Chooses the savePrefs branch: true writes the D-prefixed dialog preferences, false applies
     * the theme mode through ThemeHelper.
     */
    private var customDialog: Boolean = false
    private var isAdaptive: Boolean = true
    private var showStatus: Boolean = true
    private var invisStatus: Boolean = true
    private var invisNav: Boolean = true
    private var blackDecorNav: Boolean = true
    private var blackDecorStatus: Boolean = true
    private var statusBarColor: Int = 0
    private var navBarColor: Int = 0
    private var lockerBkColor: Int = 0

    private val separator = ","
    private val keyValueSeparator = "="

    private val themeKey = "theme"
    private val titleClrKey = "titleClr"
    private val txtClrKey = "txtClr"
    private val btnClrKey = "btnClr"
    private val bkClrKey = "bkClr"
    private val icClrKey = "icClr"
    private val customThemeKey = "customTheme"
    private val adaptiveBkLockerKey = "adaptiveBkLocker"
    private val defaultBkLockerKey = "defaultBkLocker"
    private val showNotificationKey = "showNotification"
    private val transparentNotificationKey = "transparentNotification"
    private val transparentNavigationKey = "transparentNavigation"
    private val darkDecorNavKey = "darkDecorNav"
    /**
     * This key is never written by exportSettings. On import it sets both the status and
     * navigation decor flags.
     */
    private val darkDecorKey = "darkDecor"
    private val darkDecorStatusKey = "darkDecorStatus"
    private val clrNotificationKey = "clrNotification"
    private val clrNavigationKey = "clrNavigation"

    fun getSeparator() = separator
    fun getKeyValueSeparator() = keyValueSeparator

    fun getHeader() = "[LOOK-FEEL]->"

    fun loadPrefs() {
        // Each default is used only when its preference has never been stored.
        themeMode = AppSettings.getPrefs().getInt("THEME", 0)
        titleColor = AppSettings.getPrefs().getInt("ALERTTITLECLR", -32768)
        textColor = AppSettings.getPrefs().getInt("ALERTTXTCLR", Color.BLACK)
        buttonColor = AppSettings.getPrefs().getInt("ALERTBTNCLR", -15623962)
        backgroundColor = AppSettings.getPrefs().getInt("ALERTBKCLR", Color.WHITE)
        iconColor = AppSettings.getPrefs().getInt("ALERTICCLR", Color.BLACK)
        customDialog = AppSettings.getPrefs().getBoolean("CUSTOMDIA", false)
        isAdaptive = AppSettings.getPrefs().getBoolean("ADAPTIVE", true)
        showStatus = AppSettings.getPrefs().getBoolean("SHOWSTATUS", true)
        invisNav = AppSettings.getPrefs().getBoolean("ISINVISNAV", true)
        invisStatus = AppSettings.getPrefs().getBoolean("ISINVISSTATUS", true)
        blackDecorNav = AppSettings.getPrefs().getBoolean("BLACKSYSTEMDECORNAV", false)
        blackDecorStatus = AppSettings.getPrefs().getBoolean("BLACKSYSTEMDECORSTATUS", false)
        statusBarColor = AppSettings.getPrefs().getInt("STATUSBARCLR", Color.BLACK)
        navBarColor = AppSettings.getPrefs().getInt("NAVBARCLR", Color.BLACK)
        // The literal is a Long because it exceeds Int.MAX_VALUE; toInt keeps its low 32 bits,
        // which gives the packed colour as a negative Int.
        lockerBkColor = AppSettings.getPrefs().getInt("DEF_LOCKERBKCLR", 4294934528L.toInt())
    }

    fun savePrefs() {
        with(AppSettings.getPrefs().edit()) {
            putInt("THEME", themeMode)
            putBoolean("ADAPTIVE", isAdaptive)
            putBoolean("CUSTOMDIA", customDialog)
            putInt("ALERTTITLECLR", titleColor)
            putInt("ALERTTXTCLR", textColor)
            putInt("ALERTBTNCLR", buttonColor)
            putInt("ALERTBKCLR", backgroundColor)
            putInt("ALERTICCLR", iconColor)
            putBoolean("SHOWSTATUS", showStatus)
            putBoolean("ISINVISNAV", invisNav)
            putBoolean("ISINVISSTATUS", invisStatus)
            putBoolean("BLACKSYSTEMDECORNAV", blackDecorNav)
            putBoolean("BLACKSYSTEMDECORSTATUS", blackDecorStatus)
            putInt("STATUSBARCLR", statusBarColor)
            putInt("NAVBARCLR", navBarColor)
            putInt("DEF_LOCKERBKCLR", lockerBkColor)

            // With customDialog set, the dialog colours are also copied under D-prefixed keys,
            // together with a style chosen from the background brightness.
            if (customDialog) {
                putInt("DALERTTITLECLR", titleColor)
                putInt("DALERTTXTCLR", textColor)
                putInt("DALERTBTNCLR", buttonColor)
                // The red, green and blue channels are summed to give a value from 0 to 765, and
                // 382 sits about halfway. White (255+255+255=765) selects AppThemeforPrefW, black
                // (0) selects AppThemeforPrefAmoledB, and mid grey 127 per channel (381) still
                // selects the dark style.
                val iconBgLuminance = Color.red(backgroundColor) +
                        Color.green(backgroundColor) +
                        Color.blue(backgroundColor)
                val theme = if (iconBgLuminance < 382) {
                    R.style.AppThemeforPrefAmoledB
                } else {
                    R.style.AppThemeforPrefW
                }
                putInt("DALERTBKCLR", backgroundColor)
                putInt("DALERTTHEME", theme)
                putInt("DALERTICCLR", iconColor)
                // Both branches call apply inside the with block so that every queued put is
                // committed. Only the non-custom branch goes on to ThemeHelper.applyTheme, and it
                // does so after the preferences have been written.
                apply()
            } else {
                apply()
                ThemeHelper.applyTheme(themeMode)
            }
        }
    }

    /**
     * Theme mode 2 is kept only when the ISPRO preference is true; otherwise it falls back to 0.
     * Other modes pass through unchanged.
     */
    fun checkProTheme() {
        if (themeMode == 2) {
            if (!AppSettings.getPrefs().getBoolean("ISPRO", false)) {
                themeMode = 0
            }
        }
    }

    fun importSettings(str: String) {
        // Removes the header by its length, so the input must start with getHeader(); values are
        // read from the fixed offset of key length plus one, so each entry must start with its
        // key.
        val text = str.substring(getHeader().length)
        val list = text.split(getSeparator())
        for (aList in list) {
            // Matching uses contains, so branch order matters wherever one key is a substring of
            // another. darkDecorNav and darkDecorStatus must be tested before darkDecor, or
            // "darkDecorNav=true" would fall into the darkDecor branch and set both flags. Unknown
            // entries are ignored, and missing keys keep the field's current value.
            if (aList.contains(themeKey)) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, which ends
                // the import before savePrefs runs.
                themeMode = Integer.parseInt(
                        aList.substring(
                                themeKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(titleClrKey)) {
                titleColor = Integer.parseInt(
                        aList.substring(
                                titleClrKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(txtClrKey)) {
                textColor = Integer.parseInt(
                        aList.substring(
                                txtClrKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(btnClrKey)) {
                buttonColor = Integer.parseInt(
                        aList.substring(
                                btnClrKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(bkClrKey)) {
                backgroundColor = Integer.parseInt(
                        aList.substring(
                                bkClrKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(icClrKey)) {
                iconColor = Integer.parseInt(
                        aList.substring(
                                icClrKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(defaultBkLockerKey)) {
                lockerBkColor = Integer.parseInt(
                        aList.substring(
                                defaultBkLockerKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(customThemeKey)) {
                customDialog = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                customThemeKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(adaptiveBkLockerKey)) {
                isAdaptive = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                adaptiveBkLockerKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(showNotificationKey)) {
                showStatus = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                showNotificationKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(transparentNotificationKey)) {
                invisStatus = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                transparentNotificationKey.length + getKeyValueSeparator().length
                        )
                )
                // When BackupManager.remoteVersion is below 42, navigation transparency copies
                // status transparency. A transparentNavigation entry placed later in the same
                // record still overwrites invisNav, because it is handled separately.
                if (BackupManager.remoteVersion < 42) {
                    invisNav = invisStatus
                }
            } else if (aList.contains(transparentNavigationKey)) {
                invisNav = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                transparentNavigationKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(darkDecorNavKey)) {
                blackDecorNav = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                darkDecorNavKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(darkDecorStatusKey)) {
                blackDecorStatus = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                darkDecorStatusKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(darkDecorKey)) {
                // A bare darkDecor entry sets the status and navigation decor flags to the same
                // parsed value.
                blackDecorStatus = java.lang.Boolean.parseBoolean(
                        aList.substring(
                                darkDecorKey.length + getKeyValueSeparator().length
                        )
                )
                blackDecorNav = blackDecorStatus
            } else if (aList.contains(clrNotificationKey)) {
                statusBarColor = Integer.parseInt(
                        aList.substring(
                                clrNotificationKey.length + getKeyValueSeparator().length
                        )
                )
            } else if (aList.contains(clrNavigationKey)) {
                navBarColor = Integer.parseInt(
                        aList.substring(
                                clrNavigationKey.length + getKeyValueSeparator().length
                        )
                )
            }
        }
        // The pro check must run before savePrefs so that a mode-2 theme from a record is never
        // stored or applied when the pro preference is absent.
        checkProTheme()
        savePrefs()
    }

    fun exportSettings(): String {
        // Reloading first makes the record reflect stored preferences rather than whatever an
        // earlier import left in the fields.
        loadPrefs()
        // The export order differs from the import branch order, which is harmless because each
        // entry is matched by key. Colours are written as signed decimal Ints and booleans as
        // true/false, which are the forms parseInt and parseBoolean read back. adaptiveBkLocker is
        // the last entry, directly before the end marker.
        return getHeader() +
                themeKey + getKeyValueSeparator() + themeMode + getSeparator() +
                titleClrKey + getKeyValueSeparator() + titleColor + getSeparator() +
                txtClrKey + getKeyValueSeparator() + textColor + getSeparator() +
                btnClrKey + getKeyValueSeparator() + buttonColor + getSeparator() +
                bkClrKey + getKeyValueSeparator() + backgroundColor + getSeparator() +
                icClrKey + getKeyValueSeparator() + iconColor + getSeparator() +
                defaultBkLockerKey + getKeyValueSeparator() + lockerBkColor + getSeparator() +
                customThemeKey + getKeyValueSeparator() + customDialog + getSeparator() +
                showNotificationKey + getKeyValueSeparator() + showStatus + getSeparator() +
                transparentNotificationKey + getKeyValueSeparator() + invisStatus +
                getSeparator() +
                transparentNavigationKey + getKeyValueSeparator() + invisNav +
                getSeparator() +
                darkDecorNavKey + getKeyValueSeparator() + blackDecorNav + getSeparator() +
                darkDecorStatusKey + getKeyValueSeparator() + blackDecorStatus + getSeparator() +
                clrNotificationKey + getKeyValueSeparator() + statusBarColor + getSeparator() +
                clrNavigationKey + getKeyValueSeparator() + navBarColor + getSeparator() +
                adaptiveBkLockerKey + getKeyValueSeparator() + isAdaptive + " <-[END]->"
    }
}
