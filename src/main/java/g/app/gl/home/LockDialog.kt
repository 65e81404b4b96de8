/*
 * Shows a dialog for setting a new 4-digit PIN or a pattern of at least 4 cells, asks for it
 * twice, and passes it to a Listener once both entries match. show stores the context, colour,
 * margin and mode, then builds either the pattern dialog or the PIN keypad dialog. A detected
 * pattern, or a PIN reaching four characters in onClick, goes to validateAndAdvance, which bumps
 * step and lets confirmInput decide what happens. The shared fields step, input and firstInput
 * carry progress between calls. show must run before any other member, because every lateinit view
 * and setting is first assigned there.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.gl.database.InstallerInfo
import g.app.gl.al.pattern.MaterialLockView

class LockDialog : View.OnClickListener {
    private lateinit var patternView: MaterialLockView
    private var dialog: AlertDialog? = null
    private lateinit var dialogView: View
    private lateinit var context: Context
    private lateinit var listener: Listener
    private var themeColor: Int = 0
    private var margin: Int = 0
    private var usePattern: Boolean = false
    private lateinit var passwordView: TextView
    private lateinit var messageView: TextView
    /**
     * Counts accepted entries: 0 before any, 1 once the first entry is stored, 2 or more on
     * confirmation attempts. Nothing shown resets it, so every later attempt is compared against
     * firstInput.
     */
    private var step: Int = 0
    /**
     * Holds the current entry, while firstInput keeps the first accepted entry for comparison.
     */
    private var input = ""
    private var firstInput = ""

    private val patternListener = object : MaterialLockView.OnPatternListener() {

        override fun onPatternStart(pattern: MutableList<MaterialLockView.Cell>, s: String) {
            super.onPatternStart(pattern, s)
        }

        override fun onPatternCleared() {
            super.onPatternCleared()
        }

        override fun onPatternDetected(pattern: MutableList<MaterialLockView.Cell>, s: String) {
            // The pattern string becomes the current input, and every detected pattern is
            // validated, whatever its length.
            input = s
            validateAndAdvance()
            super.onPatternDetected(pattern, s)
        }

        override fun onPatternCellAdded() {
            super.onPatternCellAdded()
        }
    }
    /*
    Validate the input according to the step
    Make sure that 4 dig pattern or pin and then confirm their equality
     */
    private fun validateAndAdvance() {
        // Only patterns are length-checked here, since onClick calls this only at exactly four
        // characters. The hint depends on step, so a short pattern during confirmation asks again
        // for the confirmation.
        if (usePattern && input.length < 4) {
            messageView.apply {
                if (step >= 1)
                    setText(R.string.confirm_pattern_crctly)
                else
                    setText(R.string.pattern_have_4_dig)
            }
            patternView.clearPattern()
            return
        }
        // Incrementing before confirmInput makes step 1 mean first entry and step 2 mean
        // confirmation. Example: a 5-cell pattern moves step from 0 to 1 and is stored; drawing
        // the same one again gives step 2, a match and onComplete.
        step++
        confirmInput()
    }

    private fun confirmInput() {
        when {
            step == 1 -> {
                if (!usePattern) {
                    messageView.setText(R.string.confirm_pin)
                    passwordView.text = ""
                } else {
                    messageView.setText(R.string.confirm_pattern)
                }
                firstInput = input
            }
            // After a mismatch step stays at 2 or more, so each retry is checked against the same
            // firstInput rather than starting over.
            step >= 2 -> {
                if (input == firstInput) {
                    // The return skips clearing input, so the accepted value is left as it is.
                    listener.onComplete(input)
                    return
                } else {
                    if (!usePattern) {
                        messageView.setText(R.string.confirm_pin_crctly)
                        passwordView.setTextColor(Color.RED)
                    } else {
                        messageView.setText(R.string.confirm_pattern_crctly)
                        patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong)
                    }
                    // vibrateError resets the view after a delay. If it throws, the same reset
                    // runs immediately in the catch block instead.
                    try {
                        vibrateError()
                    } catch (e: Exception) {
                        if (!usePattern) {
                            passwordView.text = ""
                            passwordView.setTextColor(themeColor)
                        } else {
                            patternView.clearPattern()
                        }
                    }
                }
            }
            else -> return
        }
        // Reached after storing the first entry or after a mismatch, so the next entry starts
        // empty.
        input = ""
    }

    private fun vibrateError() {
        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The 200 ms vibration is paired with a 200 ms delayed reset on the handler from
        // InstallerInfo.createMainHandler. This keeps the red text or Wrong display visible
        // briefly before it is cleared.
        v.vibrate(200)

        InstallerInfo.createMainHandler().postDelayed(
                {
                    if (!usePattern) {
                        passwordView.text = ""
                        passwordView.setTextColor(themeColor)
                    } else {
                        patternView.clearPattern()
                    }
                }, 200)
    }

    private fun showPatternDialog() {
        // Inflated with no parent, so the casts below rely on the layout's own parents being a
        // LinearLayout for the pattern and a RelativeLayout for the container.
        dialogView = LayoutInflater.from(context).inflate(R.layout.hopen_pattern, null, false)
        //Get the pattern View
        patternView = dialogView.findViewById(R.id.pattern)
        //Set the bottom margin
        patternView.layoutParams = (patternView.layoutParams as LinearLayout.LayoutParams).also {
            it.bottomMargin = margin
        }
        //Hide the lock icon
        dialogView.findViewById<View>(R.id.hopenImageView).visibility = View.GONE
        //Get the message view and show
        messageView = dialogView.findViewById(R.id.msgpass)
        messageView.visibility = View.VISIBLE
        //Hide forgot button
        dialogView.findViewById<View>(R.id.forgotpin).visibility = View.GONE
        //Set the message and show the drawn pattern
        messageView.setText(R.string.draw_new_pattern)
        // With stealth mode off, the drawn path stays visible while the user draws.
        patternView.setInStealthMode(false)
        //Enable haptic feedback
        patternView.isTactileFeedbackEnabled = true
        //Set the display color
        patternView.setCircleColor(themeColor)
        //Set the listener
        patternView.setOnPatternListener(patternListener)

        dialog = AlertDialog.Builder(context, if (themeColor == Color.WHITE) 4 else 5).create()//4 is a dark and 5 a light dialog theme
        dialog!!.setView(dialogView)
        dialog!!.show()
    }

    private fun showPinDialog() {
        // This layout reuses the ids of the pattern layout. Here R.id.pattern names the keypad
        // container, whose bottom margin is set below.
        dialogView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        //Get the password view
        passwordView = dialogView.findViewById(R.id.textPassword)
        //Hide the lock
        dialogView.findViewById<View>(R.id.hopenImageView).visibility = View.GONE
        //Get and show the message
        messageView = dialogView.findViewById(R.id.msgpass)
        messageView.visibility = View.VISIBLE
        //Set the top margin of the container
        val hopenContainer = dialogView.findViewById<View>(R.id.hopen_container)
        hopenContainer.layoutParams = (hopenContainer.layoutParams as RelativeLayout.LayoutParams).also {
            it.topMargin = margin
        }
        //Hide forgot button
        dialogView.findViewById<View>(R.id.forgotpin).visibility = View.GONE
        //Set the bottom margin of the pad
        val padView = dialogView.findViewById<View>(R.id.pattern)
        padView.layoutParams = (padView.layoutParams as LinearLayout.LayoutParams).also {
            it.bottomMargin = margin
        }
        //Set the message
        messageView.setText(R.string.enter_new_pin)
        //register listener
        dialogView.findViewById<View>(R.id.button0).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button1).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button2).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button3).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button4).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button5).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button6).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button7).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button8).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.button9).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.buttonC).setOnClickListener(this)
        dialogView.findViewById<View>(R.id.buttonB).setOnClickListener(this)
        //Set the buttons tint
        (dialogView.findViewById(R.id.buttonB) as ImageButton).setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)
        (dialogView.findViewById(R.id.buttonC) as ImageButton).setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)

        dialog = AlertDialog.Builder(context, if (themeColor == Color.WHITE) 4 else 5).create()//4 is a dark and 5 a light dialog theme
        dialog!!.setView(dialogView)
        dialog!!.show()
    }

    /**
     * Does nothing if no dialog was created yet. This class never closes the dialog on completion,
     * so callers use this method.
     */
    fun dismiss() {
        dialog?.cancel()
    }

    /**
     * backgroundColor is not read by the code shown. The mode flag alone picks which dialog is
     * built.
     */
    fun show(ctx: Context, listen: Listener, isPattern: Boolean, color: Int, backgroundColor: Int, marginItem: Int) {
        listener = listen
        context = ctx
        themeColor = color
        margin = marginItem
        usePattern = isPattern

        when {
            isPattern -> {
                showPatternDialog()
            }
            else -> {
                showPinDialog()
            }
        }
    }

    override fun onClick(v: View) {
        // Reading the field before the key is applied lets "back" trim the current text.
        input = passwordView.text.toString()
        when ((if (v is Button) v.text else v.tag).toString()) {
            "back" -> {
                // An empty field ignores back; otherwise the last character is dropped, so "12"
                // becomes "1".
                if (passwordView.text.toString() != "") {
                    passwordView.text = input.substring(0, input.length - 1)
                }
            }
            "clear" -> {
                passwordView.text = ""
                input = ""
            }
            else -> {
                passwordView.append((if (v is Button) v.text else v.tag).toString())
            }
        }
        // Re-read after every key so the length check sees the updated text.
        input = passwordView.text.toString()
        // Example: typing 1,2,3,4 stores "1234" and confirmInput empties the field. Typing 1,2,3,5
        // then turns the field red, and it is cleared after 200 ms.
        if (input.length == 4)
            validateAndAdvance()
    }

    /**
     * Receives the confirmed PIN digits or the pattern string exactly as entered.
     */
    interface Listener {
        fun onComplete(input: String)
    }
}
