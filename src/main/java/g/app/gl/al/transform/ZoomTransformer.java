/*
 * Pins pages in place and fades them by distance from centre, scaling each by 1 + position: the
 * page on the left shrinks and the page on the right grows. Pages one page or more away are
 * hidden.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class ZoomTransformer implements CustomViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        if (position <= -1.0F || !(position < 1.0F)) {
            // This page is off-screen.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 + position);
            view.setTranslationX(width * (-position));
            // At position -0.5 the page is at half size with alpha 0.5, shifted right by half its
            // width.
            view.setScaleX(1 + position);
            view.setScaleY(1 + position);

        } else {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);
            view.setTranslationX(width * (-position));
            // The same 1 + position formula is used here, so at position 0.5 the page is enlarged
            // to 1.5 with alpha 0.5.
            view.setScaleX(1 + position);
            view.setScaleY(1 + position);

        }
    }

}
