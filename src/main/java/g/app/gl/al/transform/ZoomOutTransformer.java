/*
 * Grows and fades the page leaving to the left and shrinks and fades the page on the right toward
 * minScale, both pinned in place. Pages at or beyond one page away are hidden.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class ZoomOutTransformer implements CustomViewPager.PageTransformer {
    private static final float minScale = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        // Both bounds are inclusive, so positions exactly -1 and 1 are hidden and the left branch
        // covers only (-1, 0].
        if (position <= -1.0f || position >= 1.0f) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) { // [-1,0]
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 + position);
            view.setTranslationX(width * -position);
            // Scale is 1 - position, which is above 1 for negative positions; at -0.5 the page is
            // enlarged to 1.5 with alpha 0.5.
            view.setScaleX(1 - position);
            view.setScaleY(1 - position);

        } else if (position < 1) { // (0,1)
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);
            view.setTranslationX(width * -position);
            // This side instead shrinks. At position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875,
            // with alpha 0.5.
            float scaleFactor = minScale + (1 - minScale) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        }
    }

}
