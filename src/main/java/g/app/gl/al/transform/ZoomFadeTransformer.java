/*
 * Leaves the page on the left untouched and shrinks and fades the page on the right toward
 * minScale as it moves off. Pages beyond one page away are hidden.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class ZoomFadeTransformer implements CustomViewPager.PageTransformer {
    private static final float minScale = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        // Position exactly -1 skips this branch and shows the page at full size in the next one.
        // Position exactly 1 falls through to the final else and is hidden.
        if (position < -1 || position > 1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) { // [-1,0]
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position < 1) { // (0,1)
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);
            view.setTranslationX(width * -position);
            // The scale runs from 1 at centre to minScale at 1. At position 0.4 it is 0.75 + 0.25
            // * 0.6 = 0.9, with alpha 0.6 and a shift of -0.4 * width.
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
