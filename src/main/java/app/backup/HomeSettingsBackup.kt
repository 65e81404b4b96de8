/*
 * Saves and restores a launcher home-screen setup as one text string, holding layout preferences
 * plus the folder ids, page ids and drag-drop item rows of the view database. createBackup calls
 * loadSettings, which reads preferences and tables into the fields and lists, and then writes them
 * out as key=value pairs. restoreBackup parses that text into the same fields and lists, then
 * applyLayout refits the sizes to the current screen, and saveSettings writes everything back to
 * preferences and the database. DragDropItem holds one item row; it is built from a Cursor or from
 * serialized text and turned back into text or into an ItemInfo.
 */
package app.backup

import android.database.Cursor
import android.graphics.Color
import android.util.Base64
import g.app.gl.home.AppSettings
import g.app.gl.home.ErrorLogger
import g.app.gl.home.GridSizer
import g.app.gl.home.HomeActivity
import g.app.gl.home.UnreadBadgeStyle
import app.gl.database.DatabaseManager
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo

/**
 * screenInfo is read only by applyLayout, which uses its isSameScreenSize, screenWidth and
 * screenHeight.
 */
class HomeSettingsBackup(private val screenInfo:ScreenInfo) {



    /**
     * The homeMenu keys carry the CUSTOMHDRAWER, CUSTOMBKCLR, CUSTOMTXTCLR and ICONCOLR
     * preferences in the backup text.
     */
    private val homeMenuCThemeKey="homeMenuCTheme"
    private val homeMenuBkClrKey="homeMenuBkClr"
    private val homeMenuTxtClrKey="homeMenuTxtClr"
    private val homeMenuIcClrKey="homeMenuIcClr"
    private var customDrawer=false
    private var iconColor=0
    private var customTxtClr=0
    private var customBkClr=0


    /**
     * Each key is matched on restore by startsWith, so a key that begins with another key must be
     * tested before it: imgHeightCurrent before imgHeight, and textSizeCurrent before textSize.
     */
    private val columnNoKey="clmnNo"
    private val rowNoKey="rowNo"
    private val imgHeightKey="imgHeight"
    private val imgHeightCurrentKey="imgHeightCurrent"
    private val imgVisibilityKey="imgVisibility"
    private val txtHeightKey="txtHeight"
    private val txtVisibilityKey="txtVisibility"
    private val textSizeKey="textSize"
    private val textSizeCurrentKey="textSizeCurrent"
    private val textClrKey="textClr"
    private val cellWidthKey="cellWidth"

    /**
     * These keys carry system-bar, dock-visibility, lock and main-page preferences, which
     * applyLayout does not resize.
     */
    private val scrollWallpaperKey="scrollWallpaper"
    private val showPageIndicatorKey="showPageIndicator"
    private val statusBarVisibleKey="statusBarVisible"
    private val dockVisibleKey="dockVisible"
    private val darkDecorsKey="darkDecors"
    private val transparentNavKey="transparentNav"
    private val lockHomeKey="lockHome"
    private val statusColourKey="statusColour"
    private val navColourKey="navColour"
    private val currentPageKey="currentPage"

    //dock-------------------------
    private val dockClmnNoKey="dockClmnNo"
    /**
     * dockClmnNoKey carries dockItemsNo. dockImgHeightCurrentKey and dockTxtSizeCurrentKey begin
     * with their base keys, so they need the same test order as the home keys.
     */
    private val dockRowNoKey="dockRowNo"
    private val dockImgHeightKey="dockImgHeight"
    private val dockImgVisibilityKey="dockImgVisibility"
    private val dockImgHeightCurrentKey="dockImgHeightCurrent"
    private val dockTxtHeightKey="dockTxtHeight"
    private val dockTxtVisibilityKey="dockTxtVisibility"
    private val dockTxtSizeKey="dockTxtSize"
    private val dockTxtSizeCurrentKey="dockTxtSizeCurrent"
    private val dockTxtClrKey="dockTxtClr"
    private val dockCellWidthKey="dockCellWidth"


    /**
     * Filled from page_table by loadSettings or from the pages entry by restoreBackup. Both only
     * append, and nothing in this class empties the list.
     */
    private val pageIds= mutableListOf<Int>()
    /**
     * This is read when the object is built, and the !! throws there if the repository context has
     * no package manager.
     */
    private val packageManager=AppSettings.launcherRepo.getContext().packageManager!!
    private val foldersKey="folders"
    /**
     * Only negative ids are kept when restoring, and each id is written back as a row of
     * drag_drop_folder_table.
     */
    private val folderIds= mutableListOf<Int>()
    /**
     * Holds only items that passed isValid, whether they came from the database or from the backup
     * text.
     */
    private val dragItems= mutableListOf<DragDropItem>()
    /**
     * saveSettings fills this with items whose class name begins with bangMarker instead of
     * inserting them into DragDropStore. It is left here for the caller to read.
     */
    val widgetItems= mutableListOf<ItemInfo>()
    private val pagesKey="pages"
    private val itemsKey="items"
    /**
     * restoreBackup drops this many leading characters without checking them, so text shorter than
     * the prefix throws.
     */
    val prefix="[HOME]->"
    val itemSeparator=","
    val pairSeparator="="
    /**
     * Ends every list entry, the last one included. Splitting on it therefore leaves an empty
     * final piece, which restore skips.
     */
    private val itemTerminator="[]"

