/*
 * Watches which app is in the foreground every 250 ms and, when a locked package or the system
 * settings package comes to the front, covers the screen with a PIN or pattern overlay added
 * through WindowManager. onCreate checks the locked and owner tables, then initLock loads
 * password, appearance and locked-app settings, builds the overlay parameters and lock layout,
 * installs the shared locker control, picks a foreground provider for the SDK level and starts the
 * polling loop. Both the polling loop and the screen-off receiver go through lockCurrentPackage,
 * which either lets handleAlreadyUnlocked launch FakeLock or shows the overlay. Unlocking comes
 * back through onUnlocked or locker.unlock, which remove the overlay and pass the hide on to
 * FakeLock's control. The companion fields carry package and lock state from one tick to the next.
 */
package g.app.gl.locker

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import g.app.gl.home.ErrorLogger
import g.app.gl.home.LockActivity
import g.app.gl.home.PasswordActivity
import g.app.gl.home.R
import app.gl.database.DatabaseManager
import app.gl.database.InstallerInfo
import app.keypad.LockCallback
import app.keypad.PatternLockLayout
import app.keypad.PinLockLayout
import java.lang.reflect.Field
import java.util.ArrayList
import java.util.TreeMap

/**
 * The service is handed to the lock layouts' configure calls, and it implements LockCallback's
 * onUnlocked and onForgotPin. Apart from onBind, it has no public API of its own.
 */
class Passwordservice : Service(), LockCallback {

    // Source of the package currently in the foreground; the implementation depends on the SDK level
    private interface ForegroundProvider {
        val pkg: String?
    }

    /**
     * Loaded from the first column of passwordpattern, where 1 means true. It is passed to the
     * pattern layout and to FakeLock as "Hipdep".
     */
    private var hidePattern = false
    private var useFingerprint = false
    private var vibrate = false
    private var adaptive = false
    private var theme = 0
    private var handler: Handler? = null
    private var checkRunnable: Runnable? = null
    private var pinView: PinLockLayout? = null
    private var patternView: PatternLockLayout? = null
    private var layoutParams: LayoutParams? = null
    private var usageStatsManager: UsageStatsManager? = null
    private var foregroundProvider: ForegroundProvider? = null
    /**
     * Set only by findForegroundAppWithFake (API 26–27) when this app's FakeLock is the last
     * foreground event. Cleared by mayLock.
     */
    private var fakeLockVisible = false
    /**
     * Set by locker.unlock before it hides. Cleared when FakeLock is seen in front and when
     * mayLock uses it.
     */
    private var unlocked = false
    /**
     * True from the moment showLockView runs until hideLock clears it. goHome acts only while it
     * is set, and the polling loop uses it to fade the overlay out when the user switches to an
     * app that is not locked.
     */
    private var homePending = false
    /**
     * Stays null until initLock fills it. The receiver and the polling loop that call
     * isLockedPackage are also set up in initLock, so they never see null.
     */
    private var lockedApps: MutableList<String>? = null
    private var topPackage: String? = null
    /**
     * Taken from the first column of the password table, where any non-zero value means pattern.
     * Only the matching one of pinView or patternView is ever created.
     */
    private var patternMode = false
    private var fingerprintAvailable = false
    private var windowManager: WindowManager? = null
    private var rootView: LinearLayout? = null
    /**
     * Taken from the last row of the password table, or "" when the table is empty.
     */
    private var password: String? = null
    private var bottomMargin = 0
    private var topMargin = 0
    private var defaultBackgroundColor = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private var screenOffReceiver: BroadcastReceiver? = null
    /**
     * isOreoOnly, derived below, is true only on API 26 and 27.
     */
    private val isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    private val isPieOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    private val isOreoOnly = isOreoOrLater && !isPieOrLater
    /**
     * The id given to the lock layout, so that start/stopLockFingerprint can find it again inside
     * rootView.
     */
    private val lockViewId = R.id.PASSWORD_VIEW_ID
    private var lockEnabled = true
    /**
     * The polling period in milliseconds, used for the first post and for every repost.
     */
    private val checkInterval = 250

