/*
 * Edits the home screen dock's background and shows it live on a preview view before storing it.
 * onCreate themes the window, then initViews reads stored values from AppSettings preferences into
 * seek bars, switches and color fields, attaches listeners, and builds a GradientDrawable on the
 * preview. Each listener writes its value into a field or reads the widget directly, then rebuilds
 * the affected part of the drawable or the preview's layout params, and user edits set the changed
 * flag. onStop writes every value back to preferences and, only when changed is set, asks the home
 * screen to redraw its dock. The companion functions let the anonymous listeners reach the
 * instance's private state.
 */
package g.app.gl.home

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import app.gl.clrpicker.ColourPickerDialog
import g.app.gl.al.custom.MySwitch

class DockBackground : AppCompatActivity() {

    /**
     * Stroke width in pixels is read straight from this bar's progress; unlike the corners it has
     * no mirror field.
     */
    private lateinit var strokeSizeSeekBar: SeekBar

    private lateinit var rightBottomCornerSeekBar: SeekBar

    private lateinit var leftBottomCornerSeekBar: SeekBar

    private lateinit var topMarginSwitch: MySwitch

    private lateinit var leftMarginSwitch: MySwitch

    private lateinit var rightMarginSwitch: MySwitch

    private lateinit var bottomMarginSwitch: MySwitch

    private lateinit var navigationSwitch: MySwitch

    /**
     * Holds the last picker shown, so the next strokeClr or backgroundClr call can dismiss it
     * first.
     */
    private var colorPickerDialog: ColourPickerDialog? = null

    /**
     * Packed ARGB ints, read from and written back to preferences unchanged and passed directly to
     * the drawable and the swatch views.
     */
    private var strokeColor = 0

    private var backgroundColor = 0

    /**
     * Swatches that show the current stroke and background colors; a color pick repaints them
     * right after updating the matching field.
     */
    private var strokeColorView: View? = null

    private var backgroundColorView: View? = null

    private var dockPreview: View? = null

    /**
     * Set true by a finished drag, a switch toggle or a color pick; saveSettings reads it to
     * decide whether the home screen redraws the dock.
     */
    private var changed = false

    /**
     * The four radius fields mirror the corner seek bars in pixels and are what cornerRadii is
     * built from, so a listener must update its field before calling refreshPreview.
     */
    private var leftTopRadius = 0

    private var rightTopRadius = 0

    private var leftBottomRadius = 0

    private var rightBottomRadius = 0

    /**
     * Upper bounds for the seek bars, filled by loadDimens; they stay zero until it runs.
     */
    private var maxStrokeSize = 0

    private var maxCornerSize = 0

    /**
     * Converts density-independent pixels to pixels for the current display, truncating the
     * fraction; at a density of 2.625, 5 dp gives 13.125 and returns 13.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }
    /**
     * Resources.getColor(int, Theme) exists from API 23; older devices fall back to the deprecated
     * one-argument form.
     */
    private fun getColorCompat(colorRes: Int): Int {
        return if (Build.VERSION.SDK_INT >= 23) {
            resources.getColor(colorRes, null)
        } else {
            @Suppress("DEPRECATION")
            resources.getColor(colorRes)
        }
    }

    /**
     * Null until setupDockBackground runs at the end of initViews; later updates reuse and mutate
     * this one instance.
     */
    private var dockDrawable: GradientDrawable? = null

    private lateinit var leftTopCornerSeekBar: SeekBar

