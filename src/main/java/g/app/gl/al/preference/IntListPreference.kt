/*
 * Converts between ListPreference's string values and int storage: written values are parsed and
 * stored with persistInt, and read values are fetched with getPersistedInt and turned back into
 * text. Each entry value must parse as an Int, or these conversions throw.
 */
package g.app.gl.al.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * A ListPreference whose entry values are numbers, stored with putInt so getInt readers work.
 * The change listener receives the value as an Int.
 */
class IntListPreference(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {

    override fun persistString(value: String?): Boolean = persistInt(value!!.toInt())

    override fun getPersistedString(defaultReturnValue: String?): String =
        getPersistedInt(defaultReturnValue?.toInt() ?: 0).toString()

    override fun callChangeListener(newValue: Any?): Boolean =
        super.callChangeListener((newValue as String).toInt())
}
