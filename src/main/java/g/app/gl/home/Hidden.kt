/*
 * Shows a grid of the apps the user has hidden, optionally behind a PIN or pattern lock, and also
 * performs the hide step when started with the TOHIDE extra. onCreate reads the stored lock from
 * the passwordhide table. dispatchHideMode then either commits the pending AppSettings.appsToHide
 * list at once, or builds the grid and overlays the lock view. Hiding writes rows to the hide
 * table and moves items between the shared AppSettings.hiddenApps and allApps lists. It also
 * strips each app out of folders and drag drop pages, recursing through nested folders. A long
 * click starts a multi selection kept in selectedapps and slh, which the action bar then unhides,
 * uninstalls or opens in settings, while other screens reach a live instance through the
 * companion's refresh and cancel.
 */
package g.app.gl.home

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import g.app.gl.al.appcache.AppCache
import app.gl.database.DatabaseManager
import app.gl.database.isEmpty
import app.gl.database.isNotEmpty
import app.gl.drag.DragDropStore
import g.app.gl.al.listeners.ItemClickListener
import g.app.gl.al.listeners.ItemLongClickListener
import app.keypad.LockCallback
import app.keypad.PatternLockLayout
import app.keypad.PinLockLayout

/**
 * Acts as its own click, long click and confirm listener, so the grid listeners and the unhide all
 * dialog call straight back into this activity.
 */
class Hidden : AppCompatActivity(), ItemLongClickListener.LongClickCallback, ItemClickListener.Callback, ConfirmDialog.ConfirmListener {

    private var gv: GridView? = null
    /**
     * Action bar shown only while a selection is active; it takes the place of hidedtxtandother.
     */
    private var dragopview: View? = null
    private var hidedtxtandother: View? = null
    private var forgotDialog: ForgotPasswordDialog? = null
    /**
     * Inflated lock overlay while the lock is up; onBackPressed treats non null as locked and
     * finishes instead of clearing a selection.
     */
    private var passwordView: View? = null
    /**
     * Stored PIN or pattern from the passwordhide table; empty means no lock, so hiding and
     * viewing go ahead without asking.
     */
    private var pass = ""
    /**
     * True when column 0 of the stored row is non zero, which picks PatternLockLayout over
     * PinLockLayout.
     */
    private var pattern = false
    /**
     * From the TOHIDE intent extra; true means this launch only hides AppSettings.appsToHide and
     * then closes.
     */
    private var tohide = false
    /**
     * Apps picked in selection mode in pick order; info acts on index 0, so its button is enabled
     * only when exactly one app is picked.
     */
    private var selectedapps: ArrayList<FolderItem>? = null
    /**
     * Both lock layouts get this id so stopLockFingerprint can find whichever one is inside
     * passwordView.
     */
    private val lockViewId = R.id.PASSWORD_VIEW_ID
    private var unhideAllDialog: ConfirmDialog? = null
    private var selecting = false
    /**
     * Set once any hide row is written or deleted; onDestroy then calls the home screen's
     * onDestroy.
     */
    private var changed = false
    /**
     * True only from onCreate until the first onStart, so that onStart skips rereading the lock
     * that onCreate just read.
     */
    private var shown = false
    private var darkColorTheme = false
    /**
     * Cell sizes computed once by setParamExact from prefs and then given to every grid cell.
     */
    private var params: ViewGroup.LayoutParams? = null
    private var framlayoutparams: FrameLayout.LayoutParams? = null
    private var textSize: Int = 0
    private var touchEffect: Animation? = null
    private var hidedhost: RelativeLayout? = null
    /**
     * Makes the first inflated cell compute the shared sizes; setParamExact clears it again.
     */
    private var first = false
    private var advanced_option: MultiListDialog? = null

    /**
     * Callback used by other screens to close or refresh the hidden apps screen
     */

    private interface HideCallback {
        /**
         * Finishes the screen only in hide mode.
         */
        fun onDismiss()
        /**
         * Reloads the grid, or in hide mode closes the screen.
         */
        fun onRefresh()
    }

    /**
     * Selected item's view for highlighting multiple selection
     */

    private class SelectedHolder {

        /**
         * Cell view that carries the selected background, so clearSelection can reset it later.
         */
        var view: View? = null
            get() = field
            set(view1) {
                field = view1
            }
    }

    /**
     * Shows the advanced options dialog
     */

    private fun showAdvancedMenu() {

        val advancedOptions = resources.getStringArray(R.array.hided_advanced)
        // Any open dialog is dismissed first so only one stays on screen.
        closeDialogs()
        // The four icons pair by index with the entries of the hided_advanced string array.
        val ids = intArrayOf(
                R.drawable.ic_gesture_black_24dp,
                R.drawable.ic_touch_app_black_24dp,
                R.drawable.ic_widgets_black_24dp,
                R.drawable.ic_more_horiz_black_24dp
        )
        advanced_option = MultiListDialog(this, advancedOptions, ids)
        advanced_option!!.show()
    }

    /**
     * To refresh unread badge number on folder app
     */

