package g.app.gl.locker;

import androidx.fragment.app.FragmentActivity;

public interface FingerPrompt {
    void dismiss();

    void setCancelable(boolean cancelable);

    void setFingerEnabled(boolean isEnabled);

    /**
     * AppCompatActivity callers such as ForFinger qualify as the host; ForFinger passes true.
     */
    void showPrompt(FragmentActivity activity, boolean fingerEnabled);
}
