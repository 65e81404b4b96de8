/*
 * Runs a four-digit PIN pad, with an optional fingerprint scanner, inside a vertical LinearLayout,
 * and reports unlocks and forgot-PIN taps to a LockCallback. configure must come first, storing
 * the password, theme colours and flags. One of the init methods then inflates the hopen layout,
 * adds it, sets margins, wires the keys through bindViews and applies colours. Key presses go
 * through onClick, which uses the text of passwordText as the entry buffer and calls checkPassword
 * once it holds four characters. The fingerprint view calls back through onSuccess, onError,
 * onCancel and onHelp, which all rely on bindViews having run.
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
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.gl.database.InstallerInfo
import app.gl.fingerprint.FingerPrintView
import g.app.gl.home.R
import g.app.gl.home.ThemeHelper

class PinLockLayout(context: Context) : LinearLayout(context), View.OnClickListener,
        FingerPrintView.FingerprintViewListener {
    /**
     * Set only by configure; every use goes through !!, so an unlock or forgot-PIN event before
     * configure throws.
     */
    private var listener: LockCallback? = null
    /**
     * Compared by plain string equality in checkPassword. While it is null, a four-character entry
     * never matches.
     */
    private var correctPassword: String? = null
    private var passwordText: TextView? = null
    /**
     * A copy of passwordText's text that onClick refreshes on every press. The on-screen text is
     * the real buffer.
     */
    private var enteredText: String? = null
    private var vibrateOnError: Boolean = false
    /**
     * textColor and backgroundColor stay 0 until configure fills them from the theme, and the init
     * methods paint with whatever they hold at that moment.
     */
    private var textColor: Int = 0
    private var backgroundColor: Int = 0
    /**
     * The inflated hopen root, set by every init method. bindViews, setMargins, applyTextColors
     * and the gradient code all dereference it with !!.
     */
    private var passwordView: View? = null
    /**
     * Looked up in bindViews even when fingerprint is off, so stopFingerprint can still cancel it.
     */
    private var fingerPrintView: FingerPrintView? = null
    private var fingerPrintEnabled: Boolean = false
    private var messageText: TextView? = null
    /**
     * The hex literal is a Long in Kotlin because it exceeds Int.MAX_VALUE. toInt keeps the low 32
     * bits, so the ARGB bits are unchanged. configure replaces this value.
     */
    private var accentColor = 0xFFFF8000.toInt()
    
    /**
     * The inflated pad is stacked vertically and centred inside this layout.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }
    
    /**
     * The result is truncated. For example, 10dp at density 2.75 gives 27.5, which becomes 27px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics)
            .toInt()
    }
    
    override fun onError() {
        // The red tint is never cleared in this class.
        fingerPrintView!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
    }
    
    override fun onCancel() {
        // A cancelled scan shakes the fingerprint icon with the same animation used for a wrong
        // PIN.
        fingerPrintView!!.startAnimation(
            AnimationUtils.loadAnimation(
                context,
                R.anim.errorpassword
            )
        )
    }
    
    override fun onSuccess() {
        // listener is set only by configure, so a success before configure throws.
        listener!!.onUnlocked()
    }
    
    override fun onHelp(helpId: Int, helpString: String?) {
        // messageText is bound in bindViews, so a help event before that throws.
        messageText!!.visibility = View.VISIBLE
        
        var text = helpString
        // When the permission is missing, the system message is replaced with the app's own
        // string. A null message is shown as empty text.
        if (helpId == FingerPrintView.FingerprintViewListener.NO_PERMISSION_HELP_CODE)
            text = context.getString(R.string.no_finger_permission)
        
        messageText!!.text = text ?: ""
    }
    
    /**
     * Needs passwordView inflated and bindViews already run. The ten digit keys take the theme
     * text colour, and forgotpin is left unchanged, so a white colour set by the dark-red rule
     * stays.
     */
    fun applyTextColors() {
        passwordText!!.setTextColor(textColor)
        messageText!!.setTextColor(textColor)
        
        (passwordView!!.findViewById<View>(R.id.button0) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button1) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button2) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button3) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button4) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button5) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button6) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button7) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button8) as Button).setTextColor(textColor)
        (passwordView!!.findViewById<View>(R.id.button9) as Button).setTextColor(textColor)
        
        // B and C are icon buttons, so they are tinted with a colour filter instead of a text
        // colour.
        passwordView!!.findViewById<ImageButton>(R.id.buttonB)
            .setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_ATOP)
        passwordView!!.findViewById<ImageButton>(R.id.buttonC)
            .setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_ATOP)
    }
    
    fun checkPassword() {
        // Called by onClick when the field reaches four characters. For example, a stored "1234"
        // and an entry of "1234" unlock; "1235" takes the error path.
        if (correctPassword == enteredText) {
            passwordText!!.text = ""
            // On success both the field and the mirror are emptied before the listener is told.
            enteredText = ""
            listener!!.onUnlocked()
        } else {
            // The rejected digits turn red and shake; the delayed task below restores the theme
            // colour.
            passwordText!!.setTextColor(Color.RED)
            passwordText!!.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.errorpassword
                )
            )
            
            // If the vibrator lookup, the vibration or the handler throws, the catch below resets
            // the field at once instead of after the delay.
            try {
                if (vibrateOnError) {
                    // getSystemService returns a nullable Any, and a failing cast here is caught
                    // below.
                    val cm = context.getSystemService(Context.VIBRATOR_SERVICE)
                        .run { this as Vibrator }
                    // A fixed 200 ms buzz, the same length as the delay before the field resets.
                    cm.vibrate(200)
                }
                
                val handler = InstallerInfo.createMainHandler()
                // After 200 ms the field is emptied and its colour goes back to textColor, ending
                // the red error state.
                val b = handler.postDelayed(object : Runnable {
                    override fun run() {
                        passwordText!!.text = ""
                        passwordText!!.setTextColor(textColor)
                    }
                }, 200)
                // postDelayed returns false when the handler's looper is exiting. The field is
                // then reset at once, so it does not stay red with the wrong digits.
                if (!b) {
                    passwordText!!.text = ""
                    passwordText!!.setTextColor(textColor)
                }
            } catch (ex: Exception) {
                passwordText!!.text = ""
                passwordText!!.setTextColor(textColor)
            }
            
            // This is cleared right away, but the field keeps showing the rejected digits until
            // the delayed reset runs.
            enteredText = ""
        }
    }
    
    /**
     * Needs passwordView. The gradient is painted on hopen_clr_hlder, while this layout itself
     * gets the plain backgroundColor.
     */
    fun applyGradientBackground() {
        // The gradient fades from the accent colour at the top to 0 (fully transparent) at the
        // bottom.
        val accClrs = intArrayOf(accentColor, 0)
        val btnBgObj = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, accClrs)
        
        val clrHolder = passwordView!!.findViewById<View>(R.id.hopen_clr_hlder)
        clrHolder.background = btnBgObj
        
        //change text color in case of dark red color
        if (Color.red(accentColor) > 200 &&
            Color.green(accentColor) < 90 &&
            Color.blue(accentColor) < 90
        ) {
            passwordView!!.findViewById<TextView>(R.id.forgotpin).setTextColor(Color.WHITE)
        }
    }
    
    /**
     * The plain variant: a fixed 10dp margin, the theme colours, and the fingerprint scanner when
     * configure enabled it.
     */
    fun initView(fragmentActivity: FragmentActivity) {
        // With a null root the layout's own root params are dropped, so MATCH_PARENT is set
        // explicitly when the view is added.
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        
        addView(
            passwordView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        
        val v = passwordView!!.findViewById<View>(R.id.pattern)
        // A 10dp bottom margin goes on the pattern view, and forgotpin gets no top margin.
        setMargins(v, 0, dpToPx(10))
        
        // backgroundColor comes from configure, so calling configure after this leaves the old
        // colour in place.
        setBackgroundColor(backgroundColor)
        applyGradientBackground()
        
        // bindViews must come before applyTextColors, which dereferences passwordText and
        // messageText.
        bindViews(fragmentActivity, true)
        
        applyTextColors()
    }
    
    /**
     * Like initView, but the caller chooses the margins and the header image is hidden.
     */
    fun initWithMargins(fragmentActivity: FragmentActivity, top: Int, bottom: Int) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        
        addView(
            passwordView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        
        val v = passwordView!!.findViewById<View>(R.id.pattern)
        setMargins(v, top, bottom)
        
        setBackgroundColor(backgroundColor)
        applyGradientBackground()
        
        val hopenImgHldr = passwordView!!.findViewById<View>(R.id.hopenImageView)
        // Hiding the image view leaves only the keypad and its header.
        hopenImgHldr.visibility = View.GONE
        
        bindViews(fragmentActivity, true)
        
        applyTextColors()
    }
    
    /**
     * This must run before any init method, because those read backgroundColor, textColor and
     * fingerPrintEnabled. clrs[0] is the background and clrs[1] is the text colour.
     */
    fun configure(
        callback: LockCallback, password: String,
        theme: Int,
        vibrate: Boolean, showMsg: Boolean, enableFingerprint: Boolean, accentColor: Int
    ) {
        // configure only stores values. Nothing on screen changes until an init method or
        // setIconDrawable reads them.
        listener = callback
        correctPassword = password
        vibrateOnError = vibrate
        this.accentColor = accentColor
        
        // Get Colors
        val clrs = ThemeHelper.getThemeColors(theme)
        
        backgroundColor = clrs[0]
        textColor = clrs[1]
        
        fingerPrintEnabled = enableFingerprint
    }
    
    /**
     * passwordView must already be inflated. The scanner starts only when both the argument and
     * the configured flag are true.
     */
    fun bindViews(fragmentActivity: FragmentActivity?, inc_finger_print: Boolean) {
        // Both casts throw if the layout's views are not TextViews.
        passwordText = passwordView!!.findViewById<View>(R.id.textPassword) as TextView
        messageText = passwordView!!.findViewById<View>(R.id.msgpass) as TextView
        
        //get clicks
        passwordView!!.findViewById<View>(R.id.button0).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button1).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button2).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button3).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button4).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button5).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button6).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button7).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button8).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button9).setOnClickListener(this)
        
        //get clicks
        passwordView!!.findViewById<View>(R.id.buttonC).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.buttonB).setOnClickListener(this)
        
        // The listener is read at click time, so this works as long as configure has run before
        // the tap.
        passwordView!!.findViewById<View>(R.id.forgotpin).setOnClickListener {
            listener!!.onForgotPin()
        }
        
        // Add Finger Print Scanner Code
        fingerPrintView = passwordView!!.findViewById(R.id.hopen_finger_img)
        if (inc_finger_print && fingerPrintEnabled) {
            // This layout is passed as the scanner's listener, so scan results arrive in
            // onSuccess, onError, onCancel and onHelp.
            fingerPrintView!!.initialize(fragmentActivity, this, textColor)
        }
    }
    
    override fun onClick(view: View) {
        // The field is re-read first, so backspace works on what is shown now, even after
        // setIconDrawable or a delayed reset cleared it.
        enteredText = passwordText!!.text.toString()
        var index: String?
        if (view is Button) {
            // Digit keys are identified by their label. The icon buttons C and B are identified by
            // their tag, which must be "clear" or "back".
            index = view.getText().toString()
        } else {
            index = view.tag.toString()
        }
        // For example, with "12" shown, pressing 3 gives "123". Back then gives "12", and clear
        // gives an empty field.
        when (index) {
            "back" -> {
                // Backspace on an empty field does nothing, which avoids substring(0, -1).
                if (passwordText!!.text.toString() != "") {
                    passwordText!!.text =
                            enteredText!!.substring(0, enteredText!!.length - 1)
                }
            }
            "clear" -> {
                passwordText!!.text = ""
                enteredText = ""
            }
            else -> passwordText!!.append(index)
        }
        // The mirror is refreshed after every branch, so the length test sees the edited text.
        enteredText = passwordText!!.text.toString()
        // A PIN is always checked after exactly four characters, so only a four-character password
        // can ever match.
        if (enteredText!!.length == 4) {
            checkPassword()
        }
    }
    
    /**
     * Only the views and click handlers are bound here. No background, gradient or text colours
     * are applied, and the fingerprint scanner is not started.
     */
    fun initWithoutFingerprint(fragmentActivity: FragmentActivity?, top: Int, bottom: Int) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        
        addView(
            passwordView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        
        val v = passwordView!!.findViewById<View>(R.id.pattern)
        setMargins(v, top, bottom)
        
        // Passing false keeps the scanner off even when configure enabled it.
        bindViews(fragmentActivity, false)
    }
    
    /**
     * Same as initView with caller margins, except the header image is replaced by the augl_locker
     * drawable.
     */
    fun initWithLockerImage(fragmentActivity: FragmentActivity, top: Int, bottom: Int) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        
        addView(
            passwordView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        
        val v = passwordView!!.findViewById<View>(R.id.pattern)
        setMargins(v, top, bottom)
        
        setBackgroundColor(backgroundColor)
        applyGradientBackground()
        
        passwordView!!.findViewById<ImageView>(R.id.hopenImageView)
            .setImageResource(R.drawable.augl_locker)
        
        bindViews(fragmentActivity, true)
        
        applyTextColors()
    }
    
    /**
     * Used when the screen shows a specific icon. Colours and the gradient come from
     * setIconDrawable, not from this method.
     */
    fun initWithIcon(
        fragmentActivity: FragmentActivity,
        changeStatusBarColor: Boolean,
        top: Int,
        bottom: Int,
        icon: Drawable
    ) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        
        addView(
            passwordView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        
        // bindViews must run before setIconDrawable, which dereferences passwordText with !!.
        val v = passwordView!!.findViewById<View>(R.id.pattern)
        setMargins(v, top, bottom)
        
        // Colours are applied by setIconDrawable rather than here.
        bindViews(fragmentActivity, true)
        
        setIconDrawable(changeStatusBarColor, icon)
    }
    
    /**
     * Can be called again later to swap the icon. It empties the field, sets the image and
     * repaints the gradient, background and text colours. When changeStatusBarColor is false, the
     * accent gradient is used directly.
     */
    fun setIconDrawable(changeStatusBarColor: Boolean, drawable: Drawable?) {
        // set entered text empty
        passwordText!!.text = ""
        
        // Set Image
        passwordView!!.findViewById<ImageView>(R.id.hopenImageView)
            .setImageDrawable(drawable)
        
        // Set Message Empty
        messageText?.text = ""
        
        // Pick the gradient color from the icon, falling back to the accent color
        run {
            if (changeStatusBarColor)
                // Drawables with no intrinsic size report -1, which makes createBitmap throw. A
                // null drawable throws here too. Both cases drop to the accent gradient below.
                try {
                    // Change Default Color To Suitable Color
                    val drawableBmp = Bitmap.createBitmap(
                        drawable!!.intrinsicWidth,
                        drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                    );
                    // The icon is drawn at its own size into an off-screen bitmap, so that one
                    // pixel can be read back.
                    val drawCanvas = Canvas(drawableBmp);
                    drawable.setBounds(
                        0, 0, drawable.intrinsicWidth,
                        drawable.intrinsicHeight
                    );
                    drawable.draw(drawCanvas);
                    drawCanvas.save();
                    val clr = try {
                        // The colour is sampled at one quarter of the width and height. For a
                        // 192x192 icon that is pixel (48, 48).
                        val clr = drawableBmp.getPixel(
                            drawableBmp.width / 4,
                            drawableBmp.height / 4
                        )
                        if (Color.alpha(clr) < 200) {
                            // Below alpha 200 the icon is mostly transparent at the sample point,
                            // so its colour would not show as a gradient.
                            accentColor
                        } else {
                            clr
                        }
                    } catch (e: Exception) {
                        accentColor
                    }
                    
                    // Make sure color is good
                    val clrSum = Color.red(clr) + Color.green(clr) + Color.blue(clr)
                    // Near-white or near-black samples fall back to the accent colour. Pure white
                    // sums to 765 and pure black to 0, so both are replaced. A mid grey of 128 per
                    // channel sums to 384 and is kept.
                    val clr_new = if (clrSum > 665 || clrSum < 100) {
                        accentColor
                    } else {
                        clr
                    }
                    
                    
                    // Set Color
                    val accClrs = intArrayOf(clr_new, 0)
                    val btnBgObj = GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, accClrs
                    )
                    
                    val clrHolder = passwordView!!.findViewById<View>(R.id.hopen_clr_hlder)
                    clrHolder.background = btnBgObj
                    
                    //change text color in case of dark red color
                    if (Color.red(clr_new) > 200 &&
                        Color.green(clr_new) < 90 &&
                        Color.blue(clr_new) < 90
                    ) {
                        val forgotPin = passwordView!!.findViewById<TextView>(R.id.forgotpin)
                        forgotPin.setTextColor(Color.WHITE)
                    }
                    
                    // Set Background Color
                    setBackgroundColor(backgroundColor)
                    
                    // All Done Break From Here
                    return@run
                } catch (ex: Exception) {
                    // ignore
                }
            
            // Fall back to the accent color gradient
            applyGradientBackground()
            
            // Set Background Color
            setBackgroundColor(backgroundColor)
        }
        
        // Apply Text Colors
        applyTextColors()
    }
    
    /**
     * The pattern view must sit in a LinearLayout and forgotpin in a RelativeLayout, or the casts
     * throw. top goes to forgotpin's top margin and bottom to the pattern view's bottom margin.
     */
    fun setMargins(view: View, top: Int, bottom: Int) {
        // For example, initView passes top 0 and bottom 10dp in px, so forgotpin gets no top gap
        // and the pattern view gets a 10dp bottom gap.
        var params = view.layoutParams
        params = params as LinearLayout.LayoutParams
        params.bottomMargin = bottom
        // The changed params are assigned back to the view so that the new margin takes effect in
        // layout.
        view.layoutParams = params
        
        //forgotpin
        var view2 = passwordView!!.findViewById<View>(R.id.forgotpin)
        var params2 = view2.layoutParams
        params2 = params2 as RelativeLayout.LayoutParams
        params2.topMargin = top
        view2 = passwordView!!.findViewById<View>(R.id.forgotpin)
        // forgotpin's top margin is set here, while the bottom margin above went to the pattern
        // view.
        view2.layoutParams = params2
    }
    
    /**
     * A click listener makes the parent clickable, so taps that miss the keypad are consumed
     * there. The parent must be a LinearLayout, or the cast throws.
     */
    fun disableParentClicks() {
        // Before this layout is added to a parent there is nothing to guard, so the call does
        // nothing.
        if (parent == null) return
        
        // Swallow clicks on the parent
        (parent as LinearLayout)
            .setOnClickListener { }
    }
    
    /**
     * This restarts the scanner after stopFingerprint. Nothing happens before bindViews has run or
     * when fingerprint is disabled.
     */
    fun startFingerprint(fragmentActivity: FragmentActivity) {
        // Same call as in bindViews, with the current textColor, so a restarted scanner matches
        // the theme.
        if (fingerPrintView != null && fingerPrintEnabled) {
            fingerPrintView!!.initialize(
                fragmentActivity, this,
                textColor
            )
        }
    }
    
    /**
     * Needs only bindViews to have run. It cancels even when fingerprint was never enabled.
     */
    fun stopFingerprint() {
        if (fingerPrintView != null) {
            fingerPrintView!!.cancelAuthentication()
        }
    }
}
