/*
 * Swings the page on the left about a pivot on its left edge and fades it, fades and pins the page
 * on the right in place, and hides pages one page or more away.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class RotateTransformer implements CustomViewPager.PageTransformer {
    private final float angle = 55.0f;

    @Override
    public void transformPage(View view, float position) {
        float pageWidth = view.getWidth();

        if (position <= -1) { // [-Infinity,-1]
            // This page is way off-screen to the left.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) { // [-1,0]
            // The pivot is the left edge at mid-height. At position -0.5 the page is rotated
            // -27.5°, has alpha 0.5 and is shifted right by half its width.
            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);
            view.setRotationY(angle * position);
            view.setAlpha(1 + position);
            view.setTranslationX(pageWidth * -position);

        } else if (position < 1) { // (0,1)
            // Only alpha, pivotY, visibility and translation are set on this side, so rotationY
            // and pivotX keep the values they last received.
            view.setAlpha(1 - position);
            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);
            view.setTranslationX(pageWidth * -position);

        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        }
    }

}
