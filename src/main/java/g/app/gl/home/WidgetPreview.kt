package g.app.gl.home

import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.gl.database.IconLoader
import java.util.Collections

/**
 * Shows a full-screen, two-level widget picker inside host: a grid of apps that have widgets or
 * shortcuts, then a grid of one app's widgets and shortcuts. Long-pressing an entry hands it to
 * listener. Construction builds and shows the first grid immediately.
 */
class WidgetPreview(
    private val context: Context,
    private val host: RelativeLayout,
    private val listener: WidgetPickListener,
    private val enterAnimation: Animation,
    private val exitAnimation: Animation
) {

    /**
     * The app grid overlay. It is non-null from construction until dismiss clears it.
     */
    private var appView: View? = null
    /**
     * The overlay listing one app's widgets. It is added to host after appView, so it is drawn
     * above it, and it is null while no app has been chosen.
     */
    private var pickerView: View? = null
    /**
     * Package ids left out of the app grid unless the drawer is open. It must be filled before
     * showAppGrid reads it.
     */
    private lateinit var hiddenPackages: MutableList<String>

    /**
     * Builds and shows the app grid as soon as the object exists, so callers get a visible picker
     * with no further call.
     */
    init {
        init()
    }

    /**
     * Copies the setting into a fresh list. The !! throws if the setting is null.
     */
    private fun loadHiddenPackages() {
        hiddenPackages = mutableListOf()
        hiddenPackages.addAll(AppSettings.excludedPackages!!)
    }

    /**
     * Lets showWidgetGrid replace the current picker, so at most one picker overlay sits above the
     * app grid. Any failure is logged rather than thrown.
     */
    private fun removePickerView() {
        try {
            pickerView?.apply {
                startAnimation(exitAnimation)
                host.removeView(pickerView)
                pickerView = null
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Returns the launcher's own entry first, followed by every app with a widget provider or a
     * shortcut activity, sorted by label with case ignored. Settings apps are used where they
     * exist; other packages are built from the package manager.
     */
    private fun loadAppList(context: Context): MutableList<FolderItem> {
        val pm = context.packageManager
        // Both collections are trimmed as apps from the settings claim them, so the two loops
        // below only see packages that have no settings entry.
        val packages = WidgetProviderLister.getWidgetProviderPackages()
        val shortcuts = ShortcutPackages.getShortcutPackages(pm)

        val appInfos = mutableListOf<FolderItem>()
        // The launcher's own entry, put first after the sort, stands for its package: no loop adds it.
        val addedPackages = mutableListOf(context.packageName)

        // Entries already flagged isHidden or isHome are kept whether or not they still have
        // widgets or shortcuts. Other entries are kept only when their id is in one of the two
        // collections.
        for (app in AppSettings.getAllApps()!!) {
            if (app.isHidden || app.isHome) {
                if (!addedPackages.contains(app.id)) {
                    appInfos.add(app)
                    addedPackages.add(app.id!!)
                    packages.remove(app.id!!)
                    shortcuts.remove(app.id!!)
                }
            } else {
                // A widget package is marked isHome, and the flag persists on the shared item. Its
                // id also leaves shortcuts, so an app with both widgets and shortcuts is added and
                // flagged here only, and the shortcuts check below finds nothing.
                if (packages.contains(app.id)) {
                    app.isHome = true
                    packages.remove(app.id)
                    shortcuts.remove(app.id)

                    if (!addedPackages.contains(app.id)) {
                        appInfos.add(app)
                        addedPackages.add(app.id!!)
                    }
                }
                // Only an app with shortcuts and no widgets reaches this branch. It is marked
                // isHidden.
                if (shortcuts.contains(app.id)) {
                    app.isHidden = true
                    packages.remove(app.id)
                    shortcuts.remove(app.id)

                    if (!addedPackages.contains(app.id)) {
                        appInfos.add(app)
                        addedPackages.add(app.id!!)
                    }
                }
            }
        }

        // Packages with widget providers but no settings entry. They are built from the package
        // manager.
        for (pkg in packages) {
            if (addedPackages.contains(pkg)) continue

            val appItem = FolderItem()

            var label: String? = null
            var icon: Drawable? = null

            // If the package is not installed, it is skipped. Any other failure keeps the entry
            // with a fallback icon. The label then stays null and becomes "App" below.
            try {
                val packageInfo = pm.getPackageInfo(pkg, 0)
                val applicationInfo = packageInfo.applicationInfo
                label = applicationInfo.loadLabel(pm).toString()
                icon = pm.getDrawable(pkg, applicationInfo.icon, applicationInfo)
            } catch (nfe: PackageManager.NameNotFoundException) {
                continue
            } catch (e: Exception) {
                try {
                    icon = pm.getApplicationIcon(pkg)
                } catch (e2: Exception) {
                    icon = pm.defaultActivityIcon
                }
            }

            appItem.label = label ?: "App"
            appItem.icon = icon ?: pm.defaultActivityIcon

            appItem.id = pkg
            appInfos.add(appItem)
            addedPackages.add(pkg)
        }

        // Same construction for shortcut-only packages. Widget packages are already in
        // addedPackages, so nothing is added twice.
        for (pkg in shortcuts) {
            if (addedPackages.contains(pkg)) continue

            val appItem = FolderItem()
            
            var label: String? = null
            var icon: Drawable? = null

            try {
                val packageInfo = pm.getPackageInfo(pkg, 0)
                val applicationInfo = packageInfo.applicationInfo
                label = applicationInfo.loadLabel(pm).toString()
                icon = pm.getDrawable(pkg, applicationInfo.icon, applicationInfo)
            } catch (nfe: PackageManager.NameNotFoundException) {
                continue
            } catch (e: Exception) {
                try {
                    icon = pm.getApplicationIcon(pkg)
                } catch (e2: Exception) {
                    icon = pm.defaultActivityIcon
                }
            }

            appItem.label = label ?: "App"
            appItem.icon = icon ?: pm.defaultActivityIcon

            appItem.id = pkg
            appInfos.add(appItem)
            addedPackages.add(pkg)
        }

        // The sort uses label!!, so every entry must have a label here. Entries built in this
        // method always get one.
        Collections.sort(appInfos, AppLabelComparator)

        // The launcher's entry is inserted after sorting so it stays at index 0. Its id is what
        // loadWidgetsForApp checks to return the built-in list.
        val appInfo = FolderItem()
        appInfo.id = context.packageName
        appInfo.owner = "Widgets"
        appInfo.icon = IconLoader.Companion.getDrawable(context, R.mipmap.ic_launcher)
        appInfo.label = context.getString(R.string.app_name)
        appInfos.add(0, appInfo)

        return appInfos
    }

    /**
     * Collects the activities of packageName that answer ACTION_CREATE_SHORTCUT. Each becomes a
     * 1x1 AppInfo whose isEnabled is false.
     */
    private fun loadShortcuts(pm: PackageManager, packageName: String): MutableList<AppInfo> {
        val shortcuts = mutableListOf<AppInfo>()
        // This queries every package's shortcut activities, then filters them by package in the
        // loop.
        val shortcutList = pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)

        for (info in shortcutList) {
            val activityInfo = info.activityInfo
            if (packageName != activityInfo.packageName) continue

            val shortcutInfo = AppInfo()
            shortcutInfo.label = activityInfo.loadLabel(pm).toString()
            shortcutInfo.component = ComponentName(activityInfo.packageName, activityInfo.name)

            // The icon is read from iconResource. If that fails or gives null, the activity's
            // loaded icon is used instead.
            try {
                shortcutInfo.icon = pm.getDrawable(activityInfo.packageName, activityInfo.iconResource, null)
            } catch (e: Exception) {}

            if (shortcutInfo.icon == null) {
                shortcutInfo.icon = activityInfo.loadIcon(pm)
            }

            // In this file, isEnabled is false only for shortcut entries and true for widget and
            // clock entries, so it tells the listener which kind was picked.
            shortcutInfo.isEnabled = false
            shortcutInfo.spanX = 1
            shortcutInfo.spanY = 1
            shortcuts.add(shortcutInfo)
        }

        return shortcuts
    }

    // Maps the provider's minimum size in dp to a span of 1 to 4 cells; index 0 is height, index 1 is width
    private fun computeWidgetSpan(info: AppWidgetProviderInfo, context: Context): IntArray {
        val array = IntArray(2)

        val r = context.resources
        // The number of pixels in one dp, 1.5 at hdpi. Dividing the
        // provider sizes by it turns pixels into dp.
        val pixelsPerDp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            r.displayMetrics
        )

        // Example: at 1.5 pixels per dp, a minHeight of 300 px gives 200 dp, which falls in the
        // 180–249 band, so spanY is 3. A minWidth of 400 px gives 266 dp, so the width span is 4.
        var spanY = (info.minHeight / pixelsPerDp).toInt()
        val spanX = (info.minWidth / pixelsPerDp).toInt()

        // Every value below 110, including zero or negative, maps to 1, and the result never
        // exceeds 4.
        if (spanY >= 250) {
            spanY = 4
        } else if (spanY >= 180) {
            spanY = 3
        } else if (spanY >= 110) {
            spanY = 2
        } else {
            spanY = 1
        }

        if (spanX >= 250) {
            array[1] = 4
        } else if (spanX >= 180) {
            array[1] = 3
        } else if (spanX >= 110) {
            array[1] = 2
        } else {
            array[1] = 1
        }

        array[0] = spanY

        return array
    }

    /**
     * Lists the widget providers and shortcut activities of the chosen app, sorted by label. The
     * launcher's own entry returns a fixed list instead.
     */
    private fun loadWidgetsForApp(app: FolderItem, context: Context): MutableList<AppInfo> {
        val widgets = mutableListOf<AppInfo>()

        // The three built-in entries are returned unsorted, and their spans are fixed rather than
        // computed.
        if (app.id == context.packageName) {
            var appInfo = AppInfo()
            appInfo.icon = IconLoader.Companion.getDrawable(context, R.mipmap.ic_launcher)
            appInfo.label = context.getString(R.string.side_clock)
            appInfo.component = ComponentName(context.packageName, "g.app.gl.widgets.SideClockWidget")
            appInfo.spanX = 4
            appInfo.spanY = 2
            appInfo.isEnabled = true
            widgets.add(appInfo)

            appInfo = AppInfo()
            appInfo.icon = IconLoader.Companion.getDrawable(context, R.mipmap.ic_launcher)
            appInfo.label = context.getString(R.string.round_clock)
            appInfo.component = ComponentName(context.packageName, "g.app.gl.widgets.CenterClockWidget")
            appInfo.spanX = 2
            appInfo.spanY = 2
            appInfo.isEnabled = true
            widgets.add(appInfo)

            appInfo = AppInfo()
            appInfo.icon = IconLoader.Companion.getDrawable(context, R.drawable.sh_appdrawer)
            appInfo.label = context.getString(R.string.aug_shortcut)
            appInfo.component = ComponentName(context.packageName, "g.app.gl.al.Shortcuts")
            appInfo.spanX = 1
            appInfo.spanY = 1
            appInfo.isEnabled = false
            widgets.add(appInfo)

            return widgets
        }

        val packageName = app.id

        val pm = context.packageManager
        // Before API 21 the provider's label is read from its field, because loadLabel is only
        // available from API 21.
        val oldApi = Build.VERSION.SDK_INT < 21

        var widgetList: List<AppWidgetProviderInfo>? = null

        // If the provider list cannot be read, an empty list is returned. This means the shortcut
        // entries are not loaded either.
        try {
            widgetList = AUGApplication.appWidgetManager.installedProviders
        } catch (e: Exception) {
            return widgets
        }

        if (widgetList!!.size < 1) return widgets

        for (info in widgetList) {
            if (!(packageName == info.provider.packageName)) continue

            val appInfo = AppInfo()

            var icon: Drawable? = null

            // A previewImage of 0 means the provider set no preview. The app's own icon is used in
            // that case, and also when loading the preview fails.
            if (info.previewImage > 0) {
                try {
                    icon = pm.getDrawable(
                        info.provider.packageName,
                        info.previewImage,
                        null
                    )
                } catch (e: Exception) {}
            }

            if (icon == null) icon = app.icon

            appInfo.icon = icon

            if (oldApi) {
                appInfo.label = info.label
            } else {
                appInfo.label = info.loadLabel(pm)
            }

            appInfo.component = info.provider
            appInfo.isEnabled = true

            // computeWidgetSpan puts height at index 0 and width at index 1, so the indices are
            // swapped here.
            val spans = computeWidgetSpan(info, context)
            appInfo.spanX = spans[1]
            appInfo.spanY = spans[0]

            widgets.add(appInfo)
        }

        // The shortcut entries are appended after the widgets, and both kinds are sorted together
        // by label.
        widgets.addAll(loadShortcuts(pm, packageName!!))

        Collections.sort(widgets, WidgetNameComparator)

        return widgets
    }

    /**
     * Inflates the app grid, adds it over host, and wires each tap to open that app's widget grid.
     */
    private fun showAppGrid() {
        appView = LayoutInflater.from(context).inflate(
            R.layout.widget_prev_original,
            null,
            false
        )

        // The overlay fills host.
        var params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        host.addView(appView, params)

        appView!!.startAnimation(enterAnimation)

        val appHost = appView!!.findViewById<View>(R.id.widget_prev_original_host)
        // Insets keep the content clear of the status and navigation bars. The heights come from
        // the prefs, defaulting to 25 and 0.
        appHost.setPadding(
            0,
            AppSettings.prefs.getInt("STATUSHEIGHT", 25),
            0,
            AppSettings.prefs.getInt("NAVHEIGHT", 0)
        )

        val gridView = appView!!.findViewById<GridView>(R.id.widget_prev_img_gridView)

        // The list is rebuilt from the package manager on every call, on the calling thread.
        val apps = loadAppList(context)

        // Hidden packages are filtered out only while the drawer is closed. When the drawer is
        // open, they stay listed.
        if (!AppSettings.isDrawerOpen()) {
            val removeApps = mutableListOf<FolderItem>()
            for (app in apps) {
                if (hiddenPackages.contains(app.id)) {
                    removeApps.add(app)
                }
            }
            apps.removeAll(removeApps)
        }

        gridView.adapter = object: ArrayAdapter<FolderItem>(
            context, R.layout.widgetitem, apps
        ) {
            // Every position gets its own view type, so any convertView handed back is the one
            // last bound to that same position.
            override fun getItemViewType(position: Int): Int {
                return position
            }
            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(
                        R.layout.widgetitem,
                        null,
                        false
                    )
                }

                val image = view!!.findViewById<ImageView>(R.id.wimview)
                val txt = view!!.findViewById<TextView>(R.id.wtxtview)

                // Reads from apps, the same list the adapter holds, so position matches getItem.
                image.setImageDrawable(apps[position].icon)
                txt.text = apps[position].label

                return view!!
            }
        }
        gridView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View?, position: Int, itemID: Long) {
                val item = adapterView.adapter.getItem(position) as FolderItem
                showWidgetGrid(item)
            }
        }
    }

    /**
     * Replaces any open widget grid with one for app. Picking happens on long press, which passes
     * the entry and its cell to listener.
     */
    private fun showWidgetGrid(app: FolderItem) {
        removePickerView()

        pickerView = LayoutInflater.from(context).inflate(
            R.layout.widget_prev_original,
            null,
            false
        )

        val text = pickerView!!.findViewById<View>(R.id.widget_prev_original_title) as TextView
        text.setText(R.string.long_tap_to_pick_widget)

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        host.addView(pickerView, params)

        pickerView!!.startAnimation(enterAnimation)

        val widgetHost = pickerView!!.findViewById<View>(R.id.widget_prev_original_host)
        widgetHost.setPadding(
            0,
            AppSettings.prefs.getInt("STATUSHEIGHT", 25),
            0,
            AppSettings.prefs.getInt("NAVHEIGHT", 0)
        )

        val gridView = pickerView!!.findViewById<GridView>(R.id.widget_prev_img_gridView)

        val apps = loadWidgetsForApp(app, context)
        // This sorts a second time, with the same case-ignoring label order as the sort inside
        // loadWidgetsForApp.
        Collections.sort(apps, WidgetLabelComparator)
        // When the list is empty, the overlay stays on screen with its title and an empty grid
        // without an adapter.
        if (apps.size < 1) {
            return
        }

        gridView.adapter = object : ArrayAdapter<AppInfo>(
            context, 
            R.layout.widgetitem, 
            apps
        ) {
            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getViewTypeCount(): Int {
                return count
            }

            override fun getView(position: Int, c: View?, parent: ViewGroup): View {
                var view = c
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(
                        R.layout.widgetitem,
                        null,
                        false
                    )
                }

                val image = view!!.findViewById<ImageView>(R.id.wimview)
                val txt = view.findViewById<TextView>(R.id.wtxtview)

                image.setImageDrawable(apps[position].icon)
                txt.text = apps[position].label

                return view
            }
        }
        gridView.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(
                adapterView: AdapterView<*>,
                view: View,
                position: Int,
                itemID: Long
            ): Boolean {
                val item = adapterView.adapter.getItem(position) as AppInfo
                // The listener receives the cell's inner host view, not the whole grid item.
                val host = view.findViewById<View>(R.id.widget_item_host)
                listener.onWidgetLongClick(item, host)
                // Returning true consumes the long press, so no click follows it.
                return true
            }
        }
    }

    /**
     * Removes both overlays and clears their references. Either one may already be null, and a
     * failure is logged, not thrown.
     */
    fun dismiss() {
        try {
            appView?.apply {
                startAnimation(exitAnimation)
                host.removeView(appView)
                appView = null
            }
            pickerView?.apply {
                startAnimation(exitAnimation)
                host.removeView(pickerView)
                pickerView = null
            }
        } catch(e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Steps back one level. It returns false when it closes the widget grid and the app grid
     * stays, and true when it closes the app grid.
     */
    fun removeTopView(): Boolean {
        try {
            if (pickerView != null) {
                pickerView!!.startAnimation(exitAnimation)
                host.removeView(pickerView)
                pickerView = null
                return false
            } else {
                // In this branch appView is removed from host but keeps its reference.
                appView!!.startAnimation(exitAnimation)
                host.removeView(appView)
                return true
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            return true
        }
    }

    /**
     * The hidden packages must load first, because showAppGrid reads them. Each call adds a new
     * app grid to host.
     */
    fun init() {
        loadHiddenPackages()
        showAppGrid()
    }

    /**
     * Receives the long-pressed entry together with its cell's view.
     */
    interface WidgetPickListener {
        fun onWidgetLongClick(info: AppInfo, view: View)
    }

    /**
     * All three comparators order entries by label, ignoring case. A null label throws during
     * sorting.
     */
    private object AppLabelComparator: Comparator<FolderItem> {
        override fun compare(o1: FolderItem, o2: FolderItem): Int {
            return o1.label!!.compareTo(o2.label!!, ignoreCase = true)
        }
    }

    private object WidgetNameComparator: Comparator<AppInfo> {
        override fun compare(p1: AppInfo, p2: AppInfo): Int {
            return p1.label!!.compareTo(p2.label!!, ignoreCase = true)
        }
    }

    private object WidgetLabelComparator: Comparator<AppInfo> {
        override fun compare(o1: AppInfo, o2: AppInfo): Int {
            return o1.label!!.compareTo(o2.label!!, ignoreCase = true)
        }
    }
}
