/*
 * Lets the user size and colour the items of one launcher surface (home grid, folder, app drawer,
 * dock or gesture list), chosen by the "TYPE" intent extra, and shows a live preview grid.
 * onCreate measures the screen. loadModeSettings then picks that type's preference keys and
 * defaults, captures the starting values and calls recalculateLayout, which asks GridSizer for
 * cell and size limits and hands on to updateSeekBars. updateSeekBars rebuilds the sample apps and
 * grid adapter and saves all sizes. Switch and grid changes pass through it, while seek-bar drags
 * resize the existing rows in place and save on release. onDestroy compares the captured values
 * with the current ones to choose which home-screen refresh to request.
 */
package g.app.gl.home

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.ceil

import app.gl.clrpicker.ColourPickerDialog
import g.app.gl.al.custom.MySwitch
import app.gl.database.IconLoader

/**
 * Also serves as the ColourPickerDialog listener. isPickingBackground tells onColourSelected
 * whether a pick is meant for the background or for the label text.
 */
class SizeSettings : AppCompatActivity(), ColourPickerDialog.Listener {

    private lateinit var contentGrid: GridView
    private lateinit var textColorView: View
    private lateinit var backColorView: View
    private lateinit var gridLabel: TextView

    private lateinit var iconSizeSeekBar: SeekBar
    private lateinit var textSizeSeekBar: SeekBar
    private lateinit var iconSwitch: MySwitch
    private lateinit var labelSwitch: MySwitch

    /**
     * Sample entries for the preview. loadApps replaces this list on every updateSeekBars call,
     * and each new AppAdapter is built over the list that exists at that moment.
     */
    private lateinit var apps: MutableList<FolderItem>

    private var rowCount: Int = 0
    private var columnCount: Int = 0
    private var textColor: Int = 0
    private var backColor: Int = 0

    /**
     * Pixel space the previewed surface may use. Height starts as the real display height minus
     * the saved navigation height, and width as the full real width. Each type then takes off its
     * own margins in loadModeSettings.
     */
    private var availableWidth: Int = 0
    private var availableHeight: Int = 0
    /**
     * Height of one preview row in pixels, taken from the first value GridSizer returns. The label
     * area is derived as cellHeight minus iconSize.
     */
    private var cellHeight: Int = 0
    /**
     * After recalculateLayout these two hold half of GridSizer's limits, and they serve both as
     * seek-bar max and as the offset added to progress.
     */
    private var maxIconSize: Int = 0
    private var maxTextSize: Int = 0
    /**
     * Saved copies of the halved text limit and of twice that value. updateSeekBars copies one of
     * them back into maxTextSize depending on the icon switch, because maxTextSize itself gets
     * overwritten.
     */
    private var halfMaxTextSize: Int = 0
    private var doubleMaxTextSize: Int = 0
    /**
     * Current icon edge in pixels; it is 0 while icons are hidden.
     */
    private var iconSize: Int = 0
    private var textHeight: Int = 0
    private var textWidth: Int = 0

    /**
     * Set only for "dock" (90 dp) and passed to GridSizer.computeListSizes.
     */
    private var dockSize: Int = 0
    /**
     * Label size in pixels, since labels are sized with COMPLEX_UNIT_PX; it is 0 while labels are
     * hidden.
     */
    private var textSize: Int = 0

    private var isPickingBackground: Boolean = false
    /**
     * When true, the next holder or freshly inflated view recomputes the shared params through
     * applyIconSize, which clears the flag. A loop therefore recomputes once and reuses the same
     * params for the rest.
     */
    private var needsLayout: Boolean = true

