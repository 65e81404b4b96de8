/*
 * Saves chosen settings sections to a document the user picks, and restores them from one. For a
 * backup, the section picker turns labels into bracketed section tags. A worker thread builds the
 * data in a BackupManager while the create-document picker is open. A writer thread then calls
 * awaitBackup, writes the bytes and checks the size. A restore reads and checks the chosen file,
 * lists the sections found with the same picker, applies them on a worker thread, then rebinds
 * each restored widget one at a time through activity results before offering a restart.
 */
package app.backup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import g.app.gl.home.AUGApplication
import g.app.gl.home.AppSettings
import g.app.gl.home.ErrorLogger
import g.app.gl.home.ListDialog
import g.app.gl.home.MessageBox
import g.app.gl.home.R
import g.app.gl.home.ThemeHelper
import app.gl.database.DatabaseManager
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Backup and restore share this instance's fields, and starting either flow replaces backUpEngine,
 * so only one flow's state is kept at a time.
 */
class BackUpRestore : AppCompatActivity() {

    private lateinit var progressDialog: ProgressDialog
    private lateinit var items: Array<String>
    private lateinit var homeStr: String
    private lateinit var drawerStr: String
    private lateinit var homeGestureStr: String
    private lateinit var wallpaperStr: String
    private lateinit var themeStr: String
    private lateinit var swipeStr: String
    private lateinit var securityStr: String
    private lateinit var lockerStr: String
    private lateinit var folderUiStr: String
    /**
     * selectDialog is dismissed before a new selector is made and again in onStop.
     */
    private var selectDialog: ListDialog? = null
    private var messageDialog: MessageBox? = null

    /**
     * Request codes are 10 for bind, 12 for configure, 1 for open, 5 for create and 500 for the
     * permission request. The four activity codes must stay distinct because onActivityResult
     * tells them apart by value alone.
     */
    private val bindWidgetRequest = 10
    private val configureWidgetRequest = bindWidgetRequest + 2
    private val openDocumentRequest = 1
    private val createDocumentRequest = 5
    private val permissionRequest = 500

