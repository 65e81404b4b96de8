/*
 * Wraps the LauncherApps system service to accept Android O pin-shortcut requests and to launch
 * pinned shortcuts. buildItemFromPin fills a caller-supplied ItemInfo from the request's
 * ShortcutInfo and accepts the request. startShortcut later launches a shortcut from the package
 * name and id that were saved in that item.
 */
package g.app.gl.al.shortcut

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Parcelable
import android.os.Process
import app.gl.drag.ItemInfo
import g.app.gl.home.ThemeHelper

class LauncherAppsHelper(context: Context) {
    private lateinit var launcherApps: LauncherApps

    init {
        launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        val extra = intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST)
        // The safe cast gives null both when the extra is missing and when it has another type.
        return extra as? LauncherApps.PinItemRequest
    }


    @TargetApi(Build.VERSION_CODES.O)
    fun buildItemFromPin(itemInfo: ItemInfo, intent: Intent): ItemInfo? {
        val request = getPinItemRequest(intent)
        if (request != null) {
            val info = request.shortcutInfo
            if (info != null) {
                // A density of 0 asks for the default density.
                itemInfo.iconDrawable = launcherApps.getShortcutIconDrawable(info, 0)
                itemInfo.iconBytes = ThemeHelper.drawableToPng(itemInfo.iconDrawable) // convert drawable to byte[]
                // The shortcut id, not an intent URI, goes into intentUri, because startShortcut
                // needs that id together with the package name.
                itemInfo.intentUri = info.id
                val shortcutTitle = info.shortLabel
                val res = shortcutTitle!!.toString()
                // A 45-character label keeps characters 0 to 29; a 30-character one stays whole.
                itemInfo.label = if (res.length > 30) res.substring(0, 30) else res // in case shortcut title is long (more than 30 chars), trim it
                itemInfo.packageName = info.`package`
                // accept the pin request
                if (request.accept()) {
                    return itemInfo
                }
            }
        }
        return null
    }


    @TargetApi(Build.VERSION_CODES.N_MR1)
    fun startShortcut(packageName: String, id: String) {
        try {
            // Launches in the current user's profile, and any failure is rethrown unchecked so
            // that the caller sees it.
            launcherApps.startShortcut(packageName, id, null, null, Process.myUserHandle())
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

    }

}
