package g.app.gl.home

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import app.gl.database.IconLoader
import java.io.ByteArrayOutputStream

/**
 * The look that the THEME pref picks (0 light, 1 dark, 2 black), and the icon conversions that
 * the stores need: drawables travel as PNG bytes.
 */
object ThemeHelper {
    private val theme: Int get() = AppSettings.prefs.getInt("THEME", 0)

    val themeStyle: Int
        get() = when (theme) {
            0 -> R.style.AppThemeforPrefW
            2 -> R.style.AppThemeforPrefAmoledB
            else -> R.style.AppThemeforPrefB
        }

    val backgroundColor: Int get() = getThemeColors(theme)[0]

    val textColor: Int get() = getThemeColors(theme)[1]

    val highlightColor: Int get() = 0x401198E6

    /** The card behind text: light under the light theme's dark text, dark under the others' light text. */
    val cardRes: Int get() = if (theme == 0) R.drawable.card else R.drawable.card_dark

    val widgetItemSelector: Int get() = R.drawable.selecteditem

    /** The drawer's card (CARDBKGRND) in CARDBKGRNDCLR, or null for none. */
    fun cardBackground(context: Context): Drawable? {
        if (!AppSettings.prefs.getBoolean("CARDBKGRND", false)) return null
        // A card colour with alpha of 5 or less counts as no card, and the grid is left without a
        // background.
        if (Color.alpha(AppSettings.prefs.getInt("CARDBKGRNDCLR", Color.WHITE)) <= 5) return null
        val card = IconLoader.Companion.getDrawable(context, R.drawable.card)!!
        card.alpha = Color.alpha(AppSettings.prefs.getInt("CARDBKGRNDCLR", Color.WHITE))
        // SRC_ATOP tints only the card's drawn pixels with the chosen colour.
        card.setColorFilter(
            AppSettings.prefs.getInt("CARDBKGRNDCLR", Color.WHITE),
            PorterDuff.Mode.SRC_ATOP
        )
        return card
    }

    /** [0] the background colour of the theme, [1] its text colour. */
    fun getThemeColors(theme: Int): IntArray = when (theme) {
        0 -> intArrayOf(0xFFF9F9F9.toInt(), Color.BLACK)
        2 -> intArrayOf(Color.BLACK, Color.WHITE)
        else -> intArrayOf(0xFF363636.toInt(), Color.WHITE)
    }

    fun textColorFor(theme: Int): Int = getThemeColors(theme)[1]

    /** Makes the theme mode current and tells the open screens. */
    fun applyTheme(themeMode: Int) {
        AppSettings.prefs.edit().putInt("THEME", themeMode).apply()
        AppSettings.getLauncherRepo().context.sendBroadcast(Intent("g.app.gl.al.THEME_CHANGED"))
    }

    /** The settings screens show their title with an Up arrow, which closes them. */
    fun applyTitleBar(activity: AppCompatActivity) {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun decodeDrawable(context: Context, bytes: ByteArray?): Drawable? {
        if (bytes == null || bytes.isEmpty()) return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    fun decodeAppDrawable(bytes: ByteArray?): Drawable? =
        decodeDrawable(AppSettings.getLauncherRepo().context, bytes)

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun drawableToPng(drawable: Drawable?): ByteArray? {
        if (drawable == null) return null
        val stream = ByteArrayOutputStream()
        drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }
}
