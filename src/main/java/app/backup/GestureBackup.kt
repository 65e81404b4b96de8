/*
 * Copies the gesture library file into a backup line and back. serialize only reads the file.
 * deserialize finds the library entry, decodes it, overwrites the file and then marks the gestures
 * as added. Neither method changes anything when the header or the value is missing.
 */
package app.backup

import android.util.Base64
import app.gl.database.DataDirectory
import g.app.gl.home.AppSettings
import java.io.File

/**
 * Carries the home gesture library, the file filesDir + DataDirectory.path, as
 * "[HOME-GESTURE]->library=<Base64> <-[END]->". The gesture view settings travel in
 * HomeGestureSettings ("[HOME-GES-UI]->").
 */
class GestureBackup(private val screenInfo: ScreenInfo) {

    private val separator = ","
    private val keyValueSeparator = "="
    private val libraryKey = "library"
    // Written when there is no library, or an empty one; restoring it leaves the library as it is
    private val nullMarker = "NULL"

    /**
     * The path is built by plain string joining, so DataDirectory.getPath() needs a leading
     * separator for the file to sit inside filesDir; the path is fixed when the instance is made.
     */
    private val libraryFile = File(AppSettings.getLauncherRepo().getContext().filesDir.toString() + DataDirectory.getPath())

    fun getHeader() = "[HOME-GESTURE]->"

    fun serialize(): String {
        // A missing path or a directory reads as no bytes.
        val bytes = if (libraryFile.isFile) libraryFile.readBytes() else ByteArray(0)
        // NO_WRAP output holds no ",", space or line break, so the value stays in one piece.
        val value = if (bytes.isEmpty()) nullMarker else Base64.encodeToString(bytes, Base64.NO_WRAP)
        return getHeader() + libraryKey + keyValueSeparator + value + " <-[END]->"
    }

    /**
     * Replaces the library file with the backed-up one and sets ADDED_GESTURES, so the start after
     * the restore takes the library as in place (HomeSetup calls
     * HomeActivity.restoreGesturesIfMounted while that flag is false). Malformed Base64 throws
     * IllegalArgumentException before the file is touched.
     */
    fun deserialize(data: String) {
        if (!data.startsWith(getHeader())) return
        for (entry in data.substring(getHeader().length).split(separator)) {
            if (entry.substringBefore(keyValueSeparator) != libraryKey) continue
            val value = entry.substringAfter(keyValueSeparator)
            // An empty value or the marker leaves both the file and ADDED_GESTURES untouched; each
            // further library entry overwrites the file again.
            if (value.isEmpty() || value == nullMarker) continue
            val bytes = Base64.decode(value, Base64.NO_WRAP)
            libraryFile.writeBytes(bytes)
            AppSettings.prefs.edit().putBoolean("ADDED_GESTURES", true).apply()
        }
    }
}
