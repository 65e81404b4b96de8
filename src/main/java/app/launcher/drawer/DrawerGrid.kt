package app.launcher.drawer

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView
import android.widget.ScrollView

/**
 * The app drawer: a scrolling grid of the drawer's apps and folders. The grid itself is laid out
 * at its full height, so only this view scrolls.
 */
class DrawerGrid(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    val apps: GridView = object : GridView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }

    init {
        isFillViewport = true
        addView(apps)
    }
}
