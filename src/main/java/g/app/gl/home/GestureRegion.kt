/*
 * Lets the user shape the home-screen gesture region, previews it as padding on a drag-view host,
 * and stores the choice in AppSettings preferences. After the first layout pass has measured the
 * host, loadSettings reads the stored position and size modes, caches the option views by tag and
 * calls applyRegionSizes. Each option click handler stores the clicked view's tag as the new mode,
 * clears the highlight on the other options in its group and recomputes the padding. The mode
 * strings are therefore both preference values and view tags. When the activity stops, the modes
 * are written back only if they differ from what is stored.
 */
package g.app.gl.home

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import g.app.gl.al.custom.MySwitch

class GestureRegion : AppCompatActivity() {

    /**
     * Holds the option views, which are looked up by tag.
     */
    private var hostView: ViewGroup? = null
    /**
     * The measured region whose padding previews which part stays active for gestures.
     */
    private var dragViewHost: ViewGroup? = null
    /**
     * Recomputed by applyRegionSizes after every change and applied to dragViewHost.
     */
    private var paddingTop = 0
    private var paddingBottom = 0
    private var paddingLeft = 0
    private var paddingRight = 0
    /**
     * Visible size of dragViewHost, captured once in loadSettings; every padding is a fraction of
     * it.
     */
    private var regionHeight = 0
    private var regionWidth = 0
    /**
     * Holds the selected tag, such as "fill" or "smallVertical", which is also the stored
     * preference value and the key used by findViewWithTag to highlight the selection.
     */
    private var positionMode: String? = null
    private var verticalSizeMode: String? = null
    private var horizontalSizeMode: String? = null

    private var topPositionView: TextView? = null
    private var bottomPositionView: TextView? = null
    private var fillPositionView: TextView? = null
    private var noneVerticalView: TextView? = null
    private var smallVerticalView: TextView? = null
    private var mediumVerticalView: TextView? = null
    private var largeVerticalView: TextView? = null
    private var noneHorizontalView: TextView? = null
    private var smallHorizontalView: TextView? = null
    private var mediumHorizontalView: TextView? = null

    private var gestureOnHomeSwitch: MySwitch? = null

    /**
     * Horizontal padding is 0 for none, width/8 for small and twice that otherwise, so a width of
     * 1080 gives 135 or 270. Because integer division runs first, a width of 1085 gives 270, not
     * 271. Top sets bottom padding to height/2 and bottom mirrors it. Fill pads both ends by 0, 1,
     * 2 or 3 eighths of the height, for example 0, 200, 400 or 600 for a height of 1600.
     */
    private fun applyRegionSizes() {
        val horizontalPadding: Int = when (horizontalSizeMode) {
            "noneHorizontal" -> 0
            "smallHorizontal" -> regionWidth / 8
            else -> regionWidth / 8 * 2
        }
        paddingRight = horizontalPadding
        paddingLeft = horizontalPadding
        val targetMode = positionMode
        if (targetMode != "top") {
            // Top and bottom ignore verticalSizeMode; the vertical-size controls are disabled for
            // both.
            if (targetMode == "bottom") {
                paddingBottom = 0
                paddingTop = regionHeight / 2
                applyPaddingAndBackgrounds()
                return
            }
            val vPad = when (verticalSizeMode) {
                "noneVertical" -> 0
                "smallVertical" -> regionHeight / 8
                "mediumVertical" -> regionHeight / 8 * 2
                else -> regionHeight / 8 * 3
            }
            paddingBottom = vPad
            paddingTop = vPad
        } else {
            paddingTop = 0
            paddingBottom = regionHeight / 2
        }
        applyPaddingAndBackgrounds()
    }

    /**
     * Greys out the vertical-size card at half alpha and toggles all four of its options.
     */
    private fun setVerticalSizeEnabled(isEnabled: Boolean) {
        findViewById<View>(R.id.control_vertical_size).isEnabled = isEnabled
        findViewById<View>(R.id.control_vertical_size).alpha = if (isEnabled) 1.0f else 0.5f
        noneVerticalView!!.isEnabled = isEnabled
        smallVerticalView!!.isEnabled = isEnabled
        mediumVerticalView!!.isEnabled = isEnabled
        largeVerticalView!!.isEnabled = isEnabled
    }

    private fun setupActionBar() {
        supportActionBar?.hide()
    }

