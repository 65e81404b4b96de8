/*
 * Helpers shared by the home screen tests. reset must run at the start of each test, because the
 * launcher keeps state in static fields that outlive a test. installApp registers launchable
 * activities, and startHome builds HomeActivity from a home intent and drains the main looper. The
 * touch helpers build MotionEvents by hand, dispatch them, and idle the looper so that posted work
 * runs before any assertion. The menu, long-press and settings helpers read the intent the
 * activity recorded and build the next activity from it.
 */
package g.app.gl.home

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import android.view.ViewConfiguration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import org.robolectric.shadows.ShadowPopupMenu

/**
 * What the tests share: apps installed in Robolectric's package manager, the home screen started
 * as Android starts a home app, and the process-wide state of the launcher cleared between tests.
 */
object HomeTestSupport {
    /**
     * Sets these private static AppSettings fields to null by reflection, so no object tied to an
     * earlier test's application survives. A renamed field makes getDeclaredField throw here.
     */
    fun reset() {
        for (name in listOf("prefs", "launcherRepo", "homeScreen", "folderIcons", "folderBackground", "appsToHide"))
            AppSettings::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        AppSettings.folderIconCache.clear()
        // receiversRegistered goes back to false, the value it holds before any start. The counts
        // map of BadgeStore is emptied on the next line.
        ReceiverRegistrar::class.java.getDeclaredField("receiversRegistered").apply { isAccessible = true }.set(null, false)
        (BadgeStore::class.java.getDeclaredField("counts").apply { isAccessible = true }.get(BadgeStore) as MutableMap<*, *>).clear()
    }

    /**
     * One launchable app: a package labelled label, and one activity with a MAIN filter in the
     * LAUNCHER category, so queries for launcher activities find it.
     */
    fun installApp(packageName: String, className: String, label: String) {
        val context = RuntimeEnvironment.getApplication()
        val pm = shadowOf(context.packageManager)
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            // The label is set both as name and as nonLocalizedLabel, so lookups through either
            // field return it.
            this.name = label
            nonLocalizedLabel = label
        }
        pm.installPackage(info)
        val component = ComponentName(packageName, className)
        // The activity's own label is set as well as the package's.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The first-run tutorial counts as seen unless [firstRun]. */
    fun startHome(firstRun: Boolean = false): ActivityController<HomeActivity> {
        // commit writes at once, before the activity is built, so the flag is already in place
        // when it is created.
        if (!firstRun) PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("STARTHELPERCOMPLETED", true).commit()
        // setup() takes the activity through create, start, postCreate, resume and visible. The
        // intent is the MAIN action with the HOME category.
        val controller = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        // Drains work posted during startup, so callers see a finished screen.
        idle()
        return controller
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A finger down at (x, y), moved to (toX, toY) in steps, and lifted, as screen coordinates. */
    fun swipe(target: View, x: Float, y: Float, toX: Float, toY: Float, steps: Int = 5) {
        // Event times start at 0 and rise 10 ms a step. A five-step swipe from y 1000 to y 20
        // moves through 804, 608, 412, 216 and 20, and lifts at 60 ms.
        var time = 0L
        target.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..steps) {
            time += 10
            // Move i is i/steps of the way along, so the last move lands exactly on (toX, toY).
            target.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE,
                x + (toX - x) * i / steps, y + (toY - y) * i / steps, 0))
        }
        target.dispatchTouchEvent(MotionEvent.obtain(0, time + 10, MotionEvent.ACTION_UP, toX, toY, 0))
        idle()
    }

    /** Taps the digits of pin on the PIN pad (the hopen layout) under root; a wrong one is cleared after 200 ms. */
    fun typePin(root: View, pin: String) {
        // Indexed by digit value, so '7' - '0' = 7 picks button7. A non-digit character falls
        // outside the list and throws.
        val keys = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
        for (digit in pin) root.findViewById<View>(keys[digit - '0']).performClick()
        // The 300 ms idle covers the 200 ms delay after which a wrong PIN is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** A finger held on the view until its long press fires, then lifted. */
    fun longPress(view: View) {
        val now = SystemClock.uptimeMillis()
        // The down event is at (5, 5) in the view's own coordinates, with real uptime for its
        // times.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Moving the looper clock on by a second lets the long-press callback posted on
        // ACTION_DOWN run before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
    }

    /** A finger drawn down from the user image. */
    fun swipeUserImage(home: HomeActivity) {
        val at = IntArray(2)
        home.findViewById<View>(R.id.user_image).getLocationOnScreen(at)
        // Starts 20 px inside the image's top-left corner and moves 180 px straight down.
        swipe(home.window.decorView, at[0] + 20f, at[1] + 20f, at[0] + 20f, at[1] + 200f)
    }

    /** A long press on the user image opens the hidden apps. */
    fun openHidden(home: HomeActivity): ActivityController<Hidden> {
        longPress(home.findViewById<View>(R.id.user_image))
        val intent = shadowOf(home).nextStartedActivity
        // check throws IllegalStateException if the long press started anything but Hidden.
        check(intent.component!!.className == Hidden::class.java.name)
        return Robolectric.buildActivity(Hidden::class.java, intent).setup()
    }

    /** Settings from the home menu, then its row titled [title]: the screen that row starts, or settings when it opens a dialog. */
    fun openSettingsRow(home: HomeActivity, title: Int): Activity {
        home.showHomeMenu()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener with the settings item, as a tap on that item would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.home_menu_settings))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The settings list is the first child of the content frame. first throws
        // NoSuchElementException if no row's item equals the title string.
        val list = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == settings.getString(title) }, 0)
        idle()
        // No recorded start means the row acted inside settings, for example by opening a dialog,
        // so settings itself is returned.
        val next = shadowOf(settings).nextStartedActivity ?: return settings
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
    }

    /**
     * Depth-first in child order; returns the first TextView whose text equals text exactly, or
     * null.
     */
    fun findText(view: View, text: String): TextView? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }
    /** Lets ms of time pass on the main looper. */
    fun elapse(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun centre(view: View): PointF {
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        // The centre in screen coordinates, from the view's on-screen top-left plus half its size.
        return PointF(at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    /** One touch of a finger at the screen point, as the home window gets it. */
    fun touch(home: HomeActivity, action: Int, at: PointF) {
        // Sent through the activity, so the window's whole view tree sees it. downTime is 0 and
        // the event time is the current uptime.
        home.dispatchTouchEvent(MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, at.x, at.y, 0))
    }

    /** A long press on view, the finger moved through points (held hold ms at each) and lifted at the last. */
    fun drag(home: HomeActivity, view: View, vararg points: PointF, hold: Long = 0) {
        val start = centre(view)
        touch(home, MotionEvent.ACTION_DOWN, start)
        // Holding for twice the long-press timeout makes the long press fire. A move at the same
        // point then starts the drag there.
        elapse(2L * ViewConfiguration.getLongPressTimeout())
        touch(home, MotionEvent.ACTION_MOVE, start)
        for (point in points) {
            touch(home, MotionEvent.ACTION_MOVE, point)
            // A hold lets the clock advance while the finger rests, so delayed reactions to its
            // position run before the next point.
            if (hold > 0) elapse(hold)
        }
        // points.last() throws when no points are given; otherwise the finger lifts at the final
        // point.
        touch(home, MotionEvent.ACTION_UP, points.last())
        idle()
    }
}