    private lateinit var rightTopCornerSeekBar: SeekBar
    /**
     * Status bar height in pixels as stored in preferences, falling back to 15 dp when none is
     * stored.
     */
    private fun getStatusHeight(): Int = AppSettings.getPrefs().getInt("STATUSHEIGHT", dpToPx(15))
    private fun initViews() {
        // loadDimens must come first: the maxima below depend on it, and they are set before
        // progress because SeekBar clamps progress to its current max.
        loadDimens()
        
        // The row for drawing behind the navigation bar is shown only when preferences record that
        // a navigation bar is on screen.
        findViewById<View>(R.id.draw_behind_nav_bar_host).visibility = if (isNavInDisplay()) View.VISIBLE else View.GONE

        strokeSizeSeekBar = findViewById(R.id.stroke_size_seekbar)
        rightTopCornerSeekBar = findViewById(R.id.right_top_corner)
        rightBottomCornerSeekBar = findViewById(R.id.right_bottom_corner)
        leftTopCornerSeekBar = findViewById(R.id.left_top_corner)
        leftBottomCornerSeekBar = findViewById(R.id.left_bottom_corner)
        topMarginSwitch = findViewById(R.id.top_m_switch)
        leftMarginSwitch = findViewById(R.id.left_m_switch)
        rightMarginSwitch = findViewById(R.id.right_m_switch)
        bottomMarginSwitch = findViewById(R.id.bottom_m_switch)
        navigationSwitch = findViewById(R.id.draw_behind_nav_bar)
        strokeColorView = findViewById(R.id.strokeclrimgview)
        backgroundColorView = findViewById(R.id.bkclrimgview)
        dockPreview = findViewById(R.id.dock_preview)

        strokeSizeSeekBar.max = maxStrokeSize
        rightTopCornerSeekBar.max = maxCornerSize
        rightBottomCornerSeekBar.max = maxCornerSize
        leftTopCornerSeekBar.max = maxCornerSize
        leftBottomCornerSeekBar.max = maxCornerSize

        val prefs = AppSettings.getPrefs()

        rightTopRadius = prefs.getInt("DOCKBKrighttop", 0)
        rightBottomRadius = prefs.getInt("DOCKBKrightbottom", 0)
        leftTopRadius = prefs.getInt("DOCKBKlefttop", 0)
        leftBottomRadius = prefs.getInt("DOCKBKleftbottom", 0)

        // Progress and switch states are restored before any listener is attached, so restoring
        // them neither refreshes the preview nor marks the settings as changed.
        strokeSizeSeekBar.progress = prefs.getInt("DOCKBKstrokesize", 0)
        rightTopCornerSeekBar.progress = rightTopRadius
        rightBottomCornerSeekBar.progress = rightBottomRadius
        leftTopCornerSeekBar.progress = leftTopRadius
        leftBottomCornerSeekBar.progress = leftBottomRadius

        strokeColor = prefs.getInt("DOCKBKstrokeclr", 285212671)
        backgroundColor = prefs.getInt("DOCKBKbkclr", 285212671)
        strokeColorView!!.setBackgroundColor(strokeColor)
        backgroundColorView!!.setBackgroundColor(backgroundColor)

        topMarginSwitch.isChecked = prefs.getBoolean("DOCKBKmtop", false)
        leftMarginSwitch.isChecked = prefs.getBoolean("DOCKBKmleft", false)
        rightMarginSwitch.isChecked = prefs.getBoolean("DOCKBKmright", false)
        bottomMarginSwitch.isChecked = prefs.getBoolean("DOCKBKmbottom", false)
        navigationSwitch.isChecked = prefs.getBoolean("DOCKBKdrawnavbar", true)

        /* seekbar listeners */
        strokeSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Stroke changes go through refreshStroke, which reads the width from this bar itself,
            // so no field is updated first.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                refreshStroke(this@DockBackground)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // changed is set only when a drag ends, not on every progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                setChanged(this@DockBackground, true)
            }
        })

        rightTopCornerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The radius field must be written before refreshPreview, because
                // updateCornerRadii builds the radii from the fields, not from the seek bars.
                setRightTopRadius(this@DockBackground, progress)
                refreshPreview(this@DockBackground)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                setChanged(this@DockBackground, true)
            }
        })

        rightBottomCornerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setRightBottomRadius(this@DockBackground, progress)
                refreshPreview(this@DockBackground)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                setChanged(this@DockBackground, true)
            }
        })

        leftTopCornerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setLeftTopRadius(this@DockBackground, progress)
                refreshPreview(this@DockBackground)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                setChanged(this@DockBackground, true)
            }
        })

        leftBottomCornerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setLeftBottomRadius(this@DockBackground, progress)
                refreshPreview(this@DockBackground)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                setChanged(this@DockBackground, true)
            }
        })

        /* change listeners */
        val changeListener = object : CompoundButton.OnCheckedChangeListener {
            // One listener serves all five switches: any toggle recomputes margins and height from
            // the current state of every switch, then marks the settings changed.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                refreshMargins(this@DockBackground)
                setChanged(this@DockBackground, true)
            }
        }

        topMarginSwitch.setOnCheckedChangeListener(changeListener)
        leftMarginSwitch.setOnCheckedChangeListener(changeListener)
        rightMarginSwitch.setOnCheckedChangeListener(changeListener)
        bottomMarginSwitch.setOnCheckedChangeListener(changeListener)
        navigationSwitch.setOnCheckedChangeListener(changeListener)

        // Margins and the drawable are built last, once every widget holds its restored value.
        updateMargins()
        setupDockBackground()
    }

    private fun loadDimens() {
        // Corner radius is capped at half the stored dock height, so the two corners on one side
        // together span at most the full height; a 160 px dock allows radii up to 80 px.
        maxCornerSize = AppSettings.getPrefs().getInt("DOCKHEIGHT", dpToPx(80)) / 2
        maxStrokeSize = dpToPx(3)
    }

    private fun isNavInDisplay(): Boolean {
        // This screen only reads the value, to decide whether to offer the navigation bar switch.
        return AppSettings.getPrefs().getBoolean("ISNAVINDISP", false)
    }

    private fun saveSettings() {
        // All values are written on every save, whether or not anything changed; apply() stores
        // them asynchronously.
        AppSettings.getPrefs().edit()
            .putInt("DOCKBKstrokesize", strokeSizeSeekBar.progress)
            .putInt("DOCKBKrighttop", rightTopCornerSeekBar.progress)
            .putInt("DOCKBKrightbottom", rightBottomCornerSeekBar.progress)
            .putInt("DOCKBKlefttop", leftTopCornerSeekBar.progress)
            .putInt("DOCKBKleftbottom", leftBottomCornerSeekBar.progress)
            .putInt("DOCKBKstrokeclr", strokeColor)
            .putInt("DOCKBKbkclr", backgroundColor)
            .putBoolean("DOCKBKmtop", topMarginSwitch.isChecked)
            .putBoolean("DOCKBKmleft", leftMarginSwitch.isChecked)
            .putBoolean("DOCKBKmright", rightMarginSwitch.isChecked)
            .putBoolean("DOCKBKmbottom", bottomMarginSwitch.isChecked)
            .putBoolean("DOCKBKdrawnavbar", navigationSwitch.isChecked).apply()

        // changed only decides whether the home screen redraws the dock. It does not decide
        // whether settings are saved.
        if (changed) {
            AppSettings.getHomeScreen()!!.onDockChanged(false)
        }
    }

    private fun setupDockBackground() {
        dockDrawable = GradientDrawable()
        dockDrawable?.shape = GradientDrawable.RECTANGLE
        // GradientDrawable takes eight floats, an x and a y radius per corner in the order
        // top-left, top-right, bottom-right, bottom-left; equal pairs give circular corners.
        dockDrawable?.cornerRadii = floatArrayOf(
            leftTopRadius.toFloat(), leftTopRadius.toFloat(),
            rightTopRadius.toFloat(), rightTopRadius.toFloat(),
            rightBottomRadius.toFloat(), rightBottomRadius.toFloat(),
            leftBottomRadius.toFloat(), leftBottomRadius.toFloat()
        )

        dockDrawable?.setColor(backgroundColor)
        dockDrawable?.setStroke(strokeSizeSeekBar.progress, strokeColor)
        dockPreview!!.background = dockDrawable
    }

    private fun updateCornerRadii() {
        // Repeats the radii layout from setupDockBackground with the current fields; while
        // dockDrawable is null the ?. call skips the update, yet the preview's background is still
        // assigned.
        dockDrawable?.cornerRadii = floatArrayOf(
            leftTopRadius.toFloat(), leftTopRadius.toFloat(),
            rightTopRadius.toFloat(), rightTopRadius.toFloat(),
            rightBottomRadius.toFloat(), rightBottomRadius.toFloat(),
            leftBottomRadius.toFloat(), leftBottomRadius.toFloat()
        )
        dockPreview!!.background = dockDrawable
    }

    private fun updateMargins() {
        // The cast requires the preview's parent to be a RelativeLayout; any other parent throws a
        // ClassCastException here.
        val layoutParams = dockPreview!!.layoutParams as RelativeLayout.LayoutParams
        
        // Each enabled side gets a 5 dp inset.
        val margin = dpToPx(5)

        val top = if (topMarginSwitch.isChecked) margin else 0
        val left = if (leftMarginSwitch.isChecked) margin else 0
        val right = if (rightMarginSwitch.isChecked) margin else 0
        val bottom = if (bottomMarginSwitch.isChecked) margin else 0
        // When drawing behind the navigation bar, the bar's height goes into the preview height
        // instead of the bottom margin.
        val navHeight = if (navigationSwitch.isChecked) {
            0
        } else {
            // NAVHEIGHT defaults to 0, so without a stored value the navigation switch changes
            // neither margin nor height.
            AppSettings.getPrefs().getInt("NAVHEIGHT", 0)
        }
        layoutParams.setMargins(left, top, right, navHeight + bottom)

        val heightAdjustment = if (navigationSwitch.isChecked) {
            AppSettings.getPrefs().getInt("NAVHEIGHT", 0)
        } else {
            0
        }
        // Top and bottom insets come out of the height, so the outer extent stays dock height plus
        // navigation height in every case: with dock 160, nav 96, margin 10 and top and bottom on,
        // checked gives height 236 with bottom margin 10, unchecked gives height 140 with bottom
        // margin 106, and both total 256.
        layoutParams.height = heightAdjustment + AppSettings.getPrefs().getInt("DOCKHEIGHT", dpToPx(80)) - top - bottom
        dockPreview!!.layoutParams = layoutParams
    }

    /**
     * updateCornerRadii is called afterwards because it also reassigns the drawable to the
     * preview.
     */
    private fun updateStroke() {
        dockDrawable?.setStroke(strokeSizeSeekBar.progress, strokeColor)
        updateCornerRadii()
    }

    private fun applyTitleStyle() {
        val titlePadding = dpToPx(10)
        // Top padding is the status bar height plus 20 dp so the title clears the status bar,
        // since the window is laid out without limits in onCreate.
        findViewById<View>(R.id.dock_background_title).setPadding(titlePadding, getStatusHeight() + (titlePadding * 2), titlePadding, titlePadding * 2)

        findViewById<View>(R.id.dock_background_title).setBackgroundColor(
            ThemeHelper.highlightColor
        )
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    fun strokeClr(view: View) {
        // Any open picker is dismissed before a new one replaces it, so at most one picker from
        // this screen is shown at a time.
        if (colorPickerDialog != null) colorPickerDialog!!.dismiss()

        // The picker opens on the current stroke color; a selection updates field, swatch and
        // preview stroke in that order, since refreshStroke reads the field.
        colorPickerDialog = ColourPickerDialog(this, strokeColor,
            object : ColourPickerDialog.Listener {
                override fun onColourSelected(dialog: ColourPickerDialog, color: Int) {
                    setStrokeColor(this@DockBackground, color)
                    strokeColorView!!.setBackgroundColor(getStrokeColor(this@DockBackground))
                    refreshStroke(this@DockBackground)
                    setChanged(this@DockBackground, true)
                }
            })
        colorPickerDialog!!.show()
    }

    fun backgroundClr(view: View) {
        if (colorPickerDialog != null) colorPickerDialog!!.dismiss()

        colorPickerDialog = ColourPickerDialog(this, backgroundColor,
            object : ColourPickerDialog.Listener {
                override fun onColourSelected(dialog: ColourPickerDialog, color: Int) {
                    setBackgroundColor(this@DockBackground, color)
                    backgroundColorView!!.setBackgroundColor(getBackgroundColor(this@DockBackground))
                    // The background color is set on the existing drawable, which is then
                    // reassigned to the preview, rather than rebuilding the drawable.
                    drawable()?.setColor(getBackgroundColor(this@DockBackground))
                    dockPreview!!.background = drawable()
                    setChanged(this@DockBackground, true)
                }
            })
        colorPickerDialog!!.show()
    }

    fun drawable(): GradientDrawable? = dockDrawable

    /**
     * Flipping isChecked fires the shared switch listener, so these click handlers refresh margins
     * and set changed without doing so themselves.
     */
    fun topMOnOff(view: View) {
        topMarginSwitch.isChecked = !topMarginSwitch.isChecked
    }

    fun leftMOnOff(view: View) {
        leftMarginSwitch.isChecked = !leftMarginSwitch.isChecked
    }

    fun rightMOnOff(view: View) {
        rightMarginSwitch.isChecked = !rightMarginSwitch.isChecked
    }

    fun bottomMOnOff(view: View) {
        bottomMarginSwitch.isChecked = !bottomMarginSwitch.isChecked
    }

    fun navigationOnOff(view: View) {
        navigationSwitch.isChecked = !navigationSwitch.isChecked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(savedInstanceState)

        // The wallpaper shows through the transparent window background set below, and the window
        // may extend past the screen edges.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, content is also laid out under the system bars.
            window.setDecorFitsSystemWindows(false)
            window.navigationBarColor = getColorCompat(R.color.transparent_fake)
        }

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dock_background)
        // The scroll view carries the theme background color while the window itself stays
        // transparent.
        findViewById<View>(R.id.host_scroll_view).setBackgroundColor(ThemeHelper.backgroundColor)

        findViewById<View>(R.id.seekbars_host).setBackgroundResource(ThemeHelper.cardRes)
        findViewById<View>(R.id.margin_host).setBackgroundResource(ThemeHelper.cardRes)

        hideActionBar()

        applyTitleStyle()

        // initViews needs the content view set above, since it finds every widget by id.
        initViews()
    }

    override fun onStop() {
        // Settings are saved every time the activity stops, before the superclass call.
        saveSettings()
        super.onStop()
    }

    /**
     * Static accessors that take the activity instance; the anonymous listeners use them to reach
     * private fields and update methods.
     */
    companion object {
        fun setStrokeColor(background: DockBackground, color: Int) {
            background.strokeColor = color
        }

        fun getBackgroundColor(background: DockBackground): Int {
            return background.backgroundColor
        }

        fun getBackgroundColorView(background: DockBackground): View? {
            return background.backgroundColorView
        }

        fun getDockPreview(background: DockBackground): View? {
            return background.dockPreview
        }

        fun getStrokeColor(background: DockBackground): Int {
            return background.strokeColor
        }

        fun getStrokeColorView(background: DockBackground): View? {
            return background.strokeColorView
        }

        fun setBackgroundColor(background: DockBackground, color: Int) {
            background.backgroundColor = color
        }

        fun setChanged(background: DockBackground, changed: Boolean) {
            background.changed = changed
        }

        /**
         * refreshPreview only rebuilds corner radii, while refreshStroke applies stroke width and
         * color and then rebuilds radii.
         */
        fun refreshPreview(background: DockBackground) {
            background.updateCornerRadii()
        }

        fun refreshMargins(background: DockBackground) {
            background.updateMargins()
        }

        fun setLeftBottomRadius(background: DockBackground, radius: Int) {
            background.leftBottomRadius = radius
        }

        fun setLeftTopRadius(background: DockBackground, radius: Int) {
            background.leftTopRadius = radius
        }

        fun setRightBottomRadius(background: DockBackground, radius: Int) {
            background.rightBottomRadius = radius
        }

        fun setRightTopRadius(background: DockBackground, radius: Int) {
            background.rightTopRadius = radius
        }

        fun refreshStroke(background: DockBackground) {
            background.updateStroke()
        }
    }
}
