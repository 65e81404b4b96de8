/*
 * Tests gestures made on the home screen: swipes whose target is read from the swipe table by
 * type, shapes drawn and matched against the geshome gesture library in the files directory, and
 * quick actions stored under package g.app.gl.al. Touches go to the decor view at positions offset
 * from the middle of home_pages. started() takes the next started activity off the queue, so each
 * assertion sees only what was launched after the previous one. The last tests cover the user
 * image swipe, which opens the hidden apps or the owner switch depending on the stored passwords
 * and preferences, and the torch and Bluetooth actions with and without their hardware.
 */
package g.app.gl.home

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.ListView
import android.widget.TextView
import app.gl.database.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Swipes on home run the swipe row stored for their type. */
@RunWith(RobolectricTestRunner::class)
class HomeGestureTest {
    private val mail = ComponentName("com.example.mail", "com.example.mail.Inbox")
    private val notes = ComponentName("com.example.notes", "com.example.notes.Main")

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        HomeTestSupport.installApp(mail.packageName, mail.className, "Mail")
        HomeTestSupport.installApp(notes.packageName, notes.className, "Notes")
    }

    private fun store(type: String, packageName: String, className: String) {
        // Deleting first keeps one row per type, so a later store for the same type replaces the
        // earlier target.
        DatabaseManager.swipeDb.execSQL("DELETE FROM swipe WHERE type=?", arrayOf(type))
        DatabaseManager.swipeDb.execSQL("INSERT INTO swipe VALUES(?,?,?)", arrayOf(type, packageName, className))
    }

    /**
     * Takes the next started activity off the queue, or null when nothing was started since the
     * last call.
     */
    private fun started(activity: HomeActivity): ComponentName? = shadowOf(activity).nextStartedActivity?.component

    /** The middle of the home pages, in screen coordinates. */
    private fun middle(activity: HomeActivity): FloatArray {
        val pages = activity.findViewById<View>(R.id.home_pages)
        val at = IntArray(2)
        pages.getLocationOnScreen(at)
        // Pages at (0, 100) on screen with size 480 by 800, for example, give (240, 500).
        return floatArrayOf(at[0] + pages.width / 2f, at[1] + pages.height / 2f)
    }

    @Test
    fun oneAndTwoFingerSwipesUpRunTheirOwnEntries() {
        val activity = HomeTestSupport.startHome().get()
        store("swipeup", mail.packageName, mail.className)
        store("swipeup2", notes.packageName, notes.className)
        val (x, y) = middle(activity)
        val decor = activity.window.decorView
        // A one-finger swipe of 120 px upward runs the swipeup entry.
        HomeTestSupport.swipe(decor, x, y + 60, x, y - 60)
        assertEquals(mail, started(activity))
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        // Builds an event with count pointers at x-30 and x+30, each at y+60-dy; with dy 120 both
        // end at y-60, the same 120 px as the one-finger swipe.
        fun event(time: Long, action: Int, dy: Float, count: Int) = MotionEvent.obtain(0, time, action, count, properties,
            Array(count) { MotionEvent.PointerCoords().apply { this.x = x - 30 + 60 * it; this.y = y + 60 - dy } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        decor.dispatchTouchEvent(event(0, MotionEvent.ACTION_DOWN, 0f, 1))
        // The second finger goes down with pointer index 1 encoded into the action.
        decor.dispatchTouchEvent(event(5, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 2))
        // Five moves of 24 px each carry both fingers the full 120 px upward.
        for (i in 1..5) decor.dispatchTouchEvent(event(5L + 10 * i, MotionEvent.ACTION_MOVE, 24f * i, 2))
        decor.dispatchTouchEvent(event(60, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120f, 2))
        decor.dispatchTouchEvent(event(65, MotionEvent.ACTION_UP, 120f, 1))
        HomeTestSupport.idle()
        assertEquals(notes, started(activity))
    }

    @Test
    fun swipeDownFromStatusBarIsIgnored() {
        val activity = HomeTestSupport.startHome().get()
        store("swipedown", mail.packageName, mail.className)
        val decor = activity.window.decorView
        // A swipe starting 2 px from the top of the window comes from the status bar and launches
        // nothing.
        HomeTestSupport.swipe(decor, 20f, 2f, 20f, 200f)
        assertNull(started(activity))
        val (x, y) = middle(activity)
        HomeTestSupport.swipe(decor, x, y - 60, x, y + 60)
        assertEquals(mail, started(activity))
    }

    /**
     * Each segment contributes 10 points from its start, short of its end, and the last corner is
     * added at the end: three segments give 31 points, and 0,0 to 100,0 gives x = 0, 10, up to 90.
     */
    private fun stroke(vararg corners: Pair<Float, Float>) = corners.toList()
        .zipWithNext { a, b -> (0 until 10).map { a.first + (b.first - a.first) * it / 10 to a.second + (b.second - a.second) * it / 10 } }
        .flatten() + corners.last()
    private val zigzag = stroke(0f to 0f, 100f to 0f, 0f to 100f, 100f to 100f)
    private val triangle = stroke(0f to 100f, 50f to 0f, 100f to 100f, 0f to 100f)

    /** The gesture library holds a zigzag for Mail, as the gesture list would have saved it. */
    private fun saveMailGesture(activity: HomeActivity) {
        val library = GestureLibraries.fromFile(activity.filesDir.toString() + "/geshome")
        library.addGesture("Mail / [!na]com.example.mail[!cln]com.example.mail.Inbox/OnApp?!/", Gesture().apply {
            // Drawn again by hand, a gesture is never quite the stored one.
            addStroke(GestureStroke(ArrayList(zigzag.mapIndexed { i, p -> GesturePoint(p.first + i % 3, p.second, i * 10L) })))
        })
        library.save()
    }

    /** The shape drawn from (x, y), in screen coordinates. */
    private fun draw(activity: HomeActivity, x: Float, y: Float, shape: List<Pair<Float, Float>> = zigzag) {
        val decor = activity.window.decorView
        // The first point is a down and the rest are moves, 10 ms apart, offset by (x, y); the up
        // follows at the last point.
        shape.forEachIndexed { i, p ->
            decor.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE,
                x + p.first, y + p.second, 0))
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(0, shape.size * 10L, MotionEvent.ACTION_UP, x + shape.last().first, y + shape.last().second, 0))
        // Two seconds of clock let home finish recognising the gesture and launch its target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** A gesture drawn over the pages runs the library entry it matches, and no swipe besides. */
    @Test
    fun drawnGestureRunsItsEntry() {
        val activity = HomeTestSupport.startHome().get()
        // Notes is stored for swipedown so that the zigzag's downward part would launch it if it
        // counted as a swipe.
        store("swipedown", notes.packageName, notes.className)
        saveMailGesture(activity)
        val (x, y) = middle(activity)
        draw(activity, x - 50, y - 50)
        assertEquals(mail, started(activity))
        // No second activity: the drawn gesture did not also run as a swipe.
        assertNull(started(activity))
    }

    /** The cell of the gesture list labelled [label]. */
    private fun listCell(activity: HomeActivity, label: String): View =
        HomeTestSupport.findText(activity.findViewById(R.id.panel_host), label)!!.parent.parent as View

    /** + in the gesture list saves a gesture drawn for the app picked; drawn on home or tapped in the list, it starts that app. */
    @Test
    fun gesturesSavedInTheListRunFromHomeAndFromTheList() {
        val activity = HomeTestSupport.startHome().get()
        // Screen 1 is the gesture list.
        openScreen(activity, 1)
        for ((label, shape) in listOf("Mail" to zigzag, "Notes" to triangle)) {
            listCell(activity, "+").performClick()
            val apps = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_dialog_list)
            // Picks the row whose item equals the label; first() throws if no row has it.
            apps.performItemClick(null, (0 until apps.count).first { apps.getItemAtPosition(it) == label }, 0)
            HomeTestSupport.idle()
            // The shape is drawn at (60, 100) for the chosen app and saved under it.
            draw(activity, 60f, 100f, shape)
        }
        assertNotNull(HomeTestSupport.findText(activity.findViewById(R.id.panel_host), "Mail"))
        listCell(activity, "Notes").performClick()
        assertEquals(notes, started(activity))
        // Back leaves the list so the next shapes are drawn on home.
        activity.onBackPressed()
        val (x, y) = middle(activity)
        // Drawn again by hand, a gesture is never quite the saved one.
        draw(activity, x - 50, y - 50, zigzag.mapIndexed { i, p -> p.first + i % 3 to p.second })
        assertEquals(mail, started(activity))
        draw(activity, x - 50, y - 50, triangle.mapIndexed { i, p -> p.first + i % 3 to p.second })
        assertEquals(notes, started(activity))
    }

    /** An app removed while the gesture list shows: its cell leaves the list. */
    @Test
    fun removedAppLeavesTheShownGestureList() {
        val activity = HomeTestSupport.startHome().get()
        saveMailGesture(activity)
        openScreen(activity, 1)
        assertNotNull(HomeTestSupport.findText(activity.findViewById(R.id.panel_host), "Mail"))
        // The package is removed from the package manager before the broadcast announces it.
        shadowOf(activity.packageManager).removePackage(mail.packageName)
        activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:${mail.packageName}")))
        HomeTestSupport.idle()
        // The "+" cell remains while Mail's cell is gone.
        assertNotNull(HomeTestSupport.findText(activity.findViewById(R.id.panel_host), "+"))
        assertNull(HomeTestSupport.findText(activity.findViewById(R.id.panel_host), "Mail"))
    }

    /** Drawn on home with no library, or an empty file, a gesture shows a notice whose button opens the list. */
    @Test
    fun missingOrEmptyLibraryShowsNotice() {
        val activity = HomeTestSupport.startHome().get()
        val (x, y) = middle(activity)
        // The first round has no geshome file at all; the second creates an empty one.
        for ((notice, file) in listOf(R.string.no_ges_detected_is_media_mounted to false, R.string.no_ges_detected_file_empty to true)) {
            if (file) File(activity.filesDir, "geshome").createNewFile()
            draw(activity, x - 50, y - 50)
            val box = ShadowDialog.getLatestDialog()
            assertEquals(activity.getString(notice), box.findViewById<TextView>(R.id.message_box_msg).text.toString())
            // The notice's button opens the gesture list, where the "+" cell is then found.
            box.findViewById<View>(R.id.message_box_btn).performClick()
        }
        HomeTestSupport.idle()
        assertNotNull(HomeTestSupport.findText(activity.findViewById(R.id.panel_host), "+"))
    }

    /** GestureRegion set to the top half: a gesture begun lower down does nothing. */
    @Test
    fun gestureRegionLimitsWhereGesturesStart() {
        val activity = HomeTestSupport.startHome().get()
        saveMailGesture(activity)
        val region = Robolectric.buildActivity(GestureRegion::class.java).setup()
        HomeTestSupport.idle()
        // The region view tagged "top" limits gestures to the top half.
        region.get().findViewById<View>(R.id.host).findViewWithTag<View>("top").performClick()
        region.pause().stop()
        val (x, y) = middle(activity)
        // Started 10 px below the middle, the zigzag launches nothing; started 130 px above it,
        // the zigzag launches Mail.
        draw(activity, x - 50, y + 10)
        assertNull(started(activity))
        draw(activity, x - 50, y - 130)
        assertEquals(mail, started(activity))
    }

    /** Notifications: an accessibility event that ExpandNotificationAccessibilityService turns into its global action. */
    @Test
    fun notificationsActionGoesThroughAccessibilityService() {
        val activity = HomeTestSupport.startHome().get()
        val manager = activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // The manager reports accessibility as enabled, with a service from this package in its
        // list.
        shadowOf(manager).setEnabled(true)
        shadowOf(manager).setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
            resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = activity.packageName } }
        }))
        store("swipedown", "g.app.gl.al", "g.app.gl.al.NOTIFICATIONS")
        val (x, y) = middle(activity)
        HomeTestSupport.swipe(activity.window.decorView, x, y - 60, x, y + 60)
        val service = Robolectric.setupService(ExpandNotificationAccessibilityService::class.java)
        // Replays every event home sent into the service, which must answer with only the
        // notifications global action.
        shadowOf(manager).sentAccessibilityEvents.forEach { service.onAccessibilityEvent(it) }
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).globalActionsPerformed)
    }

    /** A swipe on the user image opens the hidden apps behind their password; with "owner only" on, the guest gets the owner switch. */
    @Test
    fun userImageSwipeOpensHiddenAppsButNotForTheGuestUnderOwnerOnly() {
        val activity = HomeTestSupport.startHome().get()
        // A passwordhide row makes Hidden open behind its password view.
        DatabaseManager.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'1234')")
        HomeTestSupport.swipeUserImage(activity)
        val hidden = Robolectric.buildActivity(Hidden::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(hidden.findViewById<View>(R.id.PASSWORD_VIEW_ID).isShown)

        AppSettings.prefs.edit().putBoolean("FOR_OWNER_ONLY", true).apply()
        HomeTestSupport.swipeUserImage(activity)
        // Under owner only the guest gets the owner switch and no activity starts.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Without a locker password the guest became the owner, who gets the hidden apps.
        HomeTestSupport.swipeUserImage(activity)
        assertEquals(Hidden::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** With "open by swipe" off, a swipe on the user image turns the guest into the owner once the locker PIN is given. */
    @Test
    fun userImageSwipeNeedsLockerPinToSwitchToOwner() {
        val activity = HomeTestSupport.startHome().get()
        AppSettings.prefs.edit().putBoolean("HIDEDOPENSWIPE", false).apply()
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(0,'1234')")
        HomeTestSupport.swipeUserImage(activity)
        // Digits 1 to 4 match the stored locker PIN.
        for (digit in listOf(R.id.button1, R.id.button2, R.id.button3, R.id.button4)) activity.findViewById<View>(digit).performClick()
        val cursor = DatabaseManager.lockDb.rawQuery("SELECT no FROM owner", null)
        // The owner table must then hold 1.
        assertTrue(cursor.moveToFirst() && cursor.getInt(0) == 1)
        cursor.close()
    }

    /** With "hide pattern" on, the owner switch's pattern lock shows no touched cell. */
    @Test
    fun ownerSwitchPatternHiddenWithHidePattern() {
        val activity = HomeTestSupport.startHome().get()
        AppSettings.prefs.edit().putBoolean("HIDEDOPENSWIPE", false).putBoolean("HIDEPATTERN", true).apply()
        // The stored row has type 1, which brings up the pattern lock here.
        DatabaseManager.passwordDb.execSQL("INSERT INTO password VALUES(1,'0123')")
        HomeTestSupport.swipeUserImage(activity)
        val pattern = activity.findViewById<View>(R.id.pattern)
        // Draws the pattern view into a new bitmap, so two shots can be compared pixel by pixel.
        val shot = { Bitmap.createBitmap(pattern.width, pattern.height, Bitmap.Config.ARGB_8888).also { pattern.draw(Canvas(it)) } }
        val before = shot()
        pattern.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pattern.width / 2f, pattern.height / 2f, 0))
        // A touch on the centre cell leaves the drawing unchanged.
        assertTrue(shot().sameAs(before))
    }

    /** The torch action asks for the camera permission first and goes on once it is given. */
    @Test
    fun torchActionTogglesTorch() {
        val activity = HomeTestSupport.startHome().get()
        val cameras = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        store("swipedown", "g.app.gl.al", "g.app.gl.al.TORCH")
        val (x, y) = middle(activity)
        HomeTestSupport.swipe(activity.window.decorView, x, y - 60, x, y + 60)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The permission is granted and the result callback is delivered by hand, which lets the
        // action go on and turn the torch on.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(shadowOf(cameras).getTorchMode("0"))
    }

    /** Without a Bluetooth adapter or a camera, the Bluetooth and torch actions say so or do nothing. */
    @Test
    fun quickActionsWithoutTheirHardware() {
        // Set before home starts, so home finds no Bluetooth adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = HomeTestSupport.startHome().get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA)
        val (x, y) = middle(activity)
        // Each action is stored for swipedown in turn and triggered by the same swipe.
        for (action in listOf("BLUETOOTH", "TORCH")) {
            store("swipedown", "g.app.gl.al", "g.app.gl.al.$action")
            HomeTestSupport.swipe(activity.window.decorView, x, y - 60, x, y + 60)
        }
        // The latest toast is the Bluetooth notice, so the torch action with no camera showed no
        // toast after it.
        assertEquals(activity.getString(R.string.bt_is_not_supported), ShadowToast.getTextOfLatestToast())
    }
}
