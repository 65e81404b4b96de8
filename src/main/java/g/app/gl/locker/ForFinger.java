/*
 * Starts fingerprint listening on the shared locker from a throwaway activity, then closes it
 * during creation.
 */
package g.app.gl.locker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class ForFinger extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Passwordservice.Companion.getLocker().listenForFingerprint(this, true);
        // Finishing inside onCreate means the activity is never shown.
        finish();
    }
}