    /**
     * Params object taken from one icon view and then assigned to the other icons, so the preview
     * icons end up sharing one instance.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * One instance shared by every row. Its starting height of 50 is replaced with cellHeight by
     * applyIconSize before the adapter's first row uses it.
     */
    private val holderLayoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, 50
    )

    /**
     * Filled by AppAdapter.getView with one entry per newly inflated row and reset whenever an
     * adapter is created. The seek-bar and colour handlers walk it to restyle rows without
     * rebuilding the adapter.
     */
    private var holders: MutableList<ItemHolder>? = null
    /**
     * Non-null while a grid picker is open, so screengrid ignores repeat calls; the picker
     * callback clears it.
     */
    private var gridDialog: GridPickerDialog? = null

    /**
     * Surface being edited: one of "home", "folder", "view", "dock" or "viewges" as matched
     * throughout, read from the "TYPE" extra.
     */
    private var type: String? = null
    /**
     * Preference keys for the current type, set in loadModeSettings. The ...CURRENT keys keep the
     * last size used while the item was visible so a re-enabled switch can restore it, and
     * persistAll writes the others on every save.
     */
    private var iconHeightKey: String? = null
    private var textHeightKey: String? = null
    private var textSizeKey: String? = null
    private var iconHeightCurrentKey: String? = null
    private var textSizeCurrentKey: String? = null
    private var iconVisibleKey: String? = null
    private var textVisibleKey: String? = null

    /**
     * Captured by captureInitialState before the first layout. onDestroy compares them with the
     * live values to decide which refresh to ask of the home screen.
     */
    private var initialIconSize: Int = 0
    private var initialTextHeight: Int = 0
    private var initialTextSize: Int = 0
    private var initialTextColor: Int = 0
    private var initialBackColor: Int = 0
    private var initialColumnCount: Int = 0
    private var initialRowCount: Int = 0

    /**
     * Full display size including system bars, from getRealSize, so the navigation and status bar
     * heights are taken off by hand later.
     */
    private val realScreenSize: Point
        get() {
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            return size
        }

    /**
     * Prefers a saved "STATUSHEIGHT", where -10 means nothing was saved. Otherwise it uses the
     * system status_bar_height dimension, and failing that 24 dp on API 23 and up or 25 dp before,
     * rounded up. For example, 25 dp at density 1.5 is 37.5, which gives 38 px.
     */
    private val statusBarHeight: Int
        get() {
            val savedHeight = AppSettings.prefs.getInt("STATUSHEIGHT", -10)
            if (savedHeight != -10) return savedHeight

            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else {
                val fallbackDp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25
                ceil(fallbackDp * resources.displayMetrics.density).toInt()
            }
        }

    private val isIconEnabled: Boolean
        get() = iconSwitch.isChecked

    private val isLabelEnabled: Boolean
        get() = labelSwitch.isChecked

    private val isBackColorChanged: Boolean
        get() = initialBackColor != backColor

    private val currentTextColor: Int
        get() = textColor

    private val readNavHeight: Int
        get() = AppSettings.prefs.getInt("NAVHEIGHT", HomeActivity.defaultNavHeight)

    /**
     * Icon size falls back from the ...CURRENT key to the saved icon height, and from there to 50
     * px.
     */
    private val readIconHeight: Int
        get() = AppSettings.prefs.getInt(iconHeightKey, 50)

    private val readIconSize: Int
        get() = AppSettings.prefs.getInt(iconHeightCurrentKey, readIconHeight)

    private val readTextHeight: Int
        get() = AppSettings.prefs.getInt(textHeightKey, 20)

    private val readDefaultTextSize: Int
        get() = AppSettings.prefs.getInt(textSizeKey, 10)

    /**
     * Text size falls back from the ...CURRENT key to the saved text size, and from there to 10
     * px.
     */
    private val readTextSize: Int
        get() = AppSettings.prefs.getInt(textSizeCurrentKey, readDefaultTextSize)

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme runs before super.onCreate and setContentView so that the inflated views pick
        // up the theme.
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(savedInstanceState)

        // Shows the wallpaper through a transparent window so the preview sits on the real
        // wallpaper.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        type = intent.getStringExtra("TYPE")

        setContentView(R.layout.setview)
        findViewById<View>(R.id.ctrl_host).setBackgroundColor(ThemeHelper.backgroundColor)
        val screenSize = realScreenSize
        availableWidth = screenSize.x
        availableHeight = screenSize.y - readNavHeight

        textColorView = findViewById(R.id.chgtxtclrimgview)
        backColorView = findViewById(R.id.chgbkclrimgview)
        contentGrid = findViewById<GridView>(R.id.setviewgrid)
        gridLabel = findViewById<TextView>(R.id.grid_txt)
        iconSizeSeekBar = findViewById<SeekBar>(R.id.imgseekbar)
        textSizeSeekBar = findViewById<SeekBar>(R.id.txtseekbar)
        iconSwitch = findViewById<MySwitch>(R.id.icon_switch)
        labelSwitch = findViewById<MySwitch>(R.id.label_switch)

        // Needs every view found above, because it writes colours and states into them and builds
        // the first adapter.
        loadModeSettings()
        ThemeHelper.applyTitleBar(this)
    }

    override fun onDestroy() {
        // If any size, the grid or the text colour differs from the start, the type's refresh
        // runs, and "home" passes whether rows or columns changed. If only the background colour
        // changed, just the folder and the gesture list are refreshed, the gesture list with
        // false.
        if (hasChanges()) {
            when (type) {
                "home" -> AppSettings.homeScreen!!.setVisible(
                    initialRowCount != rowCount || initialColumnCount != columnCount
                )
                "folder" -> AppSettings.homeScreen!!.onFolderLookChanged()
                "view" -> AppSettings.homeScreen!!.onDrawerLookChanged()
                "dock" -> AppSettings.homeScreen!!.onDockChanged(true)
                "viewges" -> AppSettings.homeScreen!!.onGestureListLookChanged(true)
            }
        } else if (isBackColorChanged) {
            when (type) {
                "folder" -> AppSettings.homeScreen!!.onFolderLookChanged()
                "viewges" -> AppSettings.homeScreen!!.onGestureListLookChanged(false)
            }
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun screengrid(view: View) {
        // Only one picker at a time; the callback sets gridDialog back to null.
        if (gridDialog != null) return
        gridDialog = GridPickerDialog(
            this,
            type!!,
            rowCount,
            columnCount,
            object : GridPickerDialog.GridListener {
                override fun onGridPicked(
                    oldColumns: Int, oldRows: Int,
                    newColumns: Int, newRows: Int,
                    gridType: String
                ) {
                    gridDialog = null
                    // Nothing is saved or recomputed when the picked grid equals the old one. Each
                    // type has its own column key, and for the dock the column count is stored as
                    // the number of dock items.
                    if (oldRows != newRows || oldColumns != newColumns) {
                        rowCount = newRows
                        columnCount = newColumns
                        val editor = AppSettings.prefs.edit()
                        // Only the home screen and the app drawer have a row count
                        if (gridType == "home") {
                            editor.putInt("HOMEROWNO", rowCount)
                        } else if (gridType == "view") {
                            editor.putInt("ROWNO", rowCount)
                        }
                        when (gridType) {
                            "home" -> editor.putInt("HOMECOLUMNNO", columnCount)
                            "view" -> editor.putInt("COLUMNNO", columnCount)
                            "folder" -> editor.putInt("FOLDERCLNNO", columnCount)
                            "dock" -> editor.putInt("DOCKITEMSNO", columnCount)
                            "viewges" -> editor.putInt("GESCOLUMNNO", columnCount)
                        }
                        editor.apply()
                        // Reruns GridSizer with the new counts, which also rebuilds the preview
                        // and saves sizes.
                        recalculateLayout()
                    }
                }
            }
        )
    }

    /**
     * Sets the keys, title, colours, grid counts and space for the type. It then syncs the
     * switches, captures the starting values and lays out. Seek-bar listeners are attached last,
     * so setting progress here does not run the drag handlers.
     */
    private fun loadModeSettings() {
        dpToPx(1)

        when (type) {
            "home" -> {
                textVisibleKey = "HOMETXTVISIBLE"
                iconVisibleKey = "HOMEIMGVISIBLE"
                textSizeCurrentKey = "HOMETXTSIZECURRENT"
                iconHeightCurrentKey = "HOMEIMGHEIGHTCURRENT"
                iconHeightKey = "HOMEIMGHEIGHT"
                textSizeKey = "HOMETXTSIZE"
                textHeightKey = "HOMETXTHEIGHT"
                // Home has no background colour control, so its row is hidden.
                findViewById<View>(R.id.bk_host).visibility = View.GONE
                setTitle(R.string.home_layout)
                rowCount = AppSettings.prefs.getInt("HOMEROWNO", 5)
                columnCount = AppSettings.prefs.getInt("HOMECOLUMNNO", 4)
                textColor = AppSettings.prefs.getInt("HOMETXTCLR", Color.WHITE)
                textColorView.setBackgroundColor(textColor)
                // Home items sit between the user image (28 dp + 40 dp from the top, over the status
                // bar) and the dock, so the dock height (80 dp by default), those 68 dp and
                // dpToPx(AppSettings.maxFolderApps) are all taken off the height.
                availableHeight -= (
                    AppSettings.prefs.getInt("DOCKHEIGHT", dpToPx(80))
                    + dpToPx(28 + 40)
                    + dpToPx(AppSettings.maxFolderApps)
                )
            }

            "folder" -> {
                textVisibleKey = "FOLDERTXTVISIBLE"
                iconVisibleKey = "FOLDERIMGVISIBLE"
                textSizeCurrentKey = "FOLDERTXTSIZECURRENT"
                iconHeightCurrentKey = "FOLDERIMGHEIGHTCURRENT"
                iconHeightKey = "FOLDERIMGHEIGHT"
                textSizeKey = "FOLDERTXTSIZE"
                textHeightKey = "FOLDERTXTHEIGHT"
                // Folder previews lose 16 dp of width.
                availableWidth -= dpToPx(16)
                setTitle(R.string.folder_items)
                backColor = AppSettings.prefs.getInt("FOLDERBACKCLR", Color.WHITE)
                contentGrid.setBackgroundColor(backColor)
                columnCount = AppSettings.prefs.getInt("FOLDERCLNNO", 3)
                textColor = AppSettings.prefs.getInt("FOLDERTXTCLR", Color.BLACK)
                textColorView.setBackgroundColor(textColor)
                backColorView.setBackgroundColor(backColor)
            }

            "view" -> {
                textVisibleKey = "TXTVISIBLE"
                iconVisibleKey = "IMGVISIBLE"
                textSizeCurrentKey = "TXTSIZECURRENT"
                iconHeightCurrentKey = "IMGHEIGHTCURRENT"
                iconHeightKey = "IMGHEIGHT"
                textSizeKey = "TXTSIZE"
                textHeightKey = "TXTHEIGHT"
                // The drawer loses the status bar height and one default icon size in dp.
                availableHeight -= statusBarHeight + dpToPx(AppSettings.defaultIconSize)
                availableWidth -= dpToPx(16)
                findViewById<View>(R.id.bk_host).visibility = View.GONE

                // The cast expects the grid to sit in a LinearLayout. The two 8 dp margins add up
                // to the 16 dp taken off the width above.
                val gridParams = contentGrid.layoutParams as LinearLayout.LayoutParams
                gridParams.leftMargin = dpToPx(8)
                gridParams.rightMargin = dpToPx(8)
                contentGrid.layoutParams = gridParams

                setTitle(R.string.app_drawer_items)
                applyCardBackground()
                rowCount = AppSettings.prefs.getInt("ROWNO", 5)
                columnCount = AppSettings.prefs.getInt("COLUMNNO", 4)
                textColor = AppSettings.prefs.getInt("TXTCLR", Color.BLACK)
                textColorView.setBackgroundColor(textColor)

                // Dims the wallpaper with a black drawable at the saved alpha, by default 50 out
                // of 255.
                val bgAlpha = AppSettings.prefs.getInt("BACKALPHAWALL", 50)
                val background = findViewById<RelativeLayout>(R.id.page_setview)
                val drawerList = findViewById<ImageView>(R.id.activity_apps_listImageView_setview)
                val bgDrawable = ColorDrawable(Color.BLACK)
                bgDrawable.alpha = bgAlpha
                background.background = bgDrawable
                drawerList.setBackgroundColor(AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE))
            }

            "dock" -> {
                textVisibleKey = "DOCKTXTVISIBLE"
                iconVisibleKey = "DOCKIMGVISIBLE"
                textSizeCurrentKey = "DOCKTXTSIZECURRENT"
                iconHeightCurrentKey = "DOCKIMGHEIGHTCURRENT"
                iconHeightKey = "DOCKIMGHEIGHT"
                textSizeKey = "DOCKTXTSIZE"
                textHeightKey = "DOCKTXTHEIGHT"
                setTitle(R.string.dock)
                findViewById<View>(R.id.bk_host).visibility = View.GONE
                contentGrid.setPadding(0, dpToPx(5), 0, dpToPx(5))
                backColor = AppSettings.prefs.getInt("DOCKBKbkclr", 0x00FFFFFF)
                contentGrid.setBackgroundColor(backColor)
                columnCount = AppSettings.prefs.getInt("DOCKITEMSNO", 5)
                textColor = AppSettings.prefs.getInt("DOCKTXTCLR", Color.WHITE)
                textColorView.setBackgroundColor(textColor)
                dockSize = dpToPx(90)
            }

            "viewges" -> {
                textVisibleKey = "GESTXTVISIBLE"
                iconVisibleKey = "GESIMGVISIBLE"
                textSizeCurrentKey = "GESTXTSIZECURRENT"
                iconHeightCurrentKey = "GESIMGHEIGHTCURRENT"
                iconHeightKey = "GESIMGHEIGHT"
                textSizeKey = "GESTXTSIZE"
                textHeightKey = "GESTXTHEIGHT"
                setTitle(R.string.home_ges_items)
                backColor = AppSettings.prefs.getInt("HOMEGESBACK", 805306368)
                contentGrid.setBackgroundColor(backColor)
                columnCount = AppSettings.prefs.getInt("GESCOLUMNNO", 2)
                textColor = AppSettings.prefs.getInt("GESTXTCLR", Color.WHITE)
                textColorView.setBackgroundColor(textColor)
                backColorView.setBackgroundColor(backColor)
                // A fifth of the width after 8 dp: 1080 px at density 3 gives (1080 - 24) / 5 =
                // 211 px. recalculateLayout later overwrites this with GridSizer's value.
                cellHeight = (availableWidth - dpToPx(8)) / 5
            }
        }

        // Both visibility flags default to true, and the seek bars and the label colour control
        // follow them. The switch listeners are attached after these states are set.
        iconSwitch.isChecked = AppSettings.prefs.getBoolean(iconVisibleKey, true)
        iconSizeSeekBar.isEnabled = isIconEnabled
        labelSwitch.isChecked = AppSettings.prefs.getBoolean(textVisibleKey, true)
        textSizeSeekBar.isEnabled = isLabelEnabled
        findViewById<View>(R.id.label_colour).isEnabled = isLabelEnabled

        iconSwitch.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: android.widget.CompoundButton, isChecked: Boolean) {
                setIconVisible(isChecked)
            }
        })

        labelSwitch.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: android.widget.CompoundButton, isChecked: Boolean) {
                setLabelVisible(isChecked)
            }
        })

        // Has to run before recalculateLayout, since it seeds iconSize and textSize, which
        // GridSizer takes as input.
        captureInitialState()
        // Raw pixel sizes go in as progress here. updateSeekBars then sets each bar's max and
        // replaces the progress of enabled bars with the offset value.
        iconSizeSeekBar.progress = iconSize
        textSizeSeekBar.progress = textSize
        recalculateLayout()

        textSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is an offset from the lower bound. With maxTextSize 12 and progress 5,
                // labels become 17 px.
                textSize = progress + maxTextSize
                refreshHolderSizes()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // Saves once when the drag ends rather than on every step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                persistAll()
            }
        })

        iconSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label area gets whatever of the cell is left. With cellHeight 150,
                // maxIconSize 40 and progress 20, iconSize is 60 and textHeight is 90.
                iconSize = progress + maxIconSize
                textHeight = cellHeight - iconSize
                applyHolderLayouts()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                persistAll()
            }
        })
    }

    /**
     * Resizes the existing rows in place. needsLayout makes only the first holder recompute the
     * shared params, then every icon and row receives the same objects. Any exception is logged
     * instead of propagating.
     */
    private fun applyHolderLayouts() {
        needsLayout = true
        try {
            for (holder in holders!!) {
                if (needsLayout) {
                    applyIconSize(holder.icon!!)
                }
                holder.icon!!.layoutParams = iconLayoutParams
                holder.layout!!.layoutParams = holderLayoutParams
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Like applyHolderLayouts, but also applies the label size in pixels, or 0 while labels are
     * hidden.
     */
    private fun refreshHolderSizes() {
        needsLayout = true
        val size = if (isLabelEnabled) textSize else 0
        for (holder in holders!!) {
            if (needsLayout) {
                applyIconSize(holder.icon!!)
            }
            holder.label!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            holder.layout!!.layoutParams = holderLayoutParams
        }
    }

    private fun saveIconHeight(height: Int) {
        // apply() writes the preference asynchronously, so rapid saves do not block the UI thread.
        AppSettings.prefs.edit().putInt(iconHeightKey, height).apply()
    }

    private fun saveTextHeight(height: Int) {
        AppSettings.prefs.edit().putInt(textHeightKey, height).apply()
    }

    private fun saveTextSize(size: Int) {
        AppSettings.prefs.edit().putInt(textSizeKey, size).apply()
    }

    /**
     * The current size is stored only while visible. The ...CURRENT value therefore survives
     * hiding, and readTextSize restores it when labels return.
     */
    private fun saveTextSizeCurrent() {
        if (isLabelEnabled) {
            AppSettings.prefs.edit().putInt(textSizeCurrentKey, textSize).apply()
        }
    }

    private fun saveIconSizeCurrent() {
        if (isIconEnabled) {
            AppSettings.prefs.edit().putInt(iconHeightCurrentKey, iconSize).apply()
        }
    }

    /**
     * No width is written for "viewges", and its GridSizer result is not read for a width either.
     */
    private fun saveTextWidth(width: Int) {
        when (type) {
            "home" -> AppSettings.prefs.edit().putInt("HOMETXTWIDTH", width).apply()
            "view" -> AppSettings.prefs.edit().putInt("TXTWIDTH", width).apply()
            "folder" -> AppSettings.prefs.edit().putInt("FOLDERTXTWIDTH", width).apply()
            "dock" -> AppSettings.prefs.edit().putInt("DOCKTXTWIDTH", width).apply()
        }
    }

    private fun persistAll() {
        // Recomputes textHeight from the current icon size first, so the saved pair splits the
        // cell: iconSize plus textHeight equals cellHeight.
        textHeight = cellHeight - iconSize
        saveIconHeight(iconSize)
        saveTextHeight(textHeight)
        saveTextSize(textSize)
        saveTextWidth(textWidth)
        saveIconSizeCurrent()
        saveTextSizeCurrent()
    }

    /**
     * Hiding sets iconSize to 0. Showing restores the last size saved under the ...CURRENT key,
     * then updateSeekBars re-lays out and saves.
     */
    private fun setIconVisible(visible: Boolean) {
        AppSettings.prefs.edit().putBoolean(iconVisibleKey, visible).apply()
        iconSizeSeekBar.isEnabled = visible
        if (!visible) {
            iconSize = 0
            // At least one of icon and label stays visible
            if (!isLabelEnabled) labelSwitch.isChecked = true
        } else {
            iconSize = readIconSize
        }
        updateSeekBars()
    }

    /**
     * Mirrors setIconVisible for labels and also enables or disables the label colour control.
     */
    private fun setLabelVisible(visible: Boolean) {
        AppSettings.prefs.edit().putBoolean(textVisibleKey, visible).apply()
        textSizeSeekBar.isEnabled = visible
        findViewById<View>(R.id.label_colour).isEnabled = visible
        if (!visible) {
            textSize = 0
            if (!isIconEnabled) iconSwitch.isChecked = true
        } else {
            textSize = readTextSize
        }
        updateSeekBars()
    }

    /**
     * The text size is compared with the value saved under textSizeKey, which persistAll keeps
     * updating. The background colour is left out here; onDestroy checks it separately.
     */
    private fun hasChanges(): Boolean {
        return initialIconSize != iconSize
            || initialTextHeight != textHeight
            || initialTextSize != readDefaultTextSize
            || initialRowCount != rowCount
            || initialColumnCount != columnCount
            || initialTextColor != textColor
    }

    /**
     * iconSize and textSize start from the saved base sizes (readIconHeight and
     * readDefaultTextSize), not from the ...CURRENT ones.
     */
    private fun captureInitialState() {
        initialIconSize = readIconHeight
        initialTextSize = readDefaultTextSize
        initialTextColor = currentTextColor
        initialBackColor = backColor
        initialColumnCount = columnCount
        initialRowCount = rowCount
        textHeight = readTextHeight
        initialTextHeight = textHeight
        iconSize = initialIconSize
        textSize = initialTextSize
    }

    /**
     * Each type calls its own GridSizer method and reads the result array by position. For
     * "viewges", positions 1 and 2 are read as the text and icon limits in that order, and no
     * width is read.
     */
    private fun recalculateLayout() {
        when (type) {
            "home" -> {
                val sizes = GridSizer.computeGridSizes(availableHeight, availableWidth, rowCount, columnCount, iconSize)
                cellHeight = sizes[0]; maxIconSize = sizes[1]; maxTextSize = sizes[2]
                iconSize = sizes[3]; textHeight = sizes[4]; textWidth = sizes[5]
                gridLabel.text = getString(R.string.n_rows_n_columns).format(rowCount, columnCount)
            }
            "view" -> {
                val sizes = GridSizer.computeHomeSizes(availableHeight, availableWidth, rowCount, columnCount, iconSize)
                cellHeight = sizes[0]; maxIconSize = sizes[1]; maxTextSize = sizes[2]
                iconSize = sizes[3]; textHeight = sizes[4]; textWidth = sizes[5]
                gridLabel.text = getString(R.string.n_rows_n_columns).format(rowCount, columnCount)
            }
            "viewges" -> {
                val sizes = GridSizer.computeFolderSizes(availableWidth, iconSize)
                cellHeight = sizes[0]; maxTextSize = sizes[1]; maxIconSize = sizes[2]
                iconSize = sizes[3]; textHeight = sizes[4]
                gridLabel.text = getString(R.string.n_columns).format(columnCount)
            }
            "folder" -> {
                val sizes = GridSizer.computeDockSizes(availableWidth, columnCount, iconSize)
                cellHeight = sizes[0]; maxIconSize = sizes[1]; maxTextSize = sizes[2]
                iconSize = sizes[3]; textHeight = sizes[4]; textWidth = sizes[5]
                gridLabel.text = getString(R.string.n_columns).format(columnCount)
            }
            "dock" -> {
                val sizes = GridSizer.computeListSizes(availableWidth, columnCount, dockSize, iconSize)
                cellHeight = sizes[0]; maxIconSize = sizes[1]; maxTextSize = sizes[2]
                iconSize = sizes[3]; textHeight = sizes[4]; textWidth = sizes[5]
                gridLabel.text = getString(R.string.n_columns).format(columnCount)
            }
        }
        // Halving lets each limit serve as both seek-bar max and lower bound: a limit of 120
        // becomes 60, so the bar spans 60 to 120 px.
        maxIconSize /= 2
        maxTextSize /= 2
        halfMaxTextSize = maxTextSize
        doubleMaxTextSize = maxTextSize * 2
        updateSeekBars()
    }

    /**
     * Besides syncing the bars, this rebuilds the preview and saves everything, so every switch
     * toggle and grid change ends in persistAll.
     */
    private fun updateSeekBars() {
        // Labels may grow to twice the range when icons are hidden
        maxTextSize = if (isIconEnabled) halfMaxTextSize else doubleMaxTextSize
        iconSizeSeekBar.max = maxIconSize
        textSizeSeekBar.max = maxTextSize
        if (isIconEnabled) {
            // Progress is size minus the lower bound, clamped at 0: iconSize 50 with maxIconSize
            // 60 gives progress 0.
            val progress = (iconSize - maxIconSize).let { if (it < 0) 0 else it }
            if (iconSizeSeekBar.progress != progress) iconSizeSeekBar.progress = progress
        }
        if (isLabelEnabled) {
            val max = maxTextSize
            // Caps the label size at twice the lower bound. With max 12 and textSize 30, 12 <= 18
            // holds, so textSize becomes 24 and progress becomes 12, the top of the bar.
            if (max <= textSize - max) textSize = max * 2
            val progress = textSize - max
            if (textSizeSeekBar.progress != progress) textSizeSeekBar.progress = progress
        }
        // One preview row's worth of sample apps, one per column.
        loadApps(columnCount)
        updateGridAdapter()
        persistAll()
    }

    /**
     * Writes the size into the given view's own params, keeps those params for reuse by the other
     * icons, and sets the shared row height to cellHeight.
     */
    private fun applyIconSize(imageView: ImageView) {
        iconLayoutParams = imageView.layoutParams
        iconLayoutParams!!.height = iconSize
        iconLayoutParams!!.width = iconSize
        holderLayoutParams.height = cellHeight
        needsLayout = false
    }

    /**
     * A new adapter clears holders. With needsLayout set, its first inflated view recomputes the
     * shared params.
     */
    private fun updateGridAdapter() {
        needsLayout = true
        contentGrid.numColumns = columnCount
        if (type == "viewges") {
            val params = contentGrid.layoutParams as LinearLayout.LayoutParams
            // Gesture-list width is one fifth of the screen per column: 2 columns on 1080 px gives
            // 432 px.
            params.width = (availableWidth / 5) * columnCount
            contentGrid.layoutParams = params
        }
        contentGrid.adapter = AppAdapter(this)
    }

    fun changebkclr(view: View) {
        // The flag is set before the dialog opens so that onColourSelected stores the pick as the
        // background.
        isPickingBackground = true
        ColourPickerDialog(this, backColor, this).show()
    }

    fun changetxtclr(view: View) {
        openTextColorPicker()
    }

    private fun openTextColorPicker() {
        isPickingBackground = false
        ColourPickerDialog(this, textColor, this).show()
    }

    override fun onColourSelected(dialog: ColourPickerDialog, colour: Int) {
        // Home, drawer and dock ignore background picks. Folder and gesture list save the pick
        // under their own key and show it on the grid and swatch.
        if (isPickingBackground) {
            when (type) {
                "home" -> return
                "folder" -> {
                    // Folder backgrounds keep an alpha of at least 100
                    val transparent = if (Color.alpha(colour) < 100) {
                        // For example, a colour with alpha 40 keeps its red, green and blue but
                        // gets alpha 100.
                        Color.argb(100, Color.red(colour), Color.green(colour), Color.blue(colour))
                    } else {
                        colour
                    }
                    AppSettings.prefs.edit().putInt("FOLDERBACKCLR", transparent).apply()
                    contentGrid.setBackgroundColor(transparent)
                    backColorView.setBackgroundColor(transparent)
                    backColor = transparent
                }
                "view" -> return
                "dock" -> return
                "viewges" -> {
                    AppSettings.prefs.edit().putInt("HOMEGESBACK", colour).apply()
                    contentGrid.setBackgroundColor(colour)
                    backColorView.setBackgroundColor(colour)
                    backColor = colour
                }
            }
        } else {
            // A text colour is saved under the type's own key and then pushed to every recorded
            // row.
            when (type) {
                "home" -> AppSettings.prefs.edit().putInt("HOMETXTCLR", colour).apply()
                "folder" -> AppSettings.prefs.edit().putInt("FOLDERTXTCLR", colour).apply()
                "view" -> AppSettings.prefs.edit().putInt("TXTCLR", colour).apply()
                "dock" -> AppSettings.prefs.edit().putInt("DOCKTXTCLR", colour).apply()
                "viewges" -> AppSettings.prefs.edit().putInt("GESTXTCLR", colour).apply()
            }
            textColorView.setBackgroundColor(colour)
            textColor = colour
            applyTextColor()
        }
    }

    /**
     * Affects only the rows already in holders. Rows inflated later read textColor in getView.
     */
    private fun applyTextColor() {
        for (holder in holders!!) {
            holder.label!!.setTextColor(textColor)
        }
    }

    /**
     * Truncates toward zero: 25 dp at density 1.5 is 37.5 and becomes 37, unlike the rounding up
     * in statusBarHeight.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    private fun applyCardBackground() {
        contentGrid.background = ThemeHelper.cardBackground(this)
    }

    /**
     * Takes entries from allApps, skipping those whose owner is "g.glauncher.folder", until
     * maxApps is reached, then pads with placeholders. With 4 columns and 2 usable apps, 2
     * placeholders are added.
     */
    private fun loadApps(maxApps: Int) {
        apps = mutableListOf()
        for (item in AppSettings.allApps!!) {
            if (item.owner != "g.glauncher.folder") {
                val folderItem = FolderItem()
                folderItem.icon = item.icon
                folderItem.label = item.label
                apps.add(folderItem)
            }
            // The size check runs after every item, including skipped ones.
            if (apps.size >= maxApps) break
        }
        // Fill up with placeholder entries when there are too few apps
        while (apps.size < maxApps) {
            val folderItem = FolderItem()
            folderItem.icon = IconLoader.Companion.getDrawable(this, R.drawable.aug_launcher)
            folderItem.label = getString(R.string.app)
            apps.add(folderItem)
        }
    }

    /**
     * Keeps one inflated row's views so that later size and colour changes can reach it without
     * the adapter.
     */
    private inner class ItemHolder {
        var icon: ImageView? = null
        var label: TextView? = null
        var layout: LinearLayout? = null
    }

    /**
     * Built over the apps list that exists at creation. init resets holders and fixes one label
     * size for every row this adapter inflates.
     */
    private inner class AppAdapter(context: Context) :
        ArrayAdapter<FolderItem>(context, R.layout.list_item, apps) {

        private lateinit var iconView: ImageView
        private lateinit var labelView: TextView
        private lateinit var holderView: LinearLayout
        private var itemTextSize: Int = 0

        init {
            holders = ArrayList()
            itemTextSize = if (isLabelEnabled) textSize else 0
        }

        /**
         * Setup and registration in holders happen only when a new view is inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item, null, false)!!

                iconView = view.findViewById(R.id.item_app_icon)
                labelView = view.findViewById(R.id.item_app_label)
                holderView = view.findViewById(R.id.item_app_holder)

                if (needsLayout) {
                    applyIconSize(iconView)
                }

                iconView.layoutParams = iconLayoutParams
                holderView.layoutParams = holderLayoutParams

                // If the entry's icon cannot be set, android_icon is shown instead. A failing
                // label falls back to the "app" string.
                try {
                    iconView.setImageDrawable(apps[position].icon)
                } catch (e: Exception) {
                    iconView.setImageResource(R.drawable.android_icon)
                }

                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize.toFloat())
                labelView.setTextColor(textColor)
                try {
                    labelView.text = apps[position].label
                } catch (e: Exception) {
                    labelView.setText(R.string.app)
                }

                val holder = ItemHolder()
                holder.icon = iconView
                holder.layout = holderView
                holder.label = labelView
                // Registering the row here lets seek-bar and colour changes restyle it later.
                holders!!.add(holder)
            }
            return view!!
        }
    }
}