    /**
     * Must run after layout, because getGlobalVisibleRect reports an empty rect before the host is
     * measured. The defaults here match those in hasUnsavedChanges, so a setting that was never
     * stored compares equal.
     */
    private fun loadSettings() {
        val region = Rect()
        dragViewHost!!.getGlobalVisibleRect(region)
        regionHeight = region.height()
        regionWidth = region.width()
        positionMode = AppSettings.getPrefs().getString("HOMEGESPOSITION", "fill")
        verticalSizeMode = AppSettings.getPrefs().getString("HOMEGESVERTICALSIZE", "smallVertical")
        horizontalSizeMode = AppSettings.getPrefs().getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")
        topPositionView = hostView!!.findViewWithTag("top")
        bottomPositionView = hostView!!.findViewWithTag("bottom")
        fillPositionView = hostView!!.findViewWithTag("fill")
        noneVerticalView = hostView!!.findViewWithTag("noneVertical")
        smallVerticalView = hostView!!.findViewWithTag("smallVertical")
        mediumVerticalView = hostView!!.findViewWithTag("mediumVertical")
        largeVerticalView = hostView!!.findViewWithTag("largeVertical")
        noneHorizontalView = hostView!!.findViewWithTag("noneHorizontal")
        smallHorizontalView = hostView!!.findViewWithTag("smallHorizontal")
        mediumHorizontalView = hostView!!.findViewWithTag("mediumHorizontal")
        gestureOnHomeSwitch = findViewById<MySwitch>(R.id.gesture_on_home_only)
        gestureOnHomeSwitch!!.isChecked = AppSettings.getPrefs().getBoolean("HOMEGESONMAINHONLY", false)
        // Only one size group is fully adjustable at a time: fill keeps vertical sizes, while top
        // and bottom lose them.
        if (positionMode != "fill") {
            setVerticalSizeEnabled(false)
        } else {
            setHorizontalSizeEnabled(false)
        }
        applyRegionSizes()
    }