    companion object {
        /**
         * Assigned in initLock. Any use before that throws UninitializedPropertyAccessException.
         */
        lateinit var locker: LockControl
        var lockActive = false
        /**
         * Starts unequal to currentPackage's initial "", and after that holds the last non-null
         * foreground reading.
         */
        private var previousPackage: String? = "old"
        var currentPackage: String? = ""
        /**
         * Filled by loadSettingsPackage. It stays "" when no settings activity resolves, and then
         * no real package matches it.
         */
        private var settingsPackage: String? = ""
    }

    /**
     * The runnable reposts itself after each tick, so it runs until onDestroy removes
     * checkRunnable. It needs foregroundProvider and locker to be set first, which initLock does
     * just before calling this.
     */
    private fun startChecking() {
        handler = InstallerInfo.createMainHandler()
        checkRunnable = object : Runnable {
            override fun run() {
                topPackage = foregroundProvider!!.pkg
                // A null reading skips the whole tick and leaves previousPackage unchanged, so the
                // next non-null reading is compared with the last non-null one.
                if (topPackage != null) {
                    currentPackage = topPackage
                    // Locking reacts only to a change of package, so staying inside a locked app
                    // does not relock on each tick. mayLock resets flags, and because of
                    // the short circuit it runs only on a change.
                    if (currentPackage != previousPackage && mayLock()) {
                        if (isLockedPackage(currentPackage)) {
                            previousPackage = currentPackage
                            lockCurrentPackage()
                        } else if (homePending) {
                            locker.hide(true)
                        }
                    }
                    // This is updated on every non-null tick, including when mayLock declined. A
                    // declined lock is therefore not retried until the package changes again.
                    previousPackage = currentPackage
                }
                handler!!.postDelayed(this, checkInterval.toLong())
            }
        }
        handler!!.postDelayed(checkRunnable!!, checkInterval.toLong())
    }

    /**
     * Returns false whenever locking is disabled or the package is this app's own. Otherwise it
     * returns true for the settings package or any entry in lockedApps. A null package matches
     * neither.
     */
    private fun isLockedPackage(packageName: String?): Boolean =
            lockEnabled && this.packageName != packageName && (packageName == settingsPackage || lockedApps!!.contains(packageName))

