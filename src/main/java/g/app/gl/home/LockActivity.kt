/*
 * Guards apps with a PIN or pattern drawn in a system overlay window, and lets the user choose
 * which apps are locked. On its first start the activity reads the lock type and password from the
 * password database and checks usage access and then overlay permission. Only after both checks
 * pass does it build the app list and lay the lock view over it. The LockCallback unlock removes
 * the overlay and reveals the list, where tapping a row toggles that app in the lockedapps table
 * and in lockedApps, and a switch writes the locked flag and starts or stops Passwordservice.
 * Every permission or password problem goes through showPermissionMessage to a ConfirmDialog,
 * whose choice key picks the next step in handlePermissionOption.
 */
package g.app.gl.home

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.keypad.LockCallback
import app.keypad.PatternLockLayout
import app.keypad.PinLockLayout
import app.gl.database.DatabaseManager
import app.gl.database.isEmpty
import app.gl.database.isNotEmpty
import g.app.gl.locker.Passwordservice
import java.util.Locale

/**
 * Serves as the touch listener for every side-index letter and as the LockCallback of the PIN or
 * pattern view it builds.
 */
class LockActivity : AppCompatActivity(), View.OnTouchListener, LockCallback {

    /**
     * The PIN or pattern view gets this id, which stopLockFingerprint uses to find it again inside
     * passwordView.
     */
    private val passwordViewId: Int = R.id.PASSWORD_VIEW_ID
    /**
     * Filled from the second column of the first passwordhide row in onStart and handed to the
     * lock view's configure. It is cleared when no passwords are stored.
     */
    private var password: String = ""
    /**
     * Set by showPatternLock or showPinLock. removeLockView uses it to take passwordView off the
     * screen.
     */
    private var windowManager: WindowManager? = null
    /**
     * Root of the overlay window, rebuilt each time a lock view is shown.
     */
    private var passwordView: LinearLayout? = null
    private var lv: ListView? = null
    /**
     * Rows of the list, sorted by label. loadAppList replaces the whole list, and AppListAdapter
     * reads this field directly rather than keeping its own copy.
     */
    private var apps: MutableList<FolderItem> = mutableListOf()
    private var itemLabel: TextView? = null
    /**
     * Set once showLockScreen has run. Later onStart calls then only rebuild the overlay instead
     * of checking passwords and permissions again, and onStop removes the overlay only when it is
     * set.
     */
    private var lockShown: Boolean = false
    /**
     * Set when a permission check fails, so onStart does not run checkUsageAccess again while that
     * permission flow is still open.
     */
    private var permissionRevoked: Boolean = false
    /**
     * Maps each first letter to the position of the first app whose label starts with it.
     * loadAppList makes it a LinkedHashMap, so the keys stay in the order they first appear in the
     * sorted list.
     */
    private var map: HashMap<String, Int> = hashMapOf()
    private lateinit var overlay: LinearLayout
    /**
     * Holds the first letter of each row, parallel to apps. The scroll listener uses it to find
     * the letters of the rows on screen.
     */
    private lateinit var array: MutableList<String>
    /**
     * Holds the keys of map in order. Its indices match the child indices of overlay.
     */
    private lateinit var list: MutableList<String>
    private var tv: TextView? = null
    private var obj: ObjectAnimator? = null
    private var usePattern: Boolean = false
    private lateinit var swt: Switch
    /**
     * Holds the side-index TextViews in the same order as list. moveIndexSelection scans this
     * list.
     */
    private lateinit var numbers: MutableList<View>
    /**
     * Scratch rect and location buffer reused by isPointInsideView, so no objects are created for
     * each move event.
     */
    private val outRect = Rect()
    private val screenPos = IntArray(2)
    /**
     * Index in numbers of the letter last pressed with ACTION_DOWN. moveIndexSelection never
     * changes it, so each search starts from the pressed letter.
     */
    private var selectedPosition: Int = 0
    private var ad: AlertDialog? = null
    /**
     * Tint for row labels, lock icons and visible index letters. loadAppList replaces it with the
     * theme text color, and fadedAccentColor is then rebuilt from it at alpha 100.
     */
    private var colorAccessed: Int = -0x1000000
    private var fadedAccentColor: Int = 0x704B4B4B
    /**
     * Both dialogs are kept so that a newer one can dismiss the one still showing.
     */
    private var helpList: ListDialog? = null
    private var permissionDialog: ConfirmDialog? = null
    /**
     * Package of the first activity that answers the settings intent. loadLockedPackages always
     * adds it to lockedApps, and a click on its row only shows a dialog.
     */
    private var settingsPackage: String = ""
    /**
     * Gets one holder for each row view the adapter inflates, so updateLockImages can change the
     * icon on views that are already on screen.
     */
    private val listImages = ArrayList<ItemHolder>()
    /**
     * In-memory copy of the lockedapps table plus settingsPackage. isAppLocked checks this list,
     * not the database.
     */
    private var lockedApps: MutableList<String?> = mutableListOf()

