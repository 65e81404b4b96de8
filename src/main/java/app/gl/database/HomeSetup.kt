/*
 * Sets up and upgrades the launcher's stored layout and default state at construction: init calls
 * runMigrations, which either seeds a fresh install or runs upgrade steps gated by version number.
 * Nearly everything is written to AppSettings.prefs and to tables reached through DatabaseManager.
 * Later steps read keys that earlier steps committed, so call order carries the data: DOCKITEMSNO
 * is read before DOCKHEIGHT is written, DOCKHEIGHT before the home grid is sized, and the image
 * heights before the badge radii. Sizes start from the screen's pixel width and height and pass
 * through dp, sp and millimetre conversions, a text-measuring loop and GridSizer, then are capped
 * and stored for each surface.
 */
package app.gl.database

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Environment
import android.provider.Telephony
import android.util.TypedValue
import android.widget.TextView
import g.app.gl.home.AppSettings
import g.app.gl.home.ErrorLogger
import g.app.gl.home.GridSizer
import g.app.gl.home.HomeActivity
import g.app.gl.home.R
import g.app.gl.home.UnreadBadgeStyle
import app.gl.al.cache.AppCacheManager
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.util.Locale
import kotlin.math.ceil

/**
 * Holds only the context and the screen's width and height in pixels. All work happens in the
 * constructor, so creating an instance runs the whole migration synchronously, including committed
 * preference writes, SQL statements and file moves.
 */