    /**
     * Takes the daily usage stats for the last 10 s and keeps the entry with the latest
     * lastTimeUsed. It then reads every usage event in the window and accepts that package only if
     * the very last event is a MOVE_TO_FOREGROUND for the same package. This app's ForFinger
     * screen reads as null, so launching it never looks like a package change.
     */
    private fun findForegroundAppUsage(): String? {
        val usm = getSystemService("usagestats") as UsageStatsManager
        val now = System.currentTimeMillis()
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 10000, now + 1000)?.takeIf { it.isNotEmpty() } ?: return null
        val statsMap = TreeMap<Long, UsageStats>()
        // The TreeMap is keyed by timestamp, so entries with equal lastTimeUsed collapse, and the
        // one that comes later in the list wins.
        for (us in stats) statsMap[us.lastTimeUsed] = us
        if (statsMap.isEmpty()) return null
        val packageName = statsMap[statsMap.lastKey()]!!.packageName
        return try {
            val events = usm.queryEvents(now - 10000, now + 30000)
            val event = UsageEvents.Event()
            if (events != null) {
                // getNextEvent overwrites the same Event object, so after the loop it holds only
                // the newest event in the window.
                while (events.hasNextEvent()) events.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && packageName == event.packageName) {
                    if (packageName == this.packageName && event.className == ForFinger::class.java.name) null else packageName
                } else null
            } else null
        } catch (e: Exception) {
            // A failure reads as null, which the polling loop treats as no reading for that tick.
            null
        }
    }

    /**
     * Same check as findForegroundAppUsage, but when this app's FakeLock is in front it sets
     * fakeLockVisible and clears unlocked. mayLock depends on those two flags.
     */
    private fun findForegroundAppWithFake(): String? {
        val usm = getSystemService("usagestats") as UsageStatsManager
        val now = System.currentTimeMillis()
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 10000, now + 1000)?.takeIf { it.isNotEmpty() } ?: return null
        val statsMap = TreeMap<Long, UsageStats>()
        for (us in stats) statsMap[us.lastTimeUsed] = us
        if (statsMap.isEmpty()) return null
        val packageName = statsMap[statsMap.lastKey()]!!.packageName
        return try {
            val events = usm.queryEvents(now - 10000, now + 30000)
            val event = UsageEvents.Event()
            if (events != null) {
                while (events.hasNextEvent()) events.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && packageName == event.packageName) {
                    if (packageName == this.packageName) {
                        if (event.className == ForFinger::class.java.name) null
                        else {
                            if (event.className == FakeLock::class.java.name) {
                                // Here the returned package is this app's own, which
                                // isLockedPackage rejects. So this tick only records the FakeLock
                                // state and never locks.
                                fakeLockVisible = true
                                unlocked = false
                            }
                            packageName
                        }
                    } else packageName
                } else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Used on API 28 and later. Here this app's FakeLock, not ForFinger, is reported as null, and
     * exceptions are logged rather than silently dropped.
     */
    private fun findForegroundAppFallback(): String? {
        // The manager is fetched once and cached in the field. Its stats window spans ±10 s, wider
        // than in the older variants.
        if (usageStatsManager == null) usageStatsManager = getSystemService("usagestats") as UsageStatsManager
        val now = System.currentTimeMillis()
        val stats = usageStatsManager!!.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 10000, now + 10000)
        if (stats == null || stats.isEmpty()) return null
        val statsMap = TreeMap<Long, UsageStats>()
        for (us in stats) statsMap[us.lastTimeUsed] = us
        // stats is non-empty at this point, so the map has at least one key and lastKey cannot
        // throw.
        val latest = statsMap[statsMap.lastKey()]
        return try {
            val packageName = latest!!.packageName
            val events = usageStatsManager!!.queryEvents(now - 10000, now + 30000)
            val event = UsageEvents.Event()
            if (events != null) {
                while (events.hasNextEvent()) events.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && packageName == event.packageName) {
                    if (packageName == this.packageName && event.className == FakeLock::class.java.name) null else packageName
                } else null
            } else null
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            null
        }
    }

    /**
     * Reads the hidden processState field by reflection. It returns the first package of the first
     * process that has foreground importance, an unknown reason code and a state equal to 2. If
     * the field cannot be found or read, the result is always null.
     */
    private fun getForegroundProcessPackage(): String? {
        var stateField: Field? = null
        try {
            stateField = RunningAppProcessInfo::class.java.getDeclaredField("processState")
        } catch (ignored: Exception) {
        }
        val am = getSystemService("activity") as ActivityManager
        val reflectField = stateField
        for (info in am.runningAppProcesses) {
            if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.importanceReasonCode == RunningAppProcessInfo.REASON_UNKNOWN) {
                var state: Int? = null
                if (reflectField != null) {
                    try {
                        state = reflectField.getInt(info)
                    } catch (ignored: Exception) {
                    }
                }
                if (state != null && state == 2) return info.pkgList[0]
            }
        }
        return null
    }

    /**
     * Reads the top activity of the single most recent task. This throws if there is no running
     * task or no top activity.
     */
    private fun getTopTaskPackage(): String {
        val am = getSystemService("activity") as ActivityManager
        val top = am.getRunningTasks(1)[0].topActivity!!
        return top.packageName
    }

    /**
     * Puts the service in the foreground with a quiet notification. On API 26 and later the
     * channel must be registered before the notification that uses it is built and posted.
     */
    private fun startForegroundNotice() {
        val channelId = "noti.augl"
        if (isOreoOrLater) {
            val channel = NotificationChannel(
                    channelId,
                    getString(R.string.locker_noti_title),
                    NotificationManager.IMPORTANCE_MIN)
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setSound(null, null)
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            channel.setShowBadge(false)
            // Setting importance after construction overrides the constructor's MIN value, so the
            // channel is registered with LOW.
            channel.importance = NotificationManager.IMPORTANCE_LOW
            (getSystemService("notification") as NotificationManager).createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(R.drawable.gl_icon_small_transparent)
        builder.setContentTitle(getString(R.string.locker_noti_title))
        builder.setContentText(getString(R.string.locker_noti_content))
        builder.setPriority(NotificationCompat.PRIORITY_MIN)
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET)
        builder.setSound(null)
        startForeground(1337, builder.build())
    }

    /**
     * Returns false below API 23 and true from API 28 on without asking the hardware. Only API
     * 23–27 queries FingerprintManager. The result only gates launchForFinger.
     */
    private fun hasFingerprintHardware(): Boolean {
        val sdk = Build.VERSION.SDK_INT
        if (sdk < Build.VERSION_CODES.M) return false
        if (sdk >= Build.VERSION_CODES.P) return true
        val manager = applicationContext.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        return manager?.isHardwareDetected ?: false
    }

    /**
     * hide(false) hides any overlay at once and sets lockActive, which the next line clears. When
     * handleAlreadyUnlocked declines, show brings the overlay back.
     */
    private fun lockCurrentPackage() {
        locker.hide(false)
        lockActive = false
        if (handleAlreadyUnlocked()) return
        locker.show()
    }

    /**
     * Reached from onForgotPin. goHome acts only while the overlay is pending, and
     * launchPasswordActivity then removes the overlay.
     */
    private fun relaunchLock() {
        goHome()
        launchPasswordActivity()
    }

    /**
     * The request code comes from the current time truncated to an int. Calls made at different
     * times therefore use different request codes.
     */
    private fun buildPendingIntent(): PendingIntent {
        val intent = Intent(this, LockActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
        return PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, 0)
    }

    /**
     * Uses the first activity that answers the settings action. That package is then locked like
     * any locked app.
     */
    private fun loadSettingsPackage() {
        val intent = Intent("android.settings.SETTINGS")
        val result = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        settingsPackage = if (result.isEmpty()) "" else result[0].activityInfo.packageName
    }

    /**
     * Looks up the lock layout under R.id.password_view by lockViewId and casts it according to
     * patternMode. Exceptions here are swallowed by listenForFingerprint.
     */
    private fun startLockFingerprint(activity: FragmentActivity) {
        if (patternMode) {
            (rootView!!.findViewById<View>(R.id.password_view).findViewById<View>(lockViewId) as PatternLockLayout)
                    .startFingerprint(activity)
        } else {
            (rootView!!.findViewById<View>(R.id.password_view).findViewById<View>(lockViewId) as PinLockLayout)
                    .startFingerprint(activity)
        }
    }

    /**
     * Posted when the overlay window cannot be added. Tapping it opens LockActivity, and the
     * notification clears itself. It uses its own high-importance channel, separate from the
     * foreground notice.
     */
    private fun showNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        val builder: Notification.Builder
        if (isOreoOrLater) {
            manager.createNotificationChannel(
                    NotificationChannel("aug l", getString(R.string.locker_noti_title), NotificationManager.IMPORTANCE_HIGH))
            builder = Notification.Builder(this, "aug l")
                    .setContentTitle(getString(R.string.locker_noti_title))
        } else {
            builder = Notification.Builder(this)
                    .setContentTitle(getString(R.string.locker_noti_title))
        }
        builder.setContentText(getString(R.string.no_draw_notification))
        builder.setSmallIcon(R.drawable.no_draw_alert_noti)
        builder.setContentIntent(buildPendingIntent())
        builder.setAutoCancel(true)
        manager.notify(1338, builder.build())
    }

    // On Android 8.x, returns false once (and resets the flags) after the fake lock was unlocked over the settings app
    private fun mayLock(): Boolean {
        // Example: on API 27, FakeLock was seen over settings and then unlocked. All four
        // conditions hold, so this returns false once and clears both flags. On any other SDK it
        // returns true at once.
        if (!isOreoOnly || !fakeLockVisible || currentPackage != settingsPackage || !unlocked) return true
        fakeLockVisible = false
        unlocked = false
        return false
    }

    /**
     * Sends the user to the launcher, but only while an overlay has been shown and not yet hidden.
     */
    private fun goHome() {
        if (homePending) {
            val intent = Intent("android.intent.action.MAIN")
            intent.addCategory("android.intent.category.HOME")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * FakeLock is an activity, not an overlay, so every setting it needs to draw the lock for
     * currentPackage travels in the extras. NO_HISTORY keeps it off the back stack once it is
     * left.
     */
    private fun launchFakeLock() {
        val intent = Intent(this, FakeLock::class.java)
        intent.putExtra("Adaptive", adaptive)
        intent.putExtra("Hipdep", hidePattern)
        intent.putExtra("theme", theme)
        intent.putExtra("password", password)
        intent.putExtra("pattern", patternMode)
        intent.putExtra("useFinger", useFingerprint)
        intent.putExtra("defBkClr", defaultBackgroundColor)
        intent.putExtra("vibrate", vibrate)
        intent.putExtra("pname", currentPackage)
        intent.putExtra("bottomM", bottomMargin)
        intent.putExtra("topM", topMargin)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(intent)
    }

    /**
     * Does nothing when hasFingerprintHardware reported false.
     */
    private fun launchForFinger() {
        if (fingerprintAvailable) {
            val intent = Intent(this, ForFinger::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * The overlay is removed after the activity starts, so the password screen is not hidden
     * behind it.
     */
    private fun launchPasswordActivity() {
        val intent = Intent(this, PasswordActivity::class.java)
        intent.putExtras(Bundle().apply { putString("forgotted", "fromService") })
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(intent)
        removeLockView()
    }

    /**
     * Builds a fresh root around the existing patternView and adds it as a window. If the window
     * manager refuses the view, a notification is posted and the locker is disabled.
     */
    private fun showPatternLock() {
        // Emptying the old root detaches patternView. A view that still has a parent cannot be
        // added to the new root.
        rootView?.removeAllViews()
        rootView = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        val pm = packageManager
        // The icon falls back three ways: the declared icon resource, then the application icon,
        // then the default activity icon. So a missing package still gets an icon.
        val appIcon = try {
            val appInfo = pm.getPackageInfo(currentPackage!!, 0).applicationInfo
            pm.getDrawable(currentPackage!!, appInfo.icon, null)
        } catch (e: Exception) {
            try {
                pm.getApplicationIcon(currentPackage!!)
            } catch (e2: Exception) {
                pm.defaultActivityIcon
            }
        }
        patternView!!.applyIcon(adaptive, appIcon)
        rootView!!.addView(patternView, LinearLayout.LayoutParams(-1, -1))
        patternView!!.setParentClickListener()
        try {
            windowManager!!.addView(rootView, layoutParams)
        } catch (e: Exception) {
            fallbackToNotification()
        }
    }

    /**
     * Same flow as showPatternLock for the PIN layout, except that parent clicks are disabled here
     * instead of given a listener.
     */
    private fun showPinLock() {
        rootView?.removeAllViews()
        rootView = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        val pm = packageManager
        val appIcon = try {
            val appInfo = pm.getPackageInfo(currentPackage!!, 0).applicationInfo
            pm.getDrawable(currentPackage!!, appInfo.icon, null)
        } catch (e: Exception) {
            try {
                pm.getApplicationIcon(currentPackage!!)
            } catch (e2: Exception) {
                pm.defaultActivityIcon
            }
        }
        pinView!!.setIconDrawable(adaptive, appIcon)
        rootView!!.addView(pinView, LinearLayout.LayoutParams(-1, -1))
        pinView!!.disableParentClicks()
        try {
            windowManager!!.addView(rootView, layoutParams)
        } catch (e: Exception) {
            fallbackToNotification()
        }
    }

    /**
     * This clears homePending even when nothing is attached. When animated, the fade starts at 200
     * ms and lasts 300 ms, and the view is removed at 500 ms, once the fade is done. Both act only
     * on the view shown now, so a lock shown for another app meanwhile stays.
     */
    private fun hideLock(animate: Boolean) {
        homePending = false
        val view = rootView
        if (view == null || view.parent == null) return
        if (animate) {
            try {
                InstallerInfo.createMainHandler().postDelayed({
                    ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("Alpha", 0f))
                            .setDuration(300L)
                            .start()
                }, 200L)
                // postDelayed returns false when the message could not be queued. In that case the
                // view is removed at once instead of being left on screen.
                if (!InstallerInfo.createMainHandler().postDelayed({ if (rootView === view) removeLockView() }, 500L)) {
                    removeLockView()
                }
                return
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
        removeLockView()
    }

    /**
     * Only an attached root is removed, and fingerprint listening is stopped only after a
     * successful removal. Errors are logged, not thrown.
     */
    private fun removeLockView() {
        try {
            if (rootView != null && rootView!!.parent != null) {
                windowManager!!.removeView(rootView)
                stopLockFingerprint()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * SDK 1–20 uses tasks, 21 uses processes, 22–25 uses usage events, 26–27 uses usage events
     * with FakeLock tracking, and 28 and later use the fallback.
     */
    private fun createForegroundProvider() {
        val sdk = Build.VERSION.SDK_INT
        foregroundProvider = when {
            sdk < Build.VERSION_CODES.LOLLIPOP -> object : ForegroundProvider {
                override val pkg: String? get() = getTopTaskPackage()
            }
            sdk == Build.VERSION_CODES.LOLLIPOP -> object : ForegroundProvider {
                override val pkg: String? get() = getForegroundProcessPackage()
            }
            sdk < Build.VERSION_CODES.O -> object : ForegroundProvider {
                override val pkg: String? get() = findForegroundAppUsage()
            }
            sdk < Build.VERSION_CODES.P -> object : ForegroundProvider {
                override val pkg: String? get() = findForegroundAppWithFake()
            }
            else -> object : ForegroundProvider {
                override val pkg: String? get() = findForegroundAppFallback()
            }
        }
    }

    /**
     * Loads all settings and builds the overlay state, installs locker, and only then picks the
     * foreground provider and starts polling. The loop depends on everything set up before it.
     * Exceptions, such as a non-numeric augutils value, reach onCreate's catch, which stops the
     * service.
     */
    private fun initLock() {
        screenOffReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == "android.intent.action.SCREEN_OFF") {
                    onScreenOff()
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction("android.intent.action.SCREEN_OFF")
        registerReceiver(screenOffReceiver, filter)

        // When the table is empty, disableLocker is called but the setup below still runs, with
        // password set to "".
        var cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM password", null)
        if (cursor.count == 0) {
            password = ""
            disableLocker()
        } else {
            while (cursor.moveToNext()) {
                // When there are several rows, the last row's values win. The same holds for the
                // passwordpattern and theme loops below.
                patternMode = cursor.getInt(0) != 0
                password = cursor.getString(1)
            }
        }
        cursor.close()

        cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM passwordpattern", null)
        while (cursor.moveToNext()) {
            hidePattern = cursor.getInt(0) == 1
            vibrate = cursor.getInt(1) == 1
        }
        cursor.close()

        cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM augutils", null)
        while (cursor.moveToNext()) {
            // augutils holds key/value rows. Only the three keys checked here are used, and any
            // other key is ignored.
            if (cursor.getString(0) == "finger") {
                useFingerprint = cursor.getString(1) == "true"
            } else if (cursor.getString(0) == "statusHeight") {
                topMargin = Integer.parseInt(cursor.getString(1))
            } else if (cursor.getString(0) == "defaultLockerBk") {
                defaultBackgroundColor = Integer.parseInt(cursor.getString(1))
            }
        }
        cursor.close()
        // A stored value of 0 is treated as unset and replaced with the built-in default color.
        if (defaultBackgroundColor == 0) defaultBackgroundColor = 0xFFFF8000.toInt()

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val screenSize = Point()
        // The real size includes the system bars, so the overlay spans the whole display.
        windowManager!!.defaultDisplay.getRealSize(screenSize)
        screenWidth = screenSize.x
        screenHeight = screenSize.y

        cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM theme", null)
        while (cursor.moveToNext()) {
            adaptive = cursor.getInt(0) == 1
            theme = cursor.getInt(1)
            bottomMargin = cursor.getInt(2)
        }
        cursor.close()

        lockedApps = ArrayList()
        cursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM lockedapps", null)
        if (cursor.count != 0) {
            while (cursor.moveToNext()) {
                lockedApps!!.add(cursor.getString(0))
            }
        }
        cursor.close()
        // Both databases were acquired in onCreate and are released here once every read is done.
        DatabaseManager.releaseLockDb()
        DatabaseManager.releasePasswordDb()

        loadSettingsPackage()
        fingerprintAvailable = hasFingerprintHardware()

        // API 26 and later must use TYPE_APPLICATION_OVERLAY, and older releases use
        // TYPE_SYSTEM_ALERT. From API 28 the window also extends into the short-edge display
        // cutout.
        layoutParams = if (isOreoOrLater) {
            LayoutParams(screenWidth, screenHeight, 0, 0,
                    LayoutParams.TYPE_APPLICATION_OVERLAY, 201393672, PixelFormat.TRANSLUCENT).also {
                if (isPieOrLater) it.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        } else {
            LayoutParams(screenWidth, screenHeight, 0, 0,
                    LayoutParams.TYPE_SYSTEM_ALERT, 201393672, PixelFormat.TRANSLUCENT)
        }
        layoutParams!!.gravity = 8388659
        layoutParams!!.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The inflated root starts empty. showPatternLock and showPinLock replace it each time the
        // lock is shown.
        rootView = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        if (patternMode) {
            patternView = PatternLockLayout(this)
            patternView!!.id = lockViewId
            patternView!!.configure(this, password!!, theme, vibrate, hidePattern, useFingerprint, defaultBackgroundColor)
            patternView!!.setupPatternNoFingerprint(null, topMargin, bottomMargin)
        } else {
            pinView = PinLockLayout(this)
            pinView!!.id = lockViewId
            // The PIN layout gets false in the position where the pattern layout gets hidePattern.
            pinView!!.configure(this, password!!, theme, vibrate, false, useFingerprint, defaultBackgroundColor)
            pinView!!.initWithoutFingerprint(null, topMargin, bottomMargin)
        }

        // hide(true) hides the overlay with a fade, and false hides it at once. Either way the call
        // is passed on to FakeLock's control when one exists. unlock also
        // marks the lock as unlocked for mayLock.
        locker = object : LockControl {
            override fun listenForFingerprint(activity: FragmentActivity, listen: Boolean) {
                if (listen) {
                    try {
                        startLockFingerprint(activity)
                    } catch (ignored: Exception) {
                    }
                }
            }

            override fun show() {
                showLock()
            }

            override fun hide(animate: Boolean) {
                try {
                    // lockActive is set before hiding, so it is already true when FakeLock's
                    // control is told to hide.
                    lockActive = true
                    hideLock(animate)
                    FakeLock.getLockControl()?.hide(animate)
                } catch (ignored: Exception) {
                }
            }

            override fun unlock(animate: Boolean) {
                // unlocked must be set before hide so that the next mayLock check on API 26–27 can
                // see it.
                unlocked = true
                hide(animate)
            }
        }

        createForegroundProvider()
        startChecking()
    }

    private fun showLock() {
        lockActive = true
        showLockView()
    }

    /**
     * homePending is set even when adding the window failed. On API 27 and lower, ForFinger is
     * launched over the locked app.
     */
    private fun showLockView() {
        if (patternMode) showPatternLock() else showPinLock()
        homePending = true
        if (!isPieOrLater) launchForFinger()
    }

    /**
     * Returns true when it has taken care of the lock itself, so lockCurrentPackage must not show
     * the overlay again. On API 28+, this app gets nothing, other apps without fingerprint get the
     * overlay, and settings or fingerprint get the overlay plus FakeLock. On API 26–27, settings
     * gets only FakeLock. Everything else returns false.
     */
    private fun handleAlreadyUnlocked(): Boolean {
        if (isPieOrLater) {
            if (currentPackage == packageName) return true
            if (currentPackage != settingsPackage && !useFingerprint) {
                locker.show()
            } else {
                showLockView()
                launchFakeLock()
            }
            return true
        }
        if (isOreoOrLater && currentPackage == settingsPackage) {
            launchFakeLock()
            return true
        }
        return false
    }

    /**
     * Uses the same lookup and cast as startLockFingerprint, so the layout type must match
     * patternMode.
     */
    private fun stopLockFingerprint() {
        if (patternMode) {
            (rootView!!.findViewById<View>(R.id.password_view).findViewById<View>(lockViewId) as PatternLockLayout)
                    .stopFingerprint()
        } else {
            (rootView!!.findViewById<View>(R.id.password_view).findViewById<View>(lockViewId) as PinLockLayout)
                    .stopFingerprint()
        }
    }

    private fun fallbackToNotification() {
        showNotification()
        disableLocker()
    }

    /**
     * Writes 0 into the locked table and stops the service. If the database call throws, stopSelf
     * is skipped and the service keeps running.
     */
    private fun disableLocker() {
        try {
            DatabaseManager.acquireLockDb(this)
            DatabaseManager.getLockDb().execSQL("UPDATE locked SET no=0")
            DatabaseManager.releaseLockDb()
            stopSelf()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Relocks the current app when the screen turns off, without waiting for a package change and
     * without consulting mayLock. The lock is then already in place when the user returns.
     */
    private fun onScreenOff() {
        val current = currentPackage ?: return
        if (isLockedPackage(current)) {
            previousPackage = currentPackage
            lockCurrentPackage()
        }
    }

    /**
     * Called once the user has entered the right PIN or pattern. The overlay fades out instead of
     * vanishing.
     */
    override fun onUnlocked() {
        lockActive = true
        locker.hide(true)
    }

    override fun onForgotPin() {
        relaunchLock()
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * The foreground notice is posted first. hideLock then has no root yet, so it only clears
     * homePending. Any row whose first column in locked is not 1, or whose first column in owner
     * is 1, stops the service before initLock, and the databases are released on those paths.
     */
    override fun onCreate() {
        startForegroundNotice()
        hideLock(false)
        try {
            DatabaseManager.acquireLockDb(this)
            DatabaseManager.acquirePasswordDb(this)
            var cursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM locked", null)
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) != 1) {
                    lockEnabled = false
                    cursor.close()
                    DatabaseManager.releaseLockDb()
                    DatabaseManager.releasePasswordDb()
                    stopSelf()
                    return
                }
                lockEnabled = true
            }
            cursor.close()
            cursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM owner", null)
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == 1) {
                    lockEnabled = false
                    cursor.close()
                    DatabaseManager.releaseLockDb()
                    DatabaseManager.releasePasswordDb()
                    stopSelf()
                    return
                }
                lockEnabled = true
            }
            cursor.close()
            initLock()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            stopSelf()
        }
    }

    /**
     * If onCreate stopped early, the receiver was never registered. unregisterReceiver then
     * throws, the exception is ignored, and the handler line is skipped, though handler is still
     * null in that case anyway.
     */
    override fun onDestroy() {
        lockActive = true
        hideLock(false)
        try {
            unregisterReceiver(screenOffReceiver)
            if (handler != null) handler!!.removeCallbacks(checkRunnable!!)
        } catch (ignored: Exception) {
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onStartCommand
     * may then be called with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = Service.START_STICKY
}