    /**
     * Pairs a row's package name with that row's lock image view.
     */
    private inner class ItemHolder {
        var packageName: String? = null
        var lockIcon: ImageView? = null
    }

    /**
     * The view type count equals the item count and each position is its own type, so a recycled
     * convertView is only ever the view built for that same position. That is why getView fills a
     * view only when it creates it.
     */
    private inner class AppListAdapter(context: Context) : ArrayAdapter<FolderItem>(context, R.layout.list_itemlock, apps) {

        private var image: ImageView? = null

        override fun getItem(i: Int): FolderItem? = apps[i]

        override fun getCount(): Int = apps.size

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getViewTypeCount(): Int = this.count

        override fun getItemViewType(position: Int): Int = position

        /**
         * Returns a reused view unchanged. A new view is tinted, registered in listImages, and
         * given its lock state, icon and label.
         */
        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_itemlock, null, false)
                val checkBox = view!!.findViewById<ImageView>(R.id.list_itemlockCheckBox)
                // The lock image gets colorAccessed, so it matches the label color.
                checkBox.setColorFilter(colorAccessed, PorterDuff.Mode.SRC_ATOP)
                val itemHolder = ItemHolder()
                itemHolder.packageName = apps[position].id
                itemHolder.lockIcon = checkBox
                // Registration happens only when the view is created, which matches the
                // one-view-per-position recycling above.
                listImages.add(itemHolder)
                // Only locked apps get the lock drawable here. Any other row keeps whatever the
                // layout puts in that image.
                if (isAppLocked(apps[position].id)) {
                    checkBox.setImageResource(R.drawable.ic_lock_black_24dp)
                }
                // If loading the app's icon fails, the generic android_icon is shown instead.
                try {
                    image = view.findViewById<ImageView>(R.id.list_itemlockImageView)
                    image!!.setImageDrawable(apps[position].icon)
                } catch (unused1: Exception) {
                    image!!.setImageResource(R.drawable.android_icon)
                }
                // If setting the label fails, the generic app string is shown instead.
                try {
                    itemLabel = view.findViewById<TextView>(R.id.list_itemlockTextView)
                    itemLabel!!.text = apps[position].label
                    itemLabel!!.setTextColor(colorAccessed)
                } catch (unused2: Exception) {
                    itemLabel!!.setText(R.string.app)
                }
            }
            return view!!
        }
    }

    // Scans the side index from the last selected letter for the one under the finger
    private fun moveIndexSelection(searchUp: Boolean, touchY: Int) {
        var found: String? = null
        // searchUp is true when the finger has moved above the pressed letter, and then indices
        // are scanned down toward 0. Otherwise they are scanned up toward the end. For example,
        // after pressing index 10 and dragging upward, the loop checks 10, 9, 8 and so on until a
        // letter's screen rect holds the finger's raw Y.
        if (searchUp) {
            var i = selectedPosition
            while (i >= 0) {
                val indexView = numbers[i] as TextView
                if (isPointInsideView(indexView, touchY)) {
                    found = indexView.text.toString()
                    break
                }
                i--
            }
        } else {
            val size = numbers.size
            var i = selectedPosition
            while (i < size) {
                val indexView = numbers[i] as TextView
                if (isPointInsideView(indexView, touchY)) {
                    found = indexView.text.toString()
                    break
                }
                i++
            }
        }
        // When no letter lies under the finger, for example below the last one, the bubble and the
        // list are left as they are.
        val sectionText = found ?: return
        tv?.text = sectionText
        // Every letter in numbers came from a key of map, so this lookup finds a position.
        lv!!.smoothScrollToPositionFromTop(map[sectionText]!!, 0, 0)
    }

    /**
     * Tests only the vertical position. The x value used is the rect's own center, so how far the
     * finger strays sideways does not matter. The local drawing rect is moved to screen
     * coordinates so it can be compared with a raw Y.
     */
    private fun isPointInsideView(view: View, value: Int): Boolean {
        view.getDrawingRect(outRect)
        view.getLocationOnScreen(screenPos)
        outRect.offset(screenPos[0], screenPos[1])
        return outRect.contains(outRect.centerX(), value)
    }

    /**
     * Fades the bubble out over FADE_DURATION_MS and then makes it INVISIBLE. A cancel ends the
     * same way, and both paths clear obj so the next animation starts fresh.
     */
    private fun hideBubble() {
        if (tv == null) {
            return
        }
        // Stops a fade-in still running before the fade-out replaces it in obj.
        obj?.cancel()
        obj = ObjectAnimator.ofFloat(tv, "alpha", 1.0f, 0.0f).setDuration(FADE_DURATION_MS.toLong())
        obj!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                tv!!.visibility = View.INVISIBLE
                obj = null
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                tv!!.visibility = View.INVISIBLE
                obj = null
            }
        })
        obj!!.start()
    }

    /**
     * Fades the bubble in over 100 ms, starting from fully transparent.
     */
    private fun showBubble() {
        if (tv == null) {
            return
        }
        // Cancelling a running fade-out hides the bubble, so it is shown after that.
        obj?.cancel()
        tv!!.visibility = View.VISIBLE
        obj = ObjectAnimator.ofFloat(tv, "alpha", 0.0f, 1.0f).setDuration(100)
        obj!!.start()
    }

    /**
     * Called by the lock view on a correct entry. Removing the overlay reveals the app list that
     * showLockScreen built under it.
     */
    override fun onUnlocked() {
        removeLockView()
    }

    /**
     * Called by the lock view's forgot action.
     */
    override fun onForgotPin() {
        showForgotPasswordDialog()
    }

    /**
     * Returning true keeps move events coming to the touched letter even after the finger leaves
     * it.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // A null event is not consumed.
        event ?: return false
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Remembers which letter was pressed, so that move events can search outward from it.
            selectedPosition = numbers.indexOf(view)
            val selectedView = view as TextView
            val selectedText = selectedView.text.toString()
            tv?.text = selectedText
            showBubble()
            // Jumps the list so the first app with the pressed letter is at the top.
            lv!!.smoothScrollToPositionFromTop(map[selectedText]!!, 0, 0)
            return true
        }
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            hideBubble()
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            // event.y is relative to the pressed letter view, so a negative value means the finger
            // is above it. rawY is a screen coordinate, which matches the rects isPointInsideView
            // builds.
            moveIndexSelection(event.y < 0, event.rawY.toInt())
        }
        return true
    }

    /**
     * Fills the side index with one TextView per letter. The screen height minus 70 dp is split
     * evenly between the letters, with each row capped at 25 dp. For example, on a 1920 px screen
     * at density 3 there are 1710 px to share: 26 letters get 65 px each, while 10 letters would
     * get 171 px, which the 75 px cap lowers to 75.
     */
    private fun buildSideIndex() {
        overlay = findViewById<LinearLayout>(R.id.side_index)
        val display = DisplayMetrics()
        getWindowManager().defaultDisplay.getMetrics(display)
        val height = display.heightPixels - dpToPixels(70)
        overlay.removeAllViews()
        list = ArrayList(map.keys)
        numbers = ArrayList()
        // With no letters the method stops after clearing the overlay and resetting numbers, so
        // the index is left empty.
        val textSize: Int = if (list.size > 0) {
            height / list.size
        } else {
            return
        }
        var tSize = textSize
        if (tSize > dpToPixels(25)) {
            tSize = dpToPixels(25)
        }
        for (text in list) {
            val tv = layoutInflater.inflate(R.layout.side_index_item, null) as TextView
            tv.text = text
            tv.setOnTouchListener(this)
            overlay.addView(tv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tSize))
            numbers.add(tv)
        }
    }

    /**
     * The result is cut toward zero: at density 2.75, 25 dp gives 68.75 px, which becomes 68.
     */
    private fun dpToPixels(i: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i.toFloat(), resources.displayMetrics).toInt()

    /**
     * Overlay permission is only checked from M onward. When it is missing, permissionRevoked is
     * set and the dialog keyed allow_draw_overlay asks for it; otherwise the lock screen is shown.
     */
    private fun checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(applicationContext)) {
            permissionRevoked = true
            showPermissionMessageRes(R.string.allow_permission_draw_overlay)
        } else {
            showLockScreen()
        }
    }

    /**
     * First step of the start-up checks: usage access, then overlay permission, then the lock
     * screen. When usage access is missing, the locker is switched off in the locked table and the
     * service is stopped before the dialog appears. Below LOLLIPOP_MR1 both checks are skipped.
     */
    private fun checkUsageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasUsageAccess(this)) {
                permissionRevoked = true
                showPermissionMessageRes(R.string.allow_permission_usage_access)
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
                stopService(Intent(this, Passwordservice::class.java))
                return
            }
            checkOverlayPermission()
            return
        }
        showLockScreen()
    }

    /**
     * initViews rebuilds the list and switch first, so they are already in place under the
     * overlay. Any earlier overlay is removed before the new one is added.
     */
    private fun showLockScreen() {
        initViews()
        removeLockView()
        if (usePattern) {
            showPatternLock()
        } else {
            showPinLock()
        }
        lockShown = true
    }

    /**
     * The overlay is removed so the dialog can be seen. A correct answer ends this activity and
     * opens PasswordActivity, and cancelling runs the whole showLockScreen again.
     */
    private fun showForgotPasswordDialog() {
        removeLockView()
        ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onAnswerCorrect() {
                onBackPressed()
                openPasswordActivity()
            }

            override fun onCancelled() {
                showLockScreen()
            }
        })
    }

    private fun setupListClickListener() {
        // A tap toggles the app's lock state in both the table and lockedApps. The settings
        // package only shows a dialog.
        lv!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            val packageName = apps[i].id
            if (packageName != settingsPackage) {
                // All rows for the package are deleted first, so after a click the table holds at
                // most one row for it.
                DatabaseManager.lockDb.execSQL("DELETE FROM lockedapps WHERE name=?", arrayOf(packageName))
                val locked: Boolean
                // The current state is read from lockedApps, not from the database.
                if (isAppLocked(packageName)) {
                    lockedApps.remove(packageName)
                    locked = false
                } else {
                    DatabaseManager.lockDb.execSQL("INSERT INTO lockedapps VALUES(?);", arrayOf(packageName))
                    // The entry is removed before it is added, so lockedApps keeps a single entry
                    // for the package.
                    lockedApps.remove(packageName)
                    lockedApps.add(packageName!!)
                    locked = true
                }
                // Changes the icon on every row view registered for this package.
                updateLockImages(packageName, locked)
                return@OnItemClickListener
            }
            showCantUnlockDialog()
        }
    }

    /**
     * Returns the full display size, system bars included. It is the default overlay size.
     */
    private fun getRealScreenSize(): Point {
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val defaultDisplay = windowManager.defaultDisplay
        val point = Point()
        defaultDisplay.getRealSize(point)
        return point
    }

    /**
     * Takes the package of the first activity that matches the settings intent, and clears the
     * field when there is none.
     */
    private fun findSettingsPackage() {
        val packageManager = packageManager
        val queryIntentActivities = packageManager.queryIntentActivities(Intent("android.settings.SETTINGS"), PackageManager.MATCH_DEFAULT_ONLY)
        settingsPackage = if (queryIntentActivities != null && queryIntentActivities.size != 0) queryIntentActivities[0].activityInfo.packageName else ""
    }

    /**
     * From O a non-system app must use TYPE_APPLICATION_OVERLAY; before that TYPE_SYSTEM_ALERT is
     * used. FLAG_NOT_FOCUSABLE leaves key events such as back with
     * the activity beneath. The size can be overridden by the WIDTH and HEIGHT prefs.
     */
    private fun createLockLayoutParams(): WindowManager.LayoutParams {
        @Suppress("DEPRECATION")
        val layoutParams: WindowManager.LayoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val params = WindowManager.LayoutParams(
                AppSettings.prefs.getInt("WIDTH", getRealScreenSize().x),
                AppSettings.prefs.getInt("HEIGHT", getRealScreenSize().y), 0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                PixelFormat.TRANSLUCENT
            )
            // From P the overlay may also reach into display cutouts on the short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            params
        } else {
            WindowManager.LayoutParams(
                AppSettings.prefs.getInt("WIDTH", getRealScreenSize().x),
                AppSettings.prefs.getInt("HEIGHT", getRealScreenSize().y), 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                PixelFormat.TRANSLUCENT
            )
        }
        // With x and y both 0, this gravity pins the window to the top-left corner, so a smaller
        // WIDTH or HEIGHT pref leaves the right or bottom uncovered.
        layoutParams.gravity = Gravity.START or Gravity.TOP
        return layoutParams
    }

    /**
     * Acts on a ConfirmDialog choice using the key that opened the dialog. Agreeing opens the
     * matching settings screen for a result, or PasswordActivity for set_passwords. Refusing a
     * first request (allow_...) shows a second warning keyed no_...; refusing that warning, or
     * set_passwords, ends the activity. For example, refusing allow_usage_stats opens the
     * no_usage_stats dialog, and refusing again calls onBackPressed.
     */
    private fun handlePermissionOption(allow: Boolean, which: String) {
        if (allow) {
            when (which) {
                "allow_usage_stats", "no_usage_stats" -> startActivityForResult(Intent("android.settings.USAGE_ACCESS_SETTINGS"), USAGE_REQUEST_CODE)
                "no_draw_overlay", "allow_draw_overlay" ->
                    startActivityForResult(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:$packageName")), OVERLAY_REQUEST_CODE)
                "set_passwords" -> {
                    // Replaces the activity's intent, and the next line starts that intent, so the
                    // launch goes to PasswordActivity.
                    setIntent(Intent(applicationContext, PasswordActivity::class.java))
                    startActivity(intent)
                }
            }
        } else {
            when (which) {
                "allow_usage_stats" -> showPermissionDialog(getString(R.string.without_usage_access_locker_not_work), getString(R.string.no_permission), "no_usage_stats")
                "no_usage_stats", "no_draw_overlay", "set_passwords" -> onBackPressed()
                "allow_draw_overlay" -> showPermissionDialog(getString(R.string.without_draw_overlay_locker_not_work), getString(R.string.no_permission), "no_draw_overlay")
            }
        }
    }

    /**
     * Order matters here: settingsPackage has to be known before loadLockedPackages adds it, and
     * loadAppList sets lv before setupListClickListener uses it.
     */
    private fun initViews() {
        setContentView(R.layout.lockmain)
        setupTitleBar()
        setupLockSwitch()
        findSettingsPackage()
        loadLockedPackages()
        loadAppList()
        setupListClickListener()
    }

    private fun restartLockService() {
        stopService(Intent(this, Passwordservice::class.java))
        startLockService()
    }

    /**
     * The switch shows the first column of the first locked row, where 1 means on. The listener is
     * attached after the initial state is set, so restoring that state does not write the table or
     * start the service.
     */
    private fun setupLockSwitch() {
        swt = findViewById<Switch>(R.id.lockswitch)
        val cursor = DatabaseManager.lockDb.rawQuery("SELECT * FROM locked", null)
        if (cursor.isNotEmpty() && cursor.moveToNext()) {
            swt.isChecked = cursor.getInt(0) == 1
        }
        cursor.close()
        swt.setOnCheckedChangeListener { _, z ->
            if (z) {
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=1")
                startLockService()
            } else {
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
                stopService(Intent(this@LockActivity, Passwordservice::class.java))
            }
        }
    }

    /**
     * Starts PasswordActivity with the "forgotted" extra. The only caller here is the
     * correct-answer path of the forgot-password dialog.
     */
    private fun openPasswordActivity() {
        val intent = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle()
        bundle.putString("forgotted", "opened")
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Builds the pattern overlay from the prefs for theme, vibration, pattern hiding, fingerprint
     * and background color, then adds it as a system window. If the window manager refuses the
     * window, the locker is switched off and the activity finishes.
     */
    private fun showPatternLock() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val from = LayoutInflater.from(applicationContext)
        passwordView = null
        passwordView = from.inflate(R.layout.password_view, null, false) as LinearLayout

        val locker = PatternLockLayout(this)
        // The id lets stopLockFingerprint find this view again.
        locker.id = passwordViewId
        locker.configure(
            this,
            password,
            AppSettings.prefs.getInt("THEME", 0),
            AppSettings.prefs.getBoolean("VIBRATEPATTERN", false),
            AppSettings.prefs.getBoolean("HIDEPATTERN", false),
            AppSettings.prefs.getBoolean("FINGER_LOCK", true),
            AppSettings.prefs.getInt("DEF_LOCKERBKCLR", 0xFFFF8000.toInt())
        )
        locker.setupPatternWithImage(this, HomeActivity.lockHeaderTop(), DockDimens.getLockBottom())
        val container = passwordView!!.findViewById<LinearLayout>(R.id.password_view)
        container.addView(locker, LinearLayout.LayoutParams(-1, -1))
        // The pattern view calls setParentClickListener here, while the PIN view calls
        // disableParentClicks instead.
        locker.setParentClickListener()
        try {
            windowManager!!.addView(passwordView, createLockLayoutParams())
        } catch (unused: Exception) {
            DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    /**
     * Same steps as showPatternLock, except the fifth configure argument is fixed to false instead
     * of the HIDEPATTERN pref.
     */
    private fun showPinLock() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val from = LayoutInflater.from(applicationContext)

        passwordView = from.inflate(R.layout.password_view, null, false) as LinearLayout

        // base PIN view
        val pinView = PinLockLayout(this)
        pinView.id = passwordViewId

        // Configure the PIN view
        pinView.configure(
            this, password,
            AppSettings.prefs.getInt("THEME", 0),
            AppSettings.prefs.getBoolean("VIBRATEPATTERN", false),
            false, AppSettings.prefs.getBoolean("FINGER_LOCK", true),
            AppSettings.prefs.getInt("DEF_LOCKERBKCLR", 0xFFFF8000.toInt())
        )

        pinView.initWithLockerImage(this, HomeActivity.lockHeaderTop(), DockDimens.getLockBottom())

        // Add view and show on screen
        val container = passwordView!!.findViewById<LinearLayout>(R.id.password_view)
        container.addView(pinView, LinearLayout.LayoutParams(-1, -1))
        pinView.disableParentClicks()
        try {
            windowManager!!.addView(passwordView, createLockLayoutParams())
        } catch (unused: Exception) {
            DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    /**
     * Stops fingerprint listening on the lock view in passwordView. usePattern must match the view
     * type that was built, or the cast throws.
     */
    private fun stopLockFingerprint() {
        // Does nothing when no overlay has been built yet.
        val layout = passwordView ?: return
        val viewGroup = layout.findViewById<View>(R.id.password_view)

        if (usePattern) {
            val locker = viewGroup.findViewById<View>(passwordViewId) as PatternLockLayout
            locker.stopFingerprint()
        } else {
            val locker = viewGroup.findViewById<View>(passwordViewId) as PinLockLayout
            locker.stopFingerprint()
        }

    }

    /**
     * removeView throws when the overlay was never added or has already been removed, and that is
     * swallowed so any caller can use this freely. stopLockFingerprint runs only after a removal
     * succeeds.
     */
    private fun removeLockView() {
        try {
            windowManager!!.removeView(passwordView)
            stopLockFingerprint()
        } catch (unused: Exception) {
        }
    }

    /**
     * On each scroll, all letters are dimmed and then the letters of the visible rows are given
     * the accent color. For example, with rows 5 to 11 visible and array[5..11] holding C, C, D,
     * D, D, E, E, the letters C, D and E are highlighted.
     */
    private fun setupScrollListener() {
        lv!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(absListView: AbsListView?, i: Int, i2: Int, i3: Int) {
                val i4 = i + i2
                for (idx in list.indices) {
                    (overlay.getChildAt(idx) as TextView).setTextColor(fadedAccentColor)
                }
                // i is the first visible row and i4 is one past the last. list.indexOf turns each
                // row's letter into its side-index child.
                for (idx in i until i4) {
                    (overlay.getChildAt(list.indexOf(array[idx])) as TextView).setTextColor(colorAccessed)
                }
            }

            override fun onScrollStateChanged(absListView: AbsListView?, scrollState: Int) {}
        })
    }

    private fun setupTitleBar() {
        val holder = findViewById<View>(R.id.locker_title_holder)
        // Gives the title holder the theme's highlight color.
        holder.setBackgroundColor(ThemeHelper.highlightColor)
    }

    private fun setupActionBar() {
        val supportActionBar = supportActionBar
        supportActionBar?.hide()
    }

    /**
     * A plain lookup in lockedApps, so settingsPackage also counts as locked.
     */
    private fun isAppLocked(packageName: String?): Boolean = lockedApps.contains(packageName)

    /**
     * Collects one entry per launcher activity and skips this app's own package, so a package with
     * two launcher activities shows up twice. If an exception occurs, the entries gathered so far
     * are kept.
     */
    private fun loadInstalledApps() {
        try {
            val ourPackageName = packageName
            val packageManager = packageManager
            apps.clear()
            val mainIntent = Intent("android.intent.action.MAIN")
            mainIntent.addCategory("android.intent.category.LAUNCHER")
            val list = packageManager.queryIntentActivities(mainIntent, 0) ?: return
            for (resolveInfo in list) {
                val folderItem = FolderItem()
                folderItem.id = resolveInfo.activityInfo.packageName
                if (folderItem.id == ourPackageName) continue
                folderItem.label = resolveInfo.activityInfo.loadLabel(packageManager).toString()
                folderItem.owner = resolveInfo.activityInfo.name
                val pName = folderItem.id!!
                // The activity's own icon resource is tried first. loadIcon is used only when that
                // yields null.
                folderItem.icon = packageManager.getDrawable(
                    pName,
                    resolveInfo.activityInfo.iconResource,
                    packageManager.getApplicationInfo(folderItem.id!!, 0)
                )
                if (folderItem.icon == null) {
                    folderItem.icon = resolveInfo.activityInfo.loadIcon(packageManager)
                }
                apps.add(folderItem)
            }
        } catch (unused: Exception) {
        }
    }

    /**
     * When a home screen exists, the lists in AppSettings are used: hidden apps only while the
     * drawer is not open, then all apps except entries owned by the folder package. Otherwise the
     * package manager is queried. The list is sorted by label, ignoring case.
     */
    private fun loadAppList() {
        apps = mutableListOf()
        array = ArrayList()
        map = LinkedHashMap()
        if (AppSettings.homeScreen != null) {
            if (!AppSettings.isDrawerOpen) {
                apps.addAll(AppSettings.hiddenApps!!)
            }
            for (folderItem in AppSettings.allApps!!) {
                if (folderItem.owner != AppSettings.folderPackage) {
                    apps.add(folderItem)
                }
            }
        } else {
            loadInstalledApps()
        }
        apps.sortWith(LabelComparator)
        lv = findViewById<ListView>(R.id.locklist)
        tv = findViewById<TextView>(R.id.fast_index_bubble)
        // With no apps there is no adapter and no side index, and the scroll listener is not
        // attached.
        if (apps.size < 1) {
            lv!!.adapter = null
            return
        }

        for (position in apps.indices) {
            // Each label must be non-null and non-empty for this to succeed. For example, labels
            // alarm, Apps, Browser give array A, A, B and map A→0, B→2.
            val key = apps[position].label!!.substring(0, 1).uppercase(Locale.getDefault())
            array.add(key)
            // Keeps only the first position for each letter, so a jump lands on the first app with
            // that letter.
            if (map[key] == null) {
                map[key] = position
            }
        }
        // The colors are set before the adapter is made, so new rows take the theme color.
        colorAccessed = ThemeHelper.textColorFor(AppSettings.prefs.getInt("THEME", 0))
        fadedAccentColor = Color.argb(100, Color.red(colorAccessed), Color.green(colorAccessed), Color.blue(colorAccessed))
        lv!!.adapter = AppListAdapter(this)
        buildSideIndex()
        setupScrollListener()
        lv!!.smoothScrollToPosition(0)
    }

    /**
     * Every holder registered for the package is updated, including several rows that share one
     * package.
     */
    private fun updateLockImages(packageName: String?, locked: Boolean) {
        for (itemHolder in listImages) {
            if (itemHolder.packageName == packageName) {
                if (locked) {
                    itemHolder.lockIcon!!.setImageResource(R.drawable.ic_lock_black_24dp)
                } else {
                    itemHolder.lockIcon!!.setImageDrawable(null)
                }
            }
        }
    }

    /**
     * settingsPackage is added first and then the first column of each lockedapps row. It depends
     * on findSettingsPackage having run.
     */
    private fun loadLockedPackages() {
        lockedApps = mutableListOf()
        lockedApps.add(settingsPackage)
        val cursor = DatabaseManager.lockDb.rawQuery("SELECT * FROM lockedapps", null)
        if (cursor.isNotEmpty()) {
            while (cursor.moveToNext()) {
                lockedApps.add(cursor.getString(0))
            }
        }
        cursor.close()
    }

    /**
     * Any earlier help list is dismissed first. Item 0 opens the hide-notification dialog and any
     * other item opens the security help.
     */
    private fun showHelpDialog() {
        val items = arrayOf(
            getString(R.string.how_to_remove_notification),
            getString(R.string.why_locker_doesnt_work)
        )
        helpList?.dismiss()
        helpList = ListDialog(
            this,
            object : ListDialog.DialogBox {
                override fun onItemSelected(listDialog: ListDialog, which: Int, msg: String) {
                    if (which == 0) buildHideNotificationDialog() else buildSecurityHelpDialog()
                }
                override fun onCancel(listDialog: ListDialog) {}
            },
            items,
            0,
            "locker"
        )
        helpList!!.show()
    }

    /**
     * One-button info dialog. The cancel button is made INVISIBLE, so it still takes up its space.
     * ad is shared with the hide-notification dialog, and the older one is cancelled before it is
     * replaced.
     */
    private fun buildSecurityHelpDialog() {
        val builder = AlertDialog.Builder(this, 5)
        val view = layoutInflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        view.setBackgroundColor(Color.WHITE)
        view.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(Color.BLACK)
        view.findViewById<TextView>(R.id.yes_no_alert_msg).setText(R.string.help_security_manager)
        view.findViewById<TextView>(R.id.yes_no_alert_title).setText(R.string.why_locker_doesnt_work)
        view.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(Color.BLACK)
        view.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(Color.BLACK)
        view.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.got_it)
        view.findViewById<View>(R.id.yes_no_alert_cancel).visibility = View.INVISIBLE
        view.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener { ad!!.cancel() }
        ad?.cancel()
        builder.setView(view)
        ad = builder.create()
        ad!!.show()
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. The choice and the key are passed
     * back to handlePermissionOption.
     */
    private fun showPermissionDialog(message: String, title: String, which: String) {
        permissionDialog?.dismiss()
        val confirmDialog = ConfirmDialog(
            this,
            object : ConfirmDialog.ConfirmListener {
                override fun onChoice(confirmDialog: ConfirmDialog, checking: Boolean, choice: String) {
                    handlePermissionOption(checking, which)
                }
            },
            message,
            title,
            which
        )
        permissionDialog = confirmDialog
        permissionDialog!!.setCancelable(false)
        permissionDialog!!.show()
    }

    /**
     * OK opens this app's details screen in system settings and then closes the dialog. Cancel
     * only closes it.
     */
    private fun buildHideNotificationDialog() {
        val builder = AlertDialog.Builder(this, 5)
        val inflate = layoutInflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        inflate.setBackgroundColor(Color.WHITE)
        inflate.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(Color.BLACK)
        inflate.findViewById<TextView>(R.id.yes_no_alert_msg).setText(R.string.hide_lock_status)
        inflate.findViewById<TextView>(R.id.yes_no_alert_title).setText(R.string.hide_notification)
        inflate.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(Color.BLACK)
        inflate.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(Color.BLACK)
        inflate.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.remove)
        inflate.findViewById<Button>(R.id.yes_no_alert_cancel).setTextColor(Color.BLACK)
        inflate.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.alert_dia_name_cancel)
        inflate.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener {
            val data = Uri.parse("package:$packageName")
            startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", data))
            ad!!.cancel()
        }
        inflate.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener { ad!!.cancel() }
        ad?.cancel()
        builder.setView(inflate)
        ad = builder.create()
        ad!!.show()
    }

    /**
     * Shown when the user taps the settings package, whose lock cannot be toggled.
     */
    private fun showCantUnlockDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.you_cant_unlock_settings)
        builder.setNegativeButton(R.string.got_it, null)
        builder.show()
    }

    private fun showPermissionMessageRes(messageRes: Int) {
        showPermissionMessage(getString(messageRes))
    }

    /**
     * Picks the dialog title and choice key by comparing the message text with the localized
     * strings. Any other text shows nothing, so callers must pass exactly one of these strings.
     */
    fun showPermissionMessage(message: String) {
        val drawOverlay = getString(R.string.allow_permission_draw_overlay)
        val usageStats = getString(R.string.allow_permission_usage_access)
        val withoutDrawOverlay = getString(R.string.without_draw_overlay_locker_not_work)
        val withoutUsageStats = getString(R.string.without_usage_access_locker_not_work)
        val setPasswords = getString(R.string.set_both_passwords)
        var title = ""
        var which = ""
        when {
            message == withoutDrawOverlay -> {
                title = getString(R.string.no_permission)
                which = "no_draw_overlay"
            }
            message == withoutUsageStats -> {
                title = getString(R.string.no_permission)
                which = "no_usage_stats"
            }
            message == setPasswords -> {
                title = getString(R.string.set_passwords)
                which = "set_passwords"
            }
            message == drawOverlay -> {
                title = getString(R.string.allow_the_permissions)
                which = "allow_draw_overlay"
            }
            message == usageStats -> {
                title = getString(R.string.allow_the_permissions)
                which = "allow_usage_stats"
            }
            else -> {
                return
            }
        }
        showPermissionDialog(message, title, which)
    }

    /**
     * Overlay result: if granted, the lock screen is shown; if not, the locker is switched off and
     * the activity finishes. Usage result: if still missing, the no_usage_stats warning appears;
     * if granted, the overlay check comes next. Overlay requests are made only from the M+ path of
     * checkOverlayPermission.
     */
    override fun onActivityResult(i: Int, i2: Int, intent: Intent?) {
        super.onActivityResult(i, i2, intent)
        if (i == OVERLAY_REQUEST_CODE) {
            if (Settings.canDrawOverlays(applicationContext)) {
                showLockScreen()
            } else {
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
                finish()
            }
        } else if (i == USAGE_REQUEST_CODE) {
            if (!hasUsageAccess(this)) {
                showPermissionMessageRes(R.string.without_usage_access_locker_not_work)
            } else {
                checkOverlayPermission()
            }
        }
    }

    /**
     * Dismisses a permission dialog so it is not left attached to the finishing activity.
     */
    override fun onBackPressed() {
        permissionDialog?.dismiss()
        finish()
    }

    /**
     * Prefs and theme are set up before super.onCreate so the theme applies. Both databases are
     * opened here because onStart queries them. The plain layout stays until initViews replaces
     * it.
     */
    override fun onCreate(bundle: Bundle?) {
        AppSettings.initPrefs(this)
        setTheme(ThemeHelper.themeStyle)
        super.onCreate(bundle)
        DatabaseManager.acquirePasswordDb(this)
        DatabaseManager.acquireLockDb(this)
        setContentView(R.layout.plain)
        setupActionBar()
    }

    /**
     * The overlay is removed before the databases are released.
     */
    override fun onDestroy() {
        removeLockView()
        DatabaseManager.releaseLockDb()
        DatabaseManager.releasePasswordDb()
        super.onDestroy()
    }

    /**
     * First start: the first passwordhide row gives the lock type (column 0 non-zero means
     * pattern) and the password (column 1). The password table must also have rows. If either
     * table is empty, the user is asked to set both passwords and the locker is switched off.
     * Later starts only rebuild the overlay, so coming back to the activity asks for the lock
     * again.
     */
    override fun onStart() {
        super.onStart()
        if (!lockShown) {
            var cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordhide", null)
            if (cursor.isEmpty()) {
                password = ""
                showPermissionMessageRes(R.string.set_both_passwords)
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
            } else {
                if (cursor.moveToNext()) {
                    usePattern = cursor.getInt(0) != 0
                    password = cursor.getString(1)
                }
                cursor.close()
                cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM password", null)
                if (cursor.count > 0) {
                    if (!permissionRevoked) {
                        checkUsageAccess()
                    }
                } else {
                    password = ""
                    showPermissionMessageRes(R.string.set_both_passwords)
                    DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
                    cursor.close()
                }
            }
            cursor.close()
        } else {
            removeLockView()
            if (usePattern) {
                showPatternLock()
            } else {
                showPinLock()
            }
        }
    }

    /**
     * The overlay is removed whenever the activity leaves the screen. When the switch is on, the
     * service is restarted. swt is lateinit and may never have been set, and that failure is
     * caught here.
     */
    override fun onStop() {
        if (lockShown) {
            removeLockView()
        }
        try {
            if (swt.isChecked) {
                restartLockService()
            }
        } catch (unused: Exception) {
        }
        super.onStop()
    }

    /**
     * From M the hide-notification dialog opens directly; before M the help list is shown.
     */
    fun helpinLock(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) buildHideNotificationDialog() else showHelpDialog()
    }

    /**
     * The two request codes tell the overlay and usage-access results apart in onActivityResult.
     */
    companion object {
        private const val USAGE_REQUEST_CODE = 100
        private const val FADE_DURATION_MS = 200
        private const val OVERLAY_REQUEST_CODE = 300

        @Suppress("DEPRECATION")
        private fun hasUsageAccess(context: Context): Boolean {
            try {
                val packageManager = context.packageManager
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
                val checkOp = (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid,
                    applicationInfo.packageName
                )
                return checkOp == AppOpsManager.MODE_ALLOWED
            } catch (unused: Exception) {
                return true
            }
        }
    }

    /**
     * Compares labels ignoring case. Both labels must be non-null.
     */
    private object LabelComparator : Comparator<FolderItem> {
        override fun compare(i: FolderItem, i2: FolderItem): Int =
            i.label!!.compareTo(i2.label!!, ignoreCase = true)
    }

    /**
     * From O the service is started with startForegroundService, which requires the service to
     * call startForeground soon after it starts.
     */
    private fun startLockService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, Passwordservice::class.java))
        } else {
            startService(Intent(this, Passwordservice::class.java))
        }
    }
}
