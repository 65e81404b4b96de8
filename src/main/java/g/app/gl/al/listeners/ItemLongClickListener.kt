package g.app.gl.al.listeners

import android.view.View
import android.widget.AdapterView
import g.app.gl.home.FolderItem

@Suppress("DEPRECATION")
class ItemLongClickListener(private val callback: LongClickCallback) : AdapterView.OnItemLongClickListener {

    /**
     * Always "hide": it is set in init and never changed.
     */
    private var tag: String = ""

    init {
        tag = "hide"
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val appDetail = parent.adapter.getItem(position) as FolderItem
        // The callback's result decides whether the long press is consumed and a normal click is
        // suppressed.
        return callback.onAppLongClick(appDetail, view, tag)
    }

    /**
     * Callback Interface for the matching method to be implemented by Click Handlers
     */
    interface LongClickCallback{
        /**
         * Method To handle long click on items
         *
         * @param appDetail FolderItem clicked
         * @param view The View
         * @param tag The tag string, always "hide"
         */
        fun onAppLongClick(appDetail: FolderItem, view: View, tag: String): Boolean
    }
}