    //home

    private var homeColumnNo=0
    private var homeRowNo=0
    private var homeImgHeight=0
    private var homeImgHeightCurrent=0
    private var homeTxtHeight=0
    private var homeTxtSize=0
    private var homeTxtSizeCurrent=0
    private var homeTxtClr=0
    private var homeTxtWidth=0
    private var homeImgVisible=true
    private var homeTxtVisible=true
    private var homeScrollWallpaper=true
    private var homePageIndicator=true
    private var statusBarClr=0
    private var navBarClr=0
    private var blackSystemDecor=false
    private var isInvisNav=true
    private var showStatus=true
    private var homeLocked=false
    /**
     * applyLayout treats this as an index into pageIds, not as a page id.
     */
    private var mainHomePage=0
    //dock

    private var dockItemsNo=0
    /**
     * Mirrors the DOCK preference, which the backup stores under dockVisibleKey.
     */
    private var dock=true
    private var dockRowNo=0
    private var dockImgHeight=0
    private var dockImgHeightCurrent=0
    private var dockTxtHeight=0
    private var dockTxtSize=0
    private var dockTxtSizeCurrent=0
    private var dockTxtClr=0
    private var dockTxtWidth=0
    private var dockImgVisible=true
    private var dockTxtVisible=true





    /**
     * Missing preferences fall back to the defaults shown. Each Current value defaults to the base
     * value read just before it; for example, with no DOCKIMGHEIGHTCURRENT stored,
     * dockImgHeightCurrent becomes dockImgHeight, which is 50 when that key is also missing.
     * dockRowNo is set to 1 here and is never stored, so every backup carries dockRowNo=1. The
     * three table loads at the end append to the lists.
     */
    fun loadSettings() {
        dockRowNo=1
        dockItemsNo=AppSettings.prefs.getInt("DOCKITEMSNO",5)
        dockImgHeight=AppSettings.prefs.getInt("DOCKIMGHEIGHT",50)
        dockImgVisible=AppSettings.prefs.getBoolean("DOCKIMGVISIBLE",true)
        dockImgHeightCurrent=AppSettings.prefs.getInt("DOCKIMGHEIGHTCURRENT", dockImgHeight)
        dockTxtHeight=AppSettings.prefs.getInt("DOCKTXTHEIGHT",20)
        dockTxtVisible=AppSettings.prefs.getBoolean("DOCKTXTVISIBLE",true)
        dockTxtSize=AppSettings.prefs.getInt("DOCKTXTSIZE",10)
        dockTxtSizeCurrent=AppSettings.prefs.getInt("DOCKTXTSIZECURRENT",dockTxtSize)
        dockTxtClr=AppSettings.prefs.getInt("DOCKTXTCLR",-1)
        dockTxtWidth=AppSettings.prefs.getInt("DOCKTXTWIDTH",70)
        showStatus=AppSettings.prefs.getBoolean("SHOWSTATUS",true)
        dock=AppSettings.prefs.getBoolean("DOCK",true)
        blackSystemDecor=AppSettings.prefs.getBoolean("BLACKSYSTEMDECOR",false)
        isInvisNav=AppSettings.prefs.getBoolean("ISINVISNAV",true)
        statusBarClr=AppSettings.prefs.getInt("STATUSBARCLR",Color.BLACK)
        navBarClr=AppSettings.prefs.getInt("NAVBARCLR",Color.BLACK)
        homeRowNo=AppSettings.prefs.getInt("HOMEROWNO",5)
        homeColumnNo=AppSettings.prefs.getInt("HOMECOLUMNNO",4)
        homeImgHeight=AppSettings.prefs.getInt("HOMEIMGHEIGHT",50)
        homeImgVisible=AppSettings.prefs.getBoolean("HOMEIMGVISIBLE",true)
        homeImgHeightCurrent=AppSettings.prefs.getInt("HOMEIMGHEIGHTCURRENT", homeImgHeight)
        homeTxtHeight=AppSettings.prefs.getInt("HOMETXTHEIGHT",20)
        homeTxtVisible=AppSettings.prefs.getBoolean("HOMETXTVISIBLE",true)
        homeTxtSize=AppSettings.prefs.getInt("HOMETXTSIZE",10)
        homeTxtSizeCurrent=AppSettings.prefs.getInt("HOMETXTSIZECURRENT",homeTxtSize)
        homeTxtClr=AppSettings.prefs.getInt("HOMETXTCLR",-1)
        homeTxtWidth=AppSettings.prefs.getInt("HOMETXTWIDTH",70)
        homeScrollWallpaper=AppSettings.prefs.getBoolean("HOMESCROLLWALLPAPER",true)
        homePageIndicator=AppSettings.prefs.getBoolean("HOMEPAGEINDICATOR",true)
        homeLocked=AppSettings.prefs.getBoolean("HOMELOCKED",false)
        customDrawer=AppSettings.prefs.getBoolean("CUSTOMHDRAWER",false)
        customTxtClr=AppSettings.prefs.getInt("CUSTOMTXTCLR",-1)
        iconColor=AppSettings.prefs.getInt("ICONCOLR",Color.BLACK)
        customBkClr=AppSettings.prefs.getInt("CUSTOMBKCLR",Color.BLACK)
        mainHomePage=AppSettings.prefs.getInt("MAINHOMEPAGE",0)
        loadDragItems()
        loadFolderIds()
        loadPageIds()
    }

