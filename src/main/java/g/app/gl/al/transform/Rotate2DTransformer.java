/*
 * Spins each page in its own plane (setRotation, not a Y rotation) by 180° times its position and
 * fades it, and hides pages one page or more away.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class Rotate2DTransformer implements CustomViewPager.PageTransformer {
    private final float angle = 180.0f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || !(position < 1)) {
            page.setAlpha(0);
            page.setVisibility(View.INVISIBLE);
            return;
        }

        if (position <= 0) {
            page.setVisibility(View.VISIBLE);
            // No translation is applied, so at position -0.5 the page slides normally while
            // rotated -90° at alpha 0.5.
            page.setRotation(angle * position);
            page.setAlpha(1 + position);

        } else {
            page.setAlpha(1 - position);
            page.setVisibility(View.VISIBLE);
            page.setRotation(angle * position);
        }

    }

}
