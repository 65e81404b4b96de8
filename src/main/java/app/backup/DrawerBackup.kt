/*
 * Turns the app drawer's settings, folders and custom app entries into one text record, and
 * restores them from such a record. serialize reads the preferences and the folder and
 * drawer_edit_table databases through loadSettings. It then writes a header, comma-separated
 * key=value items, a folders item, a diy item and an end marker. parseSettings goes the other way:
 * it fills the same fields from the text, refits the grid to the current screen in updateLayout,
 * then writes everything back with saveSettings. Folder, FolderApp and DiyApp each read themselves
 * from a cursor or from text, and write themselves as text with their own separators.
 */
package app.backup

import android.content.ContentValues
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.util.Base64
import app.gl.al.folder.FolderDb
import app.gl.database.DatabaseManager
import g.app.gl.home.GridSizer
import g.app.gl.home.HomeActivity
import g.app.gl.home.AppSettings
import g.app.gl.home.UnreadBadgeStyle

/**
 * screenInfo gives the size of the current screen and tells whether it matches the backup's
 * screen; updateLayout uses both to decide whether and how to refit the grid.
 */
class DrawerBackup(private val screenInfo: ScreenInfo) {
    /**
     * serialize writes each key below and parseSettings looks it up, so renaming one stops records
     * written with the old name from restoring that setting.
     */
    private val backgroundColorKey = "bkClr"
    private val wallpaperAlphaKey = "wallpaperAlpha"
    private val menuColorKey = "menuClr"
    /**
     * Goes between top-level items; parseSettings splits the whole record on it before anything
     * else, so item values must not contain a comma.
     */
    private val itemSeparator = ","
    private val keyValueSeparator = "="
    private val cardColorKey = "cardClr"
    private val showScrollIndexKey = "showScrollIndex"
    private val cardEnabledKey = "cardEnabled"
    /**
     * Ends each folder or custom-app record inside the folders and diy items; parsing splits on it
     * and drops the empty pieces.
     */
    private val itemTerminator = "[]"
    private val foldersKey = "folders"
    private val diyKey = "diy"
    private val rememberPositionKey = "rememberPosition"
    private val rowNoKey = "rowNo"
    private val columnNoKey = "clmnNo"
    private val swipeDownToCloseKey = "swipeDownToClose"
    private val imgHeightKey = "imgHeight"
    private val imgVisibilityKey = "imgVisibility"
    private val imgHeightCurrentKey = "imgHeightCurrent"
    private val txtHeightKey = "txtHeight"
    private val txtVisibilityKey = "txtVisibility"
    private val textSizeKey = "textSize"
    private val textSizeCurrentKey = "textSizeCurrent"
    private val textColorKey = "textClr"
    private val cellWidthKey = "cellWidth"
    private val viewStyleKey = "viewStyle"
    private val menuBarVisibleKey = "menuBarVisible"

    /**
     * Taken from the launcher context when the object is built; isAppInstalled asks it for package
     * info.
     */
    private val packageManager: PackageManager = AppSettings.launcherRepo.getContext().packageManager
    private val pageAnimationKey = "pageAnimation"

    /**
     * The fields below hold one snapshot of the drawer settings: loadSettings or parseSettings
     * fills them, and serialize and saveSettings read them.
     */
    private var pageAnimation = 0

    private var drawerColor = 0
    private var backAlpha = 0
    private var appsColor = 0
    private var cardColor = 0
    private var cardBackground = false
    private var viewStyle = 0
    private var showMenuBar = true
    private var columnNo = 0
    private var rowNo = 0
    private var imgHeight = 0
    private var imgVisible = true
    private var imgHeightCurrent = 0
    private var txtHeight = 0
    private var txtVisible = true
    private var rememberPosition = true
    private var textSize = 0
    private var textSizeCurrent = 0
    private var textColor = 0
    private var cellWidth = 0
    private var fastScrollVertical = true
    private var swipeDownToClose = true

