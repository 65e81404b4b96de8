/*
 * Shows a full-screen pattern or PIN lock for one app package, configured entirely from launch
 * intent extras. onCreate reads the extras, publishes a LockControl through the companion so other
 * code can ask this activity to show or hide, and then shows the lock view. Fingerprint listening
 * starts in onStart and stops in onStop and onDestroy. The lock view reports back through
 * LockCallback: a correct entry unlocks Passwordservice.locker, a forgotten PIN leads to
 * PasswordActivity, and back sends the user home. If Passwordservice.lockActive is set, or the
 * password or package name is missing, the activity finishes before anything is shown.
 */
package g.app.gl.locker

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.keypad.LockCallback
import app.keypad.PatternLockLayout
import app.keypad.PinLockLayout
import g.app.gl.home.ErrorLogger
import g.app.gl.home.PasswordActivity
import g.app.gl.home.R

class FakeLock : AppCompatActivity(), LockCallback {
    companion object{
        /**
         * This field is static, so it outlives instances. Each onCreate overwrites it, and
         * onDestroy clears it only while it still holds that instance's control.
         */
        private var lockControl : LockControl? =  null
        fun getLockControl() : LockControl? = FakeLock.lockControl
    }

    private var usePattern = false
    private var useFingerprint = false
    private var defaultBackgroundColor = 0
    private var password : String? = null
    private var bottomMargin = 0
    private var topMargin = 0
    private var hidePattern = false
    private var vibrate = false
    private var adaptive = false
    private var theme = 0
    private var packageName : String? = null
    /**
     * This instance's own control, compared by identity in onDestroy.
     */
    private var ownControl : LockControl? = null

    /**
     * Both lock layouts get this same id, so every lookup by it must use usePattern to choose
     * which type to cast to.
     */
    private val viewId = R.id.PASSWORD_VIEW_ID

    private fun goHome() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // Starts the home screen in a new task; both onBackPressed and onForgotPin come here
        // before finishing.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun openPasswordActivity(){
        val intent = Intent(this, PasswordActivity::class.java)

        val bundle = Bundle()
        bundle.putString("forgotted", "fromService")
        intent.putExtras(bundle)