    /**
     * Returns false only when all four stored values equal the in-memory ones; any single mismatch
     * means a save is due.
     */
    private fun hasUnsavedChanges(): Boolean {
        val currentPosition = AppSettings.getPrefs().getString("HOMEGESPOSITION", "fill")
        if (currentPosition == positionMode) {
            val currentVertical = AppSettings.getPrefs().getString("HOMEGESVERTICALSIZE", "smallVertical")
            if (currentVertical == verticalSizeMode) {
                val currentHorizontal = AppSettings.getPrefs().getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")
                if (currentHorizontal == horizontalSizeMode) {
                    val currentHomeOnly = AppSettings.getPrefs().getBoolean("HOMEGESONMAINHONLY", false)
                    if (currentHomeOnly == gestureOnHomeSwitch!!.isChecked) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Only the none-horizontal option is toggled and its highlight cleared; the small and medium
     * options always stay enabled.
     */
    private fun setHorizontalSizeEnabled(isEnabled: Boolean) {
        noneHorizontalView!!.background = null
        noneHorizontalView!!.alpha = if (isEnabled) 1.0f else 0.5f
        noneHorizontalView!!.isEnabled = isEnabled
    }

    /**
     * commit writes synchronously, so the values are stored before onStop calls onResume on the
     * home screen; its boolean result is not checked.
     */
    private fun saveSettings() {
        AppSettings.getPrefs().edit()
                        .putString("HOMEGESPOSITION", positionMode)
                        .putString("HOMEGESVERTICALSIZE", verticalSizeMode)
                        .putString("HOMEGESHORIZONTALSIZE", horizontalSizeMode)
                        .putBoolean("HOMEGESONMAINHONLY", gestureOnHomeSwitch!!.isChecked)
                        .commit()
    }

    /**
     * Marks the three selected options with the checker_alternate background by using the mode
     * strings as tags. Callers clear the other options first, so in each group only the current
     * choice keeps the mark.
     */
    private fun applyPaddingAndBackgrounds() {
        hostView!!.findViewWithTag<View>(verticalSizeMode).setBackgroundResource(R.drawable.checker_alternate)
        hostView!!.findViewWithTag<View>(horizontalSizeMode).setBackgroundResource(R.drawable.checker_alternate)
        hostView!!.findViewWithTag<View>(positionMode).setBackgroundResource(R.drawable.checker_alternate)
        dragViewHost!!.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    /**
     * The other two positions lose their highlight, the horizontal sizes become fully usable and
     * the vertical sizes are switched off.
     */
    fun bottomPosition(view: View) {
        positionMode = view.tag as String
        topPositionView!!.background = null
        fillPositionView!!.background = null
        setHorizontalSizeEnabled(true)
        setVerticalSizeEnabled(false)
        applyRegionSizes()
    }

    /**
     * Fill disallows zero horizontal padding, so a none choice is bumped to small before the sizes
     * are recomputed.
     */
    fun fillPosition(view: View) {
        positionMode = view.tag as String
        bottomPositionView!!.background = null
        topPositionView!!.background = null
        setVerticalSizeEnabled(true)
        setHorizontalSizeEnabled(false)
        if (horizontalSizeMode == "noneHorizontal") {
            horizontalSizeMode = "smallHorizontal"
        }
        applyRegionSizes()
    }

    /**
     * Only flips the switch; its state is read when comparing and saving.
     */
    fun gestureOnHomeOnly(view: View) {
        gestureOnHomeSwitch!!.isChecked = !gestureOnHomeSwitch!!.isChecked
    }

    /**
     * Stores the tag and clears the other three vertical options; applyRegionSizes then highlights
     * the new choice.
     */
    fun largeVertical(view: View) {
        verticalSizeMode = view.tag as String
        smallVerticalView!!.background = null
        mediumVerticalView!!.background = null
        noneVerticalView!!.background = null
        applyRegionSizes()
    }

    /**
     * Horizontal handlers store the tag and clear the other two horizontal options before
     * recomputing.
     */
    fun mediumHorizontal(view: View) {
        horizontalSizeMode = view.tag as String
        smallHorizontalView!!.background = null
        noneHorizontalView!!.background = null
        applyRegionSizes()
    }

    fun mediumVertical(view: View) {
        verticalSizeMode = view.tag as String
        smallVerticalView!!.background = null
        noneVerticalView!!.background = null
        largeVerticalView!!.background = null
        applyRegionSizes()
    }

    fun noneHorizontal(view: View) {
        horizontalSizeMode = view.tag as String
        smallHorizontalView!!.background = null
        mediumHorizontalView!!.background = null
        applyRegionSizes()
    }

    fun noneVertical(view: View) {
        verticalSizeMode = view.tag as String
        smallVerticalView!!.background = null
        mediumVerticalView!!.background = null
        largeVerticalView!!.background = null
        applyRegionSizes()
    }

    /**
     * setTheme precedes super.onCreate so the theme is in place when the views inflate.
     */
    override fun onCreate(bundle: Bundle?) {
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(bundle)
        setupActionBar()
        setContentView(R.layout.gesture_region)
        dragViewHost = findViewById<ViewGroup>(R.id.drag_view_host)
        hostView = findViewById<ViewGroup>(R.id.host)
        findViewById<View>(R.id.control_position).setBackgroundResource(ThemeHelper.cardRes)
        findViewById<View>(R.id.control_vertical_size).setBackgroundResource(ThemeHelper.cardRes)
        findViewById<View>(R.id.control_horizontal_size).setBackgroundResource(ThemeHelper.cardRes)
        // The region size is only known once the layout has been measured
        dragViewHost!!.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Removing the listener after the first call stops loadSettings from rerunning on
            // later layouts, such as the one triggered by the padding set in applyRegionSizes.
            override fun onGlobalLayout() {
                loadSettings()
                dragViewHost!!.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Saves and resumes the home screen only when something changed, and does so before the
     * superclass stops the activity.
     */
    override fun onStop() {
        if (hasUnsavedChanges()) {
            saveSettings()
            AppSettings.getHomeScreen()!!.onResume()
        }
        super.onStop()
    }

    fun smallHorizontal(view: View) {
        horizontalSizeMode = view.tag as String
        mediumHorizontalView!!.background = null
        noneHorizontalView!!.background = null
        applyRegionSizes()
    }

    fun smallVertical(view: View) {
        verticalSizeMode = view.tag as String
        noneVerticalView!!.background = null
        mediumVerticalView!!.background = null
        largeVerticalView!!.background = null
        applyRegionSizes()
    }

    /**
     * Same as bottomPosition except for which two position highlights are cleared.
     */
    fun topPosition(view: View) {
        positionMode = view.tag as String
        bottomPositionView!!.background = null
        fillPositionView!!.background = null
        setHorizontalSizeEnabled(true)
        setVerticalSizeEnabled(false)
        applyRegionSizes()
    }
}
