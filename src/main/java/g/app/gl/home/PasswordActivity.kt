/*
 * Manages two stored lock passwords: the locker password in the `password` table and the hidden
 * password in the `passwordhide` table, plus a recovery question and answer in the lock database.
 * When a hidden password exists, onCreate first shows a pattern or PIN lock view built from it,
 * and LockCallback.onUnlocked then swaps in the settings layout built by setupLayout. The settings
 * checkboxes write SharedPreferences and database rows together and then restart Passwordservice
 * so it rereads them. A new password goes from a button handler, which sets isHiddenFlow, through
 * MultiListDialog and LockDialog to onComplete. Deletion goes through ConfirmDialog to onChoice.
 */
package g.app.gl.home

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import app.keypad.LockCallback
import app.keypad.PatternLockLayout
import app.keypad.PinLockLayout
import app.gl.database.DatabaseManager
import app.gl.database.isEmpty
import app.gl.database.isNotEmpty

/**
 * Each listener role has its own entry point: LockDialog results arrive in onComplete,
 * ConfirmDialog answers in onChoice, and lock view events in onUnlocked and onForgotPin. All of
 * them read the shared flags below.
 */
class PasswordActivity : AppCompatActivity(), ConfirmDialog.ConfirmListener, LockCallback, LockDialog.Listener {

    /**
     * True only when the launch extra "forgotted" equals "fromService". It turns off fingerprint
     * in the lock views and makes cancelling the forgot dialog finish the activity.
     */
    private var fromService = false
    /**
     * Chooses pattern (true) or PIN (false). It is set from the hidden row in onCreate, by the
     * picker index and by restoreHiddenPasswordFromDb, and it is saved as the 1/0 type column.
     */
    private var usePattern = false
    private var questionSpinner: android.widget.Spinner? = null
    private var answerField: android.widget.EditText? = null
    private var customQuestionField: android.widget.EditText? = null
    private var forgotDialog: android.app.AlertDialog? = null
    /**
     * Set by the four button handlers before any dialog opens, because commitPassword and onChoice
     * read it later to pick the hidden or locker table.
     */
    private var isHiddenFlow = false
    private var vibratePattern = false
    /**
     * Mirrors USESAMEPASS. While true, the locker table holds a copy of the hidden password and
     * the locker buttons are disabled.
     */
    private var useSamePass = false
    /**
     * True when the passwordhide table has no row, either at start or after the hidden password is
     * deleted.
     */
    private var passwordHidden = false
    /**
     * True when the password table is empty. It is recomputed by setupLayout and keeps the locker
     * delete button disabled.
     */
    private var noPasswordSet = false
    private var sameCheckBox: android.widget.CheckBox? = null
    private var lockDialog: LockDialog? = null
    /**
     * Last value delivered by LockDialog through onComplete, written into the table by the save
     * methods.
     */
    private var newPassword: String? = null
    private var pickerDialog: MultiListDialog? = null
    private var messageHelper: MessageBanner? = null
    private var statusDialog: ConfirmDialog? = null
    /**
     * Id given to the lock view so stopLockFingerprint can find it again inside password_view.
     */
    private val viewId = R.id.PASSWORD_VIEW_ID
    /**
     * Hidden password read from passwordhide and handed to the lock views to check against. It
     * stays empty when no row was read.
     */
    private var storedPassword: String = ""

