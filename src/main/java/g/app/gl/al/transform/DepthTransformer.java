/*
 * Fades and squeezes pages toward the centre by the fraction they have scrolled, and hides pages
 * one page or more away by making them fully transparent and INVISIBLE.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class DepthTransformer implements CustomViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        final int pageWidth = view.getWidth();

        if (position <= -1) { // [-Infinity,-1]
            // This page is way off-screen to the left.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) { // [-1,0]
            // Visibility is restored here because the off-screen branches hide the page, and it
            // must reappear when it scrolls back into range.
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 + position);
            // With width 1080 and position -0.5, the page moves right 270 px (integer half-width)
            // while alpha and scaleX both drop to 0.5.
            view.setTranslationX(pageWidth / 2 * -position);
            view.setScaleX(1 + position);
            view.setScaleY(1);

        } else if (position < 1) { // (0,1)
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth / 2 * -position);
            view.setScaleX(1 - position);
            view.setScaleY(1);

        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }
    }

}
