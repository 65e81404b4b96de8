/*
 * Removes a child view group from its parent once an animation ends, and ignores start and repeat
 * events. The parent must be non-null when the animation ends, as the !! requires.
 */
package g.app.gl.home

import android.view.ViewGroup
import android.view.animation.Animation

class RemoveViewOnAnimationEnd : Animation.AnimationListener {
    private val parent : ViewGroup?
    private val child : ViewGroup?

    constructor(parent: ViewGroup?, child: ViewGroup) {
        this.parent = parent
        this.child = child
    }
    override fun onAnimationEnd(animation: Animation?) = parent!!.removeView(child)
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {}
}
