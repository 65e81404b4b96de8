/*
 * An activity that edits the icon and label of one launcher item: either a home-screen item, when
 * `from` equals `AppSettings.homeLabel` and its row in `drag_drop_table` is found by id, or a
 * drawer entry, whose override row in `drawer_edit_table` is found by package and class.
 * `onCreate` reads the intent extras and builds the views, then calls `loadItem`. `loadItem` fills
 * `dragItem` from the database and the icon caches, and lists the icon sources. The first list row
 * opens `WallpaperSet`; the other rows ask an installed theme-pack app for an image. Every edit
 * (the label dialog, a picked image, either reset) goes through `saveChanges`, which writes the
 * tables and sets `modified`. When the activity is finishing, `onStop` reports the result to
 * `AppSettings.homeScreen`.
 */
package g.app.gl.home

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import g.app.gl.al.appcache.AppCache
import app.gl.database.DatabaseManager
import app.gl.database.IconLoader
import app.gl.database.isNotEmpty
import app.gl.drag.DragDropStore
import app.gl.drag.ItemInfo
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.HashMap

class IconEdit : androidx.appcompat.app.AppCompatActivity() {
    /**
     * The item being edited. `onCreate` sets its identity from the intent extras, and `loadItem`
     * fills the rest from the database.
     */
    private val dragItem = ItemInfo()

    /**
     * Source tag from the intent. Comparing it with `AppSettings.homeLabel` selects the home table
     * or the drawer table for every read and write.
     */
    private var from: String? = ""
    /**
     * The value written to the label column. It holds `AppSettings.bracketBang` while the item
     * uses its default name, whereas `dragItem.label` holds the text actually shown.
     */
    private var label: String? = ""
    /**
     * Set from the cached app's subtitle in `loadAppDetail`, and only for app items. Otherwise it
     * stays an empty string.
     */
    private var defaultLabel: String? = ""
    private lateinit var iconView: ImageView
    private lateinit var labelView: TextView
    private lateinit var listView: ListView
    private lateinit var resetIconView: TextView
    private lateinit var resetLabelView: TextView
    /**
     * Non-null only for regular app items, after `loadAppDetail` runs.
     */
    private var currentApp: FolderItem? = null
    /**
     * Rows of the icon-source list. After `loadAppList`, index 0 is always the gallery entry.
     */
    private val apps = ArrayList<FolderItem>()
    /**
     * Four intent categories that are queried together with `ACTION_MAIN` to find installed
     * icon-theme packs.
     */
    private val themeCategories = arrayOf(
        "com.anddoes.launcher.THEME",
        "com.teslacoilsw.launcher.THEME",
        "com.gau.go.launcherex.theme",
        "org.adw.launcher.THEMES"
    )
    private var labelDialog: NameInputDialog? = null
    /**
     * Set when an icon is picked or reset, and passed on to the home screen in `onStop`.
     */
    private var iconChanged = false
    /**
     * Set by every `saveChanges` call. `onStop` notifies the home screen only when this is true.
     */
    private var modified = false

    /**
     * Orders picker rows by label while ignoring case. For example, "alpha" sorts before "Beta".
     */
    private object AppLabelComparator : Comparator<FolderItem> {
        override fun compare(a: FolderItem, b: FolderItem): Int =
            a.label!!.compareTo(b.label!!, ignoreCase = true)
    }

    private fun isHomeItem(): Boolean = from == AppSettings.homeLabel

    private fun isFolderItem(): Boolean =
        dragItem.className == AppSettings.folderPackage

    /**
     * A shortcut is recognised by a class name that begins with `AppSettings.plusMarker`.
     */
    private fun isShortcutItem(): Boolean =
        dragItem.className!!.startsWith(AppSettings.plusMarker)

    /**
     * A regular app entry: neither a folder nor a shortcut.
     */
    private fun isAppItem(): Boolean =
        !isFolderItem() && !isShortcutItem()

