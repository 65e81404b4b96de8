/*
 * Shows a pattern lock inside a vertical LinearLayout, checks the drawn pattern against a stored
 * password, and can run fingerprint authentication alongside it. configure must run first, because
 * every setup method reads the colours, flags and callback it stores. One setup method then
 * inflates the pattern layout, sets margins, header and colours, and calls setupFingerprint to
 * connect the pattern and fingerprint views. Results go out through LockCallback: onUnlocked after
 * a matching pattern or a fingerprint success, and onForgotPin when the forgot link is tapped.
 */
package app.keypad

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import g.app.gl.home.R
import g.app.gl.home.ThemeHelper
import app.gl.database.InstallerInfo
import g.app.gl.al.pattern.MaterialLockView
import app.gl.fingerprint.FingerPrintView

/**
 * The fingerprint callbacks below dereference fingerprintView, messageView and listener with !!,
 * so they assume configure and a setup method have already run.
 */
class PatternLockLayout(context: Context) : LinearLayout(context), FingerPrintView.FingerprintViewListener {

    private var listener: LockCallback? = null
    private var password: String? = null
    private var fingerprintEnabled = false
    private var tactileFeedback = false
    private var backgroundColor: Int = 0
    private var textColor: Int = 0
    /**
     * Passed to the pattern view in setupFingerprint; it has no effect on checking.
     */
    private var inStealthMode = false

    private var patternView: MaterialLockView? = null
    private var messageView: TextView? = null
    /**
     * The pattern entered so far, set through setInputPassword. checkPattern compares it with
     * password and resets it to "" after every check, whether or not it matched.
     */
    private var inputPassword: String? = null
    private var fingerprintView: FingerPrintView? = null
    private var passwordView: View? = null

