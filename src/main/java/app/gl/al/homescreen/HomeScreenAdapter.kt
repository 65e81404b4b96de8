/*
 * Shows home screen pages in a RecyclerView and keeps a trailing placeholder item (isNew) that the
 * user taps to add a page, up to AppSettings.maxRows items. A tap on a delete button removes a
 * page. A tap on a page image makes it the main page, or commits the placeholder. A long press
 * starts a drag through the ItemTouchHelper, which setItemTouchHelper must supply first. Removals
 * and moves keep each item's position field in step with its list index, mirror page changes in
 * DragDropStore, rewrite the "MAINHOMEPAGE" preference and set isModified.
 */
package app.gl.al.homescreen

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import g.app.gl.home.ErrorLogger
import g.app.gl.home.AppSettings
import g.app.gl.home.R
import app.gl.drag.DragDropStore
import java.util.Collections

/**
 * Adapter for Home Screen
 */
internal class HomeScreenAdapter(
    /**
     * The page items
     */
    private val items: MutableList<HomeScreenItem>,
    /**
     * The Item Width
     */
    private val itemWidth: Int,
    /**
     * The Item Height
     */
    private val itemHeight: Int
) : RecyclerView.Adapter<HomeScreenAdapter.ViewHolder>(),
    HomeScreenAdapterListener {
    /**
     * If Pages Modified
     */
    var isModified: Boolean = false
        private set
    /**
     * The Item Touch Helper class
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Needs a non-empty list, or items[size - 1] throws. A placeholder is appended only when the
     * last item is not already one and the count is below maxRows; with maxRows 5 and 5 items,
     * nothing is added.
     */
    private fun addPlaceholder() {
        val holder = items[items.size - 1]
        if (holder.isNew) {
            return
        }
        if (items.size < AppSettings.maxRows) {
            val item = HomeScreenItem()
            item.isNew = true
            item.setBitmap(null)
            items.add(item)
            notifyItemInserted(items.size - 1)
        }
    }

    /**
     * Stores the position of each screen whose isMainPage flag is set; if several are set, the last
     * one wins.
     */
    private fun saveMainPage() {
        // Save HomePage
        for(screen in items){
            if(!screen.isMainPage) continue
            AppSettings.prefs.edit().putInt("MAINHOMEPAGE", screen.position).apply()
        }
    }

    /**
     * Returns false for the placeholder, which makes ClickHandler commit it instead. The old main
     * page is looked up by the stored preference index, so that index must match its list index.
     */
    private fun setMainPage(holder: HomeScreenItem): Boolean {
        if (holder.isNew) return false
        if (holder.isMainPage) return true
        holder.setMainPageAndRefresh(true)
        val mainPage = AppSettings.prefs.getInt("MAINHOMEPAGE", 0)
        if(items.size > mainPage) {
            items[mainPage].setMainPageAndRefresh(false)
        }
        AppSettings.prefs.edit().putInt("MAINHOMEPAGE", holder.position).apply()
        return true
    }

    /**
     * Changes the existing params object in place.
     */
    private fun setLayoutSize(layout: RelativeLayout) {
        val lp = layout.layoutParams
        lp.height = itemHeight
        lp.width = itemWidth
    }

    /**
     * Commit Changes
     */
    fun commitLastItem() {
        // With maxRows 4 and three items (two pages plus a placeholder), the placeholder becomes a
        // third page. addPlaceholder then appends a new one, giving four items. The new page id
        // goes to the committed item, because it is the with receiver.
        if (items.size <= AppSettings.maxRows) {
            with(items[items.size - 1]) {
                isNew = false
                updateButtons()
                addPlaceholder()
                // Assign a new page id
                pageId = DragDropStore.newPageId()

                isModified = true
            }
        }
    }

    /**
     * Any exception here is swallowed, leaving the view as it was. Fresh listeners are set on each
     * bind, and the long-click handler captures this holder for dragging.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val item = items[position]
            item.bind(holder.layout, position)
            setLayoutSize(holder.layout)
            item.refreshImage()
            item.deleteImage!!.setOnClickListener(ClickHandler())
            item.pageImage!!.setOnClickListener(ClickHandler())
            item.updateButtons()
            item.pageImage!!.setOnLongClickListener(LongClickHandler(holder))
            item.refreshBackground()
        } catch (ignored: Exception) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_screen_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Remove Item at the Position
     *
     * @param position Position of the Item
     */
    fun removeItem(position: Int) {
        try {
            isModified = true
            val item = items[position]
            DragDropStore.deletePage(item.pageId)

            // The order matters: remove and notify first, then append a placeholder if the list
            // was full without one. The loop then decrements the position of every later item,
            // including a placeholder just appended.
            items.removeAt(position)
            notifyItemRemoved(position)
            addPlaceholder()
            // Update Other Items
            for (i in position until items.size) {
                items[i].position--
            }
            saveMainPage()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onItemDismiss(position: Int) {}

    override fun onItemClear(position: Int) {}

    /**
     * A move is refused when either end is the placeholder, so it stays last. Otherwise the item
     * travels by adjacent swaps, each mirrored in DragDropStore and in both position fields. For
     * example, from 0 to 2 swaps (0,1) and then (1,2).
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        try {
            val from = items[fromPosition]
            val to = items[toPosition]
            if (!from.isNew && !to.isNew) {
                isModified = true
                if (fromPosition < toPosition) {
                    var i = fromPosition
                    while (i < toPosition) {
                        val val1 = items[i]
                        val val2 = items[i + 1]
                        // Update drag-drop store
                        DragDropStore.swapPages(val1.pageId, val2.pageId)
                        // Update item position
                        val1.position = i + 1
                        val2.position = i
                        Collections.swap(items, i, (i + 1))
                        i++
                    }
                } else if (fromPosition >= toPosition + 1) {
                    var i = fromPosition
                    while (true) {
                        val val1 = items[i]
                        val val2 = items[i - 1]
                        // Update drag-drop store
                        DragDropStore.swapPages(val1.pageId, val2.pageId)
                        // Update item position
                        val1.position = i - 1
                        val2.position = i
                        Collections.swap(items, i, (i - 1))
                        if (i == toPosition + 1) break
                        i--
                    }
                }
                // One notify covers the whole chain of swaps, since the net effect is a single
                // item moving.
                notifyItemMoved(fromPosition, toPosition)
                saveMainPage()
            }
            else return false
            return true
        }catch (e: java.lang.Exception){
            ErrorLogger.logException(e)
            return false
        }
    }

    /**
     * Sets the ItemTouch Helper Instance
     *
     * @param touchHelper Instance to set
     */
    fun setItemTouchHelper(touchHelper: ItemTouchHelper) {
        itemTouchHelper = touchHelper
    }

    /**
     * ViewHolder for Adapter
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), HomeScreenAdapterListener {
        /**
         * Layout
         */
        val layout: RelativeLayout
        init {
            layout = itemView.findViewById(R.id.home_screen_item_host)
        }
        /**
         * Scales the card up by 10% over 200 ms; onItemClear returns it to full size over the same
         * time.
         */
        override fun onItemDismiss(position: Int) {
            val set = AnimatorSet()
            set.play(
                ObjectAnimator.ofPropertyValuesHolder(
                    itemView, PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.1f)
                ).setDuration(200)
            )
            set.start()
        }

        override fun onItemClear(position: Int) {
            val set = AnimatorSet()
            set.play(
                ObjectAnimator.ofPropertyValuesHolder(
                    itemView, PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f)
                ).setDuration(200)
            )
            set.start()
        }

        /**
         * The holder never reorders anything itself.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            return false
        }

    }

    /**
     * Click Handler for the Items
     */
    private inner class ClickHandler : View.OnClickListener {
        /**
         * The view's tag must be a HomeScreenItem, or the cast throws.
         */
        override fun onClick(v: View) {
            if (v.id == R.id.home_screen_item_delete) {
                removeItem((v.tag as HomeScreenItem).position)
            } else if (!setMainPage(v.tag as HomeScreenItem)) {
                commitLastItem()
            }
        }
    }

    /**
     * LongClick Handler for the Items
     */
    private inner class LongClickHandler(
        /**
         * [RecyclerView.ViewHolder] Instance
         */
        private val holder: ViewHolder
    ) : View.OnLongClickListener {
        /**
         * A long press on the placeholder is consumed without dragging. For other items,
         * setItemTouchHelper must have been called first, or the !! throws.
         */
        override fun onLongClick(v: View): Boolean {
            val item = v.tag as HomeScreenItem
            if (item.isNew) return true
            itemTouchHelper!!.startDrag(holder)
            return true
        }
    }
}
