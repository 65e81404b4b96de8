/*
 * Holds a colour int preference shown as a swatch in the row widget. A click opens the dialog with
 * the current value. An accepted pick becomes colour, is persisted and triggers notifyChanged, so
 * onBindViewHolder repaints the box. The initial state either reads the persisted int, falling
 * back to the current field, or takes the XML default and writes it straight back.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.gl.clrpicker.ColourPickerDialog
import g.app.gl.home.R

/**
 * This works like ColourPickerPreference but uses ColourPickerDialog and stores the pick unchanged,
 * with no alpha floor.
 */
class ColourPickerPreferenceNoAlpha(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    var colour = 0

    init {
        widgetLayoutResource = R.layout.gl_clr_picker_pref
    }

    private fun notifyPreferenceChanged() {
        notifyChanged()
    }

    private fun saveColour(colour: Int): Boolean {
        return persistInt(colour)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The swatch view comes from the widget layout; the null check skips painting when the
        // bound view has no such child.
        val colourBox = holder.findViewById(R.id.gl_clr_pref_widget_box)
        if (colourBox != null) {
            colourBox.setBackgroundColor(colour)
            colourBox.invalidate()
        }
    }

    override fun onClick() {
        // Initialize a colour picker dialog
        val dialog = ColourPickerDialog(context, colour, object : ColourPickerDialog.Listener {
            override fun onColourSelected(dialog: ColourPickerDialog, selectedColour: Int) {
                if (!callChangeListener(selectedColour)) return
                colour = selectedColour
                saveColour(colour)
                notifyPreferenceChanged()
            }
        })

        // Show the colour picker dialog
        dialog.show()
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInteger(index, 0)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        if (restoreValue) {
            colour = getPersistedInt(colour)
        } else {
            // The default arrives from onGetDefaultValue, which reads the XML attribute as an
            // integer with 0 as the fallback.
            colour = defaultValue as Int
            saveColour(colour)
        }
    }
}
