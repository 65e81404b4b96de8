/*
 * Persists a gesture size as an int and edits it with a seekbar bound into the row layout, next to
 * a preview image whose side tracks the value. During a drag only the summary and the preview
 * change; the value is stored and the row rebound only when the touch ends. Clicking the row
 * itself does nothing.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import g.app.gl.home.R

class GestureSizeSeekBar(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    private var size = 0

    init {
        layoutResource = R.layout.gesture_size_skbar
    }

    private fun dpToPx(context: Context, dp: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics).toInt()
    }

    private fun notifyPreferenceChanged() {
        notifyChanged()
    }

    private fun saveSize(value: Int): Boolean {
        return persistInt(value)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val summary = holder.findViewById(R.id.gesture_size_summary) as TextView
        val skBar = holder.findViewById(R.id.gesture_size_skbar) as SeekBar
        val img = holder.findViewById(R.id.gesture_size_img) as ImageView
        val imgHost = holder.findViewById(R.id.gesture_size_img_host)
        val context = holder.itemView.context
        // All sizes scale from 15dp. The seekbar runs from 0 to basePx, the host box is 25dp
        // square, and the preview side is twice the progress in pixels. At density 2, basePx is 30
        // and the host is 50px, and progress 15 gives a 30px image and a summary of 50.
        val basePx = dpToPx(context, 15)
        var para = imgHost.layoutParams as LinearLayout.LayoutParams
        val intrinsicSize = dpToPx(context, 10) + basePx
        para.width = intrinsicSize
        para.height = intrinsicSize
        imgHost.layoutParams = para

        // Initialize image
        para = img.layoutParams as LinearLayout.LayoutParams

        para.width = size * 2
        para.height = size * 2
        img.layoutParams = para

        // Initialize seekbar
        skBar.progress = size
        // The summary shows size as a whole percentage of basePx, using integer division.
        summary.text = String.format(holder.itemView.context.getString(R.string.size_of_gesture), size * 100 / basePx)
        skBar.max = basePx
        skBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                summary.text = String.format(seekBar.context.getString(R.string.size_of_gesture), progress * 100 / basePx)
                // para is the image's own params object, reused so that each change resizes the
                // same layout params.
                para.width = progress * 2
                para.height = progress * 2
                img.layoutParams = para
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                size = seekBar.progress
                saveSize(size)
                notifyPreferenceChanged()
            }
        })
    }

    override fun onClick() {}

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInteger(index, 0)
    }

    /**
     * A restore falls back to the current field when nothing is stored; otherwise the XML default
     * is taken and persisted at once.
     */
    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        if (restoreValue) {
            size = getPersistedInt(size)
        } else {
            size = defaultValue as Int
            saveSize(size)
        }
    }
}
