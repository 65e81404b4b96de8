/*
 * On each touch down, flags HomeActivity as touched, and as a drawer-grid touch for the main grid
 * view; returning false leaves the event to other handlers.
 */
package g.app.gl.home

import android.view.MotionEvent
import android.view.View

object TouchStartListener : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            HomeActivity.setTouching(true)
            if (view.id == R.id.mainGridView) HomeActivity.setDrawerGridTouch(true)
        }
        return false
    }
}
