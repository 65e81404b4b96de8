package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

/**
 * Pages shrink to 0.85 and fade to 0.5 alpha as they move from the centre.
 */
public final class ScaleAlphaTransformer implements CustomViewPager.PageTransformer {
    private static final float minScale = 0.85f;
    private static final float minAlpha = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        int height = view.getHeight();
        // Unlike most transformers here, a page at exactly -1 stays visible. A NaN position is
        // hidden.
        if (position < -1 || !(position < 1)) { // [-Infinity,-1) or [1,+Infinity]
            // This page is off-screen.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else { // [-1,1)
            view.setVisibility(View.VISIBLE);

            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(minScale, 1 - Math.abs(position));
            // Both margins are in pixels and grow as the page shrinks.
            float vertMargin = height * (1 - scaleFactor) / 2;
            float horzMargin = width * (1 - scaleFactor) / 2;
            if (position < 0) {
                // Pulls the shrunken page back toward the centre, by the width margin less half
                // the height margin.
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between minScale and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(minAlpha + (scaleFactor - minScale) / (1 - minScale) * (1 - minAlpha));

        }
    }

}