    /**
     * Filled by loadFolders and loadDiyApps, or by the folders and diy items in parseSettings;
     * only entries whose isValid returns true are added.
     */
    private var folders = mutableListOf<Folder>()
    private var diyApps = mutableListOf<DiyApp>()

    /**
     * Reads every row of drawer_edit_table into DiyApp objects through the cursor constructor,
     * which expects pname, cname, icon and label as the first four columns.
     */
    private fun loadDiyApps() {
        val cursor = DatabaseManager.viewDb.rawQuery("SELECT * FROM drawer_edit_table",null)
        while (cursor.moveToNext()) {
            val diyApp = DiyApp(cursor)
            if (diyApp.isValid()) diyApps.add(diyApp)
        }
        cursor.close()
    }

    /**
     * Reads each folder row and lets the Folder cursor constructor fetch that folder's apps;
     * folders with a non-positive id or no apps are dropped.
     */
    private fun loadFolders() {
        val cursor = DatabaseManager.folderDb.rawQuery("SELECT * FROM folder",null)
        while (cursor.moveToNext()) {
            val folder = Folder(cursor)
            if (folder.isValid()) folders.add(folder)
        }
        cursor.close()
    }

    /**
     * Refits the restored grid to this screen. computeHomeSizes receives the free height and width
     * plus the backup's row count, column count and icon height. Its results replace the icon
     * height, text height and cell width. The two current sizes and the text size are only ever
     * lowered to fit, never raised.
     */
    fun updateLayout() {
        val dPref = AppSettings.prefs
        // The pro check is forced on, so the page animation is never reset here
        if (!(dPref.getBoolean("ISPRO", false) || true)){
            if (pageAnimation>2) pageAnimation = 0
        }
        // On a screen of the backup's size, the stored grid values are left as they are.
        if (screenInfo.isSameScreenSize) return
        // Height left for the grid is the screen height minus the navigation bar, the status bar
        // and one default icon; width is the screen width minus 16 dp.
        var maxHeight = screenInfo.screenHeight - HomeActivity.navHeight - HomeActivity.statusHeight - HomeActivity.dpToPx(
            AppSettings.defaultIconSize)
        val maxWidth = screenInfo.screenWidth - HomeActivity.dpToPx(16)
        // Only indices 1 to 5 of the result are read below.
        val arr = GridSizer.computeHomeSizes(maxHeight, maxWidth, rowNo, columnNo, imgHeight)

        imgHeight = arr[3]
        // Two below arr[2] is the cap for both text sizes. With arr[2] = 30 the cap is 28, so a
        // textSize of 32 becomes 28 while a textSize of 10 stays 10.
        maxHeight = arr[2] - 1 - 1
        txtHeight = arr[4]
        textSize = if (maxHeight > textSize) textSize else maxHeight
        cellWidth = arr[5]
        // The current icon height is capped by arr[1] in the same way.
        imgHeightCurrent = if (arr[1]>imgHeightCurrent) imgHeightCurrent else arr[1]
        textSizeCurrent = if (maxHeight>textSizeCurrent) textSizeCurrent else maxHeight
    }

