/*
 * Passes StepPicker's value-change callback on to one optional typed listener, along with the
 * picker itself; with no listener set, changes are dropped.
 */
package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet

/** Horizontal picker: minus left of the value, plus right of it. */
class HorizontalNumberPicker(context: Context, attrs: AttributeSet) : StepPicker(context, attrs, false) {
    private var listener: HorizontalNumberPickerValueListener? = null

    interface HorizontalNumberPickerValueListener {
        fun onValueChanged(picker: HorizontalNumberPicker, oldVal: Int, newVal: Int)
    }

    fun setOnValueChangedListener(listener: HorizontalNumberPickerValueListener?) {
        this.listener = listener
    }

    /**
     * Reached only from the minus and plus buttons, not when value is set in code.
     */
    override fun onValueChanged(oldVal: Int, newVal: Int) {
        listener?.onValueChanged(this, oldVal, newVal)
    }
}