    /**
     * Created with this view at construction, and installed on the pattern view only in
     * setupFingerprint.
     */
    internal var patternListener: MaterialLockView.OnPatternListener = PatternLockListener(this)
    /**
     * Kept until configure replaces it. The hex literal exceeds Int range, so Kotlin reads it as a
     * Long, and toInt keeps its 32 bits as an ARGB colour.
     */
    private var accentColor = 0xFFFF8000.toInt()

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    /**
     * Converts density-independent pixels using the display density, truncating the result. For
     * example, 10 dp at density 2.75 gives 27.5, which becomes 27 px.
     */
    private fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    /**
     * Tints the fingerprint icon red on error. Nothing here clears the tint again.
     */
    override fun onError() = fingerprintView!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)

    override fun onCancel() =
        fingerprintView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.errorpassword))

    override fun onSuccess() = listener!!.onUnlocked()

    /**
     * The no-permission code replaces the supplied text with a fixed string. A null help string
     * shows as empty text.
     */
    override fun onHelp(helpMsgId: Int, helpString: String?) {
        messageView!!.visibility = VISIBLE
        var str = helpString
        if (helpMsgId == FingerPrintView.FingerprintViewListener.NO_PERMISSION_HELP_CODE)
            str = context.getString(R.string.no_finger_permission)
        messageView!!.text = str ?: ""
    }

    /**
     * Needs messageView and patternView, so it works only after setupFingerprint has run.
     */
    fun updateColors() {
        messageView!!.setTextColor(textColor)
        patternView!!.setCircleColor(textColor)
    }

    /**
     * Compares the pattern with a plain string equality. A match resets the input and unlocks. A
     * mismatch shows the wrong state, vibrates when enabled, and clears the pattern after about
     * 200 ms.
     */
    fun checkPattern() {
        if (inputPassword == password) {
            inputPassword = ""
            listener!!.onUnlocked()
        } else {
            patternView!!.setDisplayMode(MaterialLockView.DisplayMode.Wrong)
            try {
                if (tactileFeedback)
                    (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200L)
                // Clear the wrong pattern shortly after; clear at once if it can't be posted
                if (!InstallerInfo.createMainHandler().postDelayed({
                        patternView!!.clearPattern()
                    }, 200L)) {
                    patternView!!.clearPattern()
                }
            } catch (e: Exception) {
                // Any exception from the vibrator or the handler still clears the pattern, just
                // without the delay.
                patternView!!.clearPattern()
            }
            inputPassword = ""
        }
    }

    /**
     * Does the same as setupPatternWithMargins with a top margin of 0 and a bottom margin of 10
     * dp.
     */
    fun setupPattern(activity: FragmentActivity) {
        passwordView = LayoutInflater.from(context)
            .inflate(R.layout.hopen_pattern, null, false)
        addView(passwordView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = passwordView!!.findViewById(R.id.pattern)
        setPatternMargins(patternView!!, 0, dpToPx(10))
        // Uses the theme colour from configure. Before configure it is 0, which is fully
        // transparent.
        setBackgroundColor(backgroundColor)
        applyBackground()
        passwordView!!.findViewById<View>(R.id.hopenImageView).visibility = GONE
        setupFingerprint(activity, true)
        updateColors()
    }

    /**
     * th selects a theme in ThemeHelper, whose first two colours become the background and text
     * colours. Only fields are stored here, so views that are already set up keep their old
     * colours until updateColors or a setup call.
     */
    fun configure(
        cb: LockCallback,
        pw: String,
        th: Int,
        tactile: Boolean,
        stealth: Boolean,
        fp: Boolean,
        accentClr: Int
    ) {
        listener = cb
        password = pw
        tactileFeedback = tactile
        accentColor = accentClr
        val tc = ThemeHelper.getThemeColors(th)
        backgroundColor = tc[0]
        textColor = tc[1]
        inStealthMode = stealth
        fingerprintEnabled = fp
    }

    /**
     * Must follow inflation, because it dereferences passwordView and patternView. The fingerprint
     * view is looked up in every case so that startFingerprint and stopFingerprint can use it
     * later. Authentication starts here only when the pattern is visible and fingerprint is
     * enabled.
     */
    fun setupFingerprint(activity: FragmentActivity?, isPatternVisible: Boolean) {
        messageView = passwordView!!.findViewById(R.id.msgpass)
        patternView!!.setInStealthMode(inStealthMode)
        patternView!!.setTactileFeedbackEnabled(tactileFeedback)
        patternView!!.setOnPatternListener(patternListener)
        passwordView!!.findViewById<View>(R.id.forgotpin)
            .setOnClickListener { listener!!.onForgotPin() }
        fingerprintView = passwordView!!.findViewById(R.id.hopen_finger_img)
        if (isPatternVisible && fingerprintEnabled) {
            fingerprintView!!.initialize(activity, this, textColor)
        }
    }

    /**
     * Sets no background, header or colours, and passes false, so fingerprint is not started. That
     * is why activity may be null here.
     */
    fun setupPatternNoFingerprint(activity: FragmentActivity?, topMargin: Int, bottomMargin: Int) {
        passwordView = LayoutInflater.from(context)
            .inflate(R.layout.hopen_pattern, null, false)
        addView(passwordView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = passwordView!!.findViewById(R.id.pattern)
        setPatternMargins(patternView!!, topMargin, bottomMargin)
        setupFingerprint(activity, false)
    }

    fun setupPatternWithMargins(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
        passwordView = LayoutInflater.from(context)
            .inflate(R.layout.hopen_pattern, null, false)
        addView(passwordView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = passwordView!!.findViewById(R.id.pattern)
        setPatternMargins(patternView!!, topMargin, bottomMargin)
        setBackgroundColor(backgroundColor)
        applyBackground()
        passwordView!!.findViewById<View>(R.id.hopenImageView).visibility = GONE
        setupFingerprint(activity, true)
        updateColors()
    }

    /**
     * Unlike setupPatternWithMargins, this keeps the header image and shows a fixed drawable in
     * it.
     */
    fun setupPatternWithImage(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
        passwordView = LayoutInflater.from(context)
            .inflate(R.layout.hopen_pattern, null, false)
        addView(passwordView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = passwordView!!.findViewById(R.id.pattern)
        setPatternMargins(patternView!!, topMargin, bottomMargin)
        setBackgroundColor(backgroundColor)
        applyBackground()
        (passwordView!!.findViewById<View>(R.id.hopenImageView) as ImageView)
            .setImageResource(R.drawable.augl_locker)
        setupFingerprint(activity, true)
        updateColors()
    }

    /**
     * setupFingerprint must come before applyIcon, because applyIcon writes to messageView and
     * updateColors needs it.
     */
    fun setupPatternWithIcon(
        activity: FragmentActivity, useAppIcon: Boolean, topMargin: Int, bottomMargin: Int, icon: Drawable
    ) {
        passwordView = LayoutInflater.from(context)
            .inflate(R.layout.hopen_pattern, null, false)
        addView(passwordView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = passwordView!!.findViewById(R.id.pattern)
        setPatternMargins(patternView!!, topMargin, bottomMargin)
        setupFingerprint(activity, true)
        applyIcon(useAppIcon, icon)
    }

    /**
     * Puts the icon in the header. When useAppIcon is set, it tints the header with a colour taken
     * from the icon; otherwise it uses the accent gradient.
     */
    fun applyIcon(useAppIcon: Boolean, icon: Drawable?) {
        patternView!!.clearPattern()
        passwordView!!.findViewById<ImageView>(R.id.hopenImageView).setImageDrawable(icon)
        messageView?.text = ""
        if (useAppIcon) {
            // Tint the header with a colour sampled from the icon, falling back to the default one
            try {
                // createBitmap throws when the icon reports no intrinsic size (for example -1),
                // and a null icon fails at the !!. Both land in the outer catch, which falls back
                // to the plain accent-colour header.
                val bmp = Bitmap.createBitmap(
                    icon!!.intrinsicWidth,
                    icon.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bmp)
                icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                icon.draw(canvas)
                canvas.save()
                var px: Int
                try {
                    // Sample one pixel a quarter of the way in from the top-left corner. A pixel
                    // with alpha below 200 is treated as background, so the accent colour is used
                    // instead.
                    px = bmp.getPixel(bmp.getWidth() / 4, bmp.getHeight() / 4)
                    if (Color.alpha(px) < 200) px = accentColor
                } catch (e: Exception) {
                    px = accentColor
                }
                // The channel sum runs from 0 to 765. Sums above 665 (near white) or below 100
                // (near black) fall back to the accent colour. For example, (250, 240, 230) sums
                // to 720 and is rejected.
                val total = Color.red(px) + Color.green(px) + Color.blue(px)
                if (total > 665 || total < 100) px = accentColor
                // The gradient fades from the chosen colour at the top to transparent at the
                // bottom.
                val colors = intArrayOf(px, Color.TRANSPARENT)
                val grad = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
                passwordView!!.findViewById<View>(R.id.hopen_clr_hlder).background = grad
                // A strongly red header gets white "forgot" text for contrast. applyBackground
                // applies the same test to the accent colour.
                if (Color.red(px) > 200 && Color.green(px) < 90 && Color.blue(px) < 90)
                    (passwordView!!.findViewById<View>(R.id.forgotpin) as TextView)
                        .setTextColor(Color.WHITE)
                setBackgroundColor(backgroundColor)
            } catch (ex: Exception) {
                applyBackground()
                setBackgroundColor(backgroundColor)
            }
            updateColors()
            return
        }
        // Without useAppIcon, the icon is still shown, but the header uses the accent colour.
        applyBackground()
        setBackgroundColor(backgroundColor)
        updateColors()
    }

    /**
     * Needs passwordView from a setup method. The forgot text is only ever set to white here,
     * never set back, so a later non-red accent leaves it white.
     */
    fun applyBackground() {
        val colors = intArrayOf(accentColor, Color.TRANSPARENT)
        val grad = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
        passwordView!!.findViewById<View>(R.id.hopen_clr_hlder).background = grad
        if (Color.red(accentColor) > 200 && Color.green(accentColor) < 90 && Color.blue(accentColor) < 90)
            (passwordView!!.findViewById<View>(R.id.forgotpin) as TextView)
                .setTextColor(Color.WHITE)
    }

    /**
     * The pattern view's params are cast to LinearLayout.LayoutParams and the forgot link's to
     * RelativeLayout.LayoutParams. The inflated layout must therefore place them in those parents,
     * or the casts throw. Assigning the params back makes the change take effect.
     */
    fun setPatternMargins(view: View, forgotTopMargin: Int, patternBottomMargin: Int) {
        val lp = view.layoutParams as LayoutParams
        lp.bottomMargin = patternBottomMargin
        view.layoutParams = lp
        val rp = passwordView!!.findViewById<View>(R.id.forgotpin).layoutParams as RelativeLayout.LayoutParams
        rp.topMargin = forgotTopMargin
        passwordView!!.findViewById<View>(R.id.forgotpin).layoutParams = rp
    }

    /**
     * Does nothing when there is no parent yet. A parent that is not a LinearLayout makes the cast
     * throw.
     */
    fun setParentClickListener() {
        val p = parent ?: return
        (p as LinearLayout).setOnClickListener(NoOpClickListener())
    }

    /**
     * Restarts authentication, for example after stopFingerprint. It is skipped before
     * setupFingerprint has run and when fingerprint is disabled.
     */
    fun startFingerprint(activity: FragmentActivity) {
        if (fingerprintView != null && fingerprintEnabled) {
            fingerprintView!!.initialize(activity, this, textColor)
        }
    }

    /**
     * Safe to call before setup, because it checks fingerprintView for null.
     */
    fun stopFingerprint() {
        if (fingerprintView != null)
            fingerprintView!!.cancelAuthentication()
    }

    // Swallows clicks on the parent so they do not fall through
    internal class NoOpClickListener : View.OnClickListener {
        /**
         * Consuming the click is the whole purpose, so the body is empty.
         */
        override fun onClick(v: View) {}
    }
    /**
     * Internal accessors for code in the same module. The value given to setInputPassword is what
     * checkPattern compares with the stored password.
     */
    internal fun getPatternView() = patternView

    internal fun getListener() = listener

    internal fun setInputPassword(pw: String?) { inputPassword = pw }
}