    private val backupExtension = ".aug"
    /**
     * Replaced by a fresh BackupManager at the start of each backup and each restore. Worker
     * threads and later callbacks read whichever one is current.
     */
    private var backUpEngine = BackupManager()
    /**
     * Widget rebinding state after a restore: pendingWidgets is the list from the engine,
     * widgetIndex the entry in progress, and currentWidget the item whose id is being bound or
     * configured.
     */
    private var widgetIndex = 0
    private var pendingWidgets: List<ItemInfo> = ArrayList()
    private var currentWidget = ItemInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.backup_main)
        ThemeHelper.applyTitleBar(this)

        initStrings()
    }

    /**
     * The labels double as keys: showItemSelector shows items in this order, and
     * getCategoriesForItem and getCategoryLabel match on these same strings.
     */
    private fun initStrings() {
        homeStr = getString(R.string.bkup_home)
        drawerStr = getString(R.string.bkup_drawer)
        homeGestureStr = getString(R.string.bkup_home_gesture)
        wallpaperStr = getString(R.string.bkup_wallpaper)
        themeStr = getString(R.string.bkup_theme)
        swipeStr = getString(R.string.bkup_swipe)
        folderUiStr = getString(R.string.bkup_folder_ui)
        securityStr = getString(R.string.bkup_security)
        lockerStr = getString(R.string.bkup_locker)
        items = arrayOf(homeStr, drawerStr, homeGestureStr, wallpaperStr, swipeStr, themeStr, folderUiStr, securityStr, lockerStr)

        // A THEME value of 0 picks the light dialog theme and any other value the dark one. API 22
        // and up use the DeviceDefault alert styles, and older versions use the AlertDialog theme
        // constants.
        val isLight = AppSettings.prefs.getInt("THEME", 0) == 0
        progressDialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ProgressDialog(this, if (isLight) android.R.style.Theme_DeviceDefault_Light_Dialog_Alert else android.R.style.Theme_DeviceDefault_Dialog_Alert)
        } else {
            ProgressDialog(this, if (isLight) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        }
    }

    /**
     * The selector opens only when the storage permission is already held. Otherwise
     * checkStoragePermission asks for it or shows the reason.
     */
    fun backUpData(view: View) {
        if (checkStoragePermission()) {
            showItemSelector(items, true)
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is granted. If not, it either shows the
     * rationale box, whose button calls requestStoragePermission through showMessage, or asks
     * directly. It returns false in both cases.
     */
    private fun checkStoragePermission(): Boolean {
        val hasStorageWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (hasStorageWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               showMessage(R.string.bkup_need_storage_permission)
            } else {
                requestStoragePermission()
            }
            return false
        }
        return true
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequest)
    }

    /**
     * A grant leads only to another checkStoragePermission call here, and neither flow is resumed
     * from this callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionRequest) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStoragePermission()
            }
        }
    }

    /**
     * The data build starts at once on a worker thread and runs while the create-document picker
     * is open. BackUpWriter later calls awaitBackup on this same engine before reading the result.
     * Without 10 MB free, only the error box is shown.
     */
    private fun performBackup(selected: List<String>) {
        if (isExternalStorageReady()) {
            backUpEngine = BackupManager()
            Thread { backUpEngine.buildBackup(selected) }.start()
            startCreateDocument()
        } else {
            showBackupError()
        }
    }

    /**
     * The title is only a suggested name. The chosen Uri comes back through onActivityResult under
     * createDocumentRequest.
     */
    private fun startCreateDocument() {
        val createIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        createIntent.addCategory(Intent.CATEGORY_OPENABLE)
        createIntent.type = "*/*"
        createIntent.putExtra(Intent.EXTRA_TITLE, defaultBackupFileName())
        startActivityForResult(createIntent, createDocumentRequest)
    }

    /**
     * hh is the 12-hour hour and no AM/PM field is added, so names follow dd-MM-yy_hh-mm-ss plus
     * the .aug extension.
     */
    private fun defaultBackupFileName(): String {
        val date = SimpleDateFormat("dd-MM-yy_hh-mm-ss", Locale.getDefault())
        val calendar = Calendar.getInstance()
        return date.format(calendar.time) + backupExtension
    }

    private fun isExternalStorageReady(): Boolean {
        val state = Environment.getExternalStorageState()
        return if (Environment.MEDIA_MOUNTED == state) {
            // 10 MB of free space is required
            val freeSize = 10 * 1024 * 1024
            // checkFreeSpace reports its answer as a string, and only the exact text "true" counts
            // as enough room.
            AppSettings.checkFreeSpace(this, freeSize) == "true"
        } else {
            false
        }
    }

    /**
     * path is the document display name from BackUpWriter. An empty name, as when the metadata
     * query returns no cursor, falls back to a plain success toast.
     */
    private fun showBackupResult(path: String) {
        if (path.isNotEmpty()) {
            val msg = String.format(getString(R.string.bkup_saved_file), path)
            showMessage(R.string.bkup_saved_file, messageText = msg)
        } else {
            showToast(getString(R.string.bkup_success))
        }
    }

    private fun showBackupError() {
        showMessage(R.string.bkup_error)
    }

    /**
     * selected holds indices into strings, and each label expands to its section tags in the order
     * picked. Picking Home then Wallpaper gives [HOME]->, [DOCK-BK]->, [HOME-GES-UI]->,
     * [WALLPAPER]->. An empty selection does nothing. "backup" in which goes to performBackup, and
     * any other value to restoreItems.
     */
    private fun showItemSelector(strings: Array<String>, backup: Boolean) {
        selectDialog?.dismiss()
        selectDialog = ListDialog(this, strings, backup, object : ListDialog.SelectionListener {
            override fun onConfirm(dialog: ListDialog, selected: List<Int>, which: String) {
                if (selected.isEmpty()) return
                val ourOrder = ArrayList<String>()
                for (i in selected) {
                    ourOrder.addAll(getCategoriesForItem(strings[i]))
                }
                if (which == "backup") performBackup(ourOrder) else restoreItems(ourOrder)
            }
        })
        selectDialog?.show()
    }

    fun restoreData(view: View) {
        if (checkStoragePermission()) {
            openRestoreFilePicker()
        }
    }

    /**
     * Any type can be picked, so the name and size checks happen later in readFileContent. The Uri
     * comes back under openDocumentRequest.
     */
    private fun openRestoreFilePicker() {
        val openIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        openIntent.addCategory(Intent.CATEGORY_OPENABLE)
        openIntent.type = "*/*"
        startActivityForResult(openIntent, openDocumentRequest)
    }

    /**
     * Codes 1 and 5 act only on RESULT_OK, so a cancelled picker just closes. Every other code is
     * treated as part of the widget chain. A null intent or a result other than RESULT_OK moves on
     * to the next widget.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            openDocumentRequest -> {
                if (resultCode == Activity.RESULT_OK) {
                    val data: Uri? = intent?.data
                    if (data != null) {
                        val contents = readFileContent(data)
                        if (contents != null) processRestoreFile(contents)
                    } else {
                        showUnknownError()
                    }
                }
            }
            createDocumentRequest -> {
                if (resultCode == Activity.RESULT_OK) {
                    val data: Uri? = intent?.data
                    if (data != null) writeBackupFile(data) else showBackupError()
                }
            }
            else -> {
                if (intent != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        when (requestCode) {
                            bindWidgetRequest -> onWidgetConfigured(intent)
                            configureWidgetRequest -> addWidgetFromIntent(intent)
                        }
                    } else {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            // A cancelled bind or configure step frees the id allocated in
                            // bindWidget. -1 means the result carried no id.
                            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                            if (appWidgetId != -1) {
                                AUGApplication.appWidgetHost.deleteAppWidgetId(appWidgetId)
                            }
                        }
                        advanceWidgetIndex()
                    }
                } else {
                    advanceWidgetIndex()
                }
            }
        }
    }

    /**
     * Runs after the user allows binding. A provider with a configure activity goes through
     * configureWidget first; otherwise the item is stored right away with the id from the result.
     */
    private fun onWidgetConfigured(intent: Intent) {
        val extra = intent.extras
        val appWidgetId = extra!!.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        val appWidgetInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(appWidgetId)
        if (appWidgetInfo.configure != null) {
            configureWidget(appWidgetId, appWidgetInfo)
        } else {
            addWidgetFromIntent(intent)
        }
    }

    /**
     * The spinner stays up until DismissProgressTask runs at the end of the writer thread.
     */
    private fun writeBackupFile(uri: Uri) {
        showProgress()
        Thread(BackUpWriter(uri)).start()
    }

    /**
     * Runs off the main thread, so every dialog or toast is posted back with runOnUiThread through
     * the small Runnable classes below.
     */
    private inner class BackUpWriter(private val uri: Uri) : Runnable {
        override fun run() {
            try {
                // use closes the descriptor and stream on every exit. awaitBackup is called on the
                // engine shared with the build thread from performBackup before getBackupData
                // reads the result. Empty data is reported as a backup error and nothing is
                // written.
                contentResolver.openFileDescriptor(uri, "w")?.use { parcelFileDescriptor ->
                    FileOutputStream(parcelFileDescriptor.fileDescriptor).use { fileOutputStream ->
                        backUpEngine.awaitBackup()
                        val data = backUpEngine.getBackupData()
                        if (data.isEmpty()) {
                            runOnUiThread(ShowBackupErrorTask())
                        } else {
                            fileOutputStream.write(data.toByteArray())
                            var fName = ""
                            var fSize: Long = 0

                            // The display name and size come from the provider's metadata row.
                            // When SIZE reads 0, the size is taken from the open descriptor's
                            // channel instead.
                            contentResolver.query(uri, null, null, null, null)?.use {
                                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                                it.moveToFirst()
                                fName = it.getString(nameIndex)
                                fSize = it.getLong(sizeIndex)
                            }

                            if (fSize == 0L) {
                                fSize = FileInputStream(parcelFileDescriptor.fileDescriptor).channel.size()
                            }

                            // The test uses integer division in whole MB. 10,485,760 bytes gives
                            // 10 and passes, while 11,534,336 bytes gives 11 and is reported as
                            // too large, after the data has already been written.
                            if (fSize / (1024 * 1024) <= 10) {
                                runOnUiThread(ShowBackupResultTask(fName))
                            } else {
                                runOnUiThread(FileSizeErrorTask())
                            }
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                ErrorLogger.logException(e)
                runOnUiThread { showBackupError() }
            } catch (e: IOException) {
                ErrorLogger.logException(e)
                runOnUiThread { showBackupError() }
            }

            // Posted after the try block, so the spinner closes after success and after either
            // caught exception.
            runOnUiThread(DismissProgressTask())
        }

        private inner class ShowBackupErrorTask : Runnable {
            override fun run() {
                showBackupError()
            }
        }

        private inner class ShowBackupResultTask(private val fName: String) : Runnable {
            override fun run() {
                showBackupResult(fName)
            }
        }

        private inner class FileSizeErrorTask : Runnable {
            override fun run() {
                showFileSizeError()
            }
        }

        private inner class DismissProgressTask : Runnable {
            override fun run() {
                dismissProgress()
            }
        }
    }

    /**
     * The 10 filled into the message matches the 10 MB limit tested in BackUpWriter.
     */
    private fun showFileSizeError() {
        val maxSize = String.format(getString(R.string.bkup_error_file_size_max), 10.toString())
        showMessage(R.string.bkup_error_file_size_max, messageText = maxSize)
    }

    private fun dismissProgress() {
        progressDialog.cancel()
    }

    /**
     * Both extras are set to empty lists on the bind request.
     */
    private fun addCustomExtras(intent: Intent) {
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, ArrayList())
        intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, ArrayList())
    }

    /**
     * Finishes one widget: the id from the result is stored on currentWidget, which bindWidget
     * set, before the item is inserted. Then the chain moves on.
     */
    private fun addWidgetFromIntent(intent: Intent) {
        val extra = intent.extras
        val appWidgetId = extra!!.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        currentWidget.widgetId = appWidgetId
        DragDropStore.insertItem(currentWidget)
        advanceWidgetIndex()
    }

    /**
     * restoreBackup returns a status string first and the section tags found after it. Labels go
     * into a LinkedHashMap, so file order is kept and tags sharing a label collapse. For example,
     * [HOME]->, [DOCK-BK]->, [WALLPAPER]-> give two choices, Home and Wallpaper. A status other
     * than the five listed shows no message.
     */
    private fun processRestoreFile(contents: String) {
        backUpEngine = BackupManager()

        val mainList = backUpEngine.restoreBackup(contents).toMutableList()
        val result = mainList[0]

        mainList.removeAt(0)

        if (result == "SUCCESS") {
            val categories = LinkedHashMap<String, String>()
            for (item in mainList) categories[getCategoryLabel(item)] = item
            val arrCategories = categories.keys.toTypedArray()
            showItemSelector(arrCategories, false)
        } else {
            when (result) {
                "UNKNOWN ERROR" -> showUnknownError()
                "NOT VALID VERSION" -> showInvalidVersion()
                "HIGHER VERSION" -> showHigherVersion()
                "NOT VALID FILE" -> showFileCorrupted()
            }
        }
    }

    /**
     * Several tags share homeStr, so this mapping is not one-to-one. Any unknown tag gets an empty
     * label.
     */
    private fun getCategoryLabel(name: String): String {
        return when (name) {
            "[APP-DRAWER]->" -> drawerStr
            "[DOCK-BK]->" -> homeStr
            "[HOME-GESTURE]->" -> homeGestureStr
            "[LOOK-FEEL]->" -> themeStr
            "[WALLPAPER]->" -> wallpaperStr
            "[SECURITY]->" -> securityStr
            "[SWIPE]->" -> swipeStr
            "[HOME-GES-UI]->" -> homeStr
            "[HOME]->" -> homeStr
            "[FOLDER]->" -> folderUiStr
            "[LOCKER]->" -> lockerStr
            else -> ""
        }
    }

    /**
     * This reverses getCategoryLabel for both flows. The home label stands for three tags, so one
     * Home choice backs up or restores all of them. An unknown label adds nothing.
     */
    private fun getCategoriesForItem(name: String): List<String>  {
        return when (name) {
            drawerStr -> listOf("[APP-DRAWER]->")
            homeStr -> listOf("[HOME]->", "[DOCK-BK]->", "[HOME-GES-UI]->")
            homeGestureStr -> listOf("[HOME-GESTURE]->")
            themeStr -> listOf("[LOOK-FEEL]->")
            swipeStr -> listOf("[SWIPE]->")
            wallpaperStr -> listOf("[WALLPAPER]->")
            securityStr -> listOf("[SECURITY]->")
            folderUiStr -> listOf("[FOLDER]->")
            lockerStr -> listOf("[LOCKER]->")
            else -> listOf()
        }
    }

    private fun isValidBackupName(name: String): Boolean {
        return name.endsWith(backupExtension)
    }

    /**
     * Two passes over the Uri: the descriptor and metadata row first check the name and size, then
     * a fresh input stream reads the text. The return null statements inside the use blocks return
     * from readFileContent itself and still close the cursor and descriptor. If the descriptor or
     * the query is null, the checks are skipped.
     */
    private fun readFileContent(uri: Uri): String? {
        val stringBuilder = StringBuilder()

        contentResolver.openFileDescriptor(uri, "r")?.use { parcelFileDescriptor ->
            contentResolver.query(uri, null, null, null, null)?.use {
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                it.moveToFirst()
                val fName = it.getString(nameIndex) ?: ""
                var fSize = it.getLong(sizeIndex)

                // Only names ending in .aug are read; any other name is reported as a corrupted
                // file and returns null.
                if (!isValidBackupName(fName)) {
                    showFileCorrupted()
                    return null
                }

                if (fSize == 0L) {
                    fSize = FileInputStream(parcelFileDescriptor.fileDescriptor).channel.size()
                }

                // This is the same whole-MB test as on backup: only sizes of 11,534,336 bytes or
                // more are rejected.
                if (fSize / (1024 * 1024) > 10) {
                    showFileTooLarge()
                    return null
                }
            }
        }

        // forEachLine drops line terminators, so the lines reach restoreBackup joined with no
        // separator. A null stream yields an empty string.
        contentResolver.openInputStream(uri)?.use {
            BufferedReader(InputStreamReader(it)).use { reader ->
                reader.forEachLine { line -> stringBuilder.append(line) }
            }
        }

        return stringBuilder.toString()
    }

    // Only the last row of each table decides the result
    private fun isGuestLocked(): Boolean {
        // Below API 26 it returns false. Only column 0 of each row is read. An empty locked table
        // means unlocked, and an empty owner table leaves isGuest true. For example, locked rows 0
        // then 1 and owner row 1 mean locking is on and the user is not a guest, so the result is
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val lockedCursor = DatabaseManager.lockDb.rawQuery("SELECT * FROM locked", null)

            var lockEnabled = false
            while (lockedCursor.moveToNext()) {
                lockEnabled = lockedCursor.getInt(0) == 1
            }
            lockedCursor.close()

            if (!lockEnabled) return false

            var isGuest = true
            val cursorOwner = DatabaseManager.lockDb.rawQuery("SELECT * FROM owner", null)
            while (cursorOwner.moveToNext()) {
                isGuest = cursorOwner.getInt(0) != 1
            }
            cursorOwner.close()

            return isGuest
        }

        return false
    }

    /**
     * applyBackup runs on a worker thread with the engine that parsed the file in
     * processRestoreFile. Its outcome is handled on the main thread, where success starts the
     * widget chain at index 0.
     */
    private fun restoreItems(ourOrder: List<String>) {
        showProgress()
        // The preference listener stays off while sections are applied. It is turned back on only
        // on failure, which is reported; on success the restart dialog ends the process instead.
        unregisterPrefsListener()
        Thread {
            val success = backUpEngine.applyBackup(ourOrder)
            runOnUiThread {
                dismissProgress()
                if (success) {
                    pendingWidgets = backUpEngine.getWidgetItems()
                    widgetIndex = 0
                    bindNextWidget()
                } else {
                    registerPrefsListener()
                    showUnknownError()
                }
            }
        }.start()
    }

    /**
     * bindNextWidget and advanceWidgetIndex call each other, so widgets that need no activity are
     * handled in one pass. The chain pauses when an activity is started and resumes from
     * onActivityResult. Once widgetIndex reaches the list size, the restart prompt appears, also
     * when there were no widgets at all.
     */
    private fun bindNextWidget() {
        if (pendingWidgets.size <= widgetIndex) {
            showRestoreSuccess()
            return
        }

        val widgetInfo = pendingWidgets[widgetIndex]

        try {
            val packageName = widgetInfo.packageName!!
            // The stored class name begins with AppSettings.bangMarker, which is cut off by its
            // length. A null name or a shorter string throws, and that widget is skipped.
            val className = widgetInfo.className!!.substring(AppSettings.bangMarker.length)
            val cn = ComponentName(packageName, className)
            bindWidget(cn, widgetInfo)
        } catch (e: java.lang.Exception) {
            ErrorLogger.logException(e)
            advanceWidgetIndex()
        }
    }

    /**
     * A new id is allocated on each call, and currentWidget is set first because later callbacks
     * store the id on it. If binding is allowed at once, the widget is configured or stored.
     * Otherwise, unless isGuestLocked is true, the system bind dialog opens and the chain waits;
     * if it is true, a toast is shown and the widget is skipped.
     */
    private fun bindWidget(cn: ComponentName, widgetInfo: ItemInfo) {
        val appWidgetId = AUGApplication.appWidgetHost.allocateAppWidgetId()
        currentWidget = widgetInfo
        if (AUGApplication.appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, cn)) {
            val appWidgetInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(appWidgetId)
            if (appWidgetInfo.configure != null) {
                configureWidget(appWidgetId, appWidgetInfo)
                return
            } else {
                currentWidget.widgetId = appWidgetId
                DragDropStore.insertItem(currentWidget)
            }
        } else if (!isGuestLocked()) {
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, cn)
            addCustomExtras(intent)
            startActivityForResult(intent, bindWidgetRequest)

            return
        } else {
            showToast(getString(R.string.widget_permission_on_special_case))
        }

        advanceWidgetIndex()
    }

    private fun advanceWidgetIndex() {
        widgetIndex++
        bindNextWidget()
    }

    /**
     * API 21 and up start the provider's configure activity through the widget host, and older
     * versions launch it by explicit intent. Both report under configureWidgetRequest, and a
     * failure to start skips the widget.
     */
    private fun configureWidget(appWidgetId: Int, appWidgetInfo: AppWidgetProviderInfo) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AUGApplication.appWidgetHost.startAppWidgetConfigureActivityForResult(this, appWidgetId, 0, configureWidgetRequest, null)
            } else {
                val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                intent.component = appWidgetInfo.configure
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                startActivityForResult(intent, configureWidgetRequest)
            }
        } catch (e: Exception) {
            advanceWidgetIndex()
        }
    }

    /**
     * The launch activity is started in a new cleared task and the process is ended at once, so
     * the app comes back up in a fresh process.
     */
    private fun restartApp() {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val mainIntent = Intent.makeRestartActivityTask(intent!!.component)
        startActivity(mainIntent)
        exitProcess(0)
    }

    private fun showHigherVersion() {
        showMessage(R.string.rstr_error_higher_version)
    }

    private fun showFileCorrupted() {
        showMessage(R.string.rstr_error_file_corrupted)
    }

    private fun showInvalidVersion() {
        showMessage(R.string.rstr_error_valid_version)
    }

    /**
     * Its only button restarts the app through the rstr_success branch in showMessage.
     */
    private fun showRestoreSuccess() {
        showMessage(R.string.rstr_success, buttonTextRes = R.string.bkup_restart)
    }

    private fun showFileTooLarge() {
        val maxSize = String.format(getString(R.string.rstr_error_file_size_max), 10.toString())
        showMessage(R.string.rstr_error_file_size_max, messageText = maxSize)
    }

    private fun showUnknownError() {
        showMessage(R.string.rstr_error_unknown)
    }

    /**
     * This listener is turned off and on around a restore in restoreItems.
     */
    private fun registerPrefsListener() {
        AppSettings.prefs.registerOnSharedPreferenceChangeListener(AppSettings.prefListener)
    }

    private fun unregisterPrefsListener() {
        AppSettings.prefs.unregisterOnSharedPreferenceChangeListener(AppSettings.prefListener)
    }

    private fun showProgress() {
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setMessage(getString(R.string.just_a_moment))
        progressDialog.show()
    }

    /**
     * Both the selector and the spinner are closed whenever the activity stops, including when it
     * leaves for a picker or a widget dialog.
     */
    override fun onStop() {
        super.onStop()
        selectDialog?.dismiss()
        dismissProgress()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * onAction is compared with message resource ids, so only the permission rationale box and the
     * restore success box act on their button. The success box is also made non-cancelable, so
     * Back does not close it.
     */
    private fun showMessage(messageRes: Int, iconRes: Int = R.drawable.ic_info_black_48dp, buttonTextRes: Int = R.string.got_it, messageText: String? = null) {
        // The restore success box runs in mode 3, every other one in mode 0
        messageDialog = MessageBox(this, iconRes, messageRes, buttonTextRes, object : MessageBox.MessageBoxListener {
                override fun onAction(action: Int) {
                    if (action == R.string.bkup_need_storage_permission) {
                        requestStoragePermission()
                    } else if (action == R.string.rstr_success) {
                        restartApp()
                    }
                }
            }, messageText, if (messageRes == R.string.rstr_success) 3 else 0)

        if (messageRes == R.string.rstr_success) {
            messageDialog!!.setCancelable(false)
        }
    }
}
