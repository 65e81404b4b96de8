/*
 * Lets the user choose an icon pack, an icon size factor and whether dynamic icons are forced,
 * storing each choice in AppSettings.prefs and previewing it in a one-row grid. On create,
 * initViews shows the stored choices in the summaries, builds the preview from the first apps in
 * AppSettings.allApps, and collects installed icon packs by querying launcher theme categories.
 * Picking a pack or a size in a ListDialog shows the progress host and stores the preference on a
 * worker thread. It then posts RefreshTask.refresh to the UI thread, which refills the preview
 * items and pushes their drawables into the image views the adapter recorded.
 */
package g.app.gl.home

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import g.app.gl.al.custom.MySwitch
import app.gl.database.AppListLoader
import app.gl.database.IconLoader

class IconPack : AppCompatActivity() {
    /**
     * selectedPack and the dialog's position both index this list, so its order after
     * loadIconPacks must stay fixed.
     */
    private val allPacks = ArrayList<FolderItem>()
    private lateinit var progress: View
    private val refreshTask = RefreshTask()
    private lateinit var dynamicSwitch: MySwitch
    private lateinit var iconPackSummary: TextView
    private lateinit var decodeFormatSummary: TextView
    /**
     * Views are kept in creation order, and refreshIcons relies on that order matching items so
     * that view i gets the i-th preview icon.
     */
    private var iconViews: MutableList<ImageView>? = null
    /**
     * These params are shared by every grid cell: adjustIconSize computes them once and each new
     * icon and holder view is given the same objects.
     */
    private var iconParams: ViewGroup.LayoutParams? = null
    private var holderParams: FrameLayout.LayoutParams? = null
    // true until the icon and holder sizes have been computed from the first grid item
    private var needsSizing = true
    private var items: MutableList<FolderItem>? = null
    /**
     * This is the index into allPacks of the stored pack; it stays 0, the default entry, when the
     * stored package is not among the installed packs.
     */
    private var selectedPack = 0

    inner class RefreshTask {
        /**
         * This runs on the UI thread after the preference write and hides the progress host only
         * after the icons have been replaced.
         */
        fun refresh() {
            // The preview shows the apps loaded again with the pack and size just picked.
            AppListLoader(applicationContext)
            refreshIcons()
            progress.visibility = View.GONE
        }
    }

    /**
     * Builds one FolderItem per package found by queryThemeApps, with id as the package name,
     * owner as the activity class and label from the activity. It then sorts by label, inserts the
     * default entry and finds the index of the stored package.
     */
    private fun loadIconPacks() {
        val pm = packageManager
        val packs = queryThemeApps(pm)
        for (pack in packs.keys) {
            val ri = packs[pack]

            val data = FolderItem()
            data.id = ri!!.activityInfo.packageName
            data.owner = ri.activityInfo.name
            data.label = ri.activityInfo.loadLabel(pm).toString()
            // The activity's own icon resource is tried first; if that fails or yields nothing,
            // the icon stays null and the activity's loaded icon is used instead.
            try {
                data.icon = pm.getDrawable(data.id!!, ri.activityInfo.iconResource, null)
            } catch (ignored: Exception) {
            }

            if (data.icon == null) {
                data.icon = ri.activityInfo.loadIcon(pm)
            }
            allPacks.add(data)
        }
        // The sort ignores case, so "alpha" comes before "Beta"; labels come from
        // loadLabel(...).toString(), which cannot give null.
        allPacks.sortWith(Comparator { appItem, appItem2 ->
            appItem.label!!.compareTo(appItem2.label!!, true)
        })
        // the launcher's own icons come first as the default choice
        val data = FolderItem()
        data.id = packageName
        data.owner = HomeActivity::class.java.canonicalName
        data.label = getString(R.string.default_default)
        data.icon = IconLoader.Companion.getDrawable(this, R.mipmap.ic_launcher)
        allPacks.add(0, data)
        // The fallback is this app's package, which matches the entry at index 0, so with nothing
        // stored selectedPack is 0.
        val savedPackage=AppSettings.prefs.getString("ICONPACKPACKAGE",packageName)
        for (c in allPacks) {
            if (savedPackage==c.id)
            { selectedPack = allPacks.indexOf(c)
                break
            }
        }
    }

