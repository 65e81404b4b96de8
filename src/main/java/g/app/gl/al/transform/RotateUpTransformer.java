/*
 * Hinges each page about its Y axis at the edge nearest the centre page by 90° times its position.
 * Only visibility, pivot and rotation are touched; alpha and translation are never set.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class RotateUpTransformer implements CustomViewPager.PageTransformer {
    private final float angle = 90.0f;

    @Override
    public void transformPage(View view, float position) {
        final int pageWidth = view.getWidth();

        if (position <= -1) { // [-Infinity,-1]
            // This page is way off-screen to the left.
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) { // [-1,0]
            view.setVisibility(View.VISIBLE);
            // The left page pivots on its right edge, the one next to the centre, so at position
            // -0.5 it turns -45° about that edge.
            view.setPivotX(pageWidth);
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(angle * position);

        } else if (position < 1) { // (0,1)
            // The right page instead pivots on its left edge, so it hinges on the side next to the
            // centre page.
            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);
            view.setRotationY(angle * position);

        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setVisibility(View.INVISIBLE);

        }
    }

}
