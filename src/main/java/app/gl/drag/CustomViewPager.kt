/*
 * A ViewPager whose touch handling can be switched off.
 */
package app.gl.drag

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The home pages. Swiping between pages stops while an item is dragged, because the drag layer
 * turns the pages itself at the screen edge.
 */
class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    /** The page transitions of g.app.gl.al.transform; the PAGEANIM pref picks one. */
    interface PageTransformer : ViewPager.PageTransformer

    /**
     * While this is false, both overrides return false without calling ViewPager, so the pager
     * neither intercepts its children's touches nor swipes by itself. Setting it back takes effect
     * on the next event.
     */
    var isPagingEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        isPagingEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = isPagingEnabled && super.onTouchEvent(ev)
}