    // Builds the backup text: key=value pairs, then folder ids, page ids and items
    fun createBackup():String
    {
        // Reads current preferences and tables first, so the text reflects the stored state rather
        // than any earlier restore.
        loadSettings()
        val s=prefix+dockRowNoKey+pairSeparator+dockRowNo+itemSeparator+
                dockClmnNoKey+pairSeparator+dockItemsNo+itemSeparator+
                dockImgHeightKey+pairSeparator+dockImgHeight+itemSeparator+
                dockImgVisibilityKey+pairSeparator+dockImgVisible+itemSeparator+
                dockImgHeightCurrentKey+pairSeparator+dockImgHeightCurrent+itemSeparator+
                dockTxtHeightKey+pairSeparator+dockTxtHeight+itemSeparator+
                dockTxtVisibilityKey+pairSeparator+dockTxtVisible+itemSeparator+
                dockTxtSizeKey+pairSeparator+dockTxtSize+itemSeparator+
                dockTxtSizeCurrentKey+pairSeparator+dockTxtSizeCurrent+itemSeparator+
                dockTxtClrKey+pairSeparator+dockTxtClr+itemSeparator+
                dockCellWidthKey+pairSeparator+dockTxtWidth+itemSeparator+
                statusBarVisibleKey+pairSeparator+showStatus+itemSeparator+
                dockVisibleKey+pairSeparator+dock+itemSeparator+
                darkDecorsKey+pairSeparator+blackSystemDecor+itemSeparator+
                transparentNavKey+pairSeparator+isInvisNav+itemSeparator+
                statusColourKey+pairSeparator+statusBarClr+itemSeparator+
                navColourKey+pairSeparator+navBarClr+itemSeparator+
                rowNoKey+pairSeparator+homeRowNo+itemSeparator+
                columnNoKey+pairSeparator+homeColumnNo+itemSeparator+
                imgHeightKey+pairSeparator+homeImgHeight+itemSeparator+
                imgVisibilityKey+pairSeparator+homeImgVisible+itemSeparator+
                imgHeightCurrentKey+pairSeparator+homeImgHeightCurrent+itemSeparator+
                txtHeightKey+pairSeparator+homeTxtHeight+itemSeparator+
                txtVisibilityKey+pairSeparator+homeTxtVisible+itemSeparator+
                textSizeKey+pairSeparator+homeTxtSize+itemSeparator+
                textSizeCurrentKey+pairSeparator+homeTxtSizeCurrent+itemSeparator+
                textClrKey+pairSeparator+homeTxtClr+itemSeparator+
                cellWidthKey+pairSeparator+homeTxtWidth+itemSeparator+
                scrollWallpaperKey+pairSeparator+homeScrollWallpaper+itemSeparator+
                showPageIndicatorKey+pairSeparator+homePageIndicator+itemSeparator+
                lockHomeKey+pairSeparator+homeLocked+itemSeparator+
                homeMenuCThemeKey+pairSeparator+customDrawer+itemSeparator+
                homeMenuBkClrKey+pairSeparator+customBkClr+itemSeparator+
                homeMenuTxtClrKey+pairSeparator+customTxtClr+itemSeparator+
                homeMenuIcClrKey+pairSeparator+iconColor+itemSeparator+
                currentPageKey+pairSeparator+mainHomePage+itemSeparator
        // After the pairs come three list entries. For folder ids -3 and -5 and page ids 0 and 1,
        // the text continues "folders=-3[]-5[],pages=0[]1[],items=". It then holds each serialized
        // item followed by "[]".
        val builder=StringBuilder(s)
        builder.append(foldersKey)
        builder.append(pairSeparator)
        for (i in folderIds)
        {
            builder.append(i.toString())
            builder.append(itemTerminator)
        }
        builder.append(itemSeparator)
        builder.append(pagesKey)
        builder.append(pairSeparator)
        for (i in pageIds)
        {
            builder.append(i.toString())
            builder.append(itemTerminator)
        }
        builder.append(itemSeparator)
        builder.append(itemsKey)
        builder.append(pairSeparator)
        for (i in dragItems)
        {
            builder.append(i.serialize())
            builder.append(itemTerminator)
        }
        // The trailer follows the last item's "[]", so on restore it becomes a final piece of the
        // items split.
        return builder.append(" <-[END]->").toString()
    }