    /**
     * Builds the record from live settings, so loadSettings runs first. The result looks like
     * [APP-DRAWER]->bkClr=-1,wallpaperAlpha=50,...,cellWidth=70,folders=<folder>[]<folder>[],diy=<app>[]
     * <-[END]->. Every simple item ends with a comma, booleans are written as true or false, and
     * colors as signed ints.
     */
    fun serialize(): String {
        loadSettings()
        var data = getHeader()
        data += backgroundColorKey + keyValueSeparator + drawerColor + itemSeparator +
                wallpaperAlphaKey + keyValueSeparator + backAlpha + itemSeparator +
                menuColorKey + keyValueSeparator + appsColor + itemSeparator +
                cardColorKey + keyValueSeparator + cardColor + itemSeparator +
                cardEnabledKey + keyValueSeparator + cardBackground + itemSeparator +
                viewStyleKey + keyValueSeparator + viewStyle + itemSeparator +
                menuBarVisibleKey + keyValueSeparator + showMenuBar + itemSeparator +
                columnNoKey + keyValueSeparator + columnNo + itemSeparator +
                rowNoKey + keyValueSeparator + rowNo + itemSeparator +
                imgHeightKey + keyValueSeparator + imgHeight + itemSeparator +
                imgVisibilityKey + keyValueSeparator + imgVisible + itemSeparator +
                imgHeightCurrentKey + keyValueSeparator + imgHeightCurrent + itemSeparator +
                txtHeightKey + keyValueSeparator + txtHeight + itemSeparator +
                txtVisibilityKey + keyValueSeparator + txtVisible + itemSeparator +
                rememberPositionKey + keyValueSeparator + rememberPosition + itemSeparator +
                swipeDownToCloseKey + keyValueSeparator + swipeDownToClose + itemSeparator +
                pageAnimationKey + keyValueSeparator + pageAnimation + itemSeparator +
                textSizeKey + keyValueSeparator + textSize + itemSeparator +
                textSizeCurrentKey + keyValueSeparator + textSizeCurrent + itemSeparator +
                showScrollIndexKey + keyValueSeparator + fastScrollVertical + itemSeparator +
                textColorKey + keyValueSeparator + textColor + itemSeparator + cellWidthKey + keyValueSeparator + cellWidth + itemSeparator


        // Each folder record is followed by the terminator, the last one included. An empty list
        // gives just folders=, and an invalid folder gives an empty piece that parsing skips.
        val folderData = StringBuilder()
        folderData.append(foldersKey).append(keyValueSeparator)
        folders.forEach {folder ->
            folderData.append(folder.serialize()).append(itemTerminator)
        }
        data += folderData.toString() + itemSeparator

        val diyData = StringBuilder()
        diyData.append(diyKey).append(keyValueSeparator)
        diyApps.forEach { diyApp ->
            diyData.append(diyApp.serialize()).append(itemTerminator)
        }
        // The diy item gets no trailing separator; the end marker follows it directly.
        data += diyData.toString()
        // On parse this marker stays inside the diy value and splits off as the last piece after
        // the final terminator. It has no & in it, so DiyApp finds no fields, the entry is invalid
        // and it is dropped.
        data += " <-[END]->"
        return data
    }

    /**
     * Reads every drawer preference into the fields, using the shown default when a key is absent,
     * then reloads folders and custom apps from the databases.
     */
    fun loadSettings() {
        rowNo = AppSettings.prefs.getInt("ROWNO", 5)
        columnNo = AppSettings.prefs.getInt("COLUMNNO", 4)
        imgHeight = AppSettings.prefs.getInt("IMGHEIGHT", 50)
        imgVisible = AppSettings.prefs.getBoolean("IMGVISIBLE", true)
        // The current icon height defaults to the icon height read on the line above, so these two
        // reads must stay in this order; textSizeCurrent below depends on textSize in the same
        // way.
        imgHeightCurrent = AppSettings.prefs.getInt("IMGHEIGHTCURRENT", imgHeight)
        txtHeight = AppSettings.prefs.getInt("TXTHEIGHT", 20)
        txtVisible = AppSettings.prefs.getBoolean("TXTVISIBLE", true)
        rememberPosition = AppSettings.prefs.getBoolean("REMEMBERPOSDRAWER", true)
        textSize = AppSettings.prefs.getInt("TXTSIZE", 10)
        textSizeCurrent = AppSettings.prefs.getInt("TXTSIZECURRENT", textSize)
        textColor = AppSettings.prefs.getInt("TXTCLR", Color.WHITE)
        cellWidth = AppSettings.prefs.getInt("TXTWIDTH", 70)
        fastScrollVertical = AppSettings.prefs.getBoolean("FASTSCROLLVERTICAL", true)
        swipeDownToClose = AppSettings.prefs.getBoolean("SWIPEDOWNTOCLOSEDRWER", true)
        showMenuBar = AppSettings.prefs.getBoolean("SHOWMENUBAR", true)
        viewStyle = AppSettings.prefs.getInt("VIEWSTYLE", 0)
        cardBackground = AppSettings.prefs.getBoolean("CARDBKGRND", false)
        cardColor = AppSettings.prefs.getInt("CARDBKGRNDCLR", Color.WHITE)
        appsColor = AppSettings.prefs.getInt("APPSCOLR", Color.BLACK)
        backAlpha = AppSettings.prefs.getInt("BACKALPHAWALL", 50)
        drawerColor = AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE)