    /**
     * Results are keyed by package name, so a pack registered under several categories appears
     * once, keeping the ResolveInfo from the last matching category in themeCategories order.
     */
    private fun queryThemeApps(pm: PackageManager): HashMap<String, ResolveInfo> {
        val allPacks = HashMap<String, ResolveInfo>()
        for (category in themeCategories) {
            for (ri in pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), PackageManager.GET_META_DATA)) {
                allPacks[ri.activityInfo.packageName] = ri
            }
        }
        return allPacks
    }


    private fun initViews() {
        dynamicSwitch = findViewById(R.id.force_dynamic_calendar_switch)
        dynamicSwitch.setOnCheckedChangeListener(dynamicIconListener)
        iconPackSummary = findViewById(R.id.icon_pack_summary)
        decodeFormatSummary = findViewById(R.id.decode_format_summary)
        progress = findViewById(R.id.progress_host)
        findViewById<View>(R.id.progress).setBackgroundResource(R.drawable.help_summary_back)
        // Because the listener is attached first, restoring the stored state here may trigger it,
        // which writes that same value back.
        dynamicSwitch.isChecked = AppSettings.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)
        iconPackSummary.text=AppSettings.prefs.getString("ICONPACKPACKAGELABEL",getString(R.string.default_default))
        val array = resources.getStringArray(R.array.icon_size)
        // The size label is the entry of R.array.icon_size at the stored factor, which is 1 if
        // nothing is stored.
        decodeFormatSummary.text=array[AppSettings.prefs.getInt("ICONPACKICONFACTOR",1)]
        setupGrid()
        loadIconPacks()
    }

    /**
     * The preview is a single row because both the column count and the item count come from
     * COLUMNNO (4 if unset); needsSizing is reset so the sizes are read again from prefs.
     */
    private fun setupGrid() {
        val gridView = findViewById<GridView>(R.id.icon_pack_grid)
        needsSizing = true
        gridView.numColumns = AppSettings.prefs.getInt("COLUMNNO", 4)
        fillItems(AppSettings.prefs.getInt("COLUMNNO", 4))
        gridView.adapter = IconAdapter(this)
    }

    /**
     * items is passed as the backing list, so it must be filled before construction; init also
     * replaces iconViews with an empty list.
     */
    private inner class IconAdapter constructor(context: Context) : ArrayAdapter<FolderItem>(context, R.layout.list_item, items!!) {

        private lateinit var iconView: ImageView
        private lateinit var labelView: TextView
        private lateinit var holderView: LinearLayout
        private var textSize = 0
        private var textColor = 0

        init {
            iconViews = ArrayList()
            textSize = AppSettings.prefs.getInt("TXTSIZE", 10)
            textColor = AppSettings.prefs.getInt("TXTCLR", -0x1000000)
        }

        /**
         * Only a freshly inflated view is set up, and a recycled convertView is returned
         * unchanged, so each cell's icon and label are bound once. The first inflation computes
         * the shared sizes from that view's layout params.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item, null, false)
                iconView = convertView.findViewById(R.id.item_app_icon)
                labelView = convertView.findViewById(R.id.item_app_label)
                holderView = convertView.findViewById(R.id.item_app_holder)
                if (needsSizing) {
                    adjustIconSize(iconView)
                }
                iconView.layoutParams = iconParams
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                labelView.setTextColor(textColor)
                holderView.layoutParams = holderParams
                try {
                    iconView.setImageDrawable(items!![position].icon)
                } catch (ignore: Exception) {
                    iconView.setImageResource(R.drawable.android_icon)
                }

                try {
                    labelView.text = items!![position].label
                } catch (ignore: Exception) {
                    labelView.setText(R.string.app)
                }

                // Recorded so that refreshIcons can swap drawables without rebinding the adapter.
                iconViews!!.add(iconView)
            }
            return convertView!!

        }

    }

    /**
     * Takes apps from AppSettings.allApps in order, skipping any whose owner is folderPackage. For
     * example, count 4 with 2 eligible apps gives 2 real items plus 2 placeholders. Each call
     * creates a new list, while the adapter keeps the list it was built with.
     */
    private fun fillItems(count: Int) {
        var count = count
        items = ArrayList()
        for (data in AppSettings.allApps!!) {
            if (data.owner != AppSettings.folderPackage) {
                val info = FolderItem()
                info.icon = data.icon
                info.label = data.label
                items!!.add(info)
            }
            // The size is checked after each entry, so a count of 0 still adds the first eligible
            // app before stopping.
            if (items!!.size >= count) {
                break
            }
        }
        // pad the preview row with placeholder icons
        while (items!!.size < count) {
            val info = FolderItem()
            info.icon = IconLoader.Companion.getDrawable(this, R.drawable.aug_launcher)
            info.label = getString(R.string.app)
            items!!.add(info)
        }
    }

    /**
     * Rebuilds items from AppSettings.allApps, then writes the i-th item's drawable into the i-th
     * recorded view.
     */
    private fun refreshIcons() {
        fillItems(AppSettings.prefs.getInt("COLUMNNO", 4))
        var index = 0
        for (info in items!!) {
            iconViews!![index++].setImageDrawable(info.icon)
        }
    }

    /**
     * Reuses the first icon view's own params object as the shared iconParams and makes it square
     * at IMGHEIGHT. The holder is IMGHEIGHT plus TXTHEIGHT tall, so with the defaults that is a 50
     * by 50 icon in a holder 70 high.
     */
    private fun adjustIconSize(imageView: ImageView) {
        iconParams = imageView.layoutParams
        // The height of 50 is replaced below.
        holderParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50)

        iconParams!!.height = AppSettings.prefs.getInt("IMGHEIGHT", 50)
        iconParams!!.width = AppSettings.prefs.getInt("IMGHEIGHT", 50)

        holderParams!!.height = AppSettings.prefs.getInt("IMGHEIGHT", 50) + AppSettings.prefs.getInt("TXTHEIGHT", 20)
        needsSizing = false
    }

    /**
     * The theme is set before super.onCreate so that it applies to the inflated layout, and the
     * transparent window background lets the wallpaper show through.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.icon_pack_main)
        findViewById<View>(R.id.ctrl_host).setBackgroundColor(ThemeHelper.backgroundColor)
        ThemeHelper.applyTitleBar(this)
        initViews()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun Nothing(view: View) {}


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Choosing the current factor does nothing. Otherwise the summary updates at once, the factor
     * is stored on a worker thread and the preview refresh is posted back to the UI thread.
     */
    fun showDecode(view: View) {
        val sizeLabels = resources.getStringArray(R.array.icon_size)
        val currentFactor = AppSettings.prefs.getInt("ICONPACKICONFACTOR",1)
        val icons = intArrayOf(R.drawable.ic_theme_white_18dp, R.drawable.ic_theme_black_18dp, R.drawable.ic_theme_black_18dp)
        val dialog = ListDialog(this, object : ListDialog.DialogBox {
            override fun onItemSelected(dialog: ListDialog, position: Int, actual: String) {
                if (position != currentFactor) {
                    progress.visibility = View.VISIBLE
                    decodeFormatSummary.text =(sizeLabels[position])
                    Thread(Runnable {
                        AppSettings.prefs.edit().putInt("ICONPACKICONFACTOR",position).apply()
                        runOnUiThread { refreshTask.refresh() }
                    }).start()
                }
            }

            override fun onCancel(dialog: ListDialog) {}
        }, getString(R.string.decode_format), true, currentFactor, sizeLabels, icons, "icon_clarity")
        dialog.show()
    }

    /**
     * selectedPack and the summary change at once on the UI thread. The worker stores the label,
     * the package and an ICONPACK flag that is false only for this app's own package, which is the
     * default entry.
     */
    fun showSelector(v: View) {
        ListDialog(this, object : ListDialog.DialogBox {
            override fun onItemSelected(dialog: ListDialog, position: Int, actual: String) {
                if (selectedPack != position) {
                    selectedPack = position
                    progress.visibility = View.VISIBLE
                    iconPackSummary.text = allPacks[position].label
                    Thread(Runnable {
                        AppSettings.prefs.edit()
                                .putString("ICONPACKPACKAGELABEL",allPacks[position].label)
                                .putString("ICONPACKPACKAGE",allPacks[position].id)
                                .putBoolean("ICONPACK",allPacks[position].id != packageName)
                                .apply()
                        runOnUiThread { refreshTask.refresh() }
                    }).start()
                }
            }

            override fun onCancel(dialog: ListDialog) {}
        }, allPacks, selectedPack, "ICONPACKPACKAGELABEL").show()
    }

    /**
     * Flips the switch relative to the stored value; the switch's listener then saves the new
     * state, so the preference changes there rather than here.
     */
    fun toggleForceDynamic(view: View) {
        dynamicSwitch.isChecked=(!AppSettings.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false))
    }

    /**
     * It holds no reference to an activity, so the single instance in the companion object can
     * serve every IconPack.
     */
    private class DynamicIconListener:CompoundButton.OnCheckedChangeListener{
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            AppSettings.prefs.edit().putBoolean("SHOULDSHOWDYNAMICICON",isChecked).apply()
        }
    }

    companion object {
        // launcher theme categories under which icon packs register their activities
        private val themeCategories = arrayOf("com.anddoes.launcher.THEME", "com.teslacoilsw.launcher.THEME", "com.gau.go.launcherex.theme", "org.adw.launcher.THEMES", "org.adw.launcher.icons.ACTION_PICK_ICON")

        private val dynamicIconListener = DynamicIconListener()
    }
}
