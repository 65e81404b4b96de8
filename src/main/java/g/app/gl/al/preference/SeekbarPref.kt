/*
 * Persists a sensitivity level as an int, edited by a seekbar inside the row layout. The summary
 * is formatted from sensitivity_of_ges_on_home with ten times the value, so progress 7 shows 70,
 * and it updates live while dragging. The new value is stored and the row rebound only when the
 * touch ends.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import g.app.gl.home.R

class SeekbarPref(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    private var sensitivity = 0

    init {
        layoutResource = R.layout.seekbar_pref
    }

    private fun notifyPreferenceChanged() {
        notifyChanged()
    }

    private fun saveSensitivity(value: Int): Boolean {
        return persistInt(value)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val summary = holder.findViewById(android.R.id.summary) as TextView
        val skBar = holder.findViewById(R.id.skbar) as SeekBar
        skBar.progress = sensitivity
        summary.text = String.format(holder.itemView.context.getString(R.string.sensitivity_of_ges_on_home), sensitivity * 10)
        skBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                summary.text = String.format(seekBar.context.getString(R.string.sensitivity_of_ges_on_home), progress * 10)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // Saving only on release avoids a write per progress step; notifyChanged then rebinds
            // the row with the saved value.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                sensitivity = seekBar.progress
                saveSensitivity(sensitivity)
                notifyPreferenceChanged()
            }
        })
    }

    /**
     * Row clicks are ignored; input comes only from the seekbar.
     */
    override fun onClick() {}

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInteger(index, 0)
    }

    /**
     * Without restoreValue, the default from onGetDefaultValue is cast to Int and written back, so
     * storage holds it from the first bind.
     */
    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        if (restoreValue) {
            sensitivity = getPersistedInt(sensitivity)
        } else {
            sensitivity = defaultValue as Int
            saveSensitivity(sensitivity)
        }
    }
}
