/*
 * Vertical counterpart of HorizontalNumberPicker: the base callback is passed to a single optional
 * listener together with this picker.
 */
package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet

/** Vertical picker: plus above the value, minus below. */
class NumberPicker(context: Context, attrs: AttributeSet) : StepPicker(context, attrs, true) {
    private var listener: NumberPickerValueListener? = null

    interface NumberPickerValueListener {
        fun onValueChanged(picker: NumberPicker, oldVal: Int, newVal: Int)
    }

    fun setOnValueChangedListener(listener: NumberPickerValueListener?) {
        this.listener = listener
    }

    /**
     * Fires only for button steps; assigning value directly reports nothing.
     */
    override fun onValueChanged(oldVal: Int, newVal: Int) {
        listener?.onValueChanged(this, oldVal, newVal)
    }
}