        pageAnimation = AppSettings.prefs.getInt("PAGEANIM",0)

        loadFolders()
        loadDiyApps()
    }

    /**
     * Restores from a record made by serialize. The header is cut off by its length without
     * checking its text, and the rest is split on commas. Each piece goes to the first when branch
     * whose key it contains, and its value is the text after the key and =. toInt throws
     * NumberFormatException on a malformed number, which stops the whole restore before anything
     * is saved.
     */
    fun parseSettings(data: String) {
        val dataList = data.substring(getHeader().length).split(getItemSeparator())
        dataList.forEach {
            // Keys that contain a shorter key are matched before that key
            when {
                it.contains(backgroundColorKey) -> {
                    // Taking a substring, rather than splitting on =, keeps any = inside the
                    // value; for bkClr=-16777216 it skips 6 characters and leaves -16777216.
                    val value = it.substring(backgroundColorKey.length + keyValueSeparator.length)
                    drawerColor = value.toInt()
                }
                it.contains(wallpaperAlphaKey) -> {
                    val value = it.substring(wallpaperAlphaKey.length + keyValueSeparator.length)
                    backAlpha = value.toInt()
                }
                it.contains(menuColorKey) -> {
                    val value = it.substring(menuColorKey.length + keyValueSeparator.length)
                    appsColor = value.toInt()
                }
                it.contains(cardColorKey) -> {
                    val value = it.substring(cardColorKey.length + keyValueSeparator.length)
                    cardColor = value.toInt()
                }
                it.contains(cardEnabledKey) -> {
                    val value = it.substring(cardEnabledKey.length + keyValueSeparator.length)
                    cardBackground = value.toBoolean()
                }
                it.contains(viewStyleKey) -> {
                    val value = it.substring(viewStyleKey.length + keyValueSeparator.length)
                    viewStyle = value.toInt()
                }
                it.contains(menuBarVisibleKey) -> {
                    val value = it.substring(menuBarVisibleKey.length + keyValueSeparator.length)
                    showMenuBar = value.toBoolean()
                }
                it.contains(columnNoKey) -> {
                    val value = it.substring(columnNoKey.length + keyValueSeparator.length)
                    columnNo = value.toInt()
                }
                it.contains(rowNoKey) -> {
                    val value = it.substring(rowNoKey.length + keyValueSeparator.length)
                    rowNo = value.toInt()
                }
                // imgHeightCurrent=40 also contains imgHeight. If the imgHeight branch came first,
                // substring(10) would give urrent=40 and toInt would throw.
                it.contains(imgHeightCurrentKey) -> {
                    val value = it.substring(imgHeightCurrentKey.length + keyValueSeparator.length)
                    imgHeightCurrent = value.toInt()
                }
                it.contains(imgHeightKey) -> {
                    val value = it.substring(imgHeightKey.length + keyValueSeparator.length)
                    imgHeight = value.toInt()
                }
                it.contains(imgVisibilityKey) -> {
                    val value = it.substring(imgVisibilityKey.length + keyValueSeparator.length)
                    imgVisible = value.toBoolean()
                }
                it.contains(txtHeightKey) -> {
                    val value = it.substring(txtHeightKey.length + keyValueSeparator.length)
                    txtHeight = value.toInt()
                }
                // Likewise textSizeCurrent=9 contains textSize; in the other order the substring
                // would be urrent=9.
                it.contains(textSizeCurrentKey) -> {
                    val value = it.substring(textSizeCurrentKey.length + keyValueSeparator.length)
                    textSizeCurrent = value.toInt()
                }
                it.contains(textSizeKey) -> {
                    val value = it.substring(textSizeKey.length + keyValueSeparator.length)
                    textSize = value.toInt()
                }
                it.contains(txtVisibilityKey) -> {
                    val value = it.substring(txtVisibilityKey.length + keyValueSeparator.length)
                    txtVisible = value.toBoolean()
                }
                it.contains(rememberPositionKey) -> {
                    val value = it.substring(rememberPositionKey.length + keyValueSeparator.length)
                    rememberPosition = value.toBoolean()
                }
                it.contains(showScrollIndexKey) -> {
                    val value = it.substring(showScrollIndexKey.length + keyValueSeparator.length)
                    fastScrollVertical = value.toBoolean()
                }
                it.contains(swipeDownToCloseKey) -> {
                    val value = it.substring(swipeDownToCloseKey.length + keyValueSeparator.length)
                    swipeDownToClose = value.toBoolean()
                }
                it.contains(pageAnimationKey) -> {
                    val value = it.substring(pageAnimationKey.length + keyValueSeparator.length)
                    pageAnimation = value.toInt()
                }
                it.contains(textColorKey) -> {
                    val value = it.substring(textColorKey.length + keyValueSeparator.length)
                    textColor = value.toInt()
                }
                it.contains(cellWidthKey) -> {
                    val value = it.substring(cellWidthKey.length + keyValueSeparator.length)
                    cellWidth = value.toInt()
                }

                // The folders value is split on the terminator and each non-empty piece is parsed;
                // valid folders are appended to whatever the list already holds.
                it.contains(foldersKey) -> {
                    val value = it.substring(foldersKey.length + keyValueSeparator.length)
                    val folderRows = value.split(itemTerminator)

                    folderRows.forEach {folderRow ->
                        if (folderRow.isNotEmpty()) {
                            val folder = Folder(folderRow)
                            if (folder.isValid()) folders.add(folder)
                        }
                    }
                }
                // The diy value still carries the end marker, which ends up as an invalid entry
                // and is skipped.
                it.contains(diyKey) -> {
                    val value = it.substring(diyKey.length + keyValueSeparator.length)
                    val diyRows = value.split(itemTerminator)

                    diyRows.forEach {diyRow ->
                        if (diyRow.isNotEmpty()) {
                            val diyApp = DiyApp(diyRow)
                            if (diyApp.isValid()) diyApps.add(diyApp)
                        }
                    }
                }


            }

        }
        // The grid is refit before saving, so saveSettings writes the adjusted sizes rather than
        // the backup's own.
        updateLayout()
        saveSettings()
    }

    /**
     * Writes the fields to preferences, rebuilds the folder tables from the folders list and
     * inserts the custom apps into drawer_edit_table. The first editor is committed synchronously
     * before the folder tables are touched. The DIY flags for restored apps go through a second
     * editor, applied at the end.
     */
    fun saveSettings() {
        AppSettings.prefs.edit().apply {
            putInt("ROWNO", rowNo)
            putInt("COLUMNNO", columnNo)
            putInt("IMGHEIGHT", imgHeight)
            putBoolean("IMGVISIBLE", imgVisible)
            putInt("IMGHEIGHTCURRENT", imgHeightCurrent)
            putInt("TXTHEIGHT", txtHeight)
            putBoolean("TXTVISIBLE", txtVisible)
            putBoolean("REMEMBERPOSDRAWER", rememberPosition)
            putBoolean("FASTSCROLLVERTICAL", fastScrollVertical)
            putBoolean("SWIPEDOWNTOCLOSEDRWER", swipeDownToClose)
            putInt("TXTSIZE", textSize)
            putInt("TXTSIZECURRENT", textSizeCurrent)
            putInt("TXTCLR", textColor)
            putInt("TXTWIDTH", cellWidth)
            putBoolean("SHOWMENUBAR", showMenuBar)
            putInt("VIEWSTYLE", viewStyle)
            putBoolean("CARDBKGRND", cardBackground)
            putInt("CARDBKGRNDCLR", cardColor)
            putInt("APPSCOLR", appsColor)
            putInt("BACKALPHAWALL", backAlpha)
            putInt("DRAWERCLR", drawerColor)
            putInt("PAGEANIM", pageAnimation)
            // From the icon height being saved, as HomeSetup derives it from IMGHEIGHT
            val maxSize = imgHeight
            putInt("UNREADBADGEAPPDRAWERRADIUS", UnreadBadgeStyle.scaleBadgeRadius(maxSize))
            // In the same edit, drops the DIY flag of every package currently listed in
            // drawer_edit_table; the loop further down sets it again for each custom app it
            // inserts.
            val diyExist = DatabaseManager.viewDb.rawQuery("SELECT pname FROM drawer_edit_table",null)
            if (diyExist.count > 0) {
                while (diyExist.moveToNext()) remove("DIY" + diyExist.getString(0))
            }
            diyExist.close()
            commit()
        }
        // The folder tables are cleared before the backup's folders are written in.
        DatabaseManager.resetFolderTables()
        // A folder row is inserted only if at least one of its apps is installed and not hidden.
        // Its apps are added first, then the folder row, and then the folder view is refreshed by
        // id.
        folders.forEach {folder ->
            var operationDone = false
            folder.apps.forEach {app ->
                if (!isAppInstalled(app.pName) ||
                    HomeActivity.isHiddenComponent(app.pName, app.cName)) return@forEach
                FolderDb.addToFolder(folder.getId(), app.pName, app.cName, app.position)
                operationDone = true
            }
            if (operationDone) {
                // Single quotes in the name are doubled so it stays one SQL string literal; for
                // example, Kid's becomes 'Kid''s'.
                val createFolder = "INSERT INTO folder VALUES(${folder.getId()},'${folder.name.replace("'","''")}');"
                DatabaseManager.folderDb.execSQL(createFolder)
                HomeActivity.refreshFolder(folder.getId().toString())
            }
        }
        val d = AppSettings.prefs
        val editor: SharedPreferences.Editor = d.edit()
        // Custom apps whose package isn't installed are skipped. Each remaining one becomes a
        // drawer_edit_table row with the same four columns the cursor constructor reads, and gets
        // a DIY flag.
        diyApps.forEach {diyApp ->
            if (!isAppInstalled(diyApp.pName)) return@forEach
            val cv = ContentValues()
            cv.put("pname", diyApp.pName)
            cv.put("cname", diyApp.cName)
            cv.put("icon", diyApp.iconBlob)
            cv.put("label", diyApp.label)
            DatabaseManager.viewDb.insert("drawer_edit_table", null, cv)
            editor.putBoolean("DIY" + diyApp.pName, true)
        }
        editor.apply()

    }

    /**
     * Marks the start of a drawer record; parseSettings removes exactly this many characters from
     * the front.
     */
    fun getHeader(): String {
        return "[APP-DRAWER]->"
    }

    fun getItemSeparator(): String {
        return itemSeparator
    }

    fun getKeyValueSeparator(): String {
        return keyValueSeparator
    }

    /**
     * One folder: an id, a name and its apps. It is built either from a folder table cursor plus
     * its folderapps rows, or from text such as
     * id=3!name=Games!items=pName=a&cName=b&position=0{}, with ! between fields and {} after each
     * app.
     */
    private class Folder {
        private val itemSeparator = "!"
        private val keyValueSeparator = "="
        private val idKey = "id"
        private val nameKey = "name"
        private val itemsKey = "items"
        private val appSeparator = "{}"
        private var id = 0
        var name = ""
        var apps = mutableListOf<FolderApp>()

        fun getId(): Int {
            return id
        }

        /**
         * Column 0 is read as the id and column 1 as the name; the apps query then runs against
         * this id.
         */
        constructor(cursor: Cursor) {
            id = cursor.getInt(0)
            name = cursor.getString(1)
            val appCursor = DatabaseManager.folderDb.rawQuery("SELECT pname,cname,position FROM folderapps WHERE id=$id", null)
            while (appCursor.moveToNext()){
                val folderApp = FolderApp(appCursor)
                apps.add(folderApp)
            }
            appCursor.close()

        }

        /**
         * Fields are matched with startsWith here. The name is taken as written, and a missing id
         * leaves 0, which isValid rejects.
         */
        constructor(data: String) {
            val dataList = data.split(itemSeparator)
            dataList.forEach {
                when {
                    it.startsWith(idKey) -> {
                        val value = it.substring(idKey.length + keyValueSeparator.length)
                        id = value.toInt()
                    }
                    it.startsWith(nameKey) -> {
                        val value = it.substring(nameKey.length + keyValueSeparator.length)
                        name = value
                    }
                    it.startsWith(itemsKey) -> {
                        val value = it.substring(itemsKey.length + keyValueSeparator.length)
                        val appRows = value.split(appSeparator)
                        appRows.forEach {appRow ->
                            if (appRow.isNotEmpty()) {
                                val app = FolderApp(appRow)
                                if (app.isValid()) apps.add(app)
                            }
                        }
                    }
                }
            }
        }

        /**
         * An invalid folder gives an empty string, which the caller still terminates and parsing
         * later skips.
         */
        fun serialize(): String {
            if (!isValid()) return ""
            val stringBuilder = StringBuilder()
            stringBuilder.append(idKey).append(keyValueSeparator).append(id).append(itemSeparator)
                .append(nameKey).append(keyValueSeparator).append(name).append(itemSeparator)
                .append(itemsKey).append(keyValueSeparator)
            apps.forEach {
                stringBuilder.append(it.serialize()).append(appSeparator)
            }
            return stringBuilder.toString()
        }

        /**
         * Folders with an id of zero or below, or with no apps, are rejected both when loading and
         * when parsing.
         */
        fun isValid(): Boolean {
            return id>0 && apps.isNotEmpty()
        }

        /**
         * One app in a folder: package, component class and position, written as
         * pName=a&cName=b&position=0.
         */
        class FolderApp {
            var pName = ""
            var cName = ""
            var position = -1
            private val keyValueSeparator = "="
            private val pairSeparator = "&"
            private val pNameKey = "pName"
            private val cNameKey = "cName"
            private val positionKey = "position"

            constructor(cursor: Cursor) {
                pName = cursor.getString(0)
                cName = cursor.getString(1)
                position = cursor.getInt(2)
            }

            /**
             * Text with no & is ignored and leaves both names empty, so isValid fails. Unlike
             * Folder, fields are matched with contains, and a missing position stays -1.
             */
            constructor(data: String) {
                val dataList = data.split(pairSeparator)
                if (dataList.size>1) {
                    dataList.forEach {
                        when {
                            it.contains(pNameKey) -> {
                                val value = it.substring(pNameKey.length + keyValueSeparator.length)
                                pName = value
                            }
                            it.contains(cNameKey) -> {
                                val value = it.substring(cNameKey.length + keyValueSeparator.length)
                                cName = value
                            }
                            it.contains(positionKey) -> {
                                val value = it.substring(positionKey.length + keyValueSeparator.length)
                                position = value.toInt()
                            }
                        }
                    }
                }
            }

            fun serialize(): String {
                return pNameKey + keyValueSeparator + pName + pairSeparator +
                        cNameKey + keyValueSeparator + cName + pairSeparator +
                        positionKey + keyValueSeparator + position
            }

            fun isValid(): Boolean {
                return pName.isNotEmpty() && cName.isNotEmpty()
            }
        }

    }

    /**
     * A custom drawer entry: package, component class, an optional icon image and a label. The
     * icon travels as Base64 text, or as NULL when there is none.
     */
    private class DiyApp {
        private val keyValueSeparator = "="
        private val pairSeparator = "&"
        private val pNameKey = "pName"
        private val cNameKey = "cName"
        private val iconBlobKey = "iconBlob"
        private val labelKey = "label"
        private val nullMarker = "NULL"
        var pName = ""
        var cName = ""
        var iconBlob: ByteArray? = null
        var label = AppSettings.bracketBang


        /**
         * Parsed the same way as FolderApp. The icon branch decodes Base64, and a missing label
         * keeps the default.
         */
        constructor(data: String) {
            val dataList = data.split(pairSeparator)
            if (dataList.size>1) {
                dataList.forEach {
                    when {
                        it.contains(pNameKey) -> {
                            val value = it.substring(pNameKey.length + keyValueSeparator.length)
                            pName = value
                        }
                        it.contains(cNameKey) -> {
                            val value = it.substring(cNameKey.length + keyValueSeparator.length)
                            cName = value
                        }
                        it.contains(labelKey) -> {
                            val value = it.substring(labelKey.length + keyValueSeparator.length)
                            label = value
                        }
                        it.contains(iconBlobKey) -> {
                            val iconString = it.substring(iconBlobKey.length + keyValueSeparator.length)

                            iconBlob = decodeIcon(iconString)
                        }
                    }
                }
            }
        }

        /**
         * Columns 0 to 3 are taken as pname, cname, icon and label; a null label falls back to the
         * default.
         */
        constructor(cursor: Cursor) {
            pName = cursor.getString(0)
            cName = cursor.getString(1)
            iconBlob = cursor.getBlob(2)
            val cLabel = cursor.getString(3)
            label = cLabel ?: AppSettings.bracketBang
        }

        /**
         * Base64.decode throws IllegalArgumentException on bad input, which ends the restore.
         */
        private fun decodeIcon(iconBase64:String): ByteArray? {
            return if (iconBase64 != nullMarker) Base64.decode(iconBase64, Base64.DEFAULT) else null
        }

        /**
         * Base64.DEFAULT output can contain line breaks and = padding. The padding survives
         * parsing because values are taken by substring after the key and its separator.
         */
        private fun encodeIcon(): String {
            val icon = iconBlob
            return if (icon != null) Base64.encodeToString(icon, Base64.DEFAULT) ?: nullMarker
            else nullMarker
        }

        fun serialize(): String {
            return pNameKey + keyValueSeparator + pName + pairSeparator +
                    cNameKey + keyValueSeparator + cName + pairSeparator +
                    iconBlobKey + keyValueSeparator + encodeIcon() + pairSeparator +
                    labelKey + keyValueSeparator + label
        }

        /**
         * The icon and label are optional; only the package and class must be non-empty.
         */
        fun isValid(): Boolean {
            return pName.isNotEmpty() && cName.isNotEmpty()
        }
    }

    /**
     * saveSettings uses this to skip folder apps and custom apps whose package is absent.
     */
    private fun isAppInstalled(pName: String): Boolean {
        try {
            // Ids accepted by isFolderId count as installed without asking the package manager.
            // getPackageInfo throws when the package is missing, and any exception is read as not
            // installed.
            if (HomeActivity.isFolderId(pName)) return true
            packageManager.getPackageInfo(pName, 0)
            return true
        } catch (e: Exception){}
        return false
    }
}