    private fun getFolderUnreadCount(index: String) {
        // Sums badge counts of the apps in folder index whose unread pref is on, which is the
        // default. For example, apps with 3 and 2 unread, the second switched off, store 3. A
        // query error still stores the partial sum.
        var num = 0
        try {
            // index must parse as a Long; otherwise toLong throws and the catch logs it.
            val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=${index.toLong()}", null)
            while (cursor.moveToNext()) {
                val packageName = cursor.getString(1)
                if (isUnreadCountEnabled(packageName))
                    num += BadgeStore.getBadgeCount(packageName)
            }
            cursor.close()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        BadgeStore.setBadgeCount(index, num)
    }

    /**
     * Show message if something went wrong
     */

    private fun showOperationError() {
        /*If requested operation fails like for implicit intent this message will be shown*/
        showToast(getString(R.string.cant_operate_operation))
        // Selection is dropped quietly, since the bar may not be bound yet.
        try {
            clearSelection()
        } catch (exe: Exception) {
        } // Removing selection if some app item is being selected but error occur
    }

    /**
     * Used as helper method for 'unhide selected apps' and 'hide apps'
     */

    private fun clearSelection() {
        // Resets selection mode: it strips the highlight from every recorded cell, empties both
        // lists and swaps the action bar back to the title row. dragopview must already be bound
        // by bindSelectionViews or the !! throws, which is why callers wrap this call in try.
        selecting = false
        if (slh != null) {
            if (slh!!.size != 0) {
                var x = 0
                while (x < slh!!.size) {
                    val vieww = slh!![x].view!!
                    vieww.background = null
                    x++
                }
            }
            slh!!.clear()
        }
        if (selectedapps != null)
            selectedapps!!.clear()
        dragopview!!.visibility = View.INVISIBLE
        hidedtxtandother!!.visibility = View.VISIBLE
    }

    /**
     * Used to delete drag drop apps from drag drop table
     */

    private fun removeHidedFormDD(id: String?) {

        // Finds every drag drop entry whose pname is this app id; column 0 is the row id, 1 the
        // page id and 2 the cname.
        val cursor = DatabaseManager.viewDb
                .rawQuery("SELECT id,pageid,cname FROM drag_drop_table WHERE pname=?", arrayOf(id.toString()))

        val pageList: ArrayList<Int> = ArrayList()
        val idList: ArrayList<Int> = ArrayList()

        if (isEmpty(cursor)) {
            cursor.close()
            return
        }

        while (cursor.moveToNext()) {
            val applet = cursor.getString(2)
            // Rows whose cname contains AppSettings.bangMarker are kept; only the other rows are
            // collected for deletion.
            if (!applet.contains(AppSettings.bangMarker))

                idList.add(cursor.getInt(0))

            // Page ids below -1 are drag drop folders. For example, pageid -3 is collected, while
            // 0 and -1 are not, so each folder page can be rebuilt or deleted after the rows go.
            if (cursor.getInt(1) < -1)
                pageList.add(cursor.getInt(1))
        }
        cursor.close()
        // For example, ids 4 and 9 give the clause id IN (4,9).
        val ids = TextUtils.join(",", idList)
        DatabaseManager.viewDb.delete("drag_drop_table", "id IN ($ids)", null)
        // Pages are handled only after the rows are deleted, so each page's remaining entry count
        // is already correct.
        for (index in pageList) removeDragDropPage(index)
    }

    private fun closeDialogs() {
        if (advanced_option != null)
            advanced_option!!.dismiss()
        if (unhideAllDialog != null)
            unhideAllDialog!!.dismiss()
    }

    private fun confirmUnhideAll() {
        closeDialogs()
        // The unhide_all tag comes back in onChoice, which unhides every hidden app when the user
        // confirms.
        unhideAllDialog = ConfirmDialog(this, this, getString(R.string.unhide_all), getString(R.string.are_you_sure), "unhide_all", AppSettings.prefs)
        unhideAllDialog!!.show()
    }

    /**
     * Drops the first cache entry whose packageName equals id; nothing happens when none matches.
     */
    private fun removePageEntry(id: String) {
        // removing drag drop folder entry from static array
        val folderIconCopy = AppSettings.folderIconCache
        var target: AppSettings.IconEntry? = null
        for (iconEntry in folderIconCopy) {
            if (iconEntry.packageName == id) {
                target = iconEntry
                break
            }
        }
        if (target != null) AppSettings.folderIconCache.remove(target)
    }

    private fun dispatchHideMode() {
        // Hide mode commits the pending apps; otherwise the grid is shown.
        if (tohide) commitHide() else startHiddenView()
    }

    private fun findAppInfo(packageName: String?, className: String): FolderItem? {
        // A null packageName throws here through the !!.
        return AppCache.getCached(packageName!!, className)
    }

    private fun setGridClickListener() {
        val listener = ItemClickListener(this)
        gv!!.onItemClickListener = listener
    }

    /**
     * Binds the selection bar and tints its icons by theme; this must run after loadHiddenGrid
     * because it sets the long click listener on gv.
     */
    private fun bindSelectionViews() {
        dragopview = findViewById(R.id.dragop)
        // The folder action is hidden and the hide icon is swapped for a visibility icon, since on
        // this screen that button unhides.
        dragopview!!.findViewById<View>(R.id.folder_img).visibility = View.GONE
        (dragopview!!.findViewById<View>(R.id.hided_img) as ImageView).setImageResource(R.drawable.ic_visibility_black_24dp)
        (dragopview!!.findViewById<View>(R.id.hided_img) as ImageView).setColorFilter(if (darkColorTheme) 0xfff9f9f9.toInt() else 0xff000000.toInt())
        (dragopview!!.findViewById<View>(R.id.uninstall_img) as ImageView).setColorFilter(if (darkColorTheme) 0xfff9f9f9.toInt() else 0xff000000.toInt())
        (dragopview!!.findViewById<View>(R.id.selected_text_back_img) as ImageView).setColorFilter(if (darkColorTheme) 0xfff9f9f9.toInt() else 0xff000000.toInt())
        (dragopview!!.findViewById<View>(R.id.nav_info_img) as ImageView).setColorFilter(if (darkColorTheme) 0xfff9f9f9.toInt() else 0xff000000.toInt())
        (dragopview!!.findViewById<View>(R.id.selected_text) as TextView).setTextColor(if (darkColorTheme) -0x1 else 0xff000000.toInt())
        hidedtxtandother = findViewById(R.id.hidedtxtandother)
        val presseslistener = ItemLongClickListener(this)
        gv!!.onItemLongClickListener = presseslistener
    }

    private fun commitHide() {
        // With no lock the pending apps are hidden at once and the screen closes, and a failure
        // shows a toast but still closes. With a lock, hiding waits for onUnlocked.
        if (pass.isEmpty()) {
            try {
                applyInitialHideIfNeeded()
            } catch (exe: Exception) {
                showToast(getString(R.string.cant_hide_apps))
            }
            onBackPressed()
        } else {
            showLock()
        }
    }

    /**
     * Hides the apps that were handed over to this screen
     */

    private fun applyInitialHideIfNeeded() {
        // Commits AppSettings.appsToHide: each app gets a hide row, moves from allApps to
        // hiddenApps and is removed from folders and drag drop pages. A null or empty list does
        // nothing.
        if (AppSettings.appsToHide != null) {
            if (AppSettings.appsToHide!!.size >= 1) {
                for (apl in AppSettings.appsToHide!!) {
                    changed = true
                    // A folder item goes to hideFolder, which hides the folder's contents instead
                    // of writing a hide row for the folder itself.
                    if (apl.owner == AppSettings.folderPackage) {
                        hideFolder(apl.id)
                        continue
                    }
                    // Delete then insert keeps a single row per name and cla pair, even for an app
                    // that is already hidden.
                    DatabaseManager.hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf(apl.id.toString(), apl.owner.toString()))
                    DatabaseManager.hideDb.execSQL("INSERT INTO hide VALUES(?,?);", arrayOf(apl.id.toString(), apl.owner.toString()))
                    // Added only when no entry has the same id and owner; the list is sorted again
                    // after the loop.
                    if (!containsHiddenApp(apl.id, apl.owner)) {
                        AppSettings.hiddenApps!!.remove(apl)
                        AppSettings.hiddenApps!!.add(apl)
                    }
                    // While the drawer is open, allApps is left untouched.
                    if (!AppSettings.isDrawerOpen)
                        AppSettings.allApps!!.remove(apl)
                    // folders holding this app have to be refreshed after removing it
                    val folderIds = ArrayList<String>()
                    // Column 0 of folderapps is the folder id; these are the folders that held the
                    // app.
                    val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE cname=? AND pname=?", arrayOf(apl.owner.toString(), apl.id.toString()))
                    if (isNotEmpty(cursor)) {
                        while (cursor.moveToNext()) {
                            folderIds.add(cursor.getString(0))
                        }
                    }
                    cursor.close()
                    DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", arrayOf(apl.id.toString(), apl.owner.toString()))
                    // Each affected folder is rebuilt, or deleted if it is now empty, once the
                    // app's rows are gone.
                    for (folderId in folderIds)
                        unhideFolder(folderId)
                    removeHidedFormDD(apl.id)
                }
                // dockApps is reset to null after every commit, and onDestroy and onRefresh do the
                // same.
                AppSettings.dockApps = null
                AppSettings.hiddenApps!!.sortWith(HiddenLabelComparator)
            }
        }
    }

