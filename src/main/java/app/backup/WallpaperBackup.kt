/*
 * Saves the current system wallpaper as Base64 PNG text inside a record and sets it again on
 * restore. serialize loads the drawable through WallpaperManager and writes the header,
 * "wallpaper=" and the encoded data. When no PNG data is produced, it writes "NULL" instead.
 * restore decodes that value back into a drawable, and applyWallpaper sets it at the screen size.
 */
package app.backup

import android.app.WallpaperManager
import android.graphics.drawable.Drawable
import android.util.Base64
import g.app.gl.home.AppSettings
import g.app.gl.home.ThemeHelper
import java.io.IOException

class WallpaperBackup(
    private val screenInfo: ScreenInfo
) {

    private var wallpaper: Drawable? = null

    private val separator = ","
    private val keyValueSeparator = "="

    private val wallpaperKey = "wallpaper"
    /**
     * Written when no image could be encoded; decoding it gives null, so applyWallpaper then
     * leaves the current wallpaper unchanged.
     */
    private val nullMarker = "NULL"

    private fun decodeWallpaper(base64: String): Drawable? {
        if (base64 == nullMarker) return null

        val items = Base64.decode(base64, Base64.DEFAULT)
        return items?.let { ThemeHelper.decodeDrawable(AppSettings.getLauncherRepo().getContext(), it) }
    }

    private fun encodeWallpaper() : String {
        var items: String = nullMarker
        val data = ThemeHelper.drawableToPng(wallpaper)
        if (data != null) {
            items = Base64.encodeToString(data, Base64.DEFAULT)
        }

        return items
    }

    fun serialize(): String {
        loadWallpaper()
        return getHeader() + wallpaperKey + getKeyValueSeparator() + encodeWallpaper() + " <-[END]->"
    }

    fun getSeparator(): String {
        return separator
    }

    fun getKeyValueSeparator(): String {
        return keyValueSeparator
    }

    fun getHeader(): String {
        return "[WALLPAPER]->"
    }

    fun loadWallpaper() {
        val wallpaperManager = WallpaperManager.getInstance(AppSettings.getLauncherRepo().getContext())
        wallpaper = wallpaperManager.drawable
    }

    @Throws(IOException::class)
    fun restore(backup: String) {
        val string = backup.substring(getHeader().length)
        // Base64 text contains no commas, so splitting on "," does not cut the image data.
        val args = string.split(getSeparator())
        for (arg in args) {
            if (arg.startsWith(wallpaperKey)) {
                val wallpaperData = arg.substring(wallpaperKey.length + getKeyValueSeparator().length)
                wallpaper = decodeWallpaper(wallpaperData)
            }
        }

        applyWallpaper()
    }

    @Throws(IOException::class)
    fun applyWallpaper() {
        // A null wallpaper, whether from the marker or from a decode that returned nothing, skips
        // both calls.
        wallpaper?.let {
            val wallpaperManager = WallpaperManager.getInstance(AppSettings.getLauncherRepo().getContext())
            // The screen size from screenInfo is suggested before the bitmap is set.
            wallpaperManager.suggestDesiredDimensions(screenInfo.screenWidth, screenInfo.screenHeight)
            wallpaperManager.setBitmap(ThemeHelper.drawableToBitmap(it))
        }
    }
}
