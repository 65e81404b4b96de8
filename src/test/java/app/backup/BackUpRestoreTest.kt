package app.backup

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.gl.database.DatabaseManager
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import g.app.gl.home.AUGApplication
import g.app.gl.home.AppSettings
import g.app.gl.home.HomeTestSupport
import g.app.gl.home.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * Backup and restore as reached from the home menu's settings: sections chosen, a document
 * created or opened through the documents app, sections applied. The restart that ends a restore
 * ends the process, so each test stops at the message that offers it.
 */
@RunWith(RobolectricTestRunner::class)
class BackUpRestoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp("com.example.mail", "com.example.mail.Inbox", "Mail")
        HomeTestSupport.installApp("com.example.camera", "com.example.camera.Shoot", "Camera")
        HomeTestSupport.installApp("com.example.notes", "com.example.notes.Main", "Notes")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Robolectric.setupContentProvider(DocsProvider::class.java, "docs")
    }

    @Test
    fun everySectionRestoresIntoAClearedInstall() {
        var home = HomeTestSupport.startHome()
        AppSettings.prefs.edit().putInt("HOMECOLUMNNO", 5).putInt("DOCKBKbkclr", 0x20FF0000).putInt("DRAWERCLR", 0xFF112233.toInt())
            .putBoolean("SWIPE_ONE_FINGER", false).putInt("ALERTTITLECLR", 0xFF00FF00.toInt())
            .putInt("FOLDERBACKCLR", 0xFF445566.toInt()).putBoolean("HIDEDHIDEMENU", true).commit()
        val page = DragDropStore.newPageId()
        val folder = DragDropStore.createFolder()
        DragDropStore.insertItem(item(7, page, "com.example.mail", "com.example.mail.Inbox").apply { label = "Mail, Inbox" })
        DragDropStore.insertItem(item(8, -1, "com.example.camera", "com.example.camera.Shoot"))
        DragDropStore.insertItem(item(9, page, folder, AppSettings.folderPackage))
        DragDropStore.insertItem(item(10, folder.toInt(), "com.example.notes", "com.example.notes.Main"))
        DragDropStore.insertItem(item(11, page, "com.example.mail", "!com.example.mail.Clock").apply { spanX = 2; widgetId = 1 })
        DatabaseManager.folderDb.execSQL("INSERT INTO folder VALUES(1,'Android')")
        DatabaseManager.folderDb.execSQL("INSERT INTO folderapps VALUES(1,'com.example.notes','com.example.notes.Main',0)")
        DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('swipedown','com.example.mail','com.example.mail.Inbox')")
        DatabaseManager.lockDb.execSQL("INSERT INTO lockedapps VALUES('com.example.camera')")
        val prefs = HashMap(AppSettings.prefs.all)
        val tables = tables()

        var screen = HomeTestSupport.openSettingsRow(home.get(), R.string.settings_backup) as BackUpRestore
        tap(screen, R.string.lc_backup)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.list_dialog_ok).performClick()
        val create = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        val doc = Uri.parse("content://docs/" + create.intent.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals(screen.getString(R.string.bkup_saved_file, doc.lastPathSegment), awaitMessage())

        home.pause().stop().destroy()
        DatabaseManager.resetAll(app, true)
        AppSettings.prefs.edit().clear().commit()
        HomeTestSupport.reset()
        home = HomeTestSupport.startHome()
        shadowOf(AppWidgetManager.getInstance(app)).apply {
            addInstalledProvider(AppWidgetProviderInfo().apply { provider = ComponentName("com.example.mail", "com.example.mail.Clock") })
            setAllowedToBindAppWidgets(true)
        }
        shadowOf(AUGApplication.appWidgetHost).setAppWidgetIdToAllocate(5)

        screen = HomeTestSupport.openSettingsRow(home.get(), R.string.settings_backup) as BackUpRestore
        assertEquals(listOf(R.string.bkup_home, R.string.bkup_drawer, R.string.bkup_home_gesture, R.string.bkup_wallpaper, R.string.bkup_swipe,
            R.string.bkup_theme, R.string.bkup_folder_ui, R.string.bkup_security, R.string.bkup_locker).map { screen.getString(it) }, offered(screen, doc))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.list_dialog_ok).performClick()
        assertEquals(screen.getString(R.string.rstr_success), awaitMessage())
        assertEquals(screen.getString(R.string.bkup_restart), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message_box_btn).text)

        // The widget is bound again under a new id; the launcher's own swipe actions come back too.
        assertEquals(tables, tables())
        val after = AppSettings.prefs.all
        val kept = prefs.keys.filter { key -> key != "INSTALLTIMEMLS" }
        assertEquals(kept.associateWith { prefs[it] }, kept.associateWith { after[it] })
    }

    @Test
    fun aFileOfAnotherScreenIsFittedToThisOne() {
        val home = HomeTestSupport.startHome()
        val rows = AppSettings.prefs.getInt("HOMEROWNO", 0)
        val columns = AppSettings.prefs.getInt("HOMECOLUMNNO", 0)
        val metrics = app.resources.displayMetrics
        val doc = write("tablet.aug", "VERSION=44,height=${metrics.heightPixels * 3},width=${metrics.widthPixels * 3} <-[END]->" +
            "[HOME]->rowNo=$rows,clmnNo=$columns,imgHeight=150,imgHeightCurrent=150,dockClmnNo=5,dockImgHeight=150 <-[END]->[DOCK-BK]-> <-[END]->" +
            "[HOME-GES-UI]->clmnNo=2,imgHeight=150,imgHeightCurrent=150 <-[END]->" +
            "[FOLDER]->clmnNo=${AppSettings.prefs.getInt("FOLDERCLNNO", 0)},imgHeight=150,imgHeightCurrent=150 <-[END]->")

        val screen = HomeTestSupport.openSettingsRow(home.get(), R.string.settings_backup) as BackUpRestore
        assertEquals(listOf(screen.getString(R.string.bkup_home), screen.getString(R.string.bkup_folder_ui)), offered(screen, doc))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.list_dialog_ok).performClick()
        assertEquals(screen.getString(R.string.rstr_success), awaitMessage())
        // The tablet's 150 px icons come down to what this screen's cells hold.
        for (key in listOf("HOMEIMGHEIGHT", "DOCKIMGHEIGHT", "FOLDERIMGHEIGHT", "GESIMGHEIGHT")) assertTrue(key, AppSettings.prefs.getInt(key, 0) in 1 until 150)
    }

    @Test
    fun aDamagedFileIsRefused() {
        val home = HomeTestSupport.startHome()
        val rows = AppSettings.prefs.getInt("HOMEROWNO", 0)
        val doc = write("old.aug", "[HOME]->rowNo=9 <-[END]->")
        val screen = HomeTestSupport.openSettingsRow(home.get(), R.string.settings_backup) as BackUpRestore
        assertNull(offered(screen, doc))
        assertEquals(screen.getString(R.string.rstr_error_file_corrupted), awaitMessage())
        assertEquals(rows, AppSettings.prefs.getInt("HOMEROWNO", 0))

        // A section that cannot be read is reported, not shown as restored.
        val metrics = app.resources.displayMetrics
        val broken = write("broken.aug", "VERSION=44,height=${metrics.heightPixels},width=${metrics.widthPixels} <-[END]->[HOME]->rowNo=nine <-[END]->")
        assertEquals(listOf(screen.getString(R.string.bkup_home)), offered(screen, broken))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.list_dialog_ok).performClick()
        assertEquals(screen.getString(R.string.rstr_error_unknown), awaitMessage())
    }

    private fun write(name: String, text: String): Uri {
        File(app.cacheDir, name).writeText(Base64.encodeToString(text.toByteArray(), Base64.NO_PADDING))
        return Uri.parse("content://docs/$name")
    }

    /** Taps restore and picks the document; the labels of the sections offered, if any. */
    private fun offered(screen: BackUpRestore, doc: Uri): List<String>? {
        tap(screen, R.string.lc_restore)
        val open = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(doc))
        HomeTestSupport.idle()
        val list = ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.list_dialog_list) ?: return null
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    private fun tables(): Map<String, List<String>> = mapOf(
        "pages" to rows(DatabaseManager.viewDb, "SELECT * FROM page_table ORDER BY pageid"),
        "drag" to rows(DatabaseManager.viewDb, "SELECT id,pageid,pname,cname,label,wiid>0 FROM drag_drop_table ORDER BY id"),
        "home folders" to rows(DatabaseManager.viewDb, "SELECT * FROM drag_drop_folder_table"),
        "folders" to rows(DatabaseManager.folderDb, "SELECT * FROM folder"),
        "folder apps" to rows(DatabaseManager.folderDb, "SELECT * FROM folderapps"),
        "swipe" to rows(DatabaseManager.swipeDb, "SELECT * FROM swipe"),
        "locked" to rows(DatabaseManager.lockDb, "SELECT * FROM lockedapps"))

    private fun rows(db: SQLiteDatabase, sql: String): List<String> {
        val cursor = db.rawQuery(sql, null)
        val rows = ArrayList<String>()
        while (cursor.moveToNext()) rows.add((0 until cursor.columnCount).joinToString("|") { cursor.getString(it) })
        cursor.close()
        return rows
    }

    private fun item(id: Int, pageId: Int, pkg: String, cls: String) = ItemInfo().apply {
        this.id = id; this.pageId = pageId; packageName = pkg; className = cls; label = cls.substringAfterLast('.')
    }

    /** Backup and restore work on threads and report back on the main thread. */
    private fun awaitMessage(): String {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            HomeTestSupport.idle()
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.message_box_msg)?.let { return it.text.toString() }
            Thread.sleep(20)
        }
        throw AssertionError("no message")
    }

    private fun tap(screen: Activity, text: Int) {
        HomeTestSupport.findText(screen.window.decorView, screen.getString(text))!!.performClick()
        HomeTestSupport.idle()
    }
}

/** The documents app: hands out files of the cache folder by name, as a document picker does. */
class DocsProvider : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file(uri).name, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
