/*
 * Builds and restores a launcher backup: a header with this build's version and screen size, then
 * tagged sections, with the whole string Base64-encoded. buildBackup asks one helper per requested
 * tag to serialize itself, stores the encoded result, and releases a latch that awaitBackup waits
 * on, so a writer on another thread can then read getBackupData. Restoring takes two steps:
 * restoreBackup decodes the data, checks the header and stores each known section by tag, then
 * applyBackup hands the sections the caller picks to the same helpers. Each helper receives this
 * object as ScreenInfo, so it can compare the backup's screen size with the current one.
 */
package app.backup

import android.graphics.Point
import android.util.Base64
import g.app.gl.home.AppSettings
import g.app.gl.home.ErrorLogger
import g.app.gl.home.HomeActivity
import g.app.gl.home.R
import app.gl.drag.ItemInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BackupManager: ScreenInfo {
    /**
     * Read once at construction; toInt throws if the resource string is not a plain integer.
     * restoreBackup compares it with remoteVersion to choose between the two version errors.
     */
    private val versionCode: Int =
            AppSettings.getLauncherRepo().context.getString(R.string.version_code).toInt()

    private val versionPrefix = "VERSION="
    private val heightPrefix = "height="
    private val widthPrefix = "width="
    private val separator = ","

    override fun getScreenHeight(): Int {
        return screenHeight
    }

    // True when the restored backup was made on a screen of the same size
    override fun isSameScreenSize(): Boolean {
        return screenWidth == restoredWidth && screenHeight == restoredHeight
    }

    override fun getScreenWidth(): Int {
        return screenWidth
    }

    companion object {
        /**
         * Shared by all instances and readable from outside; holds the version from the last
         * header parsed, and stays 1 until a header is read.
         */
        var remoteVersion = 1
            private set
    }

    // Stores the version from the backup header; only versions above 20 are accepted
    private fun parseRemoteVersion(versionStr: String): Boolean {
        remoteVersion = versionStr.toInt()
        return remoteVersion > 20
    }

    /**
     * Example: version 30 on a 1080x1920 screen gives "VERSION=30,height=1920,width=1080
     * <-[END]->"; the sections that follow end with the same marker, which restoreBackup splits
     * on.
     */
    private fun buildHeader(): String {
        return "$versionPrefix${this.versionCode}$separator${heightPrefix}${this.screenHeight}$separator${widthPrefix}${this.screenWidth} <-[END]->"
    }

    /**
     * Captured once when the manager is created; the getters and the header both use this
     * snapshot.
     */
    private val screenSize: Point = HomeActivity.getScreenSize()
    private val screenWidth: Int = screenSize.x
    private val screenHeight: Int = screenSize.y
    /**
     * Reset to "" at the start of each build, so it stays empty until a build succeeds and after
     * one fails.
     */
    private var backupData: String = ""
    /**
     * Replaced with a fresh latch at the start of each build and counted down only after
     * backupData is set, so a release before the timeout means the data is ready.
     */
    private var doneLatch: CountDownLatch = CountDownLatch(1)
    /**
     * Throws IllegalArgumentException on malformed Base64, which restoreBackup turns into "UNKNOWN
     * ERROR".
     */
    private fun decodeData(data: String): String {
        return Base64.decode(data, Base64.NO_PADDING).toString(Charsets.UTF_8)
    }

    /**
     * Without NO_WRAP the encoded text can span several lines; decoding skips the line breaks.
     */
    private fun encodeData(data: String): String {
        return Base64.encodeToString(data.toByteArray(Charsets.UTF_8), Base64.NO_PADDING)
    }

    /**
     * Filled by parseHeader from the backup's header and compared in isSameScreenSize; 0 means the
     * key was missing.
     */
    private var restoredWidth: Int = 0
    private var restoredHeight: Int = 0
    /**
     * Resets the sizes first, so a header that lacks a size fails instead of reusing the previous
     * restore's value. Example: "VERSION=25,height=1920,width=1080" sets 25, 1920 and 1080 and
     * returns true; "VERSION=18,..." returns false before the sizes are read, leaving both at 0.
     * Unknown keys are skipped, and a non-numeric value throws from toInt.
     */
    private fun parseHeader(header: String): Boolean {
        restoredWidth = 0
        restoredHeight = 0
        val headerArr = header.split(separator)
        for (head in headerArr) {
            when {
                head.startsWith(versionPrefix) -> {
                    val versionStr = head.substring(versionPrefix.length)
                    if (!parseRemoteVersion(versionStr)) return false
                }
                head.startsWith(heightPrefix) -> {
                    val heightStr = head.substring(heightPrefix.length)
                    restoredHeight = heightStr.toInt()
                }
                head.startsWith(widthPrefix) -> {
                    val widthStr = head.substring(widthPrefix.length)
                    restoredWidth = widthStr.toInt()
                }
            }
        }
        return if (restoredHeight == 0 || restoredWidth == 0) false else true
    }

    /**
     * Appends sections in the caller's list order; empty and unknown tags are skipped, and a tag
     * listed twice is serialized twice. Returns "SUCCESS", or "UNKNOWN ERROR" when any helper
     * throws; in that case the latch is not released and backupData stays empty.
     */
    fun buildBackup(backupSections: List<String>): String {
        try
        {
            doneLatch = CountDownLatch(1)
            backupData = ""
            val backup= StringBuilder(buildHeader())
            for (resName in backupSections) {
                if (resName.isNotEmpty()) {
                    when (resName) {
                        "[SWIPE]->" -> backup.append(SwipeBackup(this).serialize())
                        "[LOOK-FEEL]->" -> backup.append(ThemeBackup(this).exportSettings())
                        "[HOME]->" -> backup.append(HomeSettingsBackup(this).createBackup())
                        "[APP-DRAWER]->" -> backup.append(DrawerBackup(this).serialize())
                        "[FOLDER]->" -> backup.append(FolderSettingsBackup(this).serialize())
                        "[WALLPAPER]->" -> backup.append(WallpaperBackup(this).serialize())
                        "[HOME-GES-UI]->" -> backup.append(HomeGestureSettings(this).encode())
                        "[HOME-GESTURE]->" -> backup.append(GestureBackup(this).serialize())
                        "[LOCKER]->" -> backup.append(LockerSettings(this).encode())
                        "[DOCK-BK]->" -> backup.append(DockBackup(this).serialize())
                        "[SECURITY]->" -> backup.append(SecurityBackup(this).exportSettings())
                    }
                }
            }
            backupData = encodeData(backup.toString())
            doneLatch.countDown()
            return "SUCCESS"
        }
        catch (e: Exception)
        {
            ErrorLogger.logException(e)
        }
        return "UNKNOWN ERROR"
    }

    fun getBackupData(): String { return backupData }

    fun awaitBackup() {
        try {
            // The result is ignored. After a failed build this returns only when the 10-second
            // timeout ends; after a timeout or interrupt before the build ends, the data is still
            // empty, which the writer reports as an error.
            doneLatch.await(10, TimeUnit.SECONDS)
        } catch (e: Exception) {}
    }

    /**
     * Maps each tag to its full section text, with the tag included and the end marker removed.
     * restoreBackup fills it and applyBackup reads it. Entries are overwritten but never cleared,
     * so a tag from an earlier restore on this instance stays available when a later file lacks
     * it.
     */
    private val saveSection: MutableMap<String, String> = mutableMapOf()
    private val widgetItems: MutableList<ItemInfo> = mutableListOf()

    /**
     * Returns the live list of home widgets to bind, which is filled only when a "[HOME]->"
     * section is applied.
     */
    fun getWidgetItems(): List<ItemInfo>  = widgetItems

    /**
     * Returns "SUCCESS" first, then each found tag in file order. Otherwise it returns a single
     * error string: "NOT VALID FILE" when the decoded text lacks the version prefix, a version
     * message when the header fails, or "UNKNOWN ERROR" on any exception.
     */
    fun restoreBackup(restoreData: String): List<String> {
        val resultArray: MutableList<String> = mutableListOf()
        try {
            //Parse data
            val restore = decodeData(restoreData)
            if (!restore.startsWith(versionPrefix))
                return listOf("NOT VALID FILE")

            // Splitting on the marker also strips it from every stored section; the text after the
            // last marker is empty and matches no branch.
            val sectionArr = restore.split(" <-[END]->")
            for (section in sectionArr) {
                when {
                    section.startsWith(versionPrefix) -> {
                        if (!parseHeader(section)) {
                            // Example with a local version of 30: a backup at 18 gives "NOT VALID
                            // VERSION", while a backup at 40 whose header lacks a width gives
                            // "HIGHER VERSION". A valid header with a higher version is accepted.
                            if (this.versionCode >= remoteVersion) {
                                return listOf("NOT VALID VERSION")
                            } else
                                return listOf("HIGHER VERSION")
                        } else
                            resultArray.add(0, "SUCCESS")
                    }
                    // Every tag ends in "]->", so no tag is a prefix of another and branch order
                    // does not matter. A repeated tag overwrites the stored text but appears again
                    // in the result.
                    section.startsWith("[APP-DRAWER]->") -> {
                        saveSection.put("[APP-DRAWER]->", section)
                        resultArray.add("[APP-DRAWER]->")
                    }
                    section.startsWith("[HOME]->") -> {
                        saveSection.put("[HOME]->", section)
                        resultArray.add("[HOME]->")
                    }
                    section.startsWith("[DOCK-BK]->") -> {
                        saveSection.put("[DOCK-BK]->", section)
                        resultArray.add("[DOCK-BK]->")
                    }
                    section.startsWith("[HOME-GES-UI]->") -> {
                        saveSection.put("[HOME-GES-UI]->", section)
                        resultArray.add("[HOME-GES-UI]->")
                    }
                    section.startsWith("[LOOK-FEEL]->") -> {
                        saveSection.put("[LOOK-FEEL]->", section)
                        resultArray.add("[LOOK-FEEL]->")
                    }
                    section.startsWith("[SECURITY]->") -> {
                        saveSection.put("[SECURITY]->", section)
                        resultArray.add("[SECURITY]->")
                    }
                    section.startsWith("[SWIPE]->") -> {
                        saveSection.put("[SWIPE]->", section)
                        resultArray.add("[SWIPE]->")
                    }
                    section.startsWith("[WALLPAPER]->") -> {
                        saveSection.put("[WALLPAPER]->", section)
                        resultArray.add("[WALLPAPER]->")
                    }
                    section.startsWith("[HOME-GESTURE]->") -> {
                        saveSection.put("[HOME-GESTURE]->", section)
                        resultArray.add("[HOME-GESTURE]->")
                    }
                    section.startsWith("[LOCKER]->") -> {
                        saveSection.put("[LOCKER]->", section)
                        resultArray.add("[LOCKER]->")
                    }
                    section.startsWith("[FOLDER]->") -> {
                        saveSection.put("[FOLDER]->", section)
                        resultArray.add("[FOLDER]->")
                    }
                }
            }
            return resultArray
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            return listOf("UNKNOWN ERROR")
        }
    }

    /**
     * Expects restoreBackup to have run first. A tag with no stored section is passed "" to its
     * parser. False when a section throws; the sections after it are not applied.
     */
    fun applyBackup(backupSections: List<String>): Boolean {
        try {
            // Sections are applied in the caller's list order. Each parser gets the whole stored
            // section, tag included; for example, DockBackup.restore strips the tag by its length.
            for (resName in backupSections) {
                when (resName) {
                    "[APP-DRAWER]->" -> DrawerBackup(this).parseSettings(saveSection[resName] ?: "")
                    "[HOME-GES-UI]->" -> HomeGestureSettings(this).parse(saveSection[resName] ?: "")
                    "[HOME-GESTURE]->" -> GestureBackup(this).deserialize(saveSection[resName] ?: "")
                    "[LOCKER]->" -> LockerSettings(this).parse(saveSection[resName] ?: "")
                    "[WALLPAPER]->" -> WallpaperBackup(this).restore(saveSection[resName] ?: "")
                    "[LOOK-FEEL]->" -> ThemeBackup(this).importSettings(saveSection[resName] ?: "")
                    "[SWIPE]->" -> SwipeBackup(this).restore(saveSection[resName] ?: "")
                    "[DOCK-BK]->" -> DockBackup(this).restore(saveSection[resName] ?: "")
                    "[FOLDER]->" -> FolderSettingsBackup(this).deserialize(saveSection[resName] ?: "")
                    "[SECURITY]->" -> SecurityBackup(this).importSettings(saveSection[resName] ?: "")
                    "[HOME]->" -> {
                        val homeSettings = HomeSettingsBackup(this)
                        homeSettings.restoreBackup(saveSection[resName] ?: "")
                        // The list is replaced, not merged, so getWidgetItems shows only the
                        // widgets from this apply.
                        widgetItems.clear()
                        widgetItems.addAll(homeSettings.widgetItems)
                    }
                }
            }
        } catch (e: Exception) { ErrorLogger.logException(e); return false }

        return true
    }
}
