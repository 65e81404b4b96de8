package app.backup

import android.content.pm.PackageManager
import g.app.gl.home.AppSettings
import g.app.gl.home.ErrorLogger
import app.gl.database.DatabaseManager

/**
 * Backs up and restores the locked package names as "[LOCKER]->items=" followed by each name plus
 * "[]".
 */
class LockerSettings(private val screenInfo: ScreenInfo) {

    private val listSeparator = ","
    private val keyValueSeparator = "="
    /**
     * Package names hold only letters, digits, underscores and dots, so neither this separator nor
     * the comma can appear inside one.
     */
    private val itemSeparator = "[]"

    // Variables
    private var lockedApps: MutableList<String> = ArrayList()

    private val itemsKey = "items"

    /**
     * Resolved when the object is built, so the launcher repository's context must already exist.
     */
    private val packageManager: PackageManager = AppSettings.launcherRepo.context.packageManager

    // Functions

    private fun isPackageInstalled(packageName: String): Boolean {
        // getPackageInfo throws when the package is not installed. Any exception is logged and
        // counted as not installed.
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            false
        }
    }

    // Removes packages that are no longer installed from the list
    fun removeUninstalledApps() {
        // Builds a new list so lockedApps is not modified while it is being iterated.
        val temp = ArrayList<String>()
        for (i in lockedApps) {
            if (isPackageInstalled(i))
                temp.add(i)
        }
        lockedApps = temp
    }

    // Encode and return a string which describes present object
    fun encode(): String {
        loadLockedApps()
        // Every name gets a trailing separator. An empty list encodes as "[LOCKER]->items=
        // <-[END]->".
        val prefix = "${getPrefix()}$itemsKey$keyValueSeparator"
        val strB = StringBuilder(prefix)
        for (i in lockedApps)
            strB.append(i).append(itemSeparator)
        return "$strB <-[END]->"
    }

    // Separates the parameters of the encoded string from each other
    fun getListSeparator(): String {
        return listSeparator
    }

    // KeyValueSeparator is used to separate each parameter's key from its value
    fun getKeyValueSeparator(): String {
        return keyValueSeparator
    }

    // There is initial label to identify objects of current class
    // we call the label as prefix
    // And this is the only func. which identifies the prefix
    fun getPrefix(): String {
        return "[LOCKER]->"
    }

    // This function loads locked apps from database to its own list
    fun loadLockedApps() {
        // Replaces what lockedApps held. Column 0 is taken as the package name.
        lockedApps.clear()
        val db = DatabaseManager.lockDb
        val crs = db.rawQuery("SELECT * FROM lockedapps", null)
        while (crs.moveToNext())
            lockedApps.add(crs.getString(0))
        crs.close()
    }

    // This function parses settings from the string frame we create for saving purpose
    fun parse(value: String) {
        // The input must begin with the "[LOCKER]->" prefix, whose length is removed unchecked.
        val substring = value.substring(getPrefix().length)
        // remember, list separator is used to distinguish each parameter from other
        val split = substring.split(listSeparator)
        for (i in split) {
            if (i.startsWith(itemsKey)) {
                val len = itemsKey.length + keyValueSeparator.length
                val v = i.substring(len)
                for (j in v.split(itemSeparator))
                    // Skips the empty piece left by each name's trailing separator.
                    if (j.isNotEmpty())
                        lockedApps.add(j)
            }
        }

        // Eventually, we need removal of uninstalled apps
        removeUninstalledApps()

        // finally, saving apps into database
        savePrefs()
    }

    // This func. saves decoded value to settings
    fun savePrefs() {
        // Updating locked items in database
        DatabaseManager.resetLockTables()

        // The tables were just reset, so afterwards the table holds exactly lockedApps. Names are
        // bound as parameters rather than spliced into the SQL.
        val db = DatabaseManager.lockDb
        for (i in lockedApps)
            db.execSQL("INSERT INTO lockedapps VALUES(?);", arrayOf<Any>(i))
    }
}
