/*
 * Shows a fingerprint icon, runs one fingerprint authentication and reports the outcome to a
 * FingerprintViewListener. initialize picks the path by API level. Below M it does nothing. From M
 * up to P it uses FingerprintManager through FingerprintHandler, and this view forwards that
 * handler's callbacks. From P on it shows an androidx BiometricPrompt. The listener is stored by
 * initialize and read by every callback, and cancelAuthentication stops whichever path was
 * started.
 */
package app.gl.fingerprint

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import g.app.gl.home.R
import app.gl.database.MainThreadExecutor

/**
 * The class extends ImageView directly, which is why the lint warning is suppressed, and it also
 * acts as the FingerprintHandler's listener.
 */
@SuppressLint("AppCompatCustomView")
class FingerPrintView(context: Context, attr : AttributeSet) : ImageView(context, attr), FingerprintHandler.FingerprintListener {
    /**
     * Set only on the P-and-above path, and kept so cancelAuthentication can cancel it.
     */
    private var prompt : BiometricPrompt? = null
    /**
     * Set only on the legacy path, after permission and enrolled fingerprints are both confirmed.
     */
    private var authenticator : FingerprintHandler? = null
    private var listener : FingerprintViewListener? = null
    interface FingerprintViewListener{
        companion object{
            /**
             * Sent to onHelp, with a null help string, when USE_FINGERPRINT is not granted on the
             * legacy path.
             */
            val NO_PERMISSION_HELP_CODE = 0
        }
        fun onSuccess()
        fun onCancel()
        fun onError()
        fun onHelp(helpCode : Int, helpString : String?)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @Suppress("DEPRECATION")
    private fun startLegacyAuth() {
        // If the service is missing or no sensor is found, the call ends silently: visibility is
        // left as it is and the listener is not told.
        val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected) return

        // Permission is checked before enrollment, and without permission no scan starts. With
        // permission but no enrolled fingerprints, nothing happens at all.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            listener!!.onHelp(FingerprintViewListener.NO_PERMISSION_HELP_CODE, null)
        } else if (fingerprintManager.hasEnrolledFingerprints()) {
            try {
                // The icon is shown before listening begins and hidden again if creating or
                // starting the handler throws, so a failed start leaves it hidden.
                visibility = View.VISIBLE
                authenticator = FingerprintHandler(context, this)
                authenticator!!.startListening(fingerprintManager, null)
            }catch (e : Exception){
                visibility = View.GONE
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun startBiometricPrompt(activity: FragmentActivity){
        val executor = MainThreadExecutor.getInstance()

        // Each callback reports through the listener stored by initialize.
        prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                listener!!.onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Every error hides the icon. UNABLE_TO_PROCESS maps to onCancel, and
                // hardware-unavailable or either lockout code maps to onError; any other code
                // notifies nothing.
                visibility = View.GONE

                if(errorCode == androidx.biometric.BiometricPrompt.ERROR_UNABLE_TO_PROCESS)
                    listener!!.onCancel()
                else if(errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE || errorCode == androidx.biometric.BiometricPrompt.ERROR_LOCKOUT ||
                        errorCode == androidx.biometric.BiometricPrompt.ERROR_LOCKOUT_PERMANENT){
                    listener!!.onError()
                }
            }

            // A rejected finger reports onCancel, the same as the legacy onFailure, while the
            // prompt itself stays open.
            override fun onAuthenticationFailed() {
                listener!!.onCancel()
            }
        })

        // No confirmation tap is required after a match. The builder needs negative button text
        // because device credentials are not allowed here.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getStringById(R.string.authenticate))
            .setSubtitle(getStringById(R.string.authenticate_for_aug))
            .setDescription("")
            .setNegativeButtonText(getStringById(R.string.alert_dia_name_cancel))
            .setConfirmationRequired(false)
            .build()

        prompt!!.authenticate(promptInfo)
    }

    private fun getStringById(id : Int) : String = context.getString(id)

    /**
     * These three forward FingerprintHandler results from the legacy path to the same listener
     * methods the prompt path uses.
     */
    override fun onSuccess() {
        listener!!.onSuccess()
    }

    override fun onFailure() {
        listener!!.onCancel()
    }

    override fun onError() {
        listener!!.onError()
    }

    fun initialize(activity: FragmentActivity?, listener : FingerprintViewListener, color : Int){
        // Below M neither API exists, so the listener is not stored and the view is left
        // untouched.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        this.listener = listener
        // SRC_ATOP tints only the icon's drawn pixels with the given color and keeps its shape.
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        // Below Android P the legacy fingerprint API is used, from P on BiometricPrompt
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            startLegacyAuth()
            return
        }

        // BiometricPrompt needs a FragmentActivity; without one, no prompt starts and visibility
        // is left unchanged.
        if(activity == null) return

        visibility = View.VISIBLE
        startBiometricPrompt(activity)
    }

    /**
     * Follows the same API split as initialize, and each branch does nothing when its path was
     * never started.
     */
    fun cancelAuthentication(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            if(authenticator != null){
                authenticator!!.stopListening()
            }
        }else {
            prompt?.cancelAuthentication()
        }
    }
}
