/*
 * Flips each page about its Y axis by up to 180° as it scrolls, fading it out and pinning it in
 * place, and hides pages one page or more away.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class FlipTransformer implements CustomViewPager.PageTransformer {
    private final float angle = 180.0f;

    @Override
    public void transformPage(View page, float position) {
        int width = page.getWidth();
        // The guard also catches NaN, because !(position < 1) is true for it.
        if (position <= -1 || !(position < 1)) {
            page.setAlpha(0);
            page.setVisibility(View.INVISIBLE);
            return;
        }

        if (position <= 0) {
            page.setVisibility(View.VISIBLE);
            page.setRotationY(angle * position);
            page.setAlpha(1 + position);

        } else {
            page.setAlpha(1 - position);
            page.setVisibility(View.VISIBLE);
            page.setRotationY(angle * position);
        }

        // This runs after both branches. At position 0.25 the page is rotated 45°, has alpha 0.75
        // and is shifted left by a quarter of its width.
        page.setTranslationX(width * -position);
        page.setScaleY(1);

    }

}
