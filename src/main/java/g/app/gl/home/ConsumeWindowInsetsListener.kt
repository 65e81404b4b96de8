/*
 * Stops window insets from spreading further: consumes system window insets before Android R, and
 * returns the CONSUMED constant from R on.
 */
package g.app.gl.home

import android.os.Build
import android.view.View
import android.view.WindowInsets

object ConsumeWindowInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) insets.consumeSystemWindowInsets()
            else WindowInsets.CONSUMED
    }
}
