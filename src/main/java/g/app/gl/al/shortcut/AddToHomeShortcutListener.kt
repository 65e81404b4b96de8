/*
 * Takes legacy install-shortcut broadcasts and turns them into one-cell home screen items.
 * onReceive sends only the install action to handleInstallShortcut, which reads the target intent,
 * label and icon from the extras. The icon comes either from another app's resource or from a
 * supplied Bitmap, and it is stored as PNG bytes. insertItem then asks DragDropStore for a free
 * spot and tells the live home screen about it. Any exception along this path is logged and then
 * dropped.
 */
package g.app.gl.al.shortcut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.Toast
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import g.app.gl.home.ErrorLogger
import g.app.gl.home.AppSettings
import g.app.gl.home.R
import java.io.ByteArrayOutputStream

class AddToHomeShortcutListener : BroadcastReceiver() {

    /**
     * Returns true only when DragDropStore finds a place, so a full grid or a null item leads the
     * caller to show a toast; the database is set up first because a broadcast can arrive before
     * the app has done so.
     */
    private fun insertItem(i: ItemInfo?, context: Context): Boolean {
        if (i != null) {
            i.spanX = 1
            i.spanY = 1
            DragDropStore.initDatabase(context)
            val item = DragDropStore.placeItem(i)
            if (item != null) {
                // homeScreen may be null when no home screen is showing; the item is still stored.
                AppSettings.homeScreen?.onItemPlaced(item)
                return true
            }
        }
        return false
    }

    private fun handleInstallShortcut(context: Context, data: Intent) {
        try {
            // A missing or non-Intent EXTRA_SHORTCUT_INTENT, or a missing name, throws and reaches
            // the catch below, so no toast is shown.
            val extra = data.extras ?: return
            val info = ItemInfo()
            // Get the intent
            info.intentUri = (extra.get(Intent.EXTRA_SHORTCUT_INTENT) as Intent).toUri(0)
            if (info.intentUri!!.isEmpty()) {
                return
            }
            // Get the shortcut label
            info.packageName = Intent.parseUri(info.intentUri, 0).run { component?.packageName ?: `package` }
            info.label = extra.get(Intent.EXTRA_SHORTCUT_NAME)!!.toString()
            // Get the image
            var iconBytes: ByteArray?
            val iconRes = extra.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) as Intent.ShortcutIconResource?
            if (iconRes != null) {
                info.packageName = iconRes.packageName
                val pm = context.packageManager
                val resources = pm.getResourcesForApplication(iconRes.packageName)
                // Passing null type and package works because resourceName is a full
                // "package:type/name" string.
                val id = resources.getIdentifier(iconRes.resourceName, null, null)
                iconBytes = drawableToPng(pm.getDrawable(iconRes.packageName, id, null)!!)
            } else { // Custom shortcuts
                iconBytes = bitmapToPng(extra.get(Intent.EXTRA_SHORTCUT_ICON) as Bitmap?)
            }
            // With no icon and no package the request is dropped silently, unlike a failed
            // placement, which shows a toast.
            if (iconBytes == null || info.packageName == null) {
                return
            }

            info.iconBytes = iconBytes
            info.className = AppSettings.plusMarker

            if (!insertItem(info, context)) {
                Toast.makeText(context, R.string.cant_add_shortcut, Toast.LENGTH_SHORT).show()
            }

        } catch (ignore: Exception) {
            ErrorLogger.logException(ignore)
        }

    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Drawables with no size, such as plain colours reporting -1, get a 1x1 bitmap, since
        // createBitmap rejects zero or negative sizes.
        val width = if (drawable.intrinsicWidth <= 0) 1 else drawable.intrinsicWidth
        val height = if (drawable.intrinsicHeight <= 0) 1 else drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun bitmapToPng(b: Bitmap?): ByteArray? {
        if (b == null) {
            return null
        }
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 is ignored.
        b.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    private fun drawableToPng(d: Drawable): ByteArray? {
        val b = drawableToBitmap(d)
        return bitmapToPng(b)
    }


    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == null || action.isEmpty()) {
            // Invalid action
            return
        }

        // UNINSTALL_SHORTCUT is matched but does nothing, so removals never touch stored items.
        if (action == "com.android.launcher.action.INSTALL_SHORTCUT") {
            handleInstallShortcut(context, intent)
        } else if (action == "com.android.launcher.action.UNINSTALL_SHORTCUT") {
            // Uninstall requests are ignored
        }
    }
}
