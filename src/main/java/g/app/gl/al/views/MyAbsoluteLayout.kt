package g.app.gl.al.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import g.app.gl.home.ErrorLogger

/**
 * A Layout where the positions of the children can be described explicitly with
 * margins from top-left.
 */
@Suppress("DEPRECATION")
open class MyAbsoluteLayout : ViewGroup {
    /**
     * Positions come only from each child's leftMargin/topMargin plus this layout's padding;
     * gravity and right/bottom margins play no part.
     */
    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    /**
     * @see android.view.ViewGroup.LayoutParams
     */
    class LayoutParams : ViewGroup.MarginLayoutParams {
        /**
         * Creates a new set of layout parameters with the specified values.
         *
         * @param width Width of the view
         * @param height Height of the view
         * @param leftMargin left-margin
         * @param topMargin top-margin
         */
        constructor(width: Int, height: Int, leftMargin: Int, topMargin: Int):super(width, height) {
            this.leftMargin = leftMargin
            this.topMargin = topMargin
        }

        // Width and height are copied from the source, but margins are reset to 0, so a converted
        // child is placed at the top-left padding corner.
        constructor(source: ViewGroup.LayoutParams): super(source) {
            leftMargin = 0
            topMargin = 0
        }

        constructor(width: Int, height: Int):super(width, height) {
            leftMargin = 0
            topMargin = 0
        }
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return MyAbsoluteLayout.LayoutParams(p)
    }

    /**
     * Any other params type fails this check, so the framework converts it through
     * generateLayoutParams and its margins are dropped.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is MyAbsoluteLayout.LayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return MyAbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        (0 until childCount).filter { getChildAt(it).visibility != View.GONE }.forEach {
            val child = getChildAt(it)
            // Safe only because checkLayoutParams forces every child to carry this LayoutParams
            // type.
            val lp = child.layoutParams as LayoutParams

            val childLeft = paddingLeft + lp.leftMargin
            val childTop = paddingTop + lp.topMargin

            // Children are laid out at their measured size, with no clipping to r/b, so a child
            // may extend past this layout's bounds.
            child.layout(childLeft, childTop,
                         childLeft + child.measuredWidth,
                         childTop + child.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            var maxHeight = 0
            var maxWidth = 0

            // Find out how big everyone wants to be
            measureChildren(widthMeasureSpec, heightMeasureSpec)

            // Find rightmost and bottom-most child
            for (i in 0 until childCount) {
                val child = getChildAt(i)

                // GONE children add nothing to the size, which matches onLayout skipping them.
                if (child.visibility != View.GONE) {
                    val lp = child.layoutParams as LayoutParams
                    // For example, leftMargin 10 and measured width 50 give a right edge of 60;
                    // with 4px padding on each side the wanted width is 68.
                    val childRight = lp.leftMargin + child.measuredWidth
                    val childBottom = lp.topMargin + child.measuredHeight
                    maxWidth = Math.max(maxWidth, childRight)
                    maxHeight = Math.max(maxHeight, childBottom)
                }
            }

            // Account for padding too
            maxWidth += paddingLeft + paddingRight
            maxHeight += paddingTop + paddingBottom

            // Check against minimum height and width
            maxHeight = Math.max(maxHeight, suggestedMinimumHeight)
            maxWidth = Math.max(maxWidth, suggestedMinimumWidth)

            // resolveSizeAndState caps the wanted size at an AT_MOST limit and replaces it with
            // the given size under EXACTLY.
            setMeasuredDimension(View.resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                                 View.resolveSizeAndState(maxHeight, heightMeasureSpec, 0))
        }catch (e1: Exception){ErrorLogger.logException(e1)}
    }

    /**
     * Returning false shows a child's pressed state at once, with no delay for a possible scroll.
     */
    override fun shouldDelayChildPressedState(): Boolean {
        return false
    }
}
