/*
 * Wraps a GridView in a ScrollView and measures the grid with an almost unbounded AT_MOST height,
 * so the grid reports its whole content height and the outer view does all the scrolling. When
 * fastScroll is on, a touch that starts in the right-hand 16dp strip is claimed for the whole
 * gesture and mapped straight to a scroll position.
 */
package app.launcher.drawer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.GridView
import android.widget.ScrollView

/**
 * The app drawer: a scrolling grid of the drawer's apps and folders. The grid itself is laid out
 * at its full height, so only this view scrolls.
 */
class DrawerGrid(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    val apps: GridView = object : GridView(context) {
        // Int.MAX_VALUE shr 2 is used because a measure spec keeps its mode in the top two bits,
        // so the size must fit the bits below them.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }

    /** FASTSCROLLVERTICAL: the scroll bar stays shown, and a finger on its strip scrolls to that point of the list. */
    var fastScroll = false
        set(value) {
            field = value
            isScrollbarFadingEnabled = !value
        }
    private var fastScrolling = false

    init {
        isFillViewport = true
        addView(apps)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Decided only on ACTION_DOWN, so a gesture that starts in the strip stays a fast scroll
        // until it ends.
        if (ev.action == MotionEvent.ACTION_DOWN) fastScrolling = fastScroll && ev.x >= width - 16 * resources.displayMetrics.density
        // The drawer does not take the finger for its close swipe.
        if (fastScrolling) parent.requestDisallowInterceptTouchEvent(true)
        return fastScrolling || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!fastScrolling) return super.onTouchEvent(ev)
        // The finger's share of the view height picks the same share of the scroll range: height
        // 1000, grid 3000, finger at y 500 scrolls to 1000.
        scrollTo(0, (ev.y / height * (apps.height - height)).toInt())
        return true
    }
}