class HomeSetup(
    private val context: Context,
    private val width: Int,
    private val height: Int,
) {

    /**
     * runMigrations runs here and not from a separate call, so callers cannot skip or reorder it.
     * Any exception it lets through makes construction fail.
     */
    init {
        runMigrations()
    }

    /**
     * Rounds up, so a fractional result never shrinks: at density 2.75, 25 dp gives 68.75 and
     * returns 69.
     */
    private fun dpToPx(dp: Int): Int {
        return ceil(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                context.resources.displayMetrics
            ).toDouble()
        ).toInt()
    }

    /**
     * Unlike dpToPx, this truncates toward zero: at a scaled density of 2.75, 10 sp gives 27.5 and
     * returns 27. It turns stored sp text sizes into pixel caps.
     */
    private fun spToPx(sp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Compares the platform status bar height with 25 dp in pixels. At density 3 a 30 dp bar gives
     * 90 px against 75 px, so it returns true.
     */
    private fun hasNotch(): Boolean {
        return getStatusBarHeight() > dpToPx(25)
    }

    private fun getNavBarHeight(): Int {
        // Looks up the system dimension by name. An id of 0 means the resource is absent, and the
        // height is then taken as 0.
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    private fun getStatusBarHeight(): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Falls back to 25 dp before Marshmallow and 24 dp from Marshmallow on, multiplied by
        // density and rounded up; at density 2.625, 24 dp gives 63.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else
            ceil(((if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 25 else 24) * context.resources.displayMetrics.density).toDouble()).toInt()
    }

    /**
     * Prefers the STATUSHEIGHT value stored by initFreshInstall and measures only when none was
     * stored; NAVHEIGHT and DOCKHEIGHT follow the same pattern.
     */
    private fun getStatusHeight(): Int {
        return AppSettings.prefs.getInt("STATUSHEIGHT", getStatusBarHeight())
    }

    private fun getNavHeight(): Int {
        return AppSettings.prefs.getInt("NAVHEIGHT", getNavBarHeight())
    }

    /**
     * The 80 dp default applies only until configureDock writes DOCKHEIGHT.
     */
    private fun getDockHeight(): Int {
        return AppSettings.prefs.getInt("DOCKHEIGHT", dpToPx(80))
    }

    /**
     * ISNAVINDISP is written by initFreshInstall from the full-screen check, and this value is
     * copied into DOCKBKdrawnavbar.
     */
    private fun isNavBarVisible(): Boolean {
        return AppSettings.prefs.getBoolean("ISNAVINDISP", false)
    }

    // Rows and columns chosen from the screen size in millimetres.
    private fun computeGridDimensions(): IntArray {
        val displayMetrics = context.resources.displayMetrics
        // applyDimension with COMPLEX_UNIT_MM returns pixels per millimetre. Dividing the pixel
        // sizes by it and truncating gives whole millimetres.
        val oneMm = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_MM, 1f, displayMetrics
        )
        val heightInMm = (height / oneMm).toInt()
        val widthInMm = (width / oneMm).toInt()

        // Each bound is inclusive: a screen 140 mm tall falls in the band from 110 to 150 and gets
        // 6 rows, and anything over 180 mm gets 8.
        val rows = when {
            heightInMm <= 80 -> 4
            heightInMm <= 110 -> 5
            heightInMm <= 150 -> 6
            heightInMm <= 180 -> 7
            else -> 8
        }

        // Width uses the same banding: 65 mm gives 4 columns, and over 110 mm gives 7.
        val columns = when {
            widthInMm <= 50 -> 3
            widthInMm <= 70 -> 4
            widthInMm <= 90 -> 5
            widthInMm <= 110 -> 6
            else -> 7
        }

        // Callers read index 0 as rows and index 1 as columns.
        return intArrayOf(rows, columns)
    }

    // Shrinks the pixel text size, starting at half of maxSize, until the label's height fits in that half.
    private fun measureTextSize(maxSize: Int): Int {
        // Example: maxSize 60 starts at 30 px. If the padded label measures 36 px tall, the size
        // drops one pixel per pass until the height is 30 or less, and that size is returned.
        val start = maxSize / 2
        var size = start
        val textView = TextView(context).apply {
            // The 4 dp padding is horizontal only, so the measured height comes from the text
            // alone.
            setPadding(dpToPx(4), 0, dpToPx(4), 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        }
        // measure(0, 0) passes UNSPECIFIED specs, so the height is the label's natural height with
        // no parent constraint.
        textView.measure(0, 0)
        var measuredHeight = textView.measuredHeight
        // The comparison is against the fixed start value, not against maxSize, so the result is
        // sized to half the slot.
        while (start < measuredHeight) {
            size--
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            textView.measure(0, 0)
            measuredHeight = textView.measuredHeight
        }
        return size
    }

    /**
     * Recomputes app drawer label and icon sizes from the stored ROWNO and COLUMNNO and writes
     * them with commit.
     */
    private fun applyAppDrawerSizes(maxTextSize: Int, folderWidth: Int, imgHeight: Int) {
        // The height passed leaves out the status bar, a strip of AppSettings.defaultIconSize dp
        // and the navigation bar.
        val sizes = GridSizer.computeHomeSizes(
            height - (getStatusHeight() + dpToPx(AppSettings.defaultIconSize) + getNavHeight()),
            folderWidth,
            AppSettings.prefs.getInt("ROWNO", 5),
            AppSettings.prefs.getInt("COLUMNNO", 4),
            imgHeight
        )

        // Two pixels come off the GridSizer value at index 2 before it caps the text size, and the
        // smaller value wins. A sizer value of 28 and a 30 px cap give 26.
        val maxH = sizes[2] - 1 - 1
        val img = sizes[3]
        val txt = sizes[4]
        val textSize = if (maxH <= maxTextSize) maxH else maxTextSize

        AppSettings.prefs.edit()
            .putInt("TXTHEIGHT", txt)
            .putInt("TXTWIDTH", sizes[5])
            .putInt("IMGHEIGHT", img)
            .putInt("TXTSIZE", textSize)
            .commit()
    }

    /**
     * Folder counterpart of applyAppDrawerSizes. It writes both the base and CURRENT keys for
     * image height and text size, so a later resolveCurrentSize call finds them in step.
     */
    private fun applyFolderSizes(
        folderWidth: Int,
        txtSize: Int,
        imgHeight: Int,
        columns: Int,
    ) {
        // folderWidth is the usable width; both callers pass the screen width minus 16 dp.
        val sizes = GridSizer.computeDockSizes(folderWidth, columns, imgHeight)
        val img = sizes[3]
        val txt = sizes[4]
        val maxH = sizes[2] - 1 - 1
        val textSize = if (maxH <= txtSize) maxH else txtSize

        AppSettings.prefs.edit()
            .putInt("FOLDERTXTHEIGHT", txt)
            .putInt("FOLDERIMGHEIGHT", img)
            .putInt("FOLDERIMGHEIGHTCURRENT", img)
            .putInt("FOLDERTXTSIZE", textSize)
            .putInt("FOLDERTXTSIZECURRENT", textSize)
            .putInt("FOLDERTXTWIDTH", sizes[5])
            .commit()
    }

    /**
     * Unlike the drawer and folder versions, the text cap here comes from index 1 of the GridSizer
     * result, and the full screen width is used rather than a reduced one.
     */
    private fun applyGestureSizes(maxTextSize: Int, imgHeight: Int) {
        val sizes = GridSizer.computeFolderSizes(width, imgHeight)
        val maxH = sizes[1] - 1 - 1
        val img = sizes[3]
        val txt = sizes[4]
        val textSize = if (maxH <= maxTextSize) maxH else maxTextSize

        AppSettings.prefs.edit()
            .putInt("GESTXTHEIGHT", txt)
            .putInt("GESIMGHEIGHT", img)
            .putInt("GESIMGHEIGHTCURRENT", img)
            .putInt("GESTXTSIZE", textSize)
            .putInt("GESTXTSIZECURRENT", textSize)
            .commit()
    }

    /**
     * Reads DOCKHEIGHT and NAVHEIGHT from prefs, so both must already be committed. It writes the
     * home page grid, its text colour and the defaults for the gesture area.
     */
    private fun setHomeGridSizes() {
        val dims = computeGridDimensions()
        val rows = dims[0]
        val columns = dims[1]

        // Depends on DOCKHEIGHT, so the dock must be sized before this runs. The pages start below
        // the user image, 28 dp + 40 dp from the top (over the status bar).
        val availableHeight = height - (getNavHeight() + getDockHeight() + dpToPx(28 + 40))
        // AppSettings.maxFolderApps is treated as an amount in dp and taken off the available page
        // height.
        val reduced = availableHeight - dpToPx(AppSettings.maxFolderApps)
        // Example: reduced 1600 px at density 2 with 6 rows gives (1600 − 16) / 6 / 10 = 26. The
        // label text is then measured against 78 px, and GridSizer gets 130 px for the image.
        val cellUnit = (reduced - dpToPx(8)) / rows / 10
        var textSize = measureTextSize(cellUnit * 3)

        val sizes = GridSizer.computeGridSizes(
            reduced,
            width,
            rows,
            columns,
            cellUnit * 5
        )
        val maxH = sizes[2] - 1 - 1
        val img = sizes[3]
        val txt = sizes[4]
        // The measured size is kept unless GridSizer's value at index 2, minus two, is smaller.
        if (maxH <= textSize) {
            textSize = maxH
        }

        // The home grid's rows and columns go to HOMEROWNO and HOMECOLUMNNO, separate from the
        // drawer's ROWNO and COLUMNNO.
        AppSettings.prefs.edit()
            .putInt("HOMETXTHEIGHT", txt)
            .putInt("HOMETXTWIDTH", sizes[5])
            .putInt("HOMEIMGHEIGHT", img)
            .putInt("HOMEIMGHEIGHTCURRENT", img)
            .putInt("HOMECOLUMNNO", columns)
            .putInt("HOMEROWNO", rows)
            .putInt("HOMETXTCLR", 0xFFFFFFFF.toInt())
            .putInt("HOMETXTSIZE", textSize)
            .putInt("HOMETXTSIZECURRENT", textSize)
            .putBoolean("HOMEPAGEINDICATOR", true)
            .putString("HOMEGESPOSITION", "fill")
            .putString("HOMEGESVERTICALSIZE", "smallVertical")
            .putString("HOMEGESHORIZONTALSIZE", "smallHorizontal")
            .putBoolean("HOMEGESONMAINHONLY", false)
            .commit()
    }

    /**
     * Returns one package name per resolved activity, in PackageManager order, so a package with
     * several matching activities appears more than once. An empty list means nothing matched.
     */
    private fun queryActivityPackages(intent: Intent): List<String> {
        val packages = mutableListOf<String>()
        val pm = context.packageManager
        for (res in pm.queryIntentActivities(intent, 0)) {
            packages.add(res.activityInfo.packageName)
        }
        return packages
    }

    /**
     * Picks the default dialer and messaging package, turns off unread counts for two fixed
     * packages and writes the unread badge defaults. All of these writes go out in the single
     * commit at the end.
     */
    private fun setDefaultApps() {
        val callIntent = Intent().apply {
            action = Intent.ACTION_DIAL
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val dialers = queryActivityPackages(callIntent)

        var customDialer: String? = null
        // The first package starting with "com.android" or with the lowercased Build.BRAND wins;
        // on a device whose brand is "Acme", "acme.phone" qualifies. Otherwise the first dialer
        // found is used, and with no dialers DEFAULTDIALLER keeps its old value.
        for (pkg in dialers) {
            if (pkg.startsWith("com.android") || pkg.startsWith(Build.BRAND.lowercase(Locale.getDefault()))) {
                customDialer = pkg
                break
            }
        }

        val editor = AppSettings.prefs.edit()
        if (customDialer != null) {
            editor.putString("DEFAULTDIALLER", customDialer)
        } else if (dialers.isNotEmpty()) {
            editor.putString("DEFAULTDIALLER", dialers[0])
        }

        // Written only when the platform reports a default SMS app. initFreshInstall later checks
        // this key to choose the item for cell 3.
        val smsPkg = Telephony.Sms.getDefaultSmsPackage(context)
        if (smsPkg != null) {
            editor.putString("DEFAULTMESSAGE", smsPkg)
        }

        editor.putBoolean("UNREADCOUNT_com.google.android.gm", false)
        editor.putBoolean("UNREADCOUNT_com.whatsapp", false)

        // Each radius is UnreadBadgeStyle.scaleBadgeRadius of that surface's stored image height,
        // with 50 used when the key is missing.
        val imgHeight = AppSettings.prefs.getInt("IMGHEIGHT", 50)
        editor.putInt("UNREADBADGEAPPDRAWERRADIUS", UnreadBadgeStyle.scaleBadgeRadius(imgHeight))
        editor.putInt("UNREADBADGEGESITEMRADIUS", UnreadBadgeStyle.scaleBadgeRadius(AppSettings.prefs.getInt("GESIMGHEIGHT", 50)))
        editor.putInt("UNREADBADGEFOLDERRADIUS", UnreadBadgeStyle.scaleBadgeRadius(AppSettings.prefs.getInt("FOLDERIMGHEIGHT", 50)))
        editor.putInt("UNREADBADGEDOCKRADIUS", UnreadBadgeStyle.scaleBadgeRadius(AppSettings.prefs.getInt("DOCKIMGHEIGHT", 50)))
        editor.putInt("UNREADBADGEDRAGLAYERRADIUS", UnreadBadgeStyle.scaleBadgeRadius(AppSettings.prefs.getInt("HOMEIMGHEIGHT", 50)))

        editor.putInt("UNREADBADGEBKCLR", 0xFFFF0000.toInt())
        editor.putInt("UNREADBADGECORNER", 2)
        editor.putInt("UNREADBADGESIZE", 4)
        editor.putInt("UNREADBADGESTROKECLR", 0x64000000)
        editor.putInt("UNREADBADGETEXTCLR", 0xFFFFFFFF.toInt())
        editor.putInt("UNREADBADGESTYLE", 1)
        editor.putInt("UNREADBADGECORNERRADIUS", 4)

        editor.putBoolean("UNREADBADGEAPPDRAWER", true)
        editor.putBoolean("UNREADBADGEDOCK", true)
        editor.putBoolean("UNREADBADGEHOME", true)
        editor.putBoolean("UNREADBADGEFOLDER", true)
        editor.putBoolean("UNREADBADGEGESITEM", true)

        editor.commit()
    }

    /**
     * Sizes the dock from a fixed 75 dp strip and stores its item count, heights, text size and
     * background shape.
     */
    private fun configureDock() {
        val editor = AppSettings.prefs.edit()
        val availableHeight = dpToPx(75)
        // The integer division runs first: at density 2, 150 px becomes 15 and then a 90 px image.
        // That leaves 60 px as the text slot given to measureTextSize.
        val imgHeight = (availableHeight / 10) * 6
        // One is added to the stored count and written back at the end, so every call raises
        // DOCKITEMSNO by one. A fresh install with no stored count ends with 5.
        val dockApps = AppSettings.prefs.getInt("DOCKITEMSNO", 4) + 1
        var textSize = measureTextSize(availableHeight - imgHeight)

        val sizes = GridSizer.computeListSizes(
            width,
            dockApps,
            dpToPx(80),
            imgHeight
        )

        // Unlike the other sizers, the value at index 2 caps the text size without two being taken
        // off.
        val maxH = sizes[2]
        val img = sizes[3]
        val txt = sizes[4]

        if (maxH <= textSize) {
            textSize = maxH
        }

        editor.putInt("DOCKTXTHEIGHT", txt)
        editor.putInt("DOCKIMGHEIGHT", img)
        editor.putInt("DOCKIMGHEIGHTCURRENT", img)
        editor.putInt("DOCKTXTSIZE", textSize)

        // DOCKHEIGHT is image plus text plus 10 dp. setHomeGridSizes takes it off the page height,
        // so it must be committed before that runs.
        val totalHeight = img + txt + dpToPx(10)
        editor.putInt("DOCKHEIGHT", totalHeight)
        editor.putInt("DOCKTXTSIZECURRENT", textSize)
        editor.putInt("DOCKTXTWIDTH", sizes[5])

        editor.putInt("DOCKTXTCLR", 0xFFFFFFFF.toInt())

        // All four corners get a quarter of the dock height, so a 200 px dock gets 50 px corners.
        val corner = totalHeight / 4
        editor.putInt("DOCKBKstrokesize", dpToPx(1))
        editor.putInt("DOCKBKrighttop", corner)
        editor.putInt("DOCKBKrightbottom", corner)
        editor.putInt("DOCKBKlefttop", corner)
        editor.putInt("DOCKBKleftbottom", corner)
        editor.putInt("DOCKBKstrokeclr", 0x40000000)
        editor.putInt("DOCKBKbkclr", 0x40FFFFFF)
        editor.putBoolean("DOCKBKmtop", true)
        editor.putBoolean("DOCKBKmbottom", true)
        editor.putBoolean("DOCKBKmright", true)
        editor.putBoolean("DOCKBKmleft", true)
        editor.putBoolean("DOCKBKdrawnavbar", isNavBarVisible())

        editor.putInt("DOCKITEMSNO", dockApps)
        editor.commit()
    }

    /**
     * Returns true, which means treat this as a fresh install, only when STATUSHEIGHT was never
     * stored (the default of -10 is below zero). Otherwise it records from the row count of the
     * createla table whether values and gestures were added, and returns false so the upgrades
     * run.
     */
    private fun checkCreateDbAdded(): Boolean {
        val statusHeight = AppSettings.prefs.getInt("STATUSHEIGHT", -10)
        if (statusHeight < 0) {
            return true
        }

        val editor = AppSettings.prefs.edit()
        val db = context.openOrCreateDatabase("CreateDB", Context.MODE_PRIVATE, null)
        // The version-37 upgrade deletes CreateDB, so a missing createla counts as no rows.
        val count = try {
            db.rawQuery("SELECT * FROM createla", null).use { it.count }
        } catch (_: SQLiteException) {
            0
        }
        db.close()

        // One row sets ADDED_VALUES only, two or more also set ADDED_GESTURES, and zero leaves
        // both false.
        editor.putBoolean("ADDED_VALUES", count > 0)
        editor.putBoolean("ADDED_GESTURES", count > 1)
        editor.commit()
        return false
    }

    @Suppress("DEPRECATION")
    private fun getFingerprintManager(): FingerprintManager? {
        // On Marshmallow exactly, the manager is fetched without checking the system feature.
        // Later releases need FEATURE_FINGERPRINT, and earlier ones always get null.
        val sdkInt = Build.VERSION.SDK_INT
        var manager: FingerprintManager? = null
        if (sdkInt == Build.VERSION_CODES.M || (sdkInt > Build.VERSION_CODES.M && context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))) {
            manager = context.getSystemService(FingerprintManager::class.java)
        }
        return manager
    }

    /**
     * Stores FINGER_SENSOR_AVAILABLE and FINGER_LOCK, then adds a 'finger' row to augutils holding
     * "true" or "false".
     */
    private fun setupFingerprint() {
        val sdkInt = Build.VERSION.SDK_INT
        var hasFingerprint = false
        if (sdkInt >= Build.VERSION_CODES.M) {
            // From Pie on, both flags are set true without querying hardware. Only Marshmallow
            // through Oreo MR1 consult FingerprintManager.
            if (sdkInt >= Build.VERSION_CODES.P) {
                hasFingerprint = true
                AppSettings.prefs.edit()
                    .putBoolean("FINGER_SENSOR_AVAILABLE", true)
                    .putBoolean("FINGER_LOCK", true)
                    .commit()
            } else {
                val manager = getFingerprintManager()
                if (manager == null || !manager.isHardwareDetected) {
                    hasFingerprint = false
                    AppSettings.prefs.edit()
                        .putBoolean("FINGER_SENSOR_AVAILABLE", false)
                        .putBoolean("FINGER_LOCK", false)
                        .commit()
                } else {
                    hasFingerprint = true
                    AppSettings.prefs.edit()
                        .putBoolean("FINGER_SENSOR_AVAILABLE", true)
                        .putBoolean("FINGER_LOCK", true)
                        .commit()
                }
            }
        } else {
            AppSettings.prefs.edit()
                .putBoolean("FINGER_SENSOR_AVAILABLE", false)
                .putBoolean("FINGER_LOCK", false)
                .commit()
        }

        val value = if (hasFingerprint) "true" else "false"
        // Every call inserts a new row, so each path that reaches this method adds one.
        DatabaseManager.passwordDb.execSQL("INSERT INTO augutils VALUES('finger','$value');")
    }

    /**
     * If the destination already exists, the source is deleted without copying and the existing
     * file wins. The source is deleted only after transferTo returns; a destination left beside a
     * source that is still there was not completed and is deleted. Only FileNotFoundException
     * is caught here; other IO exceptions reach the caller.
     */
    private fun moveFile(file: File, dir: File) {
        // The destination keeps the source's name inside dir.
        val dest = File(dir, file.name)
        if (dest.exists()) {
            file.delete()
            return
        }

        var destChannel: FileChannel? = null
        var srcChannel: FileChannel? = null

        try {
            destChannel = FileOutputStream(dest).channel
            srcChannel = FileInputStream(file).channel
            // transferTo is called once, from offset 0 through the source's size at that moment.
            srcChannel.transferTo(0, srcChannel.size(), destChannel)
            srcChannel.close()
            file.delete()
        } catch (e: FileNotFoundException) {
            ErrorLogger.logException(e)
        } finally {
            srcChannel?.close()
            destChannel?.close()
            if (file.exists()) dest.delete()
        }
    }

    /**
     * Moves the DataDirectory.path entry from app-specific external storage into filesDir. It sets
     * addExistingFilesToNewStorage whenever moveFile returns without throwing, and onUpToDate
     * checks that flag. When the external entry is absent, HomeActivity.restoreGesturesIfMounted
     * is called instead.
     */
    private fun moveStorageFolder() {
        val localDir = File(context.getExternalFilesDir(null)!!.toString() + DataDirectory.path)
        if (localDir.exists()) {
            try {
                val internalDir = context.filesDir
                moveFile(localDir, internalDir)
                AppSettings.prefs.edit()
                    .putBoolean("addExistingFilesToNewStorage", true)
                    .apply()
            } catch (_: Exception) {
            }
        } else {
            HomeActivity.restoreGesturesIfMounted()
        }
    }

    /**
     * Each image is moved in its own try, so an exception on the owner image does not stop the
     * guest image. Exceptions are swallowed.
     */
    private fun moveOwnerAndGuestImages() {
        val ownerFile = File(context.getExternalFilesDir(null)!!.toString() + "/ownerimg")
        if (ownerFile.exists()) {
            try {
                val internalDir = context.filesDir
                moveFile(ownerFile, internalDir)
            } catch (_: Exception) {
            }
        }

        val guestFile = File(context.getExternalFilesDir(null)!!.toString() + "/guestimg")
        if (guestFile.exists()) {
            try {
                val internalDir = context.filesDir
                moveFile(guestFile, internalDir)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Does nothing unless external storage reports MEDIA_MOUNTED. In that case onUpToDate tries
     * again on later starts, until the flag is set.
     */
    private fun migrateExternalFiles() {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return
        }
        moveStorageFolder()
        moveOwnerAndGuestImages()
    }

    /**
     * Drops the two widget tables, copies each row of the quick table into DragDropStore as a home
     * item, then drops quick. After that, a second run finds no table to read.
     */
    private fun migrateQuickItems() {
        val widgetDb = context.openOrCreateDatabase("WidgetDB", Context.MODE_PRIVATE, null)
        widgetDb.execSQL("DROP TABLE IF EXISTS widgetdrawer")
        widgetDb.execSQL("DROP TABLE IF EXISTS widgetmain")
        widgetDb.close()

        // One ItemInfo is reused for every row. pageId -1 and the 1×1 span are shared by all rows,
        // and id is reset to 0 before each save.
        val item = ItemInfo().apply {
            pageId = -1
            cellY = 0
            spanX = 1
            spanY = 1
            label = AppSettings.bracketBang
            currentIcon = null
            intentUri = ""
            iconBytes = null
        }

        val cursor = DatabaseManager.viewDb.rawQuery("SELECT * FROM quick", null)
        if (isNotEmpty(cursor)) {
            while (cursor.moveToNext()) {
                item.id = 0
                val dbName = cursor.getString(0)
                // The text of the first column after its first five characters is a position
                // counted from 1: a suffix of "3" gives cellX 2.
                val position = dbName.substring(5)
                item.cellX = position.toInt() - 1
                item.packageName = cursor.getString(1)
                item.className = cursor.getString(2)
                DragDropStore.saveItem(item)
            }
        }
        cursor.close()
        DatabaseManager.viewDb.execSQL("DROP TABLE IF EXISTS quick")
    }

    /**
     * Moves DICONCOLR to ICONCOLR, using opaque black when the old key is missing, and removes the
     * old key.
     */
    private fun migrateIconColour() {
        val editor = AppSettings.prefs.edit()
        editor.putInt("ICONCOLR", AppSettings.prefs.getInt("DICONCOLR", 0xFF000000.toInt()))
        editor.remove("DICONCOLR")
        editor.commit()
    }

    /**
     * THEME 0 gives black header text and black icons, and any other theme gives white for both.
     * CUSTOMHDRAWER is reset to false.
     */
    private fun applyNavHeaderTheme() {
        AppSettings.prefs.edit()
            .putInt(
                "NAVHEADERTXTCLR",
                if (AppSettings.prefs.getInt("THEME", 0) == 0) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            )
            .putInt(
                "ICONCOLR",
                if (AppSettings.prefs.getInt("THEME", 0) != 0) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
            )
            .putBoolean("CUSTOMHDRAWER", false)
            .commit()
    }

    /**
     * Uses apply, which writes asynchronously, unlike most steps here, which use commit.
     */
    private fun enableHomeFullGesture() {
        AppSettings.prefs.edit().putBoolean("HOMEFULLGESTURE", true).apply()
    }

    /**
     * Runs setupFingerprint first, so a 'finger' row is added to augutils before these drag and
     * animation defaults are saved.
     */
    private fun applyDefaultDragOptions() {
        setupFingerprint()
        val editor = AppSettings.prefs.edit()
        editor.putBoolean("DOCK_DRAG_TO_DRAWER", true)
        editor.putBoolean("DOCK_SWIPE_TO_DRAWER", true)
        editor.putBoolean("FOR_OWNER_ONLY", false)
        editor.putInt("HOMEANIM", 1)
        val cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordhide", null)
        // VALID_PASSWORD is true when passwordhide has at least one row.
        editor.putBoolean("VALID_PASSWORD", cursor.count > 0)
        cursor.close()
        editor.apply()
    }

    private fun deleteLegacySwipes() {
        AppSettings.prefs.getBoolean("ISPRO", false)
        // isPro is fixed to true, so the deletions below never run.
        val isPro = true
        if (!isPro) {
            DatabaseManager.swipeDb.execSQL(
                "DELETE FROM swipe WHERE type='${SwipeGestures.getSwipeDown2()}'"
            )
            DatabaseManager.swipeDb.execSQL(
                "DELETE FROM swipe WHERE type='${SwipeGestures.getSwipeUp2()}'"
            )
            DatabaseManager.swipeDb.execSQL(
                "DELETE FROM swipe WHERE type='${SwipeGestures.getSwipeLeft2()}'"
            )
            DatabaseManager.swipeDb.execSQL(
                "DELETE FROM swipe WHERE type='${SwipeGestures.getSwipeRight2()}'"
            )
        }
    }

    /**
     * Used for versions below 18. Because configureDock raises DOCKITEMSNO by one, this adds a
     * dock slot to an upgraded install.
     */
    private fun resetDockLayout() {
        configureDock()
    }

    /**
     * Re-sizes folders, the drawer, gestures and, from version 18, the dock, using the stored text
     * sizes and image heights. It then runs the file, quick-item, home-grid and default-app steps.
     */
    private fun upgradeLayoutSettings(version: Int) {
        val editor = AppSettings.prefs.edit()

        var color = AppSettings.prefs.getInt("CARDBKGRNDCLR", 0xFFFFFFFF.toInt())
        val alpha = Color.alpha(color)
        // An alpha at or below 80 is raised to exactly 80 with the same RGB: alpha 40 becomes 80,
        // and alpha 200 is unchanged.
        if (alpha <= 80) {
            color = Color.argb(80, Color.red(color), Color.green(color), Color.blue(color))
        }
        editor.putInt("CARDBKGRNDCLR", color)

        // Stored text sizes are in sp and become pixel caps here. A stored 10 at a scaled density
        // of 3 caps folder text at 30 px.
        val labelSize = spToPx(AppSettings.prefs.getInt("FOLDERTXTSIZE", 10))
        var columns = AppSettings.prefs.getInt("FOLDERCLNNO", 4)
        // Folder columns below 3 are raised to 3, both in prefs and for the sizing call.
        if (columns < 3) {
            editor.putInt("FOLDERCLNNO", 3)
            columns = 3
        }

        val folderWidth = width - dpToPx(16)
        applyFolderSizes(
            folderWidth,
            labelSize,
            AppSettings.prefs.getInt("FOLDERIMGHEIGHT", 50),
            columns
        )

        applyAppDrawerSizes(
            spToPx(AppSettings.prefs.getInt("TXTSIZE", 10)),
            folderWidth,
            AppSettings.prefs.getInt("IMGHEIGHT", 50)
        )
        applyGestureSizes(
            spToPx(AppSettings.prefs.getInt("GESTXTSIZE", 10)),
            AppSettings.prefs.getInt("GESIMGHEIGHT", 50)
        )

        // Versions below 18 already went through resetDockLayout in runMigrations, so only 18 and
        // 19 recompute the dock here from stored values.
        if (version >= 18) {
            val dockTextSize = spToPx(AppSettings.prefs.getInt("DOCKTXTSIZE", 8))
            val imgHeight = AppSettings.prefs.getInt("DOCKIMGHEIGHT", 50)
            val sizes = GridSizer.computeListSizes(
                width,
                AppSettings.prefs.getInt("DOCKITEMSNO", 5),
                dpToPx(80),
                imgHeight
            )
            val maxH = sizes[2]
            val img = sizes[3]
            val txt = sizes[4]
            val textSize = if (maxH <= dockTextSize) maxH else dockTextSize

            editor.putInt("DOCKTXTWIDTH", sizes[5])
            editor.putInt("DOCKTXTHEIGHT", txt)
            editor.putInt("DOCKIMGHEIGHT", img)
            editor.putInt("DOCKIMGHEIGHTCURRENT", img)
            editor.putInt("DOCKTXTSIZE", textSize)
            editor.putInt("DOCKTXTSIZECURRENT", textSize)
            editor.putInt("DOCKHEIGHT", img + txt + dpToPx(10))
        }

        // NAVHEADERTXTCLR moves to USERNAMECLR, and 0xFF0D98F4 is used when the old key is absent.
        editor.remove("HOMEGESPOS")
        editor.putInt("USERNAMECLR", AppSettings.prefs.getInt("NAVHEADERTXTCLR", 0xFF0D98F4.toInt()))
        editor.remove("NAVHEADERTXTCLR")
        // This commit must land before setHomeGridSizes reads the DOCKHEIGHT written above and
        // before setDefaultApps reads the image heights.
        editor.commit()

        migrateExternalFiles()
        migrateQuickItems()
        setHomeGridSizes()
        setDefaultApps()
        DragDropStore.newPageId()
    }

    /**
     * getActivityInfo throws when the component is not installed. Any exception is treated as not
     * installed.
     */
    private fun isActivityInstalled(packageName: String, className: String): Boolean {
        return try {
            context.packageManager.getActivityInfo(
                ComponentName(packageName, className),
                0
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Clears the password, lock, folder, swipe and view tables. It then seeds every preference,
     * the lock and theme rows, up to five home items and the default gestures.
     */
    private fun initFreshInstall() {
        DatabaseManager.passwordDb.execSQL("DELETE FROM passwordpattern")
        DatabaseManager.passwordDb.execSQL("DELETE FROM augutils")
        DatabaseManager.passwordDb.execSQL("DELETE FROM theme")
        DatabaseManager.lockDb.execSQL("DELETE FROM locked")
        DatabaseManager.lockDb.execSQL("DELETE FROM owner")
        DatabaseManager.folderDb.execSQL("DELETE FROM folder")
        DatabaseManager.folderDb.execSQL("DELETE FROM folderapps")
        DatabaseManager.swipeDb.execSQL("DELETE FROM swipe")
        DatabaseManager.viewDb.execSQL("DELETE FROM drag_drop_folder_table")
        DatabaseManager.viewDb.execSQL("DELETE FROM page_table")
        DatabaseManager.viewDb.execSQL("DELETE FROM drawer_edit_table")

        // When HomeActivity.isFullScreen is true, the navigation bar height is reserved. Otherwise
        // NAVHEIGHT is 0 and LOCKBOTTOM is only 10 dp.
        val hideBar = HomeActivity.isFullScreen()
        val editor = AppSettings.prefs.edit()

        editor.putString("VERSION", context.getString(R.string.version_code))

        val navHeight = if (hideBar) getNavBarHeight() else 0
        editor.putInt("NAVHEIGHT", navHeight)
        editor.putBoolean("ISNAVINDISP", hideBar)
        editor.putBoolean("HAVE_NOTCH", hasNotch())
        editor.putBoolean("REMEMBERPOSDRAWER", true)
        editor.putInt("LOCKBOTTOM", dpToPx(10) + navHeight)

        val statusHeight = getStatusBarHeight()
        editor.putInt("STATUSHEIGHT", statusHeight)
        editor.putInt("WIDTH", width)
        editor.putInt("HEIGHT", height)
        editor.putInt("DPVAL", dpToPx(1))

        // INSTALLTIMEMLS and BECOMEFREE are written only when no install time is stored, so
        // running this again keeps the first time.
        if (AppSettings.prefs.getLong("INSTALLTIMEMLS", 0) == 0L) {
            editor.putLong("INSTALLTIMEMLS", System.currentTimeMillis())
            editor.putBoolean("BECOMEFREE", false)
        }

        editor.putInt("HEIGHTONECELL", dpToPx(40))
        editor.putInt("WIDTHONECELL", width / 4)
        editor.putInt("WIDTHTOFPAGE", width)

        val dims = computeGridDimensions()
        val rows = dims[0]
        val columns = dims[1]

        val iconWidth = width - dpToPx(16)
        val pageHeight = height - navHeight - statusHeight - dpToPx(74)
        editor.putInt("HEIGHTOFPAGE", pageHeight)

        // Example: height 2000, no nav bar, status 60 and density 2 give pageHeight 2000 − 60 −
        // 148 = 1792. With 6 rows, (1792 − 20) / 6 = 295, so cellUnit is 29, the image 145, the
        // text height 150, and the text is measured against 87 px.
        val slotHeight = (pageHeight - dpToPx((rows - 1) * 2)) / rows
        val cellUnit = slotHeight / 10
        val imgHeight = cellUnit * 5
        val textHeight = slotHeight - imgHeight
        val textSize = measureTextSize(cellUnit * 3)
        // With width 1080 the icon width is 1048, and 5 columns leave (1048 − 16) / 5 = 206 px per
        // label.
        val txtWidth = (iconWidth - dpToPx((columns - 1) * 2)) / columns

        editor.putInt("IMGHEIGHT", imgHeight)
        editor.putInt("IMGHEIGHTCURRENT", imgHeight)
        editor.putInt("TXTHEIGHT", textHeight)
        editor.putInt("TXTWIDTH", txtWidth)
        editor.putInt("TXTSIZE", textSize)
        editor.putInt("TXTSIZECURRENT", textSize)
        editor.putInt("TXTCLR", 0xFFFFFFFF.toInt())
        editor.putInt("COLUMNNO", columns)
        editor.putInt("ROWNO", rows)
        editor.putString("OWNERNAME", context.getString(R.string.owner))
        editor.putString("GUESTNAME", context.getString(R.string.guest))
        editor.putInt("HIDEDIMGHEIGHT", imgHeight)
        editor.putInt("HIDEDTXTWIDTH", txtWidth)
        editor.putInt("HIDEDTXTHEIGHT", textHeight)
        editor.putInt("HIDEDTXTSIZE", textSize)
        editor.putInt("HIDEDCLNNO", columns)

        // applyFolderSizes commits on its own editor before this one. The FOLDERTXTWIDTH below
        // then replaces the sizer's width when this editor commits.
        applyFolderSizes(iconWidth, textSize, imgHeight, columns)
        editor.putInt("FOLDERTXTWIDTH", txtWidth)
        editor.putInt("FOLDERCLNNO", columns)
        editor.putInt("FOLDERPOS", 3)
        editor.putInt("FOLDERICONCOLR", 0xFF000000.toInt())
        editor.putInt("FOLDERTITLECLR", 0xFF000000.toInt())
        editor.putInt("FOLDERICCLR", 0x96FFFFFF.toInt())

        // gesWidth equals the full screen width again. With 1080 px at density 2 the cell unit is
        // (1080 − 16) / 5 / 10 = 21, so text is measured against 63 px and the image is 126 px.
        val gesWidth = iconWidth + dpToPx(16)
        val gesCell = (gesWidth - dpToPx(8)) / 5 / 10
        applyGestureSizes(measureTextSize(gesCell * 3), gesCell * 6)
        editor.putInt("GESTXTWIDTH", gesWidth / 5)
        editor.putInt("GESCOLUMNNO", 2)
        editor.putInt("GESTXTCLR", 0xFFFFFFFF.toInt())
        editor.putInt("HOMEGESWIDTH", dpToPx(5))

        editor.putInt("DALERTTITLECLR", 0xFF000000.toInt())
        editor.putInt("DALERTTXTCLR", 0xFF000000.toInt())
        editor.putInt("DALERTBTNCLR", 0xFF000000.toInt())
        editor.putInt("DALERTICCLR", 0xFF000000.toInt())
        editor.putInt("DALERTTHEME", R.style.AppThemeforPrefW)
        editor.putInt("DALERTBKCLR", 0xFFF9F9F9.toInt())
        editor.putInt("ALERTTITLECLR", 0xFFFF8000.toInt())
        editor.putInt("ALERTTXTCLR", 0xFF000000.toInt())
        editor.putInt("ALERTBTNCLR", 0xFF1198E6.toInt())
        editor.putInt("ALERTICCLR", 0xFF000000.toInt())
        editor.putInt("ALERTTHEME", R.style.AppThemeforPrefW)
        editor.putInt("ALERTBKCLR", 0xFFFFFFFF.toInt())

        editor.putInt("DRAWERCLR", 0xFFFFFF)
        editor.putInt("BACKALPHAWALL", 50)
        editor.putBoolean("CARDBKGRND", false)
        editor.putInt("CARDBKGRNDCLR", 0xFFFFFFFF.toInt())
        editor.putInt("APPSCOLR", 0xFFFFFFFF.toInt())
        editor.putBoolean("SHOWSTATUS", true)
        editor.putBoolean("VIBRATEPATTERN", false)
        editor.putInt("ICONCOLR", 0xFF000000.toInt())
        editor.putBoolean("CUSTOMHDRAWER", false)
        editor.putBoolean("HIDEDOPENGEST", true)
        editor.putBoolean("HIDEDOPENSWIPE", true)
        editor.putBoolean("HIDEDSHOWWIDGET", false)
        editor.putBoolean("SHOWMENUBAR", true)
        editor.putBoolean("SWIPEDOWNTOCLOSEDRWER", true)
        editor.putBoolean("FASTSCROLLVERTICAL", true)
        editor.putInt("HOMEANIM", 1)
        editor.putInt("VIEWSTYLE", 0)
        editor.putInt("PAGEANIM", 0)
        editor.putInt("MAINHOMEPAGE", 0)
        editor.putBoolean("HOMEFULLGESTURE", true)
        editor.putBoolean("SWIPE_ONE_FINGER", true)
        editor.putBoolean("SWIPE_TWO_FINGER", true)
        // ADDED_VALUES true stops runMigrations from treating later starts as fresh installs, once
        // this commit is reached.
        editor.putBoolean("ADDED_VALUES", true)
        editor.putBoolean("ADDNEWAPPSTOHOME", true)
        editor.putBoolean("ADAPTIVE", true)
        editor.putInt("DEF_LOCKERBKCLR", 0xFFFF8000.toInt())
        editor.commit()

        // Order matters here. The commit above must land first because configureDock reads
        // DOCKITEMSNO. setHomeGridSizes reads NAVHEIGHT and the DOCKHEIGHT that
        // configureDock writes. setDefaultApps sizes badges from IMGHEIGHT, GESIMGHEIGHT,
        // FOLDERIMGHEIGHT, DOCKIMGHEIGHT and HOMEIMGHEIGHT, so it must come last.
        configureDock()
        setHomeGridSizes()
        setDefaultApps()

        // Seeds single rows of zeros. The last value of the theme row is NAVHEIGHT plus 10 dp, the
        // same as LOCKBOTTOM.
        DatabaseManager.lockDb.execSQL("INSERT INTO locked VALUES(0);")
        DatabaseManager.lockDb.execSQL("INSERT INTO owner VALUES(0);")
        DatabaseManager.passwordDb.execSQL("INSERT INTO passwordpattern VALUES(0,0);")
        DatabaseManager.passwordDb.execSQL("INSERT INTO theme VALUES(1,0,${navHeight + dpToPx(10)});")

        val statusValues = ContentValues().apply {
            put("name", "statusHeight")
            put("value", statusHeight)
        }
        DatabaseManager.passwordDb.insert("augutils", null, statusValues)
        // '-32768' is the same Int as 0xFFFF8000.toInt(), the DEF_LOCKERBKCLR value written above.
        DatabaseManager.passwordDb.execSQL("INSERT INTO augutils VALUES('defaultLockerBk','-32768');")

        // Home items go into cells 0 to 4 of page -1, and each is saved only if
        // isActivityInstalled finds its component. The same ItemInfo is reused, with id reset to 0
        // for each.
        val item = ItemInfo().apply {
            pageId = -1
            cellX = 0
            cellY = 0
            spanX = 1
            spanY = 1
            packageName = "com.google.android.gm"
            className = "com.google.android.gm.ConversationListActivityGmail"
            label = AppSettings.bracketBang
            currentIcon = null
            intentUri = ""
            iconBytes = null
        }
        if (isActivityInstalled(item.packageName!!, item.className!!)) {
            DragDropStore.saveItem(item)
        }

        item.cellX = 1
        item.id = 0
        item.packageName = "com.google.android.apps.maps"
        item.className = "com.google.android.maps.MapsActivity"
        item.label = AppSettings.bracketBang
        if (isActivityInstalled(item.packageName!!, item.className!!)) {
            DragDropStore.saveItem(item)
        }

        item.cellX = 2
        item.id = 0
        item.packageName = "com.android.vending"
        item.className = "com.android.vending.AssetBrowserActivity"
        item.label = AppSettings.bracketBang
        if (isActivityInstalled(item.packageName!!, item.className!!)) {
            DragDropStore.saveItem(item)
        }

        // Cells 3 and 4 use the stored messaging app and dialer when present, taking the class
        // from the launch intent, and fixed fallback components otherwise. If a stored package has
        // no launch intent the !! throws, the catch swallows it, and any cell not yet saved is
        // skipped.
        try {
            if (AppSettings.prefs.getString("DEFAULTMESSAGE", null) != null) {
                item.cellX = 3
                item.id = 0
                item.packageName = AppSettings.prefs.getString("DEFAULTMESSAGE", null)
                val pm = context.packageManager
                val intent = pm.getLaunchIntentForPackage(
                    AppSettings.prefs.getString("DEFAULTMESSAGE", null)!!
                )!!
                item.className = intent.component!!.className
            } else {
                item.cellX = 3
                item.id = 0
                item.packageName = "com.google.android.googlequicksearchbox"
                item.className = "com.google.android.googlequicksearchbox.SearchActivity"
            }
            item.label = AppSettings.bracketBang
            if (isActivityInstalled(item.packageName!!, item.className!!)) {
                DragDropStore.saveItem(item)
            }

            if (AppSettings.prefs.getString("DEFAULTDIALLER", null) != null) {
                item.cellX = 4
                item.id = 0
                item.packageName = AppSettings.prefs.getString("DEFAULTDIALLER", null)
                val pm = context.packageManager
                val intent = pm.getLaunchIntentForPackage(
                    AppSettings.prefs.getString("DEFAULTDIALLER", null)!!
                )!!
                item.className = intent.component!!.className
            } else {
                item.cellX = 4
                item.id = 0
                item.packageName = "com.google.android.youtube"
                item.className = "com.google.android.youtube.app.honeycomb.Shell\$HomeActivity"
            }
            item.label = AppSettings.bracketBang
            if (isActivityInstalled(item.packageName!!, item.className!!)) {
                DragDropStore.saveItem(item)
            }
        } catch (_: Exception) {
        }

        // Each swipe row pairs a gesture key with a package and an action name. The matching cna
        // and label strings go into prefs.
        DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('doubletap','g.app.gl.al','g.app.gl.al.CONTACT');")
        AppSettings.prefs.edit()
            .putString("doubletapcna", "g.app.gl.al.CONTACT")
            .putString("doubletap", context.getString(R.string.contact_mode_small))
            .putString("longclickcna", "g.app.gl.al.OPTIONS")
            .putString("longclick", context.getString(R.string.show_option))
            .putString("swipeupcna", "g.app.gl.al.HomeActivity.AllApps")
            .putString("swipeup", context.getString(R.string.app_drawer))
            .putString("swipeleftcna", "g.app.gl.al.SWIPEPAGETOLEFT")
            .putString("swipeleft", context.getString(R.string.page_left))
            .putString("swiperightcna", "g.app.gl.al.SWIPEPAGETORIGHT")
            .putString("swiperight", context.getString(R.string.page_right))
            .putBoolean("DoubleLongSwipe", true)
            .commit()
        DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');")
        DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('swipeup','g.app.gl.al','g.app.gl.al.HomeActivity.AllApps');")
        DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('swipeleft','g.app.gl.al','g.app.gl.al.SWIPEPAGETOLEFT');")
        DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('swiperight','g.app.gl.al','g.app.gl.al.SWIPEPAGETORIGHT');")

        // Gesture restore and the new page id run after the items are saved.
        // applyDefaultDragOptions runs last, which also records fingerprint support.
        HomeActivity.restoreGesturesIfMounted()
        DragDropStore.newPageId()
        applyDefaultDragOptions()
    }

    /**
     * Runs when the stored VERSION matches. It rewrites DEF_LOCKERBKCLR to its default and retries
     * the external file migration until addExistingFilesToNewStorage is set.
     */
    private fun onUpToDate() {
        val editor = AppSettings.prefs.edit()
        editor.putInt("DEF_LOCKERBKCLR", 0xFFFF8000.toInt())
        editor.apply()
        editor.apply()

        if (!AppSettings.prefs.getBoolean("addExistingFilesToNewStorage", false)) {
            migrateExternalFiles()
        }
    }

    /**
     * Chooses between a fresh install and cumulative upgrades. On the upgrade path the stored
     * VERSION is rewritten only at the end.
     */
    private fun runMigrations() {
        // checkCreateDbAdded runs only when ADDED_VALUES is false. A false result means existing
        // data, and the upgrade path continues with the flags it just wrote. Any exception inside
        // initFreshInstall is swallowed, and whatever it had committed stays.
        if (!AppSettings.prefs.getBoolean("ADDED_VALUES", false) && checkCreateDbAdded()) {
            try {
                initFreshInstall()
            } catch (_: Exception) {
            }
            return
        }

        // With one createla row, ADDED_GESTURES stays false and gestures are restored here.
        if (!AppSettings.prefs.getBoolean("ADDED_GESTURES", false)) {
            HomeActivity.restoreGesturesIfMounted()
        }

        // The default "7" treats a missing VERSION as version 7, so every step below runs.
        val appVersion = AppSettings.prefs.getString("VERSION", "7")!!
        if (appVersion == context.getString(R.string.version_code)) {
            onUpToDate()
            return
        }

        val version = appVersion.toInt()
        if (version < 10) {
            applyNavHeaderTheme()
        }

        // Gesture defaults are added once, guarded by DoubleLongSwipe, whatever the version
        // number.
        if (!AppSettings.prefs.getBoolean("DoubleLongSwipe", false)) {
            DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('doubletap','g.app.gl.al','g.app.gl.al.CONTACT');")
            AppSettings.prefs.edit()
                .putString("doubletapcna", "g.app.gl.al.CONTACT")
                .putString("doubletap", context.getString(R.string.contact_mode_small))
                .putString("longclickcna", "g.app.gl.al.OPTIONS")
                .putString("longclick", context.getString(R.string.show_option))
                .putBoolean("DoubleLongSwipe", true)
                .putBoolean("GESTUREINITIALIZED", true)
                .commit()
            DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');")
        }

        // The steps are cumulative and run in ascending order: a stored version 33 runs the steps
        // for below 34, 37, 39, 40, 42 and 44, in that order.
        if (version < 15) {
            deleteLegacySwipes()
        }
        if (version < 18) {
            resetDockLayout()
        }
        if (version < 20) {
            upgradeLayoutSettings(version)
        }
        if (version < 21) {
            enableHomeFullGesture()
        }
        if (version < 30) {
            migrateDragDropItems()
        }
        if (version < 32) {
            migrateIconColour()
        }
        if (version < 33) {
            enableSwipe()
        }
        if (version < 34) {
            applyDefaultDragOptions()
        }
        if (version < 37) {
            upgradeDatabaseColumns()
        }
        if (version < 39) {
            resetFolderAppPositions()
        }
        if (version < 40) {
            clearAppCache()
        }
        if (version < 42) {
            migrateLockerSettings()
        }
        if (version < 44) {
            migrateLockerColour()
        }

        // If any step above throws, VERSION is not updated and the steps run again at the next
        // construction.
        AppSettings.prefs.edit()
            .putString("VERSION", context.getString(R.string.version_code))
            .apply()
    }

    /**
     * Folder rows are passed to HomeActivity.onItemAdded, and other rows whose class name contains
     * neither marker get the bracketBang label. The dock background is then reset to square
     * corners with no margins, and DOCKCOLOUR moves to DOCKBKbkclr.
     */
    private fun migrateDragDropItems() {
        val cursor = DatabaseManager.viewDb.rawQuery(
            "SELECT id,pageid,x,y,pname,cname FROM drag_drop_table",
            null
        )
        if (isNotEmpty(cursor)) {
            while (cursor.moveToNext()) {
                val item = ItemInfo().apply {
                    id = cursor.getInt(0)
                    pageId = cursor.getInt(1)
                    cellX = cursor.getInt(2)
                    cellY = cursor.getInt(3)
                    packageName = cursor.getString(4)
                    className = cursor.getString(5)
                }
                if (item.className == AppSettings.folderPackage) {
                    HomeActivity.onItemAdded(item)
                } else if (!item.className!!.contains(AppSettings.plusMarker) &&
                    !item.className!!.contains(AppSettings.bangMarker)
                ) {
                    DatabaseManager.viewDb.execSQL(
                        "UPDATE drag_drop_table SET label='${AppSettings.bracketBang}' WHERE id=${item.id}"
                    )
                }
            }
        }
        cursor.close()

        AppSettings.prefs.edit()
            .putInt("DOCKBKstrokesize", dpToPx(1))
            .putInt("DOCKBKrighttop", 0)
            .putInt("DOCKBKrightbottom", 0)
            .putInt("DOCKBKlefttop", 0)
            .putInt("DOCKBKleftbottom", 0)
            .putInt("DOCKBKstrokeclr", 0x00FFFFFF)
            .putInt("DOCKBKbkclr", AppSettings.prefs.getInt("DOCKCOLOUR", 0x10FFFFFF))
            .putBoolean("DOCKBKmtop", false)
            .putBoolean("DOCKBKmbottom", false)
            .putBoolean("DOCKBKmright", false)
            .putBoolean("DOCKBKmleft", false)
            .putBoolean("DOCKBKdrawnavbar", isNavBarVisible())
            .remove("DOCKCOLOUR")
            .commit()
    }

    /**
     * Turns on SWIPE, which migrateLockerSettings later copies into both finger swipe keys.
     */
    private fun enableSwipe() {
        val editor = AppSettings.prefs.edit()
        editor.putBoolean("SWIPE", true)
        editor.commit()
    }

    /**
     * Recomputes label widths for folders and the drawer, records screen flags, deletes CreateDB,
     * stores the status height row and adds a position column to folderapps.
     */
    private fun upgradeDatabaseColumns() {
        val editor = AppSettings.prefs.edit()

        val folderCols = AppSettings.prefs.getInt("FOLDERCLNNO", 3)
        // Example: width 1080 at density 2 with 4 columns gives (1080 − 32 − 20) / 4 = 257. The
        // gap term here uses columns + 1, where initFreshInstall uses columns − 1.
        editor.putInt(
            "FOLDERTXTWIDTH",
            (width - HomeActivity.dpToPx(16) - HomeActivity.dpToPx((folderCols + 1) * 2)) / folderCols
        )

        val cols = AppSettings.prefs.getInt("COLUMNNO", 4)
        editor.putInt(
            "TXTWIDTH",
            (width - HomeActivity.dpToPx(16) - HomeActivity.dpToPx((cols + 1) * 2)) / cols
        )

        editor.putBoolean("HAVE_NOTCH", hasNotch())
        editor.putBoolean("REMEMBERPOSDRAWER", true)
        editor.putBoolean("FOLDERCLOSEONLAUNCH", false)
        editor.putBoolean("GESCLOSEONLAUNCH", false)
        editor.putBoolean("KEEPDRAWERBK", false)
        editor.apply()

        context.deleteDatabase("CreateDB")

        val values = ContentValues()
        values.put("name", "statusHeight")
        values.put("value", getStatusHeight())
        DatabaseManager.passwordDb.insert("augutils", null, values)

        // Runs only for versions below 37. For versions below 39, resetFolderAppPositions then
        // sets every row's position to 0.
        DatabaseManager.folderDb.execSQL(
            "ALTER TABLE folderapps ADD COLUMN position INTEGER DEFAULT 0"
        )
    }

    /**
     * A null where clause updates all rows. Errors are logged and the migration continues.
     */
    private fun resetFolderAppPositions() {
        try {
            val values = ContentValues()
            values.put("position", 0)
            DatabaseManager.folderDb.update("folderapps", values, null, null)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    private fun clearAppCache() {
        try {
            AppCacheManager.clearCacheTable()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Splits BLACKSYSTEMDECOR into separate nav and status keys, copies ISINVISNAV into
     * ISINVISSTATUS and copies SWIPE into both finger keys. It then adds a defaultLockerBk row,
     * which migrateLockerColour updates.
     */
    private fun migrateLockerSettings() {
        try {
            val blackDecor = AppSettings.prefs.getBoolean("BLACKSYSTEMDECOR", false)
            val invisNav = AppSettings.prefs.getBoolean("ISINVISNAV", true)
            val swipe = AppSettings.prefs.getBoolean("SWIPE", true)

            AppSettings.prefs.edit()
                .putBoolean("BLACKSYSTEMDECORNAV", blackDecor)
                .putBoolean("BLACKSYSTEMDECORSTATUS", blackDecor)
                .putBoolean("ISINVISSTATUS", invisNav)
                .putBoolean("SWIPE_ONE_FINGER", swipe)
                .putBoolean("SWIPE_TWO_FINGER", swipe)
                .remove("BLACKSYSTEMDECOR")
                .apply()

            DatabaseManager.passwordDb.execSQL("INSERT INTO augutils VALUES('defaultLockerBk','-32768');")
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Keeps the current value only when one was stored (not -1) and the visibility flag is
     * explicitly false; otherwise the base size is used, 50 by default. Example: TXTSIZECURRENT 0
     * with TXTVISIBLE false stays 0, and with TXTVISIBLE true or missing it becomes TXTSIZE.
     */
    private fun resolveCurrentSize(currentKey: String, sizeKey: String, visibleKey: String): Int {
        val current = AppSettings.prefs.getInt(currentKey, -1)
        return if (current == -1 || AppSettings.prefs.getBoolean(visibleKey, true)) {
            AppSettings.prefs.getInt(sizeKey, 50)
        } else {
            current
        }
    }

    /**
     * Copies the current DEF_LOCKERBKCLR into the defaultLockerBk row as a decimal string. It then
     * writes back ADAPTIVE and every CURRENT size, which stores the defaults for any keys that
     * were missing.
     */
    private fun migrateLockerColour() {
        val colour = AppSettings.prefs.getInt("DEF_LOCKERBKCLR", 0xFFFF8000.toInt())

        try {
            DatabaseManager.passwordDb.execSQL(
                "UPDATE augutils SET value='$colour' WHERE name='defaultLockerBk'"
            )
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

        val editor = AppSettings.prefs.edit()
        editor.putInt("DEF_LOCKERBKCLR", colour)
        editor.putBoolean("ADAPTIVE", AppSettings.prefs.getBoolean("ADAPTIVE", true))

        editor.putInt("TXTSIZECURRENT", resolveCurrentSize("TXTSIZECURRENT", "TXTSIZE", "TXTVISIBLE"))
        editor.putInt("IMGHEIGHTCURRENT", resolveCurrentSize("IMGHEIGHTCURRENT", "IMGHEIGHT", "IMGVISIBLE"))
        editor.putInt("HOMETXTSIZECURRENT", resolveCurrentSize("HOMETXTSIZECURRENT", "HOMETXTSIZE", "HOMETXTVISIBLE"))
        editor.putInt("HOMEIMGHEIGHTCURRENT", resolveCurrentSize("HOMEIMGHEIGHTCURRENT", "HOMEIMGHEIGHT", "HOMEIMGVISIBLE"))
        editor.putInt("GESTXTSIZECURRENT", resolveCurrentSize("GESTXTSIZECURRENT", "GESTXTSIZE", "GESTXTVISIBLE"))
        editor.putInt("GESIMGHEIGHTCURRENT", resolveCurrentSize("GESIMGHEIGHTCURRENT", "GESIMGHEIGHT", "GESIMGVISIBLE"))
        editor.putInt("DOCKTXTSIZECURRENT", resolveCurrentSize("DOCKTXTSIZECURRENT", "DOCKTXTSIZE", "DOCKTXTVISIBLE"))
        editor.putInt("DOCKIMGHEIGHTCURRENT", resolveCurrentSize("DOCKIMGHEIGHTCURRENT", "DOCKIMGHEIGHT", "DOCKIMGVISIBLE"))
        editor.putInt("FOLDERTXTSIZECURRENT", resolveCurrentSize("FOLDERTXTSIZECURRENT", "FOLDERTXTSIZE", "FOLDERTXTVISIBLE"))
        editor.putInt("FOLDERIMGHEIGHTCURRENT", resolveCurrentSize("FOLDERIMGHEIGHTCURRENT", "FOLDERIMGHEIGHT", "FOLDERIMGVISIBLE"))

        editor.commit()
    }
}
