/*
 * Keeps an Int clamped to minValue..maxValue and shows it in a centered text view between two step
 * buttons. Each button calls step, which applies the wrap rule, assigns value through its clamping
 * setter, and then calls the subclass hook onValueChanged. Setting any of the three values in code
 * never calls the hook.
 */
package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A value between minValue and maxValue shown between a minus and a plus button. Vertical
 * pickers put plus on top, horizontal ones put minus on the left.
 */
abstract class StepPicker(context: Context, attrs: AttributeSet, vertical: Boolean) : LinearLayout(context, attrs) {
    /**
     * Declared before value so that it exists when the value setter first writes text into it.
     */
    private val valueView = TextView(context)

    var minValue = 0
        set(v) { field = v; value = value }
    var maxValue = 0
        set(v) { field = v; value = value }
    /** When true, stepping past one end continues from the other end. */
    var wrapSelectorWheel = true
    var value = 0
        set(v) {
            // For example, with min 0 and max 10, setting 15 stores 10; if min exceeds max, min
            // wins.
            field = maxOf(minValue, minOf(v, maxValue))
            valueView.text = field.toString()
        }

    init {
        orientation = if (vertical) VERTICAL else HORIZONTAL
        gravity = Gravity.CENTER
        valueView.gravity = Gravity.CENTER
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        valueView.setPadding(pad, pad, pad, pad)
        val minus = stepButton("\u2212", -1)
        val plus = stepButton("+", 1)
        addView(if (vertical) plus else minus)
        addView(valueView)
        addView(if (vertical) minus else plus)
        // A property initializer does not run the setter, so this assignment is what first shows
        // the value.
        value = value
    }

    private fun stepButton(text: String, delta: Int): Button {
        val button = Button(context)
        button.text = text
        // Both limits are cleared so the theme's default minimum width does not widen the buttons.
        button.minWidth = 0
        button.minimumWidth = 0
        button.setOnClickListener { step(delta) }
        return button
    }

    private fun step(delta: Int) {
        var next = value + delta
        // With max 10 and wrapping on, plus at 10 gives minValue; with wrapping off, the click
        // does nothing and no change is reported.
        if (next > maxValue) {
            if (!wrapSelectorWheel) return
            next = minValue
        } else if (next < minValue) {
            if (!wrapSelectorWheel) return
            next = maxValue
        }
        val old = value
        value = next
        onValueChanged(old, value)
    }

    protected abstract fun onValueChanged(oldVal: Int, newVal: Int)
}
