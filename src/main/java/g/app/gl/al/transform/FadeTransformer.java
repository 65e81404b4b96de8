/*
 * Makes pages cross-fade in place: each visible page is shifted back by its whole scroll offset,
 * kept at full scale, and faded by how far it is from centre.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class FadeTransformer implements CustomViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        final int pageWidth = view.getWidth();

        if (position <= -1) { // [-Infinity,-1]
            // This page is way off-screen to the left.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) { // [-1,0]
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 + position);
            // Translating by the full width times -position holds the page in place; with width
            // 1000 and position -0.25 it moves right 250 px and alpha is 0.75.
            view.setTranslationX(pageWidth * -position);
            // Scale is forced back to 1 on both axes, so this effect never resizes the page.
            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position < 1) { // (0,1)
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);
            view.setScaleX(1);
            view.setScaleY(1);

        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        }
    }

}
