/*
 * Tilts pages like panels of a folding tablet: each rotates about its Y axis by -90° times its
 * position around the edge nearest the centre, fades to alpha 1 - |position|, and changes height.
 */
package g.app.gl.al.transform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public final class TabletTransformer implements CustomViewPager.PageTransformer {
    private final float angle = -90.0f;

    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        double sn;
        // Height follows a V shape. scaleY is 1 at position 0, falls to 0.75 at ±0.5 and climbs
        // back toward 1 near ±1, so this range and the one after it use different formulas.
        if (position <= -1) {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
            return;

        } else if (position <= -0.5) {
            view.setVisibility(View.VISIBLE);
            view.setPivotX(width);
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(angle * position);
            view.setAlpha(1 + position);
            sn = -position;
            // Here scaleY is 0.5 + 0.5 * |position|; at -0.75 that is 0.875, with rotationY 67.5°
            // and alpha 0.25.
            view.setScaleY((float) (sn * 0.5 + 0.5));

        } else if (position < 0) {
            view.setPivotX(width); //while the page shrink, pivot on the right
            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);
            view.setRotationY(angle * position);
            sn = -position;
            // Here scaleY is 1 - 0.5 * |position|; at -0.25 that is 0.875. sn is a double, so the
            // result is cast to float.
            view.setScaleY((float) (1 - sn * 0.5));
            view.setAlpha(1 + position);

        } else if (position == 0) {
            view.setVisibility(View.VISIBLE);
            view.setPivotX(width); //while the page shrink, pivot on the right
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(0);
            view.setScaleY(1);
            view.setAlpha(1);

        } else if (position <= 0.5) {
            view.setPivotX(0); //while the page shrink, pivot on the left
            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);
            // At position 0.5 the page is rotated -45° about its left edge, with alpha 0.5 and
            // scaleY 0.75.
            view.setRotationY(angle * position);
            view.setAlpha(1 - position);
            sn = position;
            view.setScaleY((float) (1 - sn * 0.5));

        } else if (position < 1) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);
            view.setPivotX(0); //while the page shrink, pivot on the left
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(angle * position);
            sn = position;
            view.setScaleY((float) (sn * 0.5 + 0.5));

        } else {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }
    }

}