    private fun setupActionBar() {
        val appBar = supportActionBar
        if (appBar != null) appBar.hide()
    }

    private fun loadHiddenGrid() {
        gv = findViewById(R.id.hiapps_list)
        // Column count comes from the COLUMNNO pref, default 4.
        gv!!.numColumns = AppSettings.prefs.getInt("COLUMNNO", 4)
        // An empty list gets no adapter, so the grid shows nothing.
        if ((AppSettings.hiddenApps!!.size) < 1) {
            gv!!.adapter = null
        } else {
            // The adapter is built directly on AppSettings.hiddenApps, so list changes appear
            // after the next loadHiddenGrid call.
            gv!!.adapter = object : ArrayAdapter<FolderItem>(this, R.layout.list_item, AppSettings.hiddenApps!!) {
                private var applayout: LinearLayout? = null
                private var appimg: ImageView? = null
                private var apptxt: TextView? = null
                // Giving each position its own view type means the grid only hands back a cell
                // built for that same index. getView relies on this, because it fills a cell only
                // when convertView is null.
                override fun getViewTypeCount(): Int {
                    return this.count
                }

                override fun getItemViewType(index: Int): Int {
                    return index
                }

                override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
                    var cell: View? = convertView
                    if (cell == null) {
                        cell = layoutInflater.inflate(R.layout.list_item, null, false)
                        applayout = cell.findViewById<View>(R.id.item_app_holder) as LinearLayout
                        appimg = cell.findViewById<View>(R.id.item_app_icon) as ImageView
                        apptxt = cell.findViewById<View>(R.id.item_app_label) as TextView
                        // Plays the touch animation on press and returns false, so the grid still
                        // receives the click.
                        applayout!!.setOnTouchListener { view, motionEvent ->
                            if (motionEvent.action == MotionEvent.ACTION_DOWN)
                                view.startAnimation(touchEffect)
                            false
                        }
                        // Only the first cell ever inflated computes the shared sizes.
                        if (first)
                            setParamExact(appimg!!)
                        appimg!!.layoutParams = params
                        apptxt!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                        applayout!!.layoutParams = framlayoutparams
                        // A failure reading the icon or the label falls back to a default icon or
                        // the app string.
                        try {
                            appimg!!.setImageDrawable(AppSettings.hiddenApps!![index].icon)
                        } catch (e: Exception) {
                            appimg!!.setImageResource(R.drawable.android_icon)
                        }

                        try {
                            apptxt!!.text = AppSettings.hiddenApps!![index].label
                        } catch (error: Exception) {
                            apptxt!!.setText(R.string.app)
                        }

                    }
                    return cell
                }
            }
        }
    }

    /**
     * unhide folders based on folder id
     * @param fid folder id
     */

    private fun unhideFolder(fid: String) {
        // Rebuilds folder fid after apps were taken out of it. With no rows left, the folder is
        // removed from home, the folder tables, swipe and badge data and the icon lists; otherwise
        // its icon and badge are rebuilt. Either way, every folder that lists fid as an app is
        // processed the same way, so changes propagate up through nested folders.
        val check = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=${fid.toLong()}", null)
        if ((check.count) < 1) {
            //this is for the folder which has empty i.e removing from home and drawer
            HomeActivity.removeFromHome(this, fid)

            // Rows whose pname is fid belong to parent folders that list this folder as an app.
            // They are collected before the delete below removes them.
            val cursorf = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(fid))
            val rechecklist = ArrayList<String>()
            if (isNotEmpty(cursorf)) {
                while (cursorf.moveToNext()) {
                    rechecklist.add(cursorf.getString(0))  // Important list to recheck because this folder is present as app so original folder id can also be found
                }
            }
            cursorf.close()

            DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf(fid)) // deleting apps
            // The folder's own rows go after its appearances in parents, then badge, swipe data
            // and the folder entry itself.
            DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE id=${fid.toLong()}") // deleting header id
            BadgeStore.resetBadge(fid)  // deleting cache of unread count
            deleteSwipeEntries(fid)
            DatabaseManager.folderDb.execSQL("DELETE FROM folder WHERE id=${fid.toLong()}") // deleting folder entry

            // removing from array and visible
            val folderapp = findAppInfo(fid, AppSettings.folderPackage)
            val ai = AppSettings.allApps!!
            if (folderapp != null) ai.remove(folderapp)
            var located = -1
            for (counter in AppSettings.folderIcons!!.indices) {
                if (AppSettings.folderIcons!![counter].packageName == fid) {
                    located = counter
                    break
                }
            }
            if (located > -1) {
                AppSettings.folderIcons!!.removeAt(located)
            }

            // Parents are rechecked last, after this folder is gone from them.
            for (check2 in rechecklist)
                unhideFolder(check2) // loop to recheck folder and later also remove from hidden and make it visible
        } else {
            var located = -1
            for (check2 in AppSettings.folderIcons!!.indices) {
                if (AppSettings.folderIcons!![check2].packageName == fid) {
                    located = check2
                    break
                }
            }
            if (located > -1) {
                AppSettings.folderIcons!!.removeAt(located)
            }

            // A non empty folder must be in AppCache and must get an icon, or the !! throws.
            val folderapp = findAppInfo(fid, AppSettings.folderPackage)!!  // find folder app item in static array
            val icon = FolderIconBuilder().getFolderIcon(fid, this)!!   // building the folder icon
            folderapp.icon = icon.icon       // changing the icon for folder in static array
            // Badge and overlay are set to the same new drawable as the icon.
            folderapp.badge = folderapp.icon
            folderapp.overlay = folderapp.icon
            // Recomputes the folder's unread badge from its remaining apps.
            getFolderUnreadCount(fid) // for badge unread count refresh
            val cursorf = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(fid))
            val recheckList = ArrayList<String>()
            if (isNotEmpty(cursorf)) {
                while (cursorf.moveToNext()) {
                    recheckList.add(cursorf.getString(0))
                }
            }
            cursorf.close()
            for (check2 in recheckList)
                unhideFolder(check2) // for later unhiding all folder inside folder
        }
        check.close()
    }

    /**
     * Works like unhideFolder for drag drop pages, with id being a page id. When no entries
     * remain, the page is deleted together with its folder name row, badge and cache entry;
     * otherwise its cache entry is dropped and its badge recomputed. Parent pages that hold this
     * page as an entry are then handled recursively.
     */
    private fun removeDragDropPage(id: Int) {
        val updatePageid = id.toString()
        val checkFolder = DatabaseManager.viewDb.rawQuery("SELECT * FROM drag_drop_folder_table WHERE id=$updatePageid", null)
        if ((checkFolder.count) < 1)
            checkFolder.close()
        checkFolder.close()
        val check = DatabaseManager.viewDb.rawQuery("SELECT id FROM drag_drop_table WHERE pageid=$updatePageid", null)
        if ((check.count) < 1) {
            // Parent entries name this page in pname; only those whose pageid is below -1 are
            // pages themselves and get recursed into.
            val cursor = DatabaseManager.viewDb.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='$updatePageid'", null)
            val idList = ArrayList<Int>()
            if (isNotEmpty(cursor)) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(0) < -1) // filtering only folders
                        idList.add(cursor.getInt(0))
                }
            }
            cursor.close()
            BadgeStore.resetBadge(updatePageid)
            DragDropStore.deleteItemsByPackage(updatePageid)
            // Removing from folder name table
            DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_folder_table WHERE id=$updatePageid")
            // removing from static cache
            removePageEntry(updatePageid)
            for (check2 in idList)
                removeDragDropPage(check2) // for later unhiding all folder inside folder
            check.close()
        } else {
            removePageEntry(updatePageid)
            getPageUnreadCount(updatePageid) // for badge unread count refresh
            val cursor = DatabaseManager.viewDb.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='$updatePageid'", null)
            val idList = ArrayList<Int>()
            if (isNotEmpty(cursor)) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(0) < -1)
                        idList.add(cursor.getInt(0))
                }
            }
            cursor.close()
            for (check2 in idList)
                removeDragDropPage(check2) // for later unhiding all folder inside folder
        }
        check.close()
    }

    /**
     * Hides folder appId: member apps go into the hide table and nested folders are hidden
     * recursively. The folder's own rows, swipe entries, icon and home placement are then removed,
     * and folders that contained it are rebuilt through unhideFolder.
     */
    private fun hideFolder(appId: String?) {
        // Rows where this folder appears as an app give the ids of the folders that contain it.
        val recheckapps = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE cname=? AND pname=?", arrayOf(AppSettings.folderPackage, appId.toString()))
        val recheckList = ArrayList<String>()
        if (isNotEmpty(recheckapps)) {
            while (recheckapps.moveToNext()) recheckList.add(recheckapps.getString(0))
        }
        recheckapps.close()

        // The folder is taken out of its parents before those parents are rebuilt.
        DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf(appId.toString()))

        for (checkFolder in recheckList)
            unhideFolder(checkFolder) // for later unhiding all folder inside folder

        // Plain member apps are moved into the hide table before the nested folders are handled.
        restoreFolderApps(appId)

        // Remaining rows with the folder cname and another pname are nested folders; each row is
        // deleted and its pname is hidden in turn.
        val restore = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=${appId!!.toLong()} AND cname=? AND pname!=?", arrayOf(AppSettings.folderPackage, appId))
        val appDataList = ArrayList<String>()
        if (isNotEmpty(restore)) {
            while (restore.moveToNext()) {
                DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE id=${appId.toLong()} AND pname=?", arrayOf(restore.getString(1)))
                appDataList.add(restore.getString(1))
            }
        }
        restore.close()

        val theSize = appDataList.size

        for (processCount in 0 until theSize)
            hideFolder(appDataList[processCount])

        DatabaseManager.folderDb.execSQL("DELETE FROM folder WHERE id=${appId.toLong()}") // deleting folder entry

        deleteSwipeEntries(appId)

        // Checking delete and removing apps
        DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE id=${appId.toLong()}")

        // removing from array and visible
        val folderapp = findAppInfo(appId, AppSettings.folderPackage)
        val ai = AppSettings.allApps!!
        if (folderapp != null) ai.remove(folderapp)

        var located = -1
        for (counter in AppSettings.folderIcons!!.indices) {
            if (AppSettings.folderIcons!![counter].packageName == appId) {
                located = counter
                break
            }
        }
        if (located > -1) {
            AppSettings.folderIcons!!.removeAt(located)
        }

        HomeActivity.removeFromHome(this, appId)
        // sortOrder is lowered by one for each folder hidden.
        AppSettings.sortOrder = AppSettings.sortOrder - 1
    }

    /**
     * Matches by id and owner rather than by object identity, so a separate FolderItem for an
     * already hidden app is still found.
     */
    private fun containsHiddenApp(pname: String?, className: String?): Boolean {
        for (app in AppSettings.hiddenApps!!) {
            if (app.id == pname && app.owner == className)
                return true
        }
        return false
    }

    /**
     * Looks the lock up by lockViewId and casts it by the pattern flag, so the flag must match the
     * layout that showLock added.
     */
    private fun stopLockFingerprint() {
        if (pattern)
            passwordView!!.findViewById<PatternLockLayout>(lockViewId)
                    .stopFingerprint()
        else
            passwordView!!.findViewById<PinLockLayout>(lockViewId)
                    .stopFingerprint()
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the grid first, then covers it with the lock when a password exists.
     */
    private fun startHiddenView() {
        initHiddenScreen()
        if (!pass.isEmpty()) showLock()
    }

    private fun openPasswordSetup() {
        val intent = Intent(this, PasswordActivity::class.java)
        val extras = Bundle()
        // Called after the security answer is accepted in showForgotDialog.
        extras.putString("forgotted", "opened")
        intent.putExtras(extras)
        startActivity(intent)
    }

    private fun showPinView() {
        // An overlay that is already attached is removed first, so two locks never stack.
        if (passwordView != null)
            if (passwordView!!.parent != null)
                removePasswordView()

        passwordView = layoutInflater.inflate(R.layout.password_view, null, false)

        val pinView = PinLockLayout(this)
        pinView.id = lockViewId
        pinView.configure(
                object : LockCallback {
                    // In hide mode, unlocking hides the pending apps and closes the screen;
                    // otherwise it only removes the overlay to reveal the grid.
                    override fun onUnlocked() {
                        if (tohide) {
                            applyInitialHideIfNeeded()
                            onBackPressed()
                        } else removePasswordView()
                    }

                    override fun onForgotPin() {
                        showForgotDialog()
                    }
                },
                pass,
                AppSettings.prefs.getInt("THEME", 0),
                AppSettings.prefs.getBoolean("VIBRATEPATTERN", false),
                false,
                AppSettings.prefs.getBoolean("FINGER_LOCK", true),
                AppSettings.prefs.getInt("DEF_LOCKERBKCLR", 0xffff8000.toInt())
        )
        pinView.initView(this)
        val layout = passwordView!!.findViewById<View>(R.id.password_view) as LinearLayout
        layout.addView(pinView, LinearLayout.LayoutParams(-1, -1))
        pinView.disableParentClicks()
        // -1 is MATCH_PARENT in both directions, so the overlay covers the whole screen.
        hidedhost!!.addView(passwordView, RelativeLayout.LayoutParams(-1, -1))
    }

    /**
     * Detaches the overlay and stops fingerprint listening; errors are logged, not thrown.
     */
    private fun removePasswordView() {
        try {
            if (passwordView != null) {
                hidedhost!!.removeView(passwordView)
                stopLockFingerprint()
                passwordView = null
            }
        } catch (exe: Exception) {
            ErrorLogger.logException(exe)
        }

    }

    private fun restoreFolderApps(fid: String?) {
        // Rows under folder fid whose cname is not the folder package are plain apps; column 1 is
        // the pname and column 2 the cname.
        val recheck = DatabaseManager.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=${fid!!.toLong()} AND cname!=?", arrayOf(AppSettings.folderPackage))
        if (isEmpty(recheck)) {
            recheck.close()
            return
        }

        while (recheck.moveToNext()) {
            // Each app gets a single hide row and is then removed from every folder that lists it.
            DatabaseManager.hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf(recheck.getString(1), recheck.getString(2)))
            DatabaseManager.hideDb.execSQL("INSERT INTO hide VALUES(?,?);", arrayOf(recheck.getString(1), recheck.getString(2)))
            //removing from folder
            DatabaseManager.folderDb.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", arrayOf(recheck.getString(1), recheck.getString(2)))
            // Apps missing from AppCache keep their hide row but are not moved between the lists.
            val app_info = findAppInfo(recheck.getString(1), recheck.getString(2))
            if (app_info != null) {
                if (!containsHiddenApp(app_info.id, app_info.owner)) {
                    AppSettings.hiddenApps!!.remove(app_info)
                    AppSettings.hiddenApps!!.add(app_info)
                }
                if (!AppSettings.isDrawerOpen)
                    AppSettings.allApps!!.remove(app_info)
                removeHidedFormDD(app_info.id)
            }
        }
        recheck.close()
    }

    // sets up the hidden apps screen
    private fun initHiddenScreen() {
        // Registers this instance as sharedCallback, which the companion's refresh and cancel
        // reach; onDestroy clears it.
        sharedCallback = object : HideCallback {
            override fun onRefresh() {

                // Outside hide mode, a refresh drops dialogs and selection and reloads the sorted
                // grid.
                if (!tohide) {
                    closeDialogs()
                    try {
                        clearSelection()
                    } catch (exe: Exception) { }
                    // sort it again every time there can be some changes here
                    AppSettings.hiddenApps!!.sortWith(HiddenLabelComparator)
                    loadHiddenGrid() // refreshing the list
                } else {
                    AppSettings.dockApps = null
                    finish()
                }
            }

            override fun onDismiss() {
                if (tohide)
                    finish()
            }

        }

        touchEffect = AnimationUtils.loadAnimation(this, R.anim.touch_anim)
        val hidedapp = findViewById<View>(R.id.hidedapp) as TextView
        hidedapp.setTextColor(if (darkColorTheme) -0x1 else 0xff000000.toInt())
        val option = findViewById<View>(R.id.option) as ImageView
        option.setColorFilter(if (darkColorTheme) -0x1 else 0xff000000.toInt(), PorterDuff.Mode.SRC_ATOP)
        // The HIDEDHIDEMENU pref hides the options button.
        if (AppSettings.prefs.getBoolean("HIDEDHIDEMENU", false)) option.visibility = View.GONE
        val dragopview = findViewById<View>(R.id.dragop)
        dragopview.setBackgroundColor(0)
        setupOptionsMenu()
        // first must be true before loadHiddenGrid so that the first cell sets the shared sizes.
        first = true
        loadHiddenGrid() // loading the list
        setGridClickListener()
        // Must follow loadHiddenGrid, since it uses gv.
        bindSelectionViews()
    }

    private fun showLock() {
        if (pattern) showPatternView() else showPinView()
    }

    /**
     * Same as showPinView, but with a pattern lock whose drawn trail follows the HIDEPATTERN pref.
     */
    private fun showPatternView() {
        if (passwordView != null)
            if (passwordView!!.parent != null)
                removePasswordView()

        passwordView = layoutInflater.inflate(R.layout.password_view, null, false)

        val patternView = PatternLockLayout(this)
        patternView.id = lockViewId
        patternView.configure(
                object : LockCallback {
                    override fun onUnlocked() {
                        if (tohide) {
                            applyInitialHideIfNeeded()
                            onBackPressed()
                        } else removePasswordView()
                    }

                    override fun onForgotPin() {
                        showForgotDialog()
                    }
                },
                pass,
                AppSettings.prefs.getInt("THEME", 0),
                AppSettings.prefs.getBoolean("VIBRATEPATTERN", false),
                AppSettings.prefs.getBoolean("HIDEPATTERN", false),
                AppSettings.prefs.getBoolean("FINGER_LOCK", true),
                AppSettings.prefs.getInt("DEF_LOCKERBKCLR", 0xffff8000.toInt())
        )
        patternView.setupPattern(this)
        val layout = passwordView!!.findViewById<View>(R.id.password_view) as LinearLayout
        layout.addView(patternView, LinearLayout.LayoutParams(-1, -1))
        patternView.setParentClickListener()
        hidedhost!!.addView(passwordView, RelativeLayout.LayoutParams(-1, -1))
    }

    private fun setupOptionsMenu() {
        val view1 = findViewById<View>(R.id.option) as ImageView

        // THEME 0 gets the W style for the popup; any other value gets the B style.
        val wrapper = ContextThemeWrapper(this, if (AppSettings.prefs.getInt("THEME", 0) == 0) R.style.AppThemeforPrefW else R.style.AppThemeforPrefB)
        val menu = PopupMenu(wrapper, view1)
        menu.inflate(R.menu.hided_menu)
        view1.setOnClickListener(HiddenMenuClickListener(menu))

        menu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {

                when (item.itemId) {
                    R.id.menu_advanced -> showAdvancedMenu()

                    R.id.menu_password -> startActivity(Intent(applicationContext, PasswordActivity::class.java))

                    R.id.menu_unhide_all -> confirmUnhideAll()
                    else -> return false
                }
                return true
            }
        })
    }

    /**
     * Takes the first cell's icon LayoutParams object and makes it square, and every later cell
     * reuses that same object. For example, IMGHEIGHT 50 and TXTHEIGHT 20 give a 50 by 50 icon in
     * a cell 70 tall.
     */
    private fun setParamExact(app_img: ImageView) {
        first = false
        params = app_img.layoutParams
        // The height of 50 is replaced right below.
        framlayoutparams = FrameLayout.LayoutParams(-1, 50)
        textSize = AppSettings.prefs.getInt("TXTSIZE", 10)
        params!!.height = AppSettings.prefs.getInt("IMGHEIGHT", 50)
        framlayoutparams!!.height = AppSettings.prefs.getInt("TXTHEIGHT", 20)
        framlayoutparams!!.height = framlayoutparams!!.height + params!!.height
        params!!.width = params!!.height
    }

    // Interface ConfirmListener callback method

    override fun onChoice(confirm: ConfirmDialog, choice: Boolean, whichone: String) {
        // Runs only on a yes with at least one hidden app; every hidden app is selected and passed
        // to hideclick, which unhides them all.
        if (choice && AppSettings.hiddenApps != null)
            if ((AppSettings.hiddenApps!!.size) >= 1) {
                selectedapps = ArrayList()
                selectedapps!!.addAll(AppSettings.hiddenApps!!)
                hideclick(null)
            }
    }

    /**
     * On the right answer the dialog closes and the screen finishes, because onBackPressed
     * finishes while the lock overlay is present. Password setup then opens.
     */
    fun showForgotDialog() {
        forgotDialog = ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onAnswerCorrect() {
                forgotDialog!!.dismiss()
                onBackPressed()
                openPasswordSetup()
            }

            override fun onCancelled() {

            }


        })
    }


    /**
     * Only the first long press starts selection: it creates fresh lists, marks v and shows the
     * action bar with a count. While already selecting, it returns false.
     */
    override fun onAppLongClick(apl: FolderItem, v: View, whichone: String): Boolean {
        return if (!selecting) {
            selectedapps = ArrayList()
            slh = ArrayList()
            selecting = true
            val shi = slh!!
            val holder = SelectedHolder()
            holder.view = v
            shi.add(holder)
            v.setBackgroundResource(R.drawable.selecteditem)
            selectedapps!!.add(apl)
            (findViewById<View>(R.id.selected_text) as TextView).text = selectedapps!!.size.toString()
            // The info button is enabled only when exactly one app is selected, because info acts
            // on the first one.
            if (selectedapps!!.size == 1) {
                findViewById<View>(R.id.nav_info_img).alpha = 1f
                findViewById<View>(R.id.nav_info_img).isClickable = true
            } else {
                findViewById<View>(R.id.nav_info_img).alpha = .4f
                findViewById<View>(R.id.nav_info_img).isClickable = false
            }
            dragopview!!.visibility = View.VISIBLE
            hidedtxtandother!!.visibility = View.INVISIBLE
            true
        } else {
            false
        }
    }

    fun back(vie: View) {
        onBackPressed()
    }

    /**
     * Unhides the selection: each app loses its hide row and leaves hiddenApps. When the drawer is
     * closed, the app is removed and re-added to allApps, so it appears there once. The selection
     * then clears and the grid reloads sorted.
     */
    fun hideclick(v: View?) {

        /*If requested operation fails like for implicit intent this message will be shown*/
        try {
            for (apl in selectedapps!!) {
                changed = true
                DatabaseManager.hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf(apl.id.toString(), apl.owner.toString()))
                AppSettings.hiddenApps!!.remove(apl)
                if (!AppSettings.isDrawerOpen) {
                    AppSettings.allApps!!.remove(apl)
                    AppSettings.allApps!!.add(apl)
                }
            }
            try {
                clearSelection()
            } catch (exe: Exception) { } // Removing selection if some app item is being selected but error occur

            AppSettings.hiddenApps!!.sortWith(HiddenLabelComparator)

            loadHiddenGrid()

        } catch (exe: Exception) { showOperationError() }
    }

    /**
     * Opens the system app details page for the first selected app; on failure the error toast
     * also clears the selection.
     */
    fun info(v: View) {
        try {
            val app_name = selectedapps!![0].id!!
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$app_name")))
        } catch (exe: Exception) { showOperationError(); return}
        try { clearSelection() } catch (exe: Exception) { } // Removing selection if some app item is being selected but error occur
    }

    fun nothing(v: View) {

    }

    /**
     * In selection mode a tap toggles the cell, where a cell that has a background counts as
     * selected. Outside selection mode, the tap launches the app.
     */
    override fun onAppClick(apl: FolderItem, p2: View, from: String) {
        try {

            if (selecting) {
                val holder = SelectedHolder()
                holder.view = p2

                if (p2.background != null) {
                    selectedapps!!.remove(apl)
                    // Holders are matched by view identity, so the cell's stored holder is the one
                    // removed.
                    slh!!.removeAll { it.view === p2 }
                    p2.background = null

                    // Unselecting the last app ends selection mode.
                    if (selectedapps!!.size == 0) {
                        try {
                            clearSelection()
                        } catch (exe: Exception) {
                        }

                    }
                    if (selectedapps!!.size == 1) {
                        findViewById<View>(R.id.nav_info_img).alpha = 1f
                        findViewById<View>(R.id.nav_info_img).isClickable = true
                    } else {
                        findViewById<View>(R.id.nav_info_img).alpha = .4f
                        findViewById<View>(R.id.nav_info_img).isClickable = false
                    }
                    (findViewById<View>(R.id.selected_text) as TextView).text = selectedapps!!.size.toString()
                    return

                } else {
                    p2.setBackgroundResource(R.drawable.selecteditem)
                    selectedapps!!.add(apl)
                    slh!!.add(holder)
                    if (selectedapps!!.size == 1) {
                        findViewById<View>(R.id.nav_info_img).alpha = 1f
                        findViewById<View>(R.id.nav_info_img).isClickable = true
                    } else {
                        findViewById<View>(R.id.nav_info_img).alpha = .4f
                        findViewById<View>(R.id.nav_info_img).isClickable = false
                    }
                    (findViewById<View>(R.id.selected_text) as TextView).text = selectedapps!!.size.toString()
                    return
                }
            }
            try {
                p2.clearAnimation()
                // Takes the package's launch intent and sets its class to owner so that exact
                // activity starts. A package without a launch intent throws and shows a toast.
                val app_name = packageManager.getLaunchIntentForPackage(apl.id!!)!!
                app_name.setClassName(apl.id!!, apl.owner!!)
                startActivity(app_name)
            } catch (musnf: Exception) {
                showToast(getString(R.string.sorry_cant_launch_app))
            }

        } catch (exe: Exception) {
            showToast(getString(R.string.sorry))
        }

    }

    /**
     * Starts one system uninstall request per selected app, then drops the selection.
     */
    fun uninstall(v: View) {
        /*If requested operation fails like for implicit intent this message will be shown*/
        try {
            for (i in selectedapps!!.indices) {
                val app_name = selectedapps!![i].id!!
                startActivity(Intent(Intent.ACTION_DELETE,
                        Uri.parse("package:$app_name")))
            }
        } catch (exe: Exception) { showOperationError(); return}
        try { clearSelection() } catch (exe: Exception) { } // Removing selection if some app item is being selected but error occur
    }

    /**
     * Order matters: a present lock closes the screen, then an active selection is cleared instead
     * of leaving, and only otherwise does the screen finish.
     */
    override fun onBackPressed() {
        if (passwordView != null) {
            finish(); return
        }
        if (dragopview != null)
            if (dragopview!!.visibility == View.VISIBLE) {
                try {
                    clearSelection()
                } catch (exe: Exception) {
                }
                return // this is for onBackPressed for default or custom layout of apps lists
            }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate for it to take effect.
        val theme = AppSettings.prefs.getInt("THEME", 0)
        darkColorTheme = theme != 0
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(savedInstanceState)
        setupActionBar()

        tohide = intent.getBooleanExtra("TOHIDE", false)

        setContentView(R.layout.hide)
        hidedhost = findViewById(R.id.hided_host)
        // Makes the onStart that follows skip its own lock check.
        shown = true
        // Column 0 is the pattern flag and column 1 the stored secret.
        val check = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordhide", null)
        if (isEmpty(check)) {
            pass = ""
            dispatchHideMode()
        } else
            while (check.moveToNext()) {
                pattern = check.getInt(0) != 0
                pass = check.getString(1)
                dispatchHideMode()
            }
        check.close()
    }

    override fun onDestroy() {
        if (changed) {
            AppSettings.homeScreen!!.onDestroy()
        }
        // Clearing sharedCallback stops refresh and cancel from reaching a destroyed activity.
        sharedCallback = null
        AppSettings.dockApps = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // the password is read again only when coming back, onCreate already did it once
        if (!shown) {
            val check = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordhide", null)
            if (isEmpty(check)) {
                pass = ""
            } else {
                while (check.moveToNext()) {
                    pattern = check.getInt(0) != 0
                    pass = check.getString(1)
                }
            }
            check.close()

            // Coming back with a lock set always shows the lock again; with no lock, any overlay
            // is removed.
            if (pass.length > 0) {

                showLock()

            } else {
                removePasswordView()
            }
        }
        shown = false
    }

    override fun onStop() {
        // Stops fingerprint listening and drops any selection while the screen is hidden; errors
        // from views that were never bound are ignored.
        try {
            if (passwordView != null)
                stopLockFingerprint()
            clearSelection()
        } catch (exe: Exception) { }
        super.onStop()
    }

    private class HiddenMenuClickListener (private val menu: PopupMenu) : View.OnClickListener {

        override fun onClick(view: View) {
           menu.show()
        }

    }

    companion object {

        /**
         * Held statically so that the companion's refresh and cancel reach the live instance.
         */
        private var sharedCallback: HideCallback? = null

        /**
         * Highlight holders for the current selection, held statically; clearSelection empties it.
         */
        private var slh: ArrayList<SelectedHolder>? = null

        /**
         * To refresh unread badge number on drag drop page
         */

        fun getPageUnreadCount(index: String) {
            // Same sum as getFolderUnreadCount, but over the entries on drag drop page index.
            var num = 0
            try {
                val cursor = DatabaseManager.viewDb.rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=$index", null)
                while (cursor.moveToNext()) {
                    val packageName = cursor.getString(0)
                    if (isUnreadCountEnabled(packageName))
                        num += BadgeStore.getBadgeCount(packageName)
                }
                cursor.close()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
            BadgeStore.setBadgeCount(index, num)
        }

        /**
         * Removes the swipe rows whose pname is key and resets the prefs named by column 0 of each
         * row; nothing happens when none match.
         */
        fun deleteSwipeEntries(key: String?) {
            val cursor = DatabaseManager.swipeDb.rawQuery("SELECT * FROM swipe WHERE pname=?", arrayOf(key.toString()))
            // Finding and deleting swipe
            if (isEmpty(cursor)) {
                cursor.close()
                return
            }
            DatabaseManager.swipeDb.execSQL("DELETE FROM swipe WHERE pname=?", arrayOf(key.toString()))
            while (cursor.moveToNext()) {
                val appName = cursor.getString(0)
                resetSwipePrefs(appName)
            }
            cursor.close()
        }

        private fun resetSwipePrefs(appName: String) {
            // Sets both the appName key and appName plus cna to None.
            AppSettings.prefs
                    .edit()
                    .putString(appName, "None")
                    .putString(appName + "cna", "None")
                    .apply()
        }

        /**
         * @param id item id
         * @return boolean to return value of item unread count enable or disable
         */

        private fun isUnreadCountEnabled(id: String): Boolean {
            // Unread counts are on unless the per item pref was switched off.
            return AppSettings.prefs.getBoolean("UNREADCOUNT_$id", true)
        }

        /**
         * Closes an open hidden apps screen when it was opened only to hide apps
         */
        fun cancel() {

            // Errors thrown by the callback are logged, not passed on.
            try {
                if (sharedCallback != null)
                    sharedCallback!!.onDismiss()
            } catch (exe: Exception) {
                ErrorLogger.logException(exe)
            }

        }

        /**
         * Refreshes an open hidden apps screen
         */
        fun refresh() {

            // Errors thrown by the callback are logged, not passed on.
            try {
                if (sharedCallback != null)
                    sharedCallback!!.onRefresh()
            } catch (exe: Exception) {
                ErrorLogger.logException(exe)
            }

        }

    }
}
