/*
 * Converts swipe gesture assignments between one text record and their stored form, which is the
 * swipe table plus labels in preferences. serialize calls loadSwipes to fill entries and the two
 * finger flags, then writes the header, both flags and every entry followed by "[]", ending with
 * an end marker. restore parses such a record into the same entries and keeps only those whose
 * package is installed, through removeUninstalled. saveSwipes then writes the flags, the table
 * rows and the labels back. Neither loading path clears entries first, so each call adds to what
 * the instance already holds.
 */
package app.backup

import android.database.Cursor
import g.app.gl.home.AppSettings
import g.app.gl.home.ErrorLogger
import app.gl.database.DatabaseManager

class SwipeBackup(
    private val screenInfo: ScreenInfo
) {

    /**
     * One swipe row with its two preference labels, which round-trips through serialize and the
     * string constructor. For example, type "up", package "a.b", class "a.b.C", custom name "X"
     * and label "Y" give "type=up&pName=a.b&cName=a.b.C&cNaSp=X&labelSp=Y".
     */
    class SwipeEntry {
        private val separator = "&"
        private val keyValueSeparator = "="

        private var type = ""
        private var packageName = ""
        private var className = ""
        private var customName = ""
        private var label = ""

        private val customNameKey = "cNaSp"
        private val labelKey = "labelSp"
        private val typeKey = "type"
        private val packageNameKey = "pName"
        private val classNameKey = "cName"


        /**
         * Expects the row's first three columns to be type, package and class. The two labels come
         * from preferences, keyed by the type plus "cna" and by the type itself, and fall back to
         * the none label when absent.
         */
        constructor(c: Cursor) {
            type = c.getString(0)
            packageName = c.getString(1)
            className = c.getString(2)
            customName = AppSettings.prefs.getString(type + "cna", null)
                    ?: AppSettings.getNoneLabel()
            label = AppSettings.prefs.getString(type, null)
                ?: AppSettings.getNoneLabel()
        }

        /**
         * Each "&" piece is matched by key prefix, and the value is everything after "key=".
         * Unknown pieces are ignored, and a missing key leaves its field empty, which isValid then
         * rejects. A value containing "&" would be split apart.
         */
        constructor(s: String) {
            val args = s.split(separator)

            for (arg in args) {
                if (arg.startsWith(typeKey)) {
                    type = arg.substring(typeKey.length + keyValueSeparator.length)
                } else if (arg.startsWith(packageNameKey)) {
                    packageName = arg.substring(packageNameKey.length + keyValueSeparator.length)
                } else if (arg.startsWith(classNameKey)) {
                    className = arg.substring(classNameKey.length + keyValueSeparator.length)
                } else if (arg.startsWith(customNameKey)) {
                    customName = arg.substring(customNameKey.length + keyValueSeparator.length)
                } else if (arg.startsWith(labelKey)) {
                    label = arg.substring(labelKey.length + keyValueSeparator.length)
                }
            }
        }

        fun serialize(): String {
            return typeKey + keyValueSeparator + type + separator +
                    packageNameKey + keyValueSeparator + packageName + separator +
                    classNameKey + keyValueSeparator + className + separator +
                    customNameKey + keyValueSeparator + customName + separator +
                    labelKey + keyValueSeparator + label
        }

        fun getCustomName() : String {
            return customName
        }

        fun getClassName() : String {
            return className
        }

        fun getLabel() : String {
            return label
        }

        fun getPackageName() : String {
            return packageName
        }

        fun getType() : String {
            return type
        }

        /**
         * Both loadSwipes and restore drop entries that lack a type, package or class.
         */
        fun isValid() : Boolean {
            return type.isNotEmpty() && packageName.isNotEmpty() && className.isNotEmpty()
        }
    }

    private val packageManager = AppSettings.getLauncherRepo().getContext().packageManager!!

    private fun isInstalled(packageName: String): Boolean {
        // The launcher's own actions (contact search, menu, drawer, pages) are stored under g.app.gl.al.
        if (packageName == "g.app.gl.al") return true
        try {
            packageManager.getPackageInfo(packageName, 0)
            return true
        } catch (ignored: Exception) {
            ErrorLogger.logException(ignored)
        }
        return false
    }

    fun removeUninstalled() {
        AppSettings.prefs.getBoolean("ISPRO", false)
        // The stored pro flag is read but pro entries are always kept
        val isPro = true
        var newList = ArrayList<SwipeEntry>()

        // Entries whose type contains "2" or the second label go through the pro branch; all
        // others are kept only when their package resolves.
        for (item in entries) {
            if (item.getType().contains("2") || item.getType().contains(AppSettings.getSecondLabel())) {
                if (isPro) {
                    if (isInstalled(item.getPackageName())) newList.add(item)
                }
            } else if (isInstalled(item.getPackageName())) newList.add(item)
        }
        entries = newList
    }

    /**
     * Filled by loadSwipes or restore, and read by serialize or saveSwipes.
     */
    private var entries: MutableList<SwipeEntry> = mutableListOf()

    private var oneFingerEnabled = true
    private var twoFingerEnabled = true

    private val separator = ","
    private val keyValueSeparator = "="
    private val itemSeparator = "[]"

    private val itemsKey = "items"
    private val swipeKey = "swipeEnabled"
    private val swipe2Key = "swipe2Enabled"

    /**
     * With flags true and false and one entry, the result is
     * "[SWIPE]->swipeEnabled=true,swipe2Enabled=false,items=<entry>[] <-[END]->". Items come last,
     * so the trailing marker lands inside the items value.
     */
    fun serialize(): String {
        loadSwipes()
        var string = getHeader() + swipeKey + getKeyValueSeparator() + oneFingerEnabled +
                getSeparator() + swipe2Key + getKeyValueSeparator() + twoFingerEnabled +
                getSeparator() + itemsKey + getKeyValueSeparator()

        val builder = StringBuilder(string)
        for (entry in entries) {
            builder.append(entry.serialize())
            builder.append(itemSeparator)
        }
        builder.append(" <-[END]->")

        return builder.toString()
    }

    fun getSeparator(): String {
        return separator
    }

    fun getKeyValueSeparator(): String {
        return keyValueSeparator
    }

    fun getHeader(): String {
        return "[SWIPE]->"
    }

    fun loadSwipes() {
        oneFingerEnabled = AppSettings.prefs.getBoolean("SWIPE_ONE_FINGER", true)
        twoFingerEnabled = AppSettings.prefs.getBoolean("SWIPE_TWO_FINGER", true)

        val c = DatabaseManager.getSwipeDb().rawQuery("SELECT * FROM swipe", null)
        while (c.moveToNext()) {
            val item = SwipeEntry(c)
            if (item.isValid()) {
                entries.add(item)
            }
        }
        c.close()
    }

    fun restore(backup: String) {
        // Assumes the record starts with the header; the rest is split on "," into key=value
        // parts.
        val string = backup.substring(getHeader().length)
        val args = string.split(getSeparator())
        for (arg in args) {
            if (arg.startsWith(swipeKey)) {
                val string = arg.substring(swipeKey.length + getKeyValueSeparator().length)
                oneFingerEnabled = string.toBoolean()
                if (BackupManager.remoteVersion < 42) {
                    // Below version code 42 the two finger setting follows the one finger setting
                    twoFingerEnabled = oneFingerEnabled
                }
            }
            else if (arg.startsWith(swipe2Key)) {
                val string = arg.substring(swipe2Key.length + getKeyValueSeparator().length)
                twoFingerEnabled = string.toBoolean()
            }
            else if (arg.startsWith(itemsKey)) {
                val string = arg.substring(itemsKey.length + getKeyValueSeparator().length)
                // When the end marker is still attached, the last piece is " <-[END]->", which
                // matches no key, so isValid drops it. Without the marker, the last piece is empty
                // and the check below skips it.
                val items = string.split(itemSeparator)

                for (item in items) {
                    if (item.isNotEmpty()) {
                        val obj = SwipeEntry(item)
                        if (obj.isValid()) {
                            entries.add(obj)
                        }
                    }
                }
            }
        }
        // Filtering runs before saveSwipes so that entries for uninstalled apps never reach the
        // table.
        removeUninstalled()
        saveSwipes()
    }

    fun saveSwipes() {
        val prefs = AppSettings.prefs
        val editor = prefs.edit()
        editor.putBoolean("SWIPE_ONE_FINGER", oneFingerEnabled)
        editor.putBoolean("SWIPE_TWO_FINGER", twoFingerEnabled)

        // Old label keys are removed while the table still holds the previous types; after
        // resetSwipeTables those types could no longer be looked up.
        val c = DatabaseManager.getSwipeDb().rawQuery("SELECT type FROM swipe", null)
        if (c.count > 0) {
            while (c.moveToNext()) {
                editor.remove(c.getString(0) + "cna")
                editor.remove(c.getString(0))
            }
        }
        c.close()

        // commit finishes the removals before the table is reset and the new labels are written,
        // so they cannot undo the later puts.
        editor.commit()

        DatabaseManager.resetSwipeTables()

        val swipeLabels = AppSettings.prefs.edit()
        for (entry in entries) {
            // Rows are inserted by position as type, package and class, the same column order the
            // cursor constructor reads.
            DatabaseManager.getSwipeDb().execSQL(
                "INSERT INTO swipe VALUES(?,?,?);",
                arrayOf<Any?>(entry.getType(), entry.getPackageName(), entry.getClassName())
            )

            swipeLabels.putString(entry.getType() + "cna", entry.getCustomName())
            swipeLabels.putString(entry.getType(), entry.getLabel())
        }
        swipeLabels.apply()
    }
}
