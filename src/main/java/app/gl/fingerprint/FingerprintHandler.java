/*
 * Runs a fingerprint authentication and passes its outcome to a FingerprintListener. A match
 * becomes onSuccess, an unrecognised finger onFailure, and any system error except a cancel
 * onError. startListening begins a run with a new CancellationSignal, and stopListening cancels
 * that run and drops the signal. Help messages are ignored.
 */
package app.gl.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public final class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private final Context context;
    private final FingerprintListener listener;

    public FingerprintHandler(Context context, FingerprintListener listener) {
        super();

        this.context = context;
        this.listener = listener;
    }

    public final void startListening(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // Only listen when the fingerprint permission is granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The signal is kept so stopListening can cancel this run; a second call to startListening
        // replaces the kept signal.
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, this.cancellationSignal, 0, this, null);
    }

    public final void stopListening() {
        // The null check makes a repeat call, or a call when listening never began because
        // permission was refused, do nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The system ends authentication on an error. A cancel asked for by stopListening is no error.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return;
        listener.onError();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onSuccess();
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onFailure();
    }

    public interface FingerprintListener {
        void onSuccess();

        void onFailure();

        void onError();
    }

}
