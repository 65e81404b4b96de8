/*
 * Gives each caller its own mutated drawable, falling back to the original when it has no constant
 * state.
 */
package g.app.gl.home;

import android.graphics.drawable.Drawable;

public final class DrawableCopier {
    /**
     * A drawable of its own, so that bounds set while composing one icon do not move another.
     */
    public static Drawable copy(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        return state != null ? state.newDrawable().mutate() : drawable;
    }
}
