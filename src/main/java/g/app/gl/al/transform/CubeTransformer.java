/*
 * Gives CubeTransformer pages a cube-like turn while scrolling: a page less than one page from
 * centre rotates about its Y axis, shifts horizontally and narrows by the same fraction.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class CubeTransformer implements CustomViewPager.PageTransformer {
    private final float angle = -90.0f;

    @Override
    public void transformPage(View page, float position) {
        int width = page.getWidth();
        // A page at or beyond one page away returns before any property is set, so it keeps
        // whatever values it last received.
        if (position <= -1.0f || !(position < 1.0f)) {
            return;
        }

        if (position <= 0.0f) {
            // The same formulas serve both sides. With width 1080 and position -0.5, rotationY is
            // 45°, translationX is 270 px (width / 2 is integer division) and scaleX is 0.5.
            page.setRotationY(this.angle * position);
            page.setTranslationX((width / 2) * (-position));
            page.setScaleX(1.0f + position);

        } else if (position < 1.0f) {
            page.setRotationY(this.angle * position);
            page.setTranslationX((width / 2) * (-position));
            page.setScaleX(1.0f - position);
        }

        page.setScaleY(1.0f);
    }
}
