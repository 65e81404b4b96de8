/*
 * On construction, paints one filled, anti-aliased circle that touches all four edges of a square
 * bitmap the size of a home icon, and hands that bitmap to AppSettings. The colour it used is left
 * in the companion for later comparison.
 */
package g.app.gl.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/**
 * Draws the round folder background in the FOLDERICCLR colour, the size of a home icon, and
 * keeps it in AppSettings.folderBackground.
 */
class FolderIconBitmap(context: Context) {
    companion object {
        /** The colour the background was last drawn in. */
        var colour = 0
    }

    init {
        // The icon size is scaled by screen density and truncated: for example, 50 at density 2.0
        // gives a 100 by 100 bitmap.
        val size = (context.resources.displayMetrics.density * AppSettings.defaultIconSize).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Stored before painting so HomeActivity.onRestart can compare it with FOLDERICCLR and
        // redraw the folder icons when the two differ.
        colour = AppSettings.prefs.getInt("FOLDERICCLR", 0x96FFFFFF.toInt())
        paint.color = colour
        Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        AppSettings.setFolderBackground(bitmap)
    }
}
