package g.app.gl.al.listeners

import android.view.View
import android.widget.AdapterView
import g.app.gl.home.FolderItem
import g.app.gl.home.AppSettings

@Suppress("DEPRECATION")
class ItemClickListener : AdapterView.OnItemClickListener {

    /**
     * The origin string passed to the callback; it stays empty when a callback is given directly.
     */
    private var from: String = ""
    private var callback: ItemClickListener.Callback?

    constructor(from: String) {
        // AppSettings.itemClickCallback is read once here, so a later change to it does not reach this
        // listener.
        callback = AppSettings.itemClickCallback
        this.from = from
    }

    constructor(callback: ItemClickListener.Callback){
        this.callback = callback
        from = ""
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The adapter must hold FolderItem items, or this cast throws.
        val appDetail = parent.adapter.getItem(position) as FolderItem
        callback!!.onAppClick(appDetail, view, from)
    }

    /**
     * Callback Interface for the matching method to be implemented by Click Handlers
     */
    interface Callback{
        /**
         * Method To handle click on items
         *
         * @param item FolderItem clicked
         * @param view The View
         * @param from The origin string given to the listener
         */
        fun onAppClick(item: FolderItem, view: View, from: String)
    }
}
