/*
 * Shows an AlertDialog in which the user picks a colour and its alpha by touching a hue strip, a
 * saturation/brightness square and an alpha strip. The current colour is held in the hsv array
 * plus the alpha field. Each touch handler clamps its coordinate, writes one part of that state,
 * moves its cursor and refreshes the preview from buildColour. Cursor placement reads measured
 * view sizes, so the first positioning waits for a global layout pass. OK dismisses the dialog and
 * then passes buildColour's result to the Listener, while Cancel only dismisses.
 */
package app.gl.clrpicker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import g.app.gl.home.AppSettings
import g.app.gl.home.R
import kotlin.math.floor

/**
 * Simple dialog for picking a colour.
 */

class ColourPickerDialog(
    context: Context,
    initialColor: Int,
    private val listener: Listener
) {
    private val leftPadding: Int
    private val topPadding: Int
    private val cursorOffset: Int
    private val alphaCursorView: ImageView
    private val alphaCheckeredView: ImageView
    private val hueView: View
    private val satBriView: SelectColourSqure
    private val cursorView: ImageView
    private val newColourView: View
    private val targetView: ImageView
    private val viewContainer: ViewGroup
    private val overlayView: View
    /**
     * Holds hue in degrees from 0 up to 360 at index 0, then saturation and value, each 0 to 1;
     * every setter and getter below indexes this one array.
     */
    private val hsv: FloatArray = FloatArray(3)
    lateinit var dialog: AlertDialog
        private set
    /**
     * Stored with an offset: init adds 256 to the initial alpha byte, turning 0..255 into
     * 256..511, while the alpha touch handler stores 0 or 256..510; buildColour's shift keeps only
     * the low eight bits either way.
     */
    private var alpha: Int

    /**
     * Interface that simplifies accepting the chosen colour from this dialog
     */
    interface Listener {
        /**
         * Use the selected colour
         *
         * @param dialog The picker dialog
         * @param clr    The colour selected
         */
        fun onColourSelected(dialog: ColourPickerDialog, clr: Int)
    }

    private fun setHue(hue: Float) = hsv.set(0, hue)

    private fun setSaturation(saturation: Float) = hsv.set(1, saturation)

    private fun setValue(value: Float) = hsv.set(2, value)

    /**
     * Paints the overlay with a gradient running from the current opaque colour at the right edge
     * to fully transparent (0) at the left; it depends only on hsv, so it is redone after hue or
     * saturation/value changes.
     */
    private fun updateGradient() {
        val drawable =
            GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(Color.HSVToColor(hsv), 0))
        overlayView.background = drawable
    }

    /**
     * Uses the display density and truncates with toInt, so 3 dp at density 2.625 gives 7.875 and
     * then 7.
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        val r = context.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            r.displayMetrics
        ).toInt()
    }

    private val alphaAsFloat: Float get() = alpha.toFloat()

    /**
     * HSVToColor returns an opaque colour, so its alpha byte is masked off and replaced; shifting
     * the stored alpha by 24 drops every bit above the low eight, so 256..511 yield the bytes
     * 0..255.
     */
    private fun buildColour(): Int = (Color.HSVToColor(hsv) and 0xffffff) or (this.alpha shl 24)

    private fun getHue(): Float = hsv[0]

    private fun getSaturation(): Float = hsv[1]

    private fun getValue(): Float = hsv[2]

    /**
     * Maps stored alpha to an x offset along the checkered strip: with a 255 px strip and alpha
     * 383 (initial byte 127), alphaX is 128. The cursor is then shifted left by cursorOffset, and
     * the result is clamped at -cursorOffset, which is where stored alpha 0 ends up.
     */
    private fun positionAlphaCursor() {
        val alphaX = (alphaCheckeredView.measuredWidth / 255.0f) * (alphaAsFloat - 255f)
        val layoutParams = alphaCursorView.layoutParams as RelativeLayout.LayoutParams
        var leftPos = alphaX.toInt() -
                cursorOffset + alphaCheckeredView.left - leftPadding
        if (leftPos < -cursorOffset) {
            leftPos = -cursorOffset
        }
        layoutParams.leftMargin = leftPos
        alphaCursorView.layoutParams = layoutParams
    }

    private fun positionHueCursor() {
        // Reverses the touch mapping so hue 0 lands at the bottom, where hueY equals the height,
        // and 360 lands at the top; with a height of 360 a hue of 90 gives hueY 270.
        var hueY = hueView.measuredHeight - ((getHue() * hueView.measuredHeight) / 360)
        // Hue 0 is drawn at the top, the same place as 360; the touch handler keeps y below the
        // height so a drag to the bottom yields a small positive hue instead of 0.
        if (hueY == hueView.measuredHeight.toFloat()) {
            hueY = 0f
        }

        val layoutParams = cursorView.layoutParams as RelativeLayout.LayoutParams
        // The container padding is taken off the view's left and top before they become margins,
        // and half the cursor height is taken off so the cursor's centre sits on hueY.
        val left = hueView.left - leftPadding
        val top =
            hueView.top + hueY - floor((cursorView.measuredHeight / 2)
                .toDouble()) - topPadding
        layoutParams.leftMargin = left
        layoutParams.topMargin = top.toInt()
        cursorView.layoutParams = layoutParams
    }

    /**
     * Saturation grows left to right, and value is inverted top to bottom: on a 200 px square,
     * saturation 0.5 and value 0.25 put the target centre at x 100 and y 150, before the same
     * padding and half-size offsets as the hue cursor.
     */
    private fun positionSatBriCursor() {
        val satX = getSaturation() * satBriView.measuredWidth
        val briY = (1 - getValue()) * satBriView.measuredHeight
        val layoutParams = targetView.layoutParams as RelativeLayout.LayoutParams
        val left =
            satBriView.left + satX - floor((targetView.measuredWidth / 2)
                .toDouble()) - leftPadding
        val top = satBriView.top +
                briY - floor((targetView.measuredHeight / 2).toDouble()) - topPadding
        layoutParams.leftMargin = left.toInt()
        layoutParams.topMargin = top.toInt()
        targetView.layoutParams = layoutParams
    }

    private fun setAlpha(alpha: Int) {
        this.alpha = alpha
    }

    fun show() {
        dialog.show()
    }

    /**
     * Both buttons close the dialog through here, using cancel.
     */
    fun dismiss() {
        dialog.cancel()
    }

    init {

        // Splits the colour into hsv and alpha first, because the views set up below take their
        // hue from it and the layout listener positions every cursor from this state.
        Color.colorToHSV(initialColor, hsv)
        alpha = Color.alpha(initialColor) + 256

        dialog = AlertDialog.Builder(context).create()
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.gl_clr_picker, null)
        hueView = dialogView.findViewById(R.id.ambilwarna_viewHue)
        satBriView = dialogView.findViewById(R.id.ambilwarna_viewSatBri)
        cursorView = dialogView.findViewById(R.id.ambilwarna_cursor)
        newColourView = dialogView.findViewById(R.id.ambilwarna_newColor)
        targetView = dialogView.findViewById(R.id.ambilwarna_target)
        viewContainer = dialogView.findViewById(R.id.ambilwarna_viewContainer)
        overlayView = dialogView.findViewById(R.id.ambilwarna_overlay)
        alphaCursorView = dialogView.findViewById(R.id.ambilwarna_alphaCursor)
        alphaCheckeredView = dialogView.findViewById(R.id.ambilwarna_alphaCheckered)
        // Pixel offset that nudges the alpha cursor left and is also its leftmost allowed margin.
        cursorOffset = dpToPx(context, 3)
        val prefs = AppSettings.prefs
        val btnTxtClr = prefs.getInt("DALERTBTNCLR", -0xee671a)

        // Colors
        dialogView.setBackgroundColor(prefs.getInt("DALERTBKCLR", -0x1))
        (dialogView.findViewById<View>(R.id.point_to) as ImageView).setColorFilter(
            prefs.getInt("DALERTICCLR", -0x1000000),
            PorterDuff.Mode.SRC_ATOP
        )

        satBriView.setHue(getHue())
        dialogView.findViewById<View>(R.id.ambilwarna_oldColor)
            .setBackgroundColor(initialColor)
        newColourView.setBackgroundColor(initialColor)
        // Read once after inflation; every cursor position subtracts these.
        leftPadding = viewContainer.paddingLeft
        topPadding = viewContainer.paddingTop
        val cancelBtn = dialogView
            .findViewById<Button>(R.id.txt_clr_picker_cancel)
        cancelBtn.setTextColor(btnTxtClr)
        cancelBtn.setOnClickListener { dismiss() }
        val okBtn = dialogView
            .findViewById<Button>(R.id.txt_clr_picker_ok)
        okBtn.setTextColor(btnTxtClr)
        okBtn.setOnClickListener {
            // Dismisses first and then reports buildColour's value, so the listener gets the last
            // state the touch handlers wrote.
            dismiss()
            listener.onColourSelected(this@ColourPickerDialog, this@ColourPickerDialog.buildColour())
        }

        // Hue
        hueView.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_MOVE && event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent
                    .ACTION_UP
            ) {
                // Events other than down, move and up, such as cancel, are not consumed.
                return@OnTouchListener false
            }
            var y = event.y
            if (y < 0f) {
                y = 0f
            }
            if (y > hueView.measuredHeight) {
                y = hueView.measuredHeight - 0.001f // to avoid jumping the
                // cursor from bottom to top.
            }
            // Maps y linearly from hue 360 at the top to 0 at the bottom; with a height of 360 px
            // a touch at y 90 gives hue 270, and a top value of 360 is stored as 0.
            var hue = 360f - 360f / hueView.measuredHeight * y
            if (hue == 360f) {
                hue = 0f
            }
            setHue(hue)

            // update view
            satBriView.setHue(hue)
            // After the square gets the new hue, the hue cursor moves and the preview and gradient
            // refresh from the updated hsv.
            positionHueCursor()
            newColourView.setBackgroundColor(buildColour())
            updateGradient()
            true
        })

        // Alpha
        alphaCheckeredView.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_MOVE && event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent
                    .ACTION_UP
            ) {
                return@OnTouchListener false
            }
            var x = event.x

            // Keeps x at 1 or more and below the width, so the computed alpha runs from 255 plus
            // round(255 / width) up to 510.
            if (x <= 1f) {
                x = 1f
            }
            if (x > alphaCheckeredView.measuredWidth) {
                x = alphaCheckeredView.measuredWidth -
                        0.001f
            }
            // With a 255 px strip, x of 100 gives 355. A result of 255, which a touch near the
            // left edge of a strip wider than 510 px produces, is stored as 0, and
            // positionAlphaCursor pins that to its leftmost place.
            var alpha = 255 + Math.round(255f / alphaCheckeredView.measuredWidth * x)
            if (alpha == 255) {
                alpha = 0
            }
            setAlpha(alpha)

            // update view
            positionAlphaCursor()
            // Combines the current RGB with the alpha just stored; the gradient is not refreshed
            // because it depends only on hsv.
            val c = buildColour() and 0xFFFFFF or (alpha shl 24)
            newColourView.setBackgroundColor(c)
            true
        })

        // ---SatBri
        satBriView.setOnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_MOVE && event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent
                    .ACTION_UP
            ) {
                return@setOnTouchListener false
            }
            var x = event.x
            var y = event.y
            if (x < 0f) {
                x = 0f
            }
            if (x > satBriView.measuredWidth) {
                x = satBriView.measuredWidth.toFloat()
            }
            if (y < 0f) {
                y = 0f
            }
            if (y > satBriView.measuredHeight) {
                y = satBriView.measuredHeight.toFloat()
            }
            // With x and y clamped to the square, saturation is x / width and value is 1 - y /
            // height; on a 200 px square a touch at (50, 150) gives saturation 0.25 and value
            // 0.25.
            setSaturation(1f / satBriView.measuredWidth * x)
            setValue(1f - 1f / satBriView.measuredHeight * y)

            // update view
            positionSatBriCursor()
            newColourView.setBackgroundColor(buildColour())
            updateGradient()
            true
        }
        // Sets no spacing around the custom view.
        dialog.setView(dialogView, 0, 0, 0, 0)

        // Position the cursors and gradient once the layout has been measured
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // Runs after the first layout, when measured sizes are set; before that they read 0
            // and the cursor maths would use zero sizes.
            override fun onGlobalLayout() {
                positionHueCursor()
                positionSatBriCursor()
                positionAlphaCursor()
                updateGradient()
                // Removed after one run so that later layout passes, including those caused by the
                // margin changes above, do not reposition the cursors again.
                dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }
}