    fun restoreBackup(str:String)
    {
        // Pieces are matched by prefix. For example, "clmnNo=4" passes startsWith("clmnNo") and
        // substring(6+1) yields "4". A piece that matches no key, such as an empty one, is
        // ignored. A nonnumeric value throws from toInt before applyLayout or saveSettings runs,
        // so nothing is saved.
        val s=str.substring(prefix.length)
        for (i in s.split(itemSeparator))
        {
            when
            {
                i.startsWith(columnNoKey)->
                {
                    homeColumnNo=i.substring(columnNoKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(rowNoKey)->
                {
                    homeRowNo=i.substring(rowNoKey.length+pairSeparator.length).toInt()
                }
                // Must stay above imgHeightKey. "imgHeightCurrent=60" also starts with
                // "imgHeight", and with the order reversed, "Current=60" would reach toInt and
                // throw.
                i.startsWith(imgHeightCurrentKey)->
                {
                    homeImgHeightCurrent=i.substring(imgHeightCurrentKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(imgHeightKey)->
                {
                    homeImgHeight=i.substring(imgHeightKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(imgVisibilityKey)->
                {
                    homeImgVisible=i.substring(imgVisibilityKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(txtHeightKey)->
                {
                    homeTxtHeight=i.substring(txtHeightKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(txtVisibilityKey)->
                {
                    homeTxtVisible=i.substring(txtVisibilityKey.length+pairSeparator.length).toBoolean()
                }
                // Must stay above textSizeKey, for the same prefix reason as imgHeightCurrent.
                i.startsWith(textSizeCurrentKey)->
                {
                    homeTxtSizeCurrent=i.substring(textSizeCurrentKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(textSizeKey)->
                {
                    homeTxtSize=i.substring(textSizeKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(textClrKey)->
                {
                    homeTxtClr=i.substring(textClrKey.length+pairSeparator.length).toInt()
                }
                // The cell-width entry restores homeTxtWidth, which is saved under HOMETXTWIDTH.
                i.startsWith(cellWidthKey)->
                {
                    homeTxtWidth=i.substring(cellWidthKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(scrollWallpaperKey)->
                {
                    homeScrollWallpaper=i.substring(scrollWallpaperKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(showPageIndicatorKey)->
                {
                    homePageIndicator=i.substring(showPageIndicatorKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(statusBarVisibleKey)->
                {
                    showStatus=i.substring(statusBarVisibleKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(dockVisibleKey)->
                {
                    dock=i.substring(dockVisibleKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(darkDecorsKey)->
                {
                    blackSystemDecor=i.substring(darkDecorsKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(transparentNavKey)->
                {
                    isInvisNav=i.substring(transparentNavKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(lockHomeKey)->
                {
                    homeLocked=i.substring(lockHomeKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(statusColourKey)->
                {
                    statusBarClr=i.substring(statusColourKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(navColourKey)->
                {
                    navBarClr=i.substring(navColourKey.length+pairSeparator.length).toInt()
                }
                // The dock column count restores dockItemsNo, the number of dock items.
                i.startsWith(dockClmnNoKey)->
                {
                    dockItemsNo=i.substring(dockClmnNoKey.length+pairSeparator.length).toInt()
                }
                // dockRowNo is parsed but saveSettings does not write it to preferences.
                i.startsWith(dockRowNoKey)->
                {
                    dockRowNo=i.substring(dockRowNoKey.length+pairSeparator.length).toInt()
                }
                // Must stay above dockImgHeightKey, because this key begins with that one.
                i.startsWith(dockImgHeightCurrentKey)->
                {
                    dockImgHeightCurrent=i.substring(dockImgHeightCurrentKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(dockImgHeightKey)->
                {
                    dockImgHeight=i.substring(dockImgHeightKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(dockImgVisibilityKey)->
                {
                    dockImgVisible=i.substring(dockImgVisibilityKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(dockTxtHeightKey)->
                {
                    dockTxtHeight=i.substring(dockTxtHeightKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(dockTxtVisibilityKey)->
                {
                    dockTxtVisible=i.substring(dockTxtVisibilityKey.length+pairSeparator.length).toBoolean()
                }
                // Must stay above dockTxtSizeKey, for the same prefix reason.
                i.startsWith(dockTxtSizeCurrentKey)->
                {
                    dockTxtSizeCurrent=i.substring(dockTxtSizeCurrentKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(dockTxtSizeKey)->
                {
                    dockTxtSize=i.substring(dockTxtSizeKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(dockTxtClrKey)->
                {
                    dockTxtClr=i.substring(dockTxtClrKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(dockCellWidthKey)->
                {
                    dockTxtWidth=i.substring(dockCellWidthKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(homeMenuCThemeKey)->
                {
                    customDrawer=i.substring(homeMenuCThemeKey.length+pairSeparator.length).toBoolean()
                }
                i.startsWith(homeMenuBkClrKey)->
                {
                    customBkClr=i.substring(homeMenuBkClrKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(homeMenuTxtClrKey)->
                {
                    customTxtClr=i.substring(homeMenuTxtClrKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(homeMenuIcClrKey)->
                {
                    iconColor=i.substring(homeMenuIcClrKey.length+pairSeparator.length).toInt()
                }
                i.startsWith(currentPageKey)->
                {
                    mainHomePage=i.substring(currentPageKey.length+pairSeparator.length).toInt()
                }
                // The items entry is the last one and runs to the end of the text, as labels and
                // intents may hold ",". A trailer " <-[END]->" left on it is, after splitting on
                // "[]", a nonempty piece with no "&", so DragDropItem keeps id 0 and isValid drops it.
                i.startsWith(itemsKey)->
                {
                    // substringAfter takes all text after ",items=", not just the current
                    // comma-split piece. An item whose label or intent holds "," is therefore read
                    // whole.
                    for (item in s.substringAfter(itemSeparator+itemsKey+pairSeparator).split(itemTerminator))
                    {
                        if (item.isNotEmpty())
                        {
                            val dragDropItem=DragDropItem(item)
                            if (dragDropItem.isValid()) dragItems.add(dragDropItem)
                        }
                    }
                    // Ends the comma loop so that the comma-split fragments of the item text are
                    // never tested as settings keys. Without it, a label containing "rowNo=9"
                    // could overwrite homeRowNo.
                    break
                }
                i.startsWith(foldersKey)->
                {
                    // folder ids are negative
                    for (item in i.substring(foldersKey.length+pairSeparator.length).split(itemTerminator))
                    {
                        if (item.isNotEmpty())
                        {
                            val id=item.toInt()
                            // For example, "folders=-3[]7[]" keeps -3 and drops 7.
                            if (id<0) folderIds.add(id)
                        }
                    }
                }
                i.startsWith(pagesKey)->
                {
                    for (item in i.substring(pagesKey.length+pairSeparator.length).split(itemTerminator))
                    {
                        if (item.isNotEmpty())
                        {
                            val id=item.toInt()
                            // Page ids must be zero or more; for example, "pages=0[]-1[]" keeps
                            // only 0.
                            if (id>=0) pageIds.add(id)
                        }
                    }
                }
            }
        }
        // The layout is fitted before saving, so that the resized values and the page fallback
        // from applyLayout are what gets stored.
        applyLayout()
        saveSettings()
    }

    /**
     * Writes the fields back under the same preference names that loadSettings reads, then writes
     * the table rows from the three lists. apply stores preferences asynchronously. The table
     * writes below run directly on viewDb.
     */
    fun saveSettings() {
        val p=AppSettings.prefs
        val editor=p.edit()
        editor.putInt("DOCKITEMSNO",dockItemsNo)
        editor.putInt("DOCKIMGHEIGHT",dockImgHeight)
        editor.putBoolean("DOCKIMGVISIBLE",dockImgVisible)
        editor.putInt("DOCKIMGHEIGHTCURRENT",dockImgHeightCurrent)
        editor.putInt("DOCKTXTHEIGHT",dockTxtHeight)
        editor.putBoolean("DOCKTXTVISIBLE",dockTxtVisible)
        editor.putInt("DOCKTXTSIZE",dockTxtSize)
        editor.putInt("DOCKTXTSIZECURRENT",dockTxtSizeCurrent)
        editor.putInt("DOCKTXTCLR",dockTxtClr)
        editor.putInt("DOCKTXTWIDTH",dockTxtWidth)
        editor.putBoolean("SHOWSTATUS",showStatus)
        editor.putBoolean("DOCK",dock)
        editor.putBoolean("BLACKSYSTEMDECOR",blackSystemDecor)
        editor.putBoolean("ISINVISNAV",isInvisNav)
        editor.putInt("STATUSBARCLR",statusBarClr)
        editor.putInt("NAVBARCLR",navBarClr)
        editor.putInt("HOMEROWNO",homeRowNo)
        editor.putInt("HOMECOLUMNNO",homeColumnNo)
        editor.putInt("HOMEIMGHEIGHT",homeImgHeight)
        editor.putBoolean("HOMEIMGVISIBLE",homeImgVisible)
        editor.putInt("HOMEIMGHEIGHTCURRENT",homeImgHeightCurrent)
        editor.putInt("HOMETXTHEIGHT",homeTxtHeight)
        editor.putBoolean("HOMETXTVISIBLE",homeTxtVisible)
        editor.putInt("HOMETXTSIZE",homeTxtSize)
        editor.putInt("HOMETXTSIZECURRENT",homeTxtSizeCurrent)
        editor.putInt("HOMETXTCLR",homeTxtClr)
        editor.putInt("HOMETXTWIDTH",homeTxtWidth)
        editor.putBoolean("HOMESCROLLWALLPAPER",homeScrollWallpaper)
        editor.putBoolean("HOMEPAGEINDICATOR",homePageIndicator)
        editor.putBoolean("HOMELOCKED",homeLocked)
        editor.putBoolean("CUSTOMHDRAWER",customDrawer)
        editor.putInt("CUSTOMTXTCLR",customTxtClr)
        editor.putInt("ICONCOLR",iconColor)
        editor.putInt("CUSTOMBKCLR",customBkClr)
        editor.putInt("MAINHOMEPAGE",mainHomePage)

        // Unread-badge radii derived from the dock and home icon heights being saved
        editor.putInt("UNREADBADGEDOCKRADIUS", UnreadBadgeStyle.scaleBadgeRadius(dockImgHeight))
        // Both radii come from the image heights after any applyLayout adjustment.
        editor.putInt("UNREADBADGEDRAGLAYERRADIUS", UnreadBadgeStyle.scaleBadgeRadius(homeImgHeight))
        editor.apply()


        // Called before any page, folder or item row below is written.
        DatabaseManager.resetViewTables()

        // Folder entries skip every package check. Other items are dropped when their package is
        // missing or hidden. Items whose class begins with bangMarker go to widgetItems instead of
        // the store, before the hidden-activity test is reached.
        for (i in dragItems)
        {
            val cName=i.className
            if (cName!= AppSettings.folderPackage)
            {
                if (!isPackageInstalled(i.packageName)) continue
                if (HomeActivity.isInHiddenList(i.packageName)) continue
                if (cName.startsWith(AppSettings.bangMarker))
                {
                    widgetItems.add(toDragIcon(i))
                    continue
                }
                if (HomeActivity.isHiddenActivity(cName)) continue
            }
            // Folder entries reach this insert directly, while other items reach it only after
            // passing every check above.
            DragDropStore.insertItem(toDragIcon(i))
        }

        for (i in pageIds)
        {
            // Ids are Ints, so the interpolated text is a plain number, for example "INSERT INTO
            // page_table VALUES(0)".
            DatabaseManager.viewDb.execSQL("INSERT INTO page_table VALUES($i)")
        }


        for (i in folderIds)
        {
            DatabaseManager.viewDb.execSQL("INSERT INTO drag_drop_folder_table VALUES($i)")
            // Each folder gets a page refresh keyed by its id as text, after its row is inserted.
            HomeActivity.refreshPage(i.toString())
        }

    }

    /**
     * getPackageInfo with flags 0 throws when the package is not found. Any exception is logged
     * and reported as not installed.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)

            true
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            false
        }
    }

    /**
     * Reads column 0 of every row in table order, appending to folderIds, and closes the cursor
     * when done.
     */
    private fun loadFolderIds() {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT id FROM drag_drop_folder_table",null)
        while (cursor.moveToNext())
        {
            folderIds.add(cursor.getInt(0))
        }
        cursor.close()
    }

    /**
     * Same pattern as loadFolderIds, for page_table's pageid column.
     */
    private fun loadPageIds() {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT pageid FROM page_table",null)
        while (cursor.moveToNext())
        {
            pageIds.add(cursor.getInt(0))
        }
        cursor.close()
    }

    /**
     * Each row is built through the Cursor constructor, which depends on the drag_drop_table
     * column order. Rows failing isValid are dropped here.
     */
    private fun loadDragItems() {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT * FROM drag_drop_table",null)
        while (cursor.moveToNext())
        {
            val dragDropItem=DragDropItem(cursor)
            if (dragDropItem.isValid()) dragItems.add(dragDropItem)
        }
        cursor.close()
    }

    /**
     * Setters are private, so an item's values come only from one of the two constructors. The
     * same keys and separators are used by serialize and by the string constructor.
     */
    class DragDropItem
    {

        private val fieldSeparator="&"
        private val pairSeparator="="
        private val nullMarker="NULL"
        private val idKey="id"
        private val packageNameKey="pName"
        private val classNameKey="cName"
        private val spanXKey="spanX"
        private val spanYKey="spanY"
        private val pageIdKey="pageId"
        private val xKey="x"
        private val yKey="y"
        private val currentIconKey="currentIcon"
        private val iconKey="icon"
        private val intentKey="intent"

        private val labelKey="label"

        // The default 0 fails isValid, so text without a positive id never becomes an item.
        var id=0
            private set
        var packageName=""
            private set
        var className=""
            private set
        var pageId=0
            private set
        var x=0
            private set
        var y=0
            private set
        var spanX=1
            private set
        var spanY=1
            private set
        // Used when a label is missing: from text with no label field, or from a null label
        // column.
        var label= AppSettings.bracketBang
            private set
        var currentIcon:ByteArray?=null
            private set
        var icon:ByteArray?=null
            private set
        var intent=""
            private set



        // Fields are split on "&", so a value holding "&" is cut at that point on restore. Missing
        // fields keep their defaults, and a string with no "&" sets nothing.
        constructor(s:String)
        {
            // The literal "&" equals fieldSeparator. A string with a single field, such as the
            // backup trailer, fails the size check and keeps every default.
            val items=s.split("&")
            if (items.size>1)
            {
                for (i in items)
                {
                    when
                    {
                        // The field keys do not begin with one another, so the order of these
                        // branches does not change which one matches.
                        i.startsWith(packageNameKey)->
                        {
                            packageName=i.substring(packageNameKey.length+pairSeparator.length)
                        }

                        i.startsWith(classNameKey)->
                        {
                            className=i.substring(classNameKey.length+pairSeparator.length)

                        }
                        i.startsWith(labelKey)->
                        {
                            label=i.substring(labelKey.length+pairSeparator.length)

                        }

                        i.startsWith(idKey)->
                        {
                            // toInt throws on a nonnumeric id, and the exception leaves
                            // restoreBackup.
                            id=i.substring(idKey.length+pairSeparator.length).toInt()
                        }
                        i.startsWith(pageIdKey)->
                        {
                            pageId=i.substring(pageIdKey.length+pairSeparator.length).toInt()
                        }
                        i.startsWith(xKey)->
                        {
                            x=i.substring(xKey.length+pairSeparator.length).toInt()
                        }
                        i.startsWith(yKey)->
                        {
                            y=i.substring(yKey.length+pairSeparator.length).toInt()
                        }
                        i.startsWith(spanXKey)->
                        {
                            spanX=i.substring(spanXKey.length+pairSeparator.length).toInt()
                        }
                        i.startsWith(spanYKey)->
                        {
                            spanY=i.substring(spanYKey.length+pairSeparator.length).toInt()
                        }

                        i.startsWith(intentKey)->
                        {
                            intent=i.substring(intentKey.length+pairSeparator.length)
                        }
                        i.startsWith(iconKey)->
                        {
                            icon=decodeIcon(i.substring(iconKey.length+pairSeparator.length))
                        }
                        i.startsWith(currentIconKey)->
                        {
                            currentIcon=decodeIcon(i.substring(currentIconKey.length+pairSeparator.length))
                        }
                    }

                }



            }
        }




        // For example, an item parsed from "id=7&pName=&cName=Main" fails, because its package
        // name is empty.
        fun isValid():Boolean
        {
            return id>0&&packageName.isNotEmpty()&&className.isNotEmpty()
        }

        // The columns are read by position: id, page, x, y, spanX, spanY, package, class, label,
        // current icon, icon, intent. This order must match "SELECT *" on drag_drop_table.
        constructor(cursor:Cursor)
        {
            id=cursor.getInt(0)
            pageId=cursor.getInt(1)
            x=cursor.getInt(2)
            y=cursor.getInt(3)
            spanX=cursor.getInt(4)
            spanY=cursor.getInt(5)
            packageName=cursor.getString(6)
            className=cursor.getString(7)
            label=cursor.getString(8)?: AppSettings.bracketBang
            currentIcon=cursor.getBlob(9)
            icon=cursor.getBlob(10)
            intent=cursor.getString(11)
        }

        // "NULL" stands for a missing icon in both directions.
        private fun decodeIcon(base64:String):ByteArray?
        {
            if (base64==nullMarker) return null
            return Base64.decode(base64,Base64.DEFAULT)
        }
        // Base64 output uses letters, digits, "+", "/", "=" and, with DEFAULT, line breaks. None
        // of these is ",", "&" or "[", so encoded icons survive the splits in restore. The "="
        // padding stays intact because decoding skips only the key and one "=".
        private fun encodeIcon(icon:ByteArray?):String=icon?.let { Base64.encodeToString(it,Base64.DEFAULT)?:nullMarker }
            ?:nullMarker




        // The intent comes last, so it is the field most likely to carry arbitrary text. For
        // example, an item prints as "id=7&pageId=0&x=1&y=2&spanX=1&spanY=1&pName=…", ending with
        // "&intent=…".
        fun serialize():String
        {
            return idKey+pairSeparator+id+fieldSeparator+
                    pageIdKey+pairSeparator+pageId+fieldSeparator +
                    xKey+pairSeparator+x+fieldSeparator +
                    yKey+pairSeparator+y+fieldSeparator +
                    spanXKey+pairSeparator+spanX+fieldSeparator +
                    spanYKey+pairSeparator+spanY+fieldSeparator +
                    packageNameKey+pairSeparator+packageName+fieldSeparator +
                    classNameKey+pairSeparator+className+fieldSeparator+
                    labelKey+pairSeparator+label+fieldSeparator+
                    currentIconKey+pairSeparator+encodeIcon(currentIcon)+fieldSeparator+
                    iconKey+pairSeparator+encodeIcon(icon)+fieldSeparator+
                    intentKey+pairSeparator+intent
        }

    }


    /**
     * Copies field by field, with x and y becoming cellX and cellY, icon becoming iconBytes and
     * intent becoming intentUri.
     */
    private fun toDragIcon(dragDropItem: DragDropItem):ItemInfo
    {
        val i=ItemInfo()
        i.id=dragDropItem.id
        i.packageName=dragDropItem.packageName
        i.className=dragDropItem.className
        i.pageId=dragDropItem.pageId
        i.cellX=dragDropItem.x
        i.cellY=dragDropItem.y
        i.spanX=dragDropItem.spanX
        i.spanY=dragDropItem.spanY
        i.label=dragDropItem.label
        i.currentIcon=dragDropItem.currentIcon
        i.iconBytes=dragDropItem.icon
        i.intentUri=dragDropItem.intent
        return i
    }



    //----------------------------------------------------------------------------------------------
    fun applyLayout()
    {
        // Guarantees at least page 0. mainHomePage is then bounded by the page count; for example,
        // with pages [0, 1] a value of 3 resets to 0.
        if (pageIds.isEmpty()) pageIds.add(0)
        if (mainHomePage>=pageIds.size) mainHomePage=0
        // On a same-size screen, sizes stay as loaded, but restoreBackup still saves them
        // afterwards.
        if (screenInfo.isSameScreenSize) return
        var screenWidth=screenInfo.screenWidth
        var screenHeight=screenInfo.screenHeight

        val txtLowAdjust=1
        val dockWidth=screenInfo.screenWidth
        // Results are read by index: [1] caps the current icon height, [2] minus 2 caps the text
        // size, and [3], [4] and [5] replace the icon height, text height and cell width.
        val sizesdock=GridSizer.computeListSizes(dockWidth,dockItemsNo, HomeActivity.dpToPx(90),dockImgHeight)
        val txtSizeDock=sizesdock[2]-1-txtLowAdjust
        dockImgHeight = sizesdock[3]
        dockTxtHeight = sizesdock[4]
        // For example, if sizesdock[2] is 14, the cap is 12. A stored size of 10 stays 10, and a
        // stored 16 becomes 12.
        dockTxtSize=if (txtSizeDock<=dockTxtSize) txtSizeDock else dockTxtSize
        dockTxtWidth=sizesdock[5]
        // This keeps the smaller of the computed limit and the stored current height; for example,
        // a limit of 48 and a stored 60 give 48.
        dockImgHeightCurrent=if (sizesdock[1]>dockImgHeightCurrent) dockImgHeightCurrent else sizesdock[1]
        dockTxtSizeCurrent=if (txtSizeDock>dockTxtSizeCurrent) dockTxtSizeCurrent else txtSizeDock



        //homelayout
        val homeHeight=screenHeight-(HomeActivity.navHeight+HomeActivity.dpToPx(28 + 40)+dockImgHeight+
                dockTxtHeight+
                HomeActivity.dpToPx(10)+HomeActivity.dpToPx(AppSettings.maxFolderApps))
        // The home height excludes the navigation bar, the user image (28 dp + 40 dp from the top,
        // over the status bar), the dock, 10 dp and maxFolderApps dp.
        val sizeshome = GridSizer.computeGridSizes(homeHeight, screenWidth,homeRowNo,homeColumnNo,homeImgHeight)
        // The dock values above must be computed first, because homeHeight uses the new
        // dockImgHeight and dockTxtHeight.
        val txtSize=sizeshome[2]-1-txtLowAdjust
        homeImgHeight = sizeshome[3]
        homeTxtHeight = sizeshome[4]
        homeTxtSize = if (txtSize <= homeTxtSize) txtSize else homeTxtSize
        homeTxtWidth = sizeshome[5]
        // The home current height and text size are capped the same way as the dock's, taking the
        // smaller value.
        homeImgHeightCurrent=if (sizeshome[1]>homeImgHeightCurrent) homeImgHeightCurrent else sizeshome[1]
        homeTxtSizeCurrent=if (txtSize>homeTxtSizeCurrent) homeTxtSizeCurrent else txtSize



    }
    //----------------------------------------------------------------------------------------------
}