        // NO_HISTORY keeps PasswordActivity off the back stack once the user leaves it.
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun addPatternView() {
        val pm = packageManager
        var icon : Drawable? = null

        // The icon lookup falls back in three steps: the package's icon resource through
        // getDrawable, then getApplicationIcon, then the system default icon. An exception in the
        // first step is ignored so the second step still runs.
        try {
            icon = pm.getPackageInfo(packageName!!,0).applicationInfo.let {
                pm.getDrawable(packageName!!, it.icon, null)
            }
        }catch (e : Exception){

        }

        if(icon == null)
            try{
                icon = pm.getApplicationIcon(packageName!!)
            }catch (e : Exception){
                icon = pm.defaultActivityIcon
            }

        val patternView = PatternLockLayout(this)
        patternView.id = viewId

        // The password!! here relies on onCreate, which finishes before show when the password is
        // null or empty.
        patternView.configure(this, password!!, theme,
            vibrate, hidePattern, useFingerprint, defaultBackgroundColor)
        patternView.setupPatternWithIcon(this, adaptive, topMargin, bottomMargin,
            icon!!)

        // R.id.password_view comes from the layout set in onCreate, so show only works after
        // setContentView.
        findViewById<LinearLayout>(R.id.password_view)
            .addView(patternView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternView.setParentClickListener()
    }

    /**
     * Uses the same icon fallback as addPatternView, but with a different layout class and init
     * call.
     */
    private fun addPinView(){
        val pm = packageManager
        var icon : Drawable? = null

        try {
            icon = pm.getPackageInfo(packageName!!,0).applicationInfo.let {
                pm.getDrawable(packageName!!, it.icon, null)
            }
        }catch (e : Exception){

        }

        if(icon == null)
            try{
                icon = pm.getApplicationIcon(packageName!!)
            }catch (e : Exception){
                icon = pm.defaultActivityIcon
            }

        val pinView = PinLockLayout(this)
        pinView.id = viewId
        // The PIN pad always gets false where the pattern view gets hidePattern.
        pinView.configure(this, password!!, theme, vibrate, false, useFingerprint, defaultBackgroundColor)
        pinView.initWithIcon(this, adaptive, topMargin, bottomMargin, icon!!)

        findViewById<LinearLayout>(R.id.password_view)
            .addView(pinView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pinView.disableParentClicks()
    }

    /**
     * usePattern defaults to true, so a launch without the pattern extra gets the pattern view.
     */
    private fun addLockView() {
        if (usePattern)
            addPatternView()
        else
            addPinView()
    }

    private fun stopLockFingerprint(){
        try {
            // When onCreate finishes early because the lock is already active, setContentView
            // never ran, so this returns before any cast.
            if(findViewById<View?>(R.id.password_view) == null) return

            if(usePattern)
                (findViewById<View>(R.id.password_view)
                    .findViewById<View>(viewId) as PatternLockLayout).stopFingerprint()
            else
                (findViewById<View>(R.id.password_view)
                    .findViewById<View>(viewId) as PinLockLayout).stopFingerprint()
        }catch (e : Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onUnlocked() {
        // Tells Passwordservice.locker to unlock with true, then closes the lock screen.
        Passwordservice.locker.unlock(true)
        finish()
    }

    override fun onForgotPin() {
        // Home is started before PasswordActivity, so PasswordActivity is the later launch and
        // this screen then closes.
        goHome()
        openPasswordActivity()
        finish()
    }

    override fun onBackPressed() {
        goHome()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so the opening transition is suppressed; 0 and 0 mean no animation
        // in either direction.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)

        // With a lock already active, this instance finishes here and skips the control, the
        // window setup and the layout.
        if(Passwordservice.lockActive) {
            finish()
            return
        }

        // Only show and hide do anything: show adds the lock view and hide finishes the activity.
        lockControl = object : LockControl {
            override fun listenForFingerprint(activity: FragmentActivity, listen: Boolean) {

            }
            override fun show() { addLockView() }
            override fun hide(animate: Boolean) {
                finish()
            }
            override fun unlock(animate: Boolean) {

            }
        }
        // Remembered so onDestroy clears the static field only if no newer FakeLock has replaced
        // it.
        ownControl = lockControl

        // From R the window draws edge to edge with transparent system bars; older versions add
        // the INSET_DECOR and NO_LIMITS flags instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.setDecorFitsSystemWindows(false)

            val transparent = resources.getColor(R.color.transparent_fake, null)
            window.navigationBarColor = transparent
            window.statusBarColor = transparent
        }else{
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            // Lets the content extend into the display cutout along the short edges.
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        setContentView(R.layout.password_view)

        // When an extra is missing, adaptive and pattern default to true; hidePattern, fingerprint
        // and vibrate default to false; and theme and both margins default to 0.
        adaptive = intent.getBooleanExtra("Adaptive", true)
        hidePattern = intent.getBooleanExtra("Hipdep", false)
        theme = intent.getIntExtra("theme", 0)
        password = intent.getStringExtra("password")
        usePattern = intent.getBooleanExtra("pattern", true)
        useFingerprint = intent.getBooleanExtra("useFinger", false)
        // Background color used when the launching intent gives none.
        defaultBackgroundColor = intent.getIntExtra("defBkClr",
            0xFFFF8000.toInt()
        )
        packageName = intent.getStringExtra("pname")
        vibrate = intent.getBooleanExtra("vibrate", false)
        bottomMargin = intent.getIntExtra("bottomM", 0)
        topMargin = intent.getIntExtra("topM", 0)

        // Both lock layouts need the password, so a missing or empty one ends the activity here.
        // For example, a "password" extra of "" still finishes.
        if(password.isNullOrEmpty()){
            finish()
            return
        }

        // The icon lookup needs the package name, so without it nothing is shown.
        if(packageName == null){
            finish()
            return
        }

        // lockControl cannot be null here, because it was assigned earlier in this same call.
        lockControl!!.show()
    }

    override fun onDestroy() {
        stopLockFingerprint()
        // The fingerprint stops before the static callback is dropped; a newer instance's stays.
        if (lockControl === ownControl) lockControl = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // If the lock view is absent or is the other type, the cast throws, the exception is only
        // logged and fingerprint listening stays off.
        try {
            if(usePattern)
                (findViewById<View>(R.id.password_view)
                    .findViewById<View>(viewId) as PatternLockLayout).startFingerprint(this)
            else
                (findViewById<View>(R.id.password_view)
                    .findViewById<View>(viewId) as PinLockLayout).startFingerprint(this)
        }catch (e : Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onStop() {
        // Fingerprint listening stops each time the activity leaves the screen and starts again in
        // the next onStart.
        stopLockFingerprint()
        super.onStop()
    }
}
