/*
 * Shared long-click listener that marks every long click as handled.
 */
package app.gl.al.folder

import android.view.View

internal object ConsumeLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return true
    }
}