    /**
     * Stateless listener that only writes FOR_OWNER_ONLY. Unlike the other checkboxes, it neither
     * touches the database nor restarts the service.
     */
    private object OwnerOnlyListener : android.widget.CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: android.widget.CompoundButton?, z: Boolean) {
            AppSettings.prefs.edit().putBoolean("FOR_OWNER_ONLY", z).apply()
        }
    }

    /**
     * Creates a fresh LockDialog each time, so lockDialog always refers to the latest one. It
     * passes usePattern so the dialog collects a pattern or a PIN, and THEME 0 selects the black
     * foreground. The entered value comes back through onComplete.
     */
    private fun showLockDialog() {
        lockDialog = LockDialog()
        val dialog = lockDialog!!
        dialog.show(
            this,
            this,
            usePattern,
            if (AppSettings.prefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE,
            if (AppSettings.prefs.getInt("THEME", 0) == 0) -394759 else -13224394,
            dpToPx(10)
        )
    }

    /**
     * Cancels the forgot dialog and any earlier confirm, so only one prompt is open. The answer
     * arrives in onChoice.
     */
    private fun showDeleteConfirm() {
        forgotDialog?.cancel()
        statusDialog?.dismiss()
        statusDialog = ConfirmDialog(
            this,
            this,
            "Delete ?",
            "Remove Password ?",
            "delete_password",
            AppSettings.prefs
        )
        statusDialog!!.show()
    }

    /**
     * Called from onStop. Fingerprint is stopped only when a password_view exists in the current
     * content, which is the case only while a lock view is shown.
     */
    private fun dismissAllDialogs() {
        forgotDialog?.cancel()
        statusDialog?.dismiss()
        lockDialog?.dismiss()
        pickerDialog?.dismiss()
        val rootView = findViewById<View>(R.id.password_view)
        if (rootView != null) stopLockFingerprint()
    }

    /**
     * Index 0 is pattern and 1 is PIN. Picking either opens LockDialog in that mode.
     */
    private fun showNewPasswordPicker() {
        val options = arrayOf(getString(R.string.pattern), getString(R.string.pin))
        pickerDialog?.dismiss()
        pickerDialog = MultiListDialog(this,
            object : MultiListDialog.Listener {
                override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                    usePattern = (index == 0)
                    showLockDialog()
                }
                override fun onCancel(dialog: MultiListDialog) {}
            }, options, 0, "password")
        pickerDialog!!.show()
    }

    /**
     * Scales by display density and truncates, so 10 dp at density 2.0 gives 20 px and at 1.5
     * gives 15 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            resources.displayMetrics).toInt()
    }

    /**
     * A correct answer clears fromService and opens the settings layout. Cancelling finishes only
     * the service-launched flow; otherwise the lock view stays.
     */
    private fun showForgotPasswordDialog() {
        ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onCancelled() {
                if (fromService) finish()
            }
            override fun onAnswerCorrect() {
                fromService = false
                setupLayout()
            }
        })
    }

    /**
     * Replaces the content with the settings layout and rebuilds MessageBanner, so showMessage
     * works only after this has run. Each checkbox gets its stored value before its listener is
     * attached, so restoring values never triggers writes or service restarts.
     */
    private fun setupLayout() {
        this.setContentView(R.layout.password_main)
        val hostView = findViewById<RelativeLayout>(R.id.password_host)
        val cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM password", null)
        noPasswordSet = cursor.getCount() == 0
        cursor.close()
        // The hidden delete button is enabled only while a hidden password exists.
        setHiddenDeleteEnabled(!passwordHidden)
        val inflater = layoutInflater
        val alertLayout = inflater.inflate(R.layout.info_alert_dialog, null, false)
        val infoLayout = alertLayout as ViewGroup
        messageHelper = MessageBanner(this, hostView, infoLayout)
        vibratePattern = AppSettings.prefs.getBoolean("VIBRATEPATTERN", false)
        useSamePass = AppSettings.prefs.getBoolean("USESAMEPASS", false)
        this.sameCheckBox = findViewById<View>(R.id.password_use_same) as android.widget.CheckBox
        val hideCheckBox = findViewById<View>(R.id.pattern_hide) as android.widget.CheckBox
        val vibrateCheckBox = findViewById<View>(R.id.pattern_vibrate) as android.widget.CheckBox
        hideCheckBox.setChecked(AppSettings.prefs.getBoolean("HIDEPATTERN", false))
        vibrateCheckBox.setChecked(this.vibratePattern)
        // The fingerprint row stays hidden unless FINGER_SENSOR_AVAILABLE is true, and true is the
        // default.
        if (AppSettings.prefs.getBoolean("FINGER_SENSOR_AVAILABLE", true)) {
            findViewById<View>(R.id.fingerprint_setting_host).visibility = View.VISIBLE
            val fingerCheckBox = findViewById<View>(R.id.fingerprint_setting) as android.widget.CheckBox
            fingerCheckBox.setChecked(AppSettings.prefs.getBoolean("FINGER_LOCK", true))
            fingerCheckBox.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: android.widget.CompoundButton?, z: Boolean) {
                    val editor = AppSettings.prefs.edit()
                    editor.putBoolean("FINGER_LOCK", z)
                    editor.apply()
                    // Stores the text 'true' or 'false' in the augutils row named finger,
                    // mirroring the preference, then restarts the service so it picks up the
                    // change.
                    DatabaseManager.getPasswordDb().execSQL("UPDATE augutils SET value=${if (z) "'true'" else "'false'"} WHERE name='finger'")
                    restartLockerService()
                }
            })
        }
        val ownerCheckBox = findViewById<View>(R.id.for_owner_only) as android.widget.CheckBox
        ownerCheckBox.setChecked(AppSettings.prefs.getBoolean("FOR_OWNER_ONLY", false))
        ownerCheckBox.setOnCheckedChangeListener(OwnerOnlyListener)
        // Runs before the listener on sameCheckBox is attached, so its programmatic setChecked
        // does not fire that listener.
        updateCheckBoxStates()
        sameCheckBox!!.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: android.widget.CompoundButton?, z: Boolean) {
                useSamePass = z
                val editor = AppSettings.prefs.edit()
                editor.putBoolean("USESAMEPASS", useSamePass)
                editor.apply()
                // Turning sharing on copies the hidden password into the locker table. Turning it
                // off leaves the locker table as it is, because restoreHiddenPasswordFromDb acts
                // only while useSamePass is true.
                restoreHiddenPasswordFromDb()
                updateCheckBoxStates()
            }
        })
        hideCheckBox.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: android.widget.CompoundButton?, z: Boolean) {
                val editor = AppSettings.prefs.edit()
                editor.putBoolean("HIDEPATTERN", z)
                // Updates hidep on every row of passwordpattern, with 1 meaning hidden.
                DatabaseManager.getPasswordDb().execSQL("UPDATE passwordpattern SET hidep=${if (z) 1 else 0}")
                editor.apply()
                restartLockerService()
            }
        })
        vibrateCheckBox.setOnCheckedChangeListener(object : android.widget.CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: android.widget.CompoundButton?, z: Boolean) {
                vibratePattern = z
                val editor = AppSettings.prefs.edit()
                editor.putBoolean("VIBRATEPATTERN", vibratePattern)
                editor.apply()
                DatabaseManager.getPasswordDb().execSQL("UPDATE passwordpattern SET vibra=${if (vibratePattern) 1 else 0}")
                restartLockerService()
            }
        })
        // Until a recovery answer is saved, the forgot dialog is forced open and cannot be
        // dismissed by tapping outside. Dismissing it without saving finishes the activity.
        // forgotPattern has just assigned forgotDialog, so the non-null assertion holds.
        if (!AppSettings.prefs.getBoolean("PASSWORDINITIALIZED", false)) {
            forgotPattern(null)
            forgotDialog!!.setCanceledOnTouchOutside(false)
            forgotDialog!!.setOnDismissListener(object : android.content.DialogInterface.OnDismissListener {
                override fun onDismiss(di: android.content.DialogInterface?) {
                    if (!AppSettings.prefs.getBoolean("PASSWORDINITIALIZED", false)) finish()
                }
            })
        }
        AppSettings.prefs.edit().putBoolean("PASSWORDVISITED", true).apply()
    }

    /**
     * Stops and restarts the service so it rereads the changed settings. API 26 and above start it
     * through startForegroundService.
     */
    private fun restartLockerService() {
        stopService(Intent(this, g.app.gl.locker.Passwordservice::class.java))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, g.app.gl.locker.Passwordservice::class.java))
        } else {
            startService(Intent(this, g.app.gl.locker.Passwordservice::class.java))
        }
    }

    /**
     * A disabled button is drawn at half alpha. The two setters below follow the same rule.
     */
    private fun setDeleteLockerEnabled(enabled: Boolean) {
        val btn = findViewById<View>(R.id.locker_delete_password)
        btn.isEnabled = enabled
        btn.alpha = if (enabled) 1.0f else 0.5f
    }

    private fun setNewLockerEnabled(enabled: Boolean) {
        val btn = findViewById<View>(R.id.locker_new_password)
        btn.isEnabled = enabled
        btn.alpha = if (enabled) 1.0f else 0.5f
    }

    private fun setHiddenDeleteEnabled(enabled: Boolean) {
        val btn = findViewById<View>(R.id.hided_delete_password)
        btn.isEnabled = enabled
        btn.alpha = if (enabled) 1.0f else 0.5f
    }

    /**
     * Replaces the content with password_view and adds a pattern view that fills it (-1 is
     * MATCH_PARENT). The view checks input against storedPassword and reports through onUnlocked
     * and onForgotPin.
     */
    private fun showPatternView() {
        this.setContentView(R.layout.password_view)
        val patternView = PatternLockLayout(this)
        patternView.setId(viewId)
        patternView.configure(this, storedPassword,
            AppSettings.prefs.getInt("THEME", 0),
            AppSettings.prefs.getBoolean("VIBRATEPATTERN", false),
            AppSettings.prefs.getBoolean("HIDEPATTERN", false),
            if (fromService) false else AppSettings.prefs.getBoolean("FINGER_LOCK", true),
            AppSettings.prefs.getInt("DEF_LOCKERBKCLR", -32768))
        patternView.setupPatternWithMargins(this, 0, dpToPx(10))
        findViewById<LinearLayout>(R.id.password_view).addView(patternView,
            android.widget.LinearLayout.LayoutParams(-1, -1))
        patternView.setParentClickListener()
    }

    /**
     * Same as the pattern view, except the hide flag is always false for a PIN pad.
     */
    private fun showPinView() {
        this.setContentView(R.layout.password_view)
        val pinPad = PinLockLayout(this)
        pinPad.setId(viewId)
        pinPad.configure(this, storedPassword,
            AppSettings.prefs.getInt("THEME", 0),
            AppSettings.prefs.getBoolean("VIBRATEPATTERN", false),
            false,
            if (fromService) false else AppSettings.prefs.getBoolean("FINGER_LOCK", true),
            AppSettings.prefs.getInt("DEF_LOCKERBKCLR", -32768))
        pinPad.initWithMargins(this, 0, dpToPx(10))
        findViewById<LinearLayout>(R.id.password_view).addView(pinPad,
            android.widget.LinearLayout.LayoutParams(-1, -1))
        pinPad.disableParentClicks()
    }

    private fun showLockView() {
        if (usePattern) showPatternView()
        else showPinView()
    }

    private fun commitPassword() {
        if (isHiddenFlow) saveHiddenPassword()
        else saveLockerPassword()
    }

    /**
     * Keeps one row: the old row is deleted first, then the type (1 pattern, 0 PIN) and
     * newPassword are inserted.
     */
    private fun saveLockerPassword() {
        DatabaseManager.getPasswordDb().execSQL("DELETE FROM password")
        DatabaseManager.getPasswordDb().execSQL(
            "INSERT INTO password VALUES(${if (usePattern) 1 else 0},'$newPassword')")
        noPasswordSet = false
        restartLockerService()
        setDeleteLockerEnabled(true)
        lockDialog?.dismiss()
        val msg = getString(R.string.password_set_success)
        showMessage(msg)
    }

    /**
     * After the one hidden row is replaced, passwordHidden is cleared and VALID_PASSWORD is set.
     * restoreHiddenPasswordFromDb then mirrors the new password into the locker table when sharing
     * is on.
     */
    private fun saveHiddenPassword() {
        DatabaseManager.getPasswordDb().execSQL("DELETE FROM passwordhide")
        DatabaseManager.getPasswordDb().execSQL(
            "INSERT INTO passwordhide VALUES(${if (usePattern) 1 else 0},'$newPassword')")
        AppSettings.prefs.edit().putBoolean("VALID_PASSWORD", true).apply()
        passwordHidden = false
        restoreHiddenPasswordFromDb()
        updateCheckBoxStates()
        setHiddenDeleteEnabled(true)
        lockDialog?.dismiss()
        val msg = getString(R.string.password_set_success)
        showMessage(msg)
    }

    /**
     * With useSamePass true and passwordHidden false, both locker buttons are disabled and the
     * same box is checked and enabled. With passwordHidden true, the box is unchecked and dimmed
     * whatever useSamePass holds.
     */
    private fun updateCheckBoxStates() {
        setDeleteLockerEnabled(!useSamePass && !noPasswordSet)
        setNewLockerEnabled(!useSamePass)
        sameCheckBox!!.setChecked(!passwordHidden && useSamePass)
        sameCheckBox!!.setEnabled(!passwordHidden)
        sameCheckBox!!.setAlpha(if (passwordHidden) 0.5f else 1.0f)
    }

    /**
     * The cast is chosen by usePattern, so usePattern must still match the view type that
     * showLockView added.
     */
    private fun stopLockFingerprint() {
        if (usePattern) {
            val patternView = findViewById<View>(R.id.password_view).findViewById<View>(viewId) as PatternLockLayout
            patternView.stopFingerprint()
        } else {
            val pinPad = findViewById<View>(R.id.password_view).findViewById<View>(viewId) as PinLockLayout
            pinPad.stopFingerprint()
        }
    }

    fun showMessage(msg: String) {
        messageHelper!!.show(msg)
    }

    /**
     * Acts only while sharing is on. It reloads type and password from the hidden row, overwriting
     * usePattern and storedPassword, clears the locker table and reinserts the copy. An empty
     * hidden table leaves the locker table empty. Any exception is swallowed.
     */
    private fun restoreHiddenPasswordFromDb() {
        try {
            if (useSamePass) {
                storedPassword = ""
                val cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM passwordhide", null)
                if (cursor.moveToNext()) {
                    usePattern = cursor.getInt(0) == 1
                    storedPassword = cursor.getString(1)
                }
                cursor.close()
                DatabaseManager.getPasswordDb().execSQL("DELETE FROM password")
                if (storedPassword.isNotEmpty()) {
                    noPasswordSet = false
                    if (usePattern) {
                        DatabaseManager.getPasswordDb().execSQL("INSERT INTO password VALUES(1,'$storedPassword')")
                    } else {
                        DatabaseManager.getPasswordDb().execSQL("INSERT INTO password VALUES(0,'$storedPassword')")
                    }
                }
                restartLockerService()
            }
        } catch (e: Exception) {}
    }

    /**
     * Builds the recovery dialog, prefills the stored answer and selects the stored question
     * index. OK saves the question and answer only after validation passes.
     */
    fun forgotPattern(view: View?) {
        // 5 and 4 are the device-default light and dark dialog themes
        val builder = android.app.AlertDialog.Builder(this, if (AppSettings.prefs.getInt("THEME", 0) == 0) 5 else 4)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.forgot_password, null, false)
        questionSpinner = dialogLayout.findViewById<View>(R.id.forgot_qn) as android.widget.Spinner
        answerField = dialogLayout.findViewById<View>(R.id.forgot_ans) as android.widget.EditText
        customQuestionField = dialogLayout.findViewById<View>(R.id.forgot_custom_qn) as android.widget.EditText
        dialogLayout.findViewById<View>(R.id.forgot_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) { forgotDialog!!.cancel() }
        })
        dialogLayout.findViewById<View>(R.id.forgot_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val answer = answerField!!.text.toString().trim { it <= ' ' }
                // The trimmed answer must be 4 to 20 characters, so "abc" (3) is ignored and
                // "blue" (4) is accepted.
                if (answer == "" || answer.length <= 3 || answer.length >= 21) return
                // Position 4 is the fifth option, the custom question. Its text must be 10 to 50
                // characters after trimming.
                if (questionSpinner!!.selectedItemPosition == 4) {
                    val customQ = customQuestionField!!.text.toString().trim { it <= ' ' }
                    if (customQ == "" || customQ.length <= 9 || customQ.length >= 51) return
                    DatabaseManager.getLockDb().execSQL("DELETE FROM forgot")
                    // The forgot table holds one row: the question index plus the custom text,
                    // which is empty for the preset questions.
                    DatabaseManager.getLockDb().execSQL("INSERT INTO forgot VALUES(${questionSpinner!!.selectedItemPosition},?)", arrayOf<Any>(customQ))
                } else {
                    DatabaseManager.getLockDb().execSQL("DELETE FROM forgot")
                    DatabaseManager.getLockDb().execSQL("INSERT INTO forgot VALUES(${questionSpinner!!.selectedItemPosition},'')")
                }
                DatabaseManager.getLockDb().execSQL("DELETE FROM forgotans")
                DatabaseManager.getLockDb().execSQL("INSERT INTO forgotans VALUES(?)", arrayOf<Any>(answerField!!.text.toString().trim { it <= ' ' }))
                // commit writes synchronously, so the dismiss listener from setupLayout already
                // sees true during the cancel below and does not finish.
                AppSettings.prefs.edit().putBoolean("PASSWORDINITIALIZED", true).commit()
                forgotDialog!!.cancel()
            }
        })
        val options = arrayOf(
            getString(R.string.what_is_your_fav_clr),
            getString(R.string.your_fav_car),
            getString(R.string.your_fav_food),
            getString(R.string.your_dob),
            getString(R.string.custom_question))
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, options)
        questionSpinner!!.adapter = adapter
        val ansCursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgotans", null)
        if (ansCursor.isNotEmpty() && ansCursor.moveToNext()) {
            answerField!!.setText(ansCursor.getString(0))
        }
        ansCursor.close()
        // Shows the custom question field only for position 4 and fills it from the stored row.
        questionSpinner!!.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 4) {
                    dialogLayout.findViewById<View>(R.id.forgot_qn_host).visibility = View.VISIBLE
                    val qCursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgot", null)
                    if (qCursor.isNotEmpty() && qCursor.moveToNext()) {
                        customQuestionField!!.setText(qCursor.getString(1))
                    }
                    qCursor.close()
                } else {
                    dialogLayout.findViewById<View>(R.id.forgot_qn_host).visibility = View.GONE
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        val qCursor = DatabaseManager.getLockDb().rawQuery("SELECT * FROM forgot", null)
        // Restores the saved question index, or 0 when nothing is stored.
        questionSpinner!!.setSelection(if (qCursor.isNotEmpty() && qCursor.moveToNext()) qCursor.getInt(0) else 0)
        qCursor.close()
        builder.setView(dialogLayout)
        // Cancels any earlier instance so forgotDialog refers only to the dialog shown next.
        forgotDialog?.cancel()
        forgotDialog = builder.create()
        forgotDialog!!.show()
    }

    /**
     * Each of these four button handlers sets isHiddenFlow first, because the dialog it opens
     * reports back to shared callbacks.
     */
    @Suppress("UNUSED_PARAMETER")
    fun hided_delete_password(view: View) {
        isHiddenFlow = true
        showDeleteConfirm()
    }

    @Suppress("UNUSED_PARAMETER")
    fun hided_new_password(view: View) {
        isHiddenFlow = true
        showNewPasswordPicker()
    }

    @Suppress("UNUSED_PARAMETER")
    fun locker_delete_password(view: View) {
        isHiddenFlow = false
        showDeleteConfirm()
    }

    @Suppress("UNUSED_PARAMETER")
    fun locker_new_password(view: View) {
        isHiddenFlow = false
        showNewPasswordPicker()
    }

    /**
     * Called by LockDialog with the confirmed password. The target table depends on isHiddenFlow.
     */
    override fun onComplete(pass: String) {
        newPassword = pass
        commitPassword()
    }

    /**
     * A negative answer changes nothing. Deleting the hidden password also ends sharing and clears
     * the locker copy. Either delete sets locked.no to 0 and restarts the service.
     */
    override fun onChoice(dialog: ConfirmDialog, positive: Boolean, tag: String) {
        if (positive) {
            if (isHiddenFlow) {
                passwordHidden = true
                setHiddenDeleteEnabled(false)
                AppSettings.prefs.edit().putBoolean("VALID_PASSWORD", false).apply()
                if (useSamePass) {
                    useSamePass = false
                    val editor = AppSettings.prefs.edit()
                    editor.putBoolean("USESAMEPASS", useSamePass)
                    editor.apply()
                    DatabaseManager.getPasswordDb().execSQL("DELETE FROM password")
                }
                updateCheckBoxStates()
                DatabaseManager.getPasswordDb().execSQL("DELETE FROM passwordhide")
            } else {
                noPasswordSet = true
                setDeleteLockerEnabled(false)
                DatabaseManager.getPasswordDb().execSQL("DELETE FROM password")
            }
            DatabaseManager.getLockDb().execSQL("UPDATE locked SET no=0")
            val msg = getString(R.string.locker_is_off)
            showMessage(msg)
            restartLockerService()
        }
    }

    /**
     * Fingerprint is stopped before setupLayout replaces the content, because stopLockFingerprint
     * needs the lock view still present.
     */
    override fun onUnlocked() {
        stopLockFingerprint()
        setupLayout()
    }

    override fun onForgotPin() {
        showForgotPasswordDialog()
    }

    override fun onBackPressed() { finish() }

    /**
     * Prefs and theme are set before super.onCreate so the theme applies to the views. With no
     * hidden row, settings open directly. With a hidden row and no extras, the lock view opens.
     * "opened" goes straight to settings, and "fromService" shows the lock view plus the forgot
     * dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppSettings.initPrefs(this)
        this.setTheme(ThemeHelper.themeStyle)
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTitleBar(this)
        DatabaseManager.acquirePasswordDb(this)
        DatabaseManager.acquireLockDb(this)
        val cursor = DatabaseManager.getPasswordDb().rawQuery("SELECT * FROM passwordhide", null)
        if (cursor.isEmpty()) {
            passwordHidden = true
            cursor.close()
        } else {
            if (cursor.moveToNext()) {
                passwordHidden = false
                usePattern = cursor.getInt(0) == 1
                storedPassword = cursor.getString(1)
            }
            cursor.close()
            if (intent.extras == null) {
                fromService = false
                showLockView()
                return
            }
            val extras = intent.extras!!
            if (extras.getString("forgotted") == "opened") {
                fromService = false
            } else if (extras.getString("forgotted") == "fromService") {
                fromService = true
                showLockView()
                showForgotPasswordDialog()
                return
            } else return
        }
        setupLayout()
    }

    /**
     * Releases the two databases acquired in onCreate.
     */
    override fun onDestroy() {
        DatabaseManager.releaseLockDb()
        DatabaseManager.releasePasswordDb()
        super.onDestroy()
    }

    /**
     * The Up button finishes the activity like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        finish()
        return true
    }

    /**
     * Leaving the screen closes every dialog and finishes, so the lock must be passed again on the
     * next launch.
     */
    override fun onStop() {
        super.onStop()
        dismissAllDialogs()
        finish()
    }
}
