/*
 * Empty activity with no behaviour beyond the platform Activity defaults.
 */
package g.app.gl.home;

import android.app.Activity;

public final class FakeLauncherActivity extends Activity {
}
