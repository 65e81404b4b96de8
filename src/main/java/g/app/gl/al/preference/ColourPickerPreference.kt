/*
 * Stores a colour as an int preference and shows it as a filled box in the row's widget area. A
 * click opens ColourPickerDialog seeded with the current colour. If the change listener accepts
 * the pick, it is assigned to colour and persisted, and the row is redrawn, which rebinds the box.
 * For the key CARDBKGRNDCLR the stored alpha is raised to at least 80.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.gl.clrpicker.ColourPickerDialog
import g.app.gl.home.R

class ColourPickerPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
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
                // Any pick with alpha at or below 80 gets alpha exactly 80 and keeps its RGB, so
                // alpha 32 on pure red gives argb(80, 255, 0, 0). The change listener saw the
                // unadjusted value.
                colour = if ((key == "CARDBKGRNDCLR") && (Color.alpha(selectedColour) <= 80)) Color.argb(80, Color.red(selectedColour), Color.green(selectedColour), Color.blue(selectedColour)) else selectedColour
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
            colour = defaultValue as Int
            saveColour(colour)
        }

    }
}
