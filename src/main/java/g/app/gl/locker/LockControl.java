package g.app.gl.locker;

import androidx.fragment.app.FragmentActivity;

public interface LockControl {
    void show();

    void unlock(boolean animate);

    void hide(boolean animate);

    /**
     * AppCompatActivity callers such as ForFinger qualify as the host; ForFinger passes true.
     */
    void listenForFingerprint(FragmentActivity activity, boolean listen);
}
