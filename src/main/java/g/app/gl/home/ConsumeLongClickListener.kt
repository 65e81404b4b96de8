/*
 * Swallows long clicks on adapter items by always reporting them as handled.
 */
package g.app.gl.home

import android.view.View
import android.widget.AdapterView

object ConsumeLongClickListener : AdapterView.OnItemLongClickListener {
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        return true
    }

}
