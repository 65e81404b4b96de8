/*
 * Decodes image files into bitmaps sampled down against the real display size to limit memory use.
 * loadBitmap checks that the file exists, picks a target size and calls decodeSampledBitmap. That
 * method reads only the image bounds first, gets a power-of-two sample size from
 * calculateSampleSize, then decodes the image; an OutOfMemoryError in either pass yields null.
 */
package app.gl.database

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.view.WindowManager
import java.io.File

/**
 * Loads bitmaps from files, sampled down to the screen size to avoid OutOfMemoryError.
 */
class BitmapLoader {

    /**
     * Returns a power of two that starts at 1 for full size and at 2 otherwise, doubling while
     * both half-dimensions divided by it still exceed the request. For an 8000 x 6000 image and a
     * 1140 x 1140 request that is not full size, the halves 4000 and 3000 give 4, since 3000 / 4
     * is 750. Images within the request keep the starting value, so non-full loads are always at
     * least halved.
     */
    private fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int, fullSize: Boolean): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = if (fullSize) 1 else 2
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Decodes a bitmap sampled down to the required size.
     * Returns null if decoding runs out of memory.
     */
    private fun decodeSampledBitmap(filePath: String, reqWidth: Int, reqHeight: Int, fullSize: Boolean): Bitmap? {
        // While inJustDecodeBounds is set, decodeFile only fills outWidth and outHeight and
        // returns no bitmap.
        val options = BitmapFactory.Options().also { options ->
            options.inJustDecodeBounds = true
        }
        try {
            BitmapFactory.decodeFile(filePath, options)
        } catch (e: OutOfMemoryError) {
            return null
        }
        // Reuses the same options object, so the measured bounds feed calculateSampleSize before
        // the full decode is switched on.
        options.also { options ->
            options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight, fullSize)
            options.inJustDecodeBounds = false
        }
        return try {
            BitmapFactory.decodeFile(filePath, options)
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    private fun getScreenSize(context: Context): Point {
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val size = Point()
        // getRealSize includes areas under the system bars, giving the whole display in its
        // current orientation.
        display.getRealSize(size)
        return size
    }

    fun loadBitmap(filePath: String, context: Context, fullSize: Boolean): Bitmap? {
        val size = getScreenSize(context)
        val width = size.x
        val height = size.y

        val file = File(filePath)
        if (!file.exists()) {
            return null
        }

        // Full size is sampled against the display size, otherwise against half the display height
        val bmp = if (fullSize) {
            decodeSampledBitmap(filePath, width, height, fullSize)
        } else {
            val dim = height / 2
            decodeSampledBitmap(filePath, dim, dim, fullSize)
        }
        return bmp
    }
}
