/*
 * Draws a glow cap for a pull gesture and animates it over time. A pull starts or restarts a short
 * grow phase, which passes into a long pulse phase and then a shrink phase that ends in idle.
 * Calling release skips to the shrink phase. Each draw call first advances the animation from the
 * animation clock, then paints. Its return value tells the caller whether more frames are needed.
 * onSizeChanged must run before the first draw, because it sets the radius, vertical scale factor
 * and clip bounds that draw uses.
 */
package app.gl.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public final class CircleRipple {
    /**
     * Phase lengths in milliseconds. Each is stored into duration when its phase begins.
     */
    private static final int DURATION_GROW = 167;
    private static final int DURATION_PULSE = 2000;
    private static final int DURATION_SHRINK = 600;
    /**
     * Lets a phase count as finished when its clamped progress is within this of 1, so float
     * rounding cannot hold a phase open.
     */
    private static final float EPSILON = 0.001f;
    /**
     * Upper cap for alpha in pull. Despite the name it limits opacity, not scale.
     */
    private static final float MAX_SCALE = 0.5f;
    private static final float MIN_SCALE = 0.0f;
    /**
     * The animation states. HOLD moves to RELEASE in updateAnimation, but none of the methods
     * shown here sets HOLD.
     */
    private static final int STATE_HOLD = 2;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULSE = 4;
    private static final int STATE_RELEASE = 3;
    private static final int STATE_START = 1;
    /**
     * Multiplies the absolute pull delta before it is added to alpha.
     */
    private static final float SPREAD_FACTOR = 0.8f;

    private float alpha;
    private final Rect bounds;
    private float duration;
    private final Interpolator interpolator;
    private final Paint paint;
    private float radius;
    private float scaleY;
    /**
     * Moves halfway toward targetProgress on every animation step. Starting at 0.5 with a target
     * of 1, it goes 0.75, then 0.875.
     */
    private float smoothedProgress;
    private long startTime;
    private float startAlpha;
    private float startScaleY;
    private int state;
    private float targetAlpha;
    private float targetProgress;
    private float targetScaleY;
    /**
     * Sum of pull deltas since the last release. It drives the vertical scale in pull.
     */
    private float totalOffset;
    /**
     * Ratio of the glow height that fits the view to the natural cap height, capped at 1. Set by
     * onSizeChanged.
     */
    private float yScaleFactor;

    private static final float ANGLE_SIN = ((float) Math.sin(0.6283185307179586d));

    private static final float ANGLE_COS = ((float) Math.cos(0.6283185307179586d));

    private static final float RADIUS_FACTOR = 0.5f;

    public CircleRipple(Context context) {
        this.state = STATE_IDLE;
        this.bounds = new Rect();
        this.paint = new Paint();
        this.smoothedProgress = 0.5f;
        this.targetProgress = 0.5f;
        Paint paint = this.paint;
        paint.setAntiAlias(true);
        // The alpha bits of this color do not matter, because draw sets the paint alpha on every
        // frame.
        paint.setColor(16777215);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.interpolator = new DecelerateInterpolator();
    }

    /**
     * When bit 2 of mask is set, the displacement is ignored and 0.5 is used. The last parameter
     * is not read.
     */
    public static void pullDefault(CircleRipple circleRipple, float delta, float displacement, int mask, Object unused) {
        circleRipple.pull(delta, (mask & 2) != 0 ? 0.5f : displacement);
    }

    /**
     * Interpolates alpha and scaleY from the start values toward the target values through a
     * decelerating curve over the current duration. When a phase finishes, it chooses the next
     * one.
     */
    private final void updateAnimation() {
        float elapsed = ((float) (AnimationUtils.currentAnimationTimeMillis() - this.startTime)) / this.duration;
        // Clamped so that alpha and scaleY never overshoot their targets once the time has run
        // out.
        float min = Math.min(elapsed, 1.0f);
        float interpolation = this.interpolator.getInterpolation(min);
        float fromAlpha = this.startAlpha;
        this.alpha = fromAlpha + ((this.targetAlpha - fromAlpha) * interpolation);
        float fromScaleY = this.startScaleY;
        this.scaleY = fromScaleY + ((this.targetScaleY - fromScaleY) * interpolation);
        this.smoothedProgress = (this.smoothedProgress + this.targetProgress) / ((float) 2);
        if (min >= 1.0f - EPSILON) {
            int current = this.state;
            float nextDuration;
            // HOLD and START hand over to a timed fade toward zero that begins at the current
            // alpha and scale. PULSE and RELEASE only change the state and return, which leaves
            // the values where the interpolation left them.
            if (current == STATE_HOLD) {
                this.state = STATE_RELEASE;
                this.startTime = AnimationUtils.currentAnimationTimeMillis();
                nextDuration = (float) DURATION_SHRINK;
            } else if (current == STATE_START) {
                this.state = STATE_PULSE;
                this.startTime = AnimationUtils.currentAnimationTimeMillis();
                nextDuration = (float) DURATION_PULSE;
            } else {
                if (current == STATE_PULSE) {
                    this.state = STATE_RELEASE;
                } else if (current == STATE_RELEASE) {
                    this.state = STATE_IDLE;
                }
                return;
            }
            this.duration = nextDuration;
            this.startAlpha = this.alpha;
            this.startScaleY = this.scaleY;
            this.targetAlpha = 0.0f;
            this.targetScaleY = 0.0f;
        }
    }

    /**
     * Returns true while the ripple is active, and also on the frame where it has just finished
     * shrinking and switched to idle, so the caller redraws once more.
     */
    public final boolean draw(Canvas canvas) {
        boolean released;
        updateAnimation();
        int save = canvas.save();
        float centerX = (float) this.bounds.centerX();
        // The circle center sits one radius above the bottom of the bounds, so only the lower cap
        // of the circle lands inside the clip.
        float height = ((float) this.bounds.height()) - this.radius;
        // The scale is pivoted at the top edge, so the cap grows downward from the top. scaleY is
        // capped at 1 before yScaleFactor is applied.
        canvas.scale(1.0f, Math.min(this.scaleY, 1.0f) * this.yScaleFactor, centerX, 0.0f);
        canvas.clipRect(this.bounds);
        this.paint.setAlpha((int) (this.alpha * 255.0f));
        canvas.drawCircle(centerX, height, this.radius, this.paint);
        canvas.restoreToCount(save);
        // Switching to idle here needs scaleY to be exactly zero, which happens when the shrink
        // interpolation has reached its end.
        if (this.state == STATE_RELEASE && this.scaleY == 0.0f) {
            released = true;
            this.state = STATE_IDLE;
        } else {
            released = false;
        }
        return !(this.state == STATE_IDLE && !released);
    }

    public final void reset() {
        this.state = STATE_IDLE;
    }

    public final boolean isIdle() {
        return this.state == STATE_IDLE;
    }

    /**
     * While a pulse phase is still running, a pull only updates targetProgress. Otherwise it
     * restarts the grow phase with new start and target values.
     */
    public final void pull(float delta, float displacement) {
        long now = AnimationUtils.currentAnimationTimeMillis();
        this.targetProgress = displacement;
        int current = this.state;
        if (current == STATE_PULSE && ((float) (now - this.startTime)) < this.duration) {
            return;
        }
        if (current != STATE_START) {
            // Clamps a negative leftover scale to MIN_SCALE before the scale is recomputed below.
            this.scaleY = Math.max(MIN_SCALE, this.scaleY);
        }
        this.state = STATE_START;
        this.startTime = now;
        this.duration = (float) DURATION_GROW;
        this.totalOffset += delta;
        float abs = Math.abs(delta);
        // Opacity grows with each pull, up to 0.5. For example, alpha 0.1 and a delta of 0.2 give
        // 0.1 + 0.16 = 0.26.
        this.alpha = this.startAlpha = Math.min(MAX_SCALE, this.alpha + (abs * SPREAD_FACTOR));
        float offset = this.totalOffset;
        if (offset == 0.0f) {
            this.startScaleY = 0.0f;
            this.scaleY = 0.0f;
        } else {
            // The scale follows the square root of the accumulated offset times the bounds height.
            // For an offset of 0.5 and a height of 50, the root is 5, so the scale is (1 - 0.2 -
            // 0.3) / 0.7, about 0.71. Roots below about 1.43 give 0.
            double sqrt = Math.sqrt((double) (Math.abs(offset) * ((float) this.bounds.height())));
            this.scaleY = this.startScaleY = (float) (Math.max(0.0d, 1.0d - (1.0d / sqrt) - 0.3d) / 0.7d);
        }
        // The targets equal the start values, so the grow phase holds steady. The pulse phase that
        // follows fades both values to zero.
        this.targetAlpha = this.alpha;
        this.targetScaleY = this.scaleY;
    }

    /**
     * Clears the accumulated offset so the next pull starts fresh. Only the START and PULSE states
     * begin a shrink. Idle and shrinking ripples are left as they are.
     */
    public final void release() {
        this.totalOffset = 0.0f;
        int current = this.state;
        if (current == STATE_START || current == STATE_PULSE) {
            this.state = STATE_RELEASE;
            this.startAlpha = this.alpha;
            this.startScaleY = this.scaleY;
            this.targetAlpha = 0.0f;
            this.targetScaleY = 0.0f;
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
            this.duration = (float) DURATION_SHRINK;
        }
    }

    public final void onSizeChanged(int width, int height) {
        // The circle radius is chosen so that a chord at the fixed angle spans the width.
        // glowHeight is the height of that chord's cap.
        float circleRadius = (((float) width) * RADIUS_FACTOR) / ANGLE_SIN;
        float glowHeight = circleRadius - (ANGLE_COS * circleRadius);
        float heightF = (float) height;
        float outerRadius = (RADIUS_FACTOR * heightF) / ANGLE_SIN;
        this.radius = circleRadius;
        // The same cap is computed for the height, so the ratio works out to height / width,
        // capped at 1. For example, a width of 400 and a height of 100 give 0.25.
        this.yScaleFactor = glowHeight > 0.0f ? Math.min((outerRadius - (ANGLE_COS * outerRadius)) / glowHeight, 1.0f) : 1.0f;
        Rect rect = this.bounds;
        // Left and top are kept. The right edge becomes the width and the bottom becomes the
        // smaller of the view height and the cap height.
        rect.set(rect.left, rect.top, width, (int) Math.min(heightF, glowHeight));
    }
}