    /**
     * A disabled reset button stays visible but is drawn at 0.2 alpha.
     */
    private fun setResetIconEnabled(enabled: Boolean) {
        val alpha = if (enabled) 1.0f else 0.2f
        resetIconView.alpha = alpha
        resetIconView.isEnabled = enabled
    }

    private fun setResetLabelEnabled(enabled: Boolean) {
        val alpha = if (enabled) 1.0f else 0.2f
        resetLabelView.alpha = alpha
        resetLabelView.isEnabled = enabled
    }

    /**
     * Looks up the cached app by package and class. The `!!` on `currentApp` throws if the app is
     * not cached.
     */
    private fun loadAppDetail() {
        val pkg = dragItem.packageName!!
        val cls = dragItem.className!!
        currentApp = AppCache.getCached(pkg, cls)
        defaultLabel = currentApp!!.subtitle
    }

    /**
     * Resets both reset buttons to disabled, then re-enables each one only when a custom icon or a
     * custom label is actually found.
     */
    private fun loadItem() {
        loadAppList()
        setResetIconEnabled(false)
        setResetLabelEnabled(false)

        // Only regular apps get currentApp. It stays null for folders and shortcuts, so every
        // currentApp!! below sits behind an isAppItem() check.
        if (isAppItem()) {
            loadAppDetail()
        }

        var cursor: Cursor?

        if (isHomeItem()) {
            // Home path: the row is read by column position. Column 1 is the page, 2 to 5 are the
            // cell and span, 8 is the label, 9 is the custom icon, 10 is the item's own icon
            // bytes, 11 is the intent URI and 12 is the widget id.
            cursor = DatabaseManager.viewDb.rawQuery(
                "SELECT * FROM drag_drop_table WHERE id=${dragItem.id}",
                null
            )
            if (cursor.moveToNext()) {
                dragItem.pageId = cursor.getInt(1)
                dragItem.cellX = cursor.getInt(2)
                dragItem.cellY = cursor.getInt(3)
                dragItem.spanX = cursor.getInt(4)
                dragItem.spanY = cursor.getInt(5)
                dragItem.label = cursor.getString(8)
                dragItem.currentIcon = cursor.getBlob(9)
                dragItem.iconBytes = cursor.getBlob(10)
                dragItem.intentUri = cursor.getString(11)
                dragItem.widgetId = cursor.getInt(12)

                // A custom icon wins and enables reset. A shortcut with no custom icon falls back
                // to its own stored bytes. Apps and folders fall through to the fallback below.
                if (dragItem.currentIcon?.isNotEmpty() == true) {
                    dragItem.iconDrawable =
                        decodeDrawable(dragItem.currentIcon)
                    setResetIconEnabled(true)
                } else if (isShortcutItem()) {
                    dragItem.iconDrawable =
                        decodeDrawable(dragItem.iconBytes)
                }
            }
            cursor.close()

            // When nothing was decoded, folders take the page icon and apps take the cached app
            // icon.
            if (dragItem.iconDrawable == null) {
                if (isFolderItem()) {
                    val cache = PageIconCache()
                    val item = cache.getPageIcon(dragItem.packageName, this)
                    dragItem.iconDrawable = item.icon
                } else if (isAppItem()) {
                    applyCurrentAppIcon()
                }
            }

            label = dragItem.label

            // A null or marker label means the default name is in use. `label` keeps the marker so
            // later saves stay default, and app items display `defaultLabel`.
            if (dragItem.label == null || dragItem.label == AppSettings.bracketBang) {
                label = AppSettings.bracketBang

                if (isAppItem()) {
                    dragItem.label = defaultLabel
                }
            } else if (isAppItem()) {
                setResetLabelEnabled(true)
            }
        } else {
            // Drawer path: the per-item override row, where column 2 is the custom icon and column
            // 3 is the label.
            cursor = DatabaseManager.viewDb.rawQuery(
                "SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?",
                arrayOf(dragItem.packageName, dragItem.className)
            )
            if (cursor.isNotEmpty() && cursor.moveToNext()) {

                dragItem.currentIcon = cursor.getBlob(2)

                if (dragItem.currentIcon?.isNotEmpty() == true) {
                    dragItem.iconDrawable =
                        decodeDrawable(dragItem.currentIcon)
                }

                dragItem.label = cursor.getString(3)
            }
            cursor.close()

            label = dragItem.label

            // In this path any icon decoded so far came from an override row, so finding one
            // enables reset.
            if (dragItem.iconDrawable == null) {
                if (isFolderItem()) {
                    val cache = FolderIconBuilder()
                    val item = cache.getFolderIcon(dragItem.packageName, this)!!
                    dragItem.iconDrawable = item.icon
                } else if (isAppItem()) {
                    applyCurrentAppIcon()
                }
            } else {
                setResetIconEnabled(true)
            }

            // A folder's name comes from column 1 of the folder table, or "No name" if there is no
            // row. Here `label` stays as it was read.
            if (dragItem.label == null || dragItem.label == AppSettings.bracketBang) {
                if (isFolderItem()) {
                    val db = DatabaseManager.folderDb
                    val id = dragItem.packageName!!
                    cursor = db.rawQuery("SELECT * FROM folder WHERE id=?", arrayOf(id))

                    dragItem.label = if (cursor.isNotEmpty() && cursor.moveToNext()) {
                        cursor.getString(1)
                    } else {
                        "No name"
                    }

                    cursor.close()
                } else {
                    label = AppSettings.bracketBang
                    dragItem.label = defaultLabel
                }
            } else if (isAppItem()) {
                setResetLabelEnabled(true)
            }
        }

        // When no icon could be resolved, the method returns before the list adapter and click
        // handler are installed.
        if (dragItem.iconDrawable == null)
            return

        iconView.setImageDrawable(dragItem.iconDrawable)
        labelView.text = dragItem.label

        // Reuses `convertView` when one is given, and only inflates a new row otherwise.
        listView.adapter = object :
            ArrayAdapter<FolderItem>(this, R.layout.diy_list_item, apps) {
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                var view: View? = convertView
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(
                        R.layout.diy_list_item, null, false
                    )
                }
                val text: TextView = view!!.findViewById(R.id.diy_item_TextView)
                text.text = apps[position].label
                val image: ImageView = view.findViewById(R.id.diy_item_ImageView)
                image.setImageDrawable(apps[position].icon)
                return view
            }
        }

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                try {
                    // The first entry opens the in-app picker instead of an external app
                    if (position == 0) {
                        // Hands the item's identity and both label forms to `WallpaperSet` with
                        // `which` set to "DIYicon`", then finishes this activity.
                        val intent = Intent(this@IconEdit, WallpaperSet::class.java)

                        val bundle = Bundle()
                        bundle.putInt("id", dragItem.id)
                        bundle.putString("packageName", dragItem.packageName)
                        bundle.putString("className", dragItem.className)
                        bundle.putString("currentLabel", dragItem.label)
                        bundle.putString("label", label)
                        bundle.putString("from", from)
                        bundle.putString("which", "DIYicon")
                        intent.putExtras(bundle)

                        startActivity(intent)
                        finish()

                        return
                    }

                    // For other rows, `app.id` is the theme pack's package name. `ACTION_PICK` is
                    // tried first; if no activity there handles it, `ACTION_GET_CONTENT` is sent
                    // to the same package. Both use request code 10.
                    val app = parent.adapter.getItem(position) as FolderItem
                    var intent2 = Intent(Intent.ACTION_PICK)
                    intent2.type = "image/*"
                    intent2.setPackage(app.id)

                    if (intent2.resolveActivity(packageManager) != null) {
                        startActivityForResult(intent2, 10)
                    } else {
                        intent2 = Intent(Intent.ACTION_GET_CONTENT)
                        intent2.type = "image/*"
                        intent2.setPackage(app.id)
                        startActivityForResult(intent2, 10)
                    }
                } catch (e: Exception) {
                    // Any failure to start the picker is reported with a toast and logged.
                    showToast(getString(R.string.cant_pick_icon))
                    ErrorLogger.logException(e)
                }
            }
        }
    }

    /**
     * Removes the cached page icon for this folder id, then requests the icon again.
     */
    private fun reloadPageIcon(): Drawable? {
        val cache = PageIconCache()
        cache.removeFromCache(dragItem.packageName!!)
        val item = PageIconCache().getPageIcon(dragItem.packageName, this)
        return item.icon
    }

    /**
     * Removes the built folder icon for this folder id, then builds it again.
     */
    private fun reloadFolderIcon(): Drawable? {
        val cache = FolderIconBuilder()
        cache.removeFolderIcon(dragItem.packageName!!)

        val item = FolderIconBuilder().getFolderIcon(dragItem.packageName, this)!!
        return item.icon
    }

    /**
     * Reads the `icon` column of the home row with this id. Returns null when there is no row or
     * the bytes don't decode.
     */
    private fun loadIconFromDatabase(): Drawable? {
        val cursor = DatabaseManager.viewDb.rawQuery(
            "SELECT icon FROM drag_drop_table WHERE id=${dragItem.id}", null
        )

        if (cursor.moveToNext()) {
            val drawable = decodeDrawable(cursor.getBlob(0))
            cursor.close()
            return drawable
        }

        cursor.close()
        return null
    }

    /**
     * The map is keyed by package name, so a pack that matches several categories appears once,
     * and the entry from the later category replaces the earlier one.
     */
    private fun queryThemeActivities(pm: PackageManager): HashMap<String?, ResolveInfo?> {
        val activityList: HashMap<String?, ResolveInfo?> = HashMap()

        for (category in themeCategories) {
            val theme = Intent(Intent.ACTION_MAIN)
            theme.addCategory(category)

            for (ri in pm.queryIntentActivities(theme, PackageManager.GET_META_DATA)) {
                val name = ri.activityInfo.packageName
                activityList[name] = ri
            }
        }

        return activityList
    }

    /**
     * Adds one row per theme pack. The icon comes from the activity's icon resource; if that
     * throws or yields null, `loadIcon` is used instead.
     */
    private fun loadAppList() {
        val pm = packageManager
        val activityList = queryThemeActivities(pm)

        for (packageName in activityList.keys) {

            val activityInfo = activityList[packageName]!!

            val item = FolderItem()
            item.id = activityInfo.activityInfo.packageName
            item.owner = activityInfo.activityInfo.name
            item.label = activityInfo.activityInfo.loadLabel(pm) as String
            try {
                item.icon = pm.getDrawable(
                    item.id!!,
                    activityInfo.activityInfo.iconResource,
                    null
                )
            } catch (ex: Exception) {
            }

            if (item.icon == null)
                item.icon = activityInfo.activityInfo.loadIcon(pm)

            apps.add(item)
        }

        // Sorting happens before the gallery row is inserted at index 0. That keeps the gallery
        // row first, which is what the click handler's `position == 0` check relies on.
        Collections.sort(apps, AppLabelComparator)

        val item1 = FolderItem()
        // The gallery row carries this app's own package name.
        item1.id = packageName
        item1.owner = HomeActivity::class.java.canonicalName
        item1.label = getString(R.string.pick_from_gallery)
        item1.icon = IconLoader.Companion.getDrawable(this, R.mipmap.ic_launcher)
        apps.add(0, item1)
    }

    /**
     * Encodes as PNG, which is lossless, so the quality value of 100 has no effect. A null bitmap
     * yields null, which is stored as "no custom icon".
     */
    private fun bitmapToBytes(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) {
            return null
        }
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Returns null for null bytes (the `!!` throws and the exception is caught), for empty bytes
     * and for data that can't be decoded.
     */
    private fun decodeDrawable(bytes: ByteArray?): Drawable? {
        try {
            val bitmap = BitmapFactory.decodeByteArray(bytes!!, 0, bytes.size)

            if (bitmap != null) {
                val drawable = BitmapDrawable(resources, bitmap)
                return drawable
            }
        } catch (e: Exception) {
        }

        return null
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before `super.onCreate` so that it applies to this activity's
        // views.
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(savedInstanceState)
        val intent = intent

            dragItem.packageName = intent.getStringExtra("packageName")
            dragItem.className = intent.getStringExtra("className")
            from = intent.getStringExtra("from")
            dragItem.id = intent.getIntExtra("id", 0)

            // Without a package and a class name, the activity finishes before any view is
            // inflated. `modified` then stays false, so `onStop` reports nothing.
            if (dragItem.packageName == null || dragItem.packageName!!.isEmpty()
                || dragItem.className == null || dragItem.className!!.isEmpty()
            )
                return finish()

        setContentView(R.layout.icon_edit)
        ThemeHelper.applyTitleBar(this)

        iconView = findViewById(R.id.icon_edit_icon)
        labelView = findViewById(R.id.icon_edit_label)

        resetIconView = findViewById(R.id.icon_edit_reset_icon)
        resetIconView.setBackgroundResource(ThemeHelper.widgetItemSelector)
        resetIconView.setTextColor(ThemeHelper.textColor)

        resetLabelView = findViewById(R.id.icon_edit_reset_label)
        resetLabelView.setBackgroundResource(ThemeHelper.widgetItemSelector)
        resetLabelView.setTextColor(ThemeHelper.textColor)

        listView = findViewById(R.id.icon_edit_list)
        val aboutBg = ThemeHelper.cardRes

        findViewById<View>(R.id.diy_host).setBackgroundResource(aboutBg)
        listView.setBackgroundResource(aboutBg)

        // Folders and shortcuts hide the reset-label button, because only app items have a
        // `defaultLabel` to return to.
        if (dragItem.className == AppSettings.folderPackage ||
            dragItem.className!!.startsWith(AppSettings.plusMarker)
        ) {
            resetLabelView.visibility = View.GONE
        }
        loadItem()
    }

    /**
     * For home items, updates the label and `current_icon` of the row with this id.
     */
    private fun saveChanges() {
        modified = true
        if (isHomeItem()) {
            val values = ContentValues()
            values.put("label", label)

            values.put("current_icon", dragItem.currentIcon)

            DatabaseManager.viewDb.update(
                "drag_drop_table",
                values,
                "id=?",
                arrayOf(dragItem.id.toString())
            )
        } else {
            // For drawer app items, the DIY flag is on when there is a custom icon or a non-marker
            // label. For example, a marker label with a null icon gives false.
            val diyEnabled: Boolean
            if (isAppItem()) {
                diyEnabled = (dragItem.currentIcon != null) || label != AppSettings.bracketBang

                DragDropStore.setDiyEnabled(dragItem.packageName!!, diyEnabled)

                // The cached app's `isEnabled` follows the custom icon alone, not the label.
                currentApp!!.isEnabled = (dragItem.currentIcon != null)
            } else {
                // For non-app items, the DIY flag follows the icon only. `dragItem.label` is also
                // written as the name in the folder table, on the row whose id is the package
                // name.
                DragDropStore.setDiyEnabled(
                    dragItem.packageName!!,
                    dragItem.currentIcon != null
                )
                val db = DatabaseManager.folderDb
                db.execSQL(
                    "UPDATE folder SET name=? WHERE id=?",
                    arrayOf(dragItem.label!!, dragItem.packageName)
                )
            }
            var values = ContentValues()
            values.put("pname", dragItem.packageName)
            values.put("cname", dragItem.className)
            values.put("icon", dragItem.currentIcon)
            values.put("label", label)

            // Acts as an upsert: if the update changes no row, a new override row is inserted with
            // the same values.
            if (DatabaseManager.viewDb.update(
                    "drawer_edit_table",
                    values,
                    "pname=? AND cname=?",
                    arrayOf(dragItem.packageName, dragItem.className)
                ) < 1
            ) {
                DatabaseManager.viewDb.insert("drawer_edit_table", null, values)
            }
        }
    }

    private fun applyCurrentAppIcon() {
        dragItem.iconDrawable = currentApp!!.icon
    }

    /**
     * Dismisses any open label dialog before creating a new one, so at most one is shown.
     */
    private fun showLabelDialog(string: String) {
        labelDialog?.dismiss()

        val validator = object : NameInputDialog.NameValidator {
            override fun validate(text: String): Boolean {
                // Rejects text containing '[', ']' or '!'. Returning false keeps the dialog open
                // with the error shown.
                if (text.contains("[") || text.contains("]") || text.contains("!")) {
                    labelDialog!!.showError(getString(R.string.custom_label_rule))
                    return false
                }

                // Text equal to the current label is accepted without saving.
                if (dragItem.label == text)
                    return true

                label = text
                setResetLabelEnabled(true)

                // Typing an app's default name stores the marker instead of a custom label. For
                // example, with a default of "Camera", entering "Camera" sets `label` to
                // `AppSettings.bracketBang` and disables reset.
                if (isAppItem() && defaultLabel == text) {
                    label = AppSettings.bracketBang
                    setResetLabelEnabled(false)
                }

                labelView.text = text

                dragItem.label = text
                saveChanges()

                return true
            }
        }

        labelDialog = NameInputDialog(this, validator, dragItem.label!!, getString(R.string.label_label), string, "")
        labelDialog?.show()
    }

    fun changeLabel(view: View) {
        showLabelDialog(getString(R.string.enter_new_label))
    }

    /**
     * Clears the custom icon and saves, then rebuilds the icon by type. Folders use the page cache
     * (home) or the folder builder (drawer), shortcuts use the stored icon column, and apps use
     * the cached app icon.
     */
    fun resetIcon(view: View) {
        dragItem.currentIcon = null
        iconChanged = true
        saveChanges()

        if (isFolderItem()) {
            dragItem.iconDrawable = if (isHomeItem())
                reloadPageIcon()
            else
                reloadFolderIcon()
        } else if (isShortcutItem()) {
            dragItem.iconDrawable = loadIconFromDatabase()
        } else {
            applyCurrentAppIcon()
        }

        iconView.setImageDrawable(dragItem.iconDrawable)
        setResetIconEnabled(false)
    }

    /**
     * Saves the marker first, then shows `defaultLabel`. Only app items can reach this, because
     * the button is hidden for the others.
     */
    fun resetLabel(view: View) {
        label = AppSettings.bracketBang
        saveChanges()

        dragItem.label = defaultLabel
        labelView.text = dragItem.label

        setResetLabelEnabled(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any OK result is treated as an image pick, whatever the request code. The bitmap is
        // shown, stored as PNG bytes and saved; exceptions are logged.
        if (resultCode == RESULT_OK) {
            try {
                val uri = data!!.data
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)

                iconView.setImageBitmap(bitmap)
                dragItem.currentIcon = bitmapToBytes(bitmap)
                iconChanged = true
                saveChanges()
                setResetIconEnabled(true)
                // A folder's cached icon is invalidated so that the next build uses the new
                // picture.
                if (isFolderItem()) {
                    if (isHomeItem()) {
                        val cache = PageIconCache()
                        cache.removeFromCache(dragItem.packageName!!)
                    } else {
                        val cache = FolderIconBuilder()
                        cache.removeFolderIcon(dragItem.packageName!!)
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        // Reports only once the activity is finishing and something was saved. Home items send the
        // stored `label`, which may be the marker, while drawer items send the shown drawable and
        // the displayed label.
        if (isFinishing()) {
            if (modified) {
                if (isHomeItem()) {
                    AppSettings.homeScreen!!.onHomeItemEdited(
                        dragItem.id, dragItem.currentIcon,
                        label!!, iconChanged
                    )
                } else {
                    AppSettings.homeScreen!!.onDrawerAppEdited(
                        dragItem.packageName!!,
                        dragItem.className!!,
                        iconView.drawable, dragItem.label!!, iconChanged
                    )
                }
            }
        }

        super.onStop()
    }
}
