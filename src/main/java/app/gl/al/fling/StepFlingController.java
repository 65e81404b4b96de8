/*
 * Moves a vertical value between steps in response to touch input and fling animations. Events
 * enter through onTouchEvent. A down records the origin and stops any fling. Each move adds the
 * finger's raw-Y offset to that origin while the result stays between the first two steps. A
 * release takes the callback's velocity, picks a target step and flings toward it. A fling that
 * ends short of its target is followed by a snap, and the end of a snap or an exact arrival
 * records the step index and reports settling. setSteps must run before any touch or navigation
 * call, since they all read the steps array.
 */
package app.gl.al.fling;

import android.view.MotionEvent;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;

import app.gl.database.SwipeGestures;

import kotlin.jvm.internal.Intrinsics;

public final class StepFlingController {
    /**
     * Turns a distance into a fling velocity, so a gap of 100 becomes a speed of 400 per second.
     */
    private static final float FLING_MULTIPLIER = 4.0f;
    /**
     * steps[0] is the larger end: drags are kept within steps[0] >= position >= steps[1], and a
     * fast positive velocity heads for steps[0]; set only by setSteps, and every reader
     * null-checks it and throws if it was never set.
     */
    private float[] steps;
    /**
     * Step value the current gesture started from; a down refreshes it only after initialized has
     * been cleared by a settle or reset.
     */
    private float currentStep;
    /**
     * Position at the last down, to which each move adds the finger's raw-Y offset.
     */
    private float dragOrigin;
    private FlingAnimation flingAnimation;
    private MotionEvent downEvent;
    private boolean initialized;
    /**
     * Sum of steps[0] and steps[1] times snapRatio, i.e. their average, which is the line
     * nearestStep splits at.
     */
    private float midpoint;
    private float snapRatio = 0.5f;
    private StepScrollCallback callback;
    private boolean animating;
    /**
     * Current value, written by in-range drags, by every fling frame and at each fling end.
     */
    private float position;
    /**
     * 0 when the last settle landed on steps[0], otherwise 1.
     */
    private int stepIndex;
    /**
     * Static, so each new controller overwrites the threshold for every instance with
     * SwipeGestures.getMinFlingDistance().
     */
    private static float velocityThreshold = 300.0f;

    public StepFlingController() {
        velocityThreshold = SwipeGestures.getMinFlingDistance();
    }

    /**
     * Snaps to steps[0] if stepTarget equals it, otherwise to steps[1].
     */
    private void snapToValue(float stepTarget) {
        snapToStep(flagStepChange(stepTarget));
    }

    /**
     * With steps {0, -500} the midpoint is -250, so a position of -400 picks -500 and -100 picks
     * 0.
     */
    private float nearestStep() {
        float snapTarget;
        if (this.position < this.midpoint) {
            float[] fArr = this.steps;
            Intrinsics.checkNotNull(fArr);
            snapTarget = fArr[1];
        } else {
            float[] fArr2 = this.steps;
            Intrinsics.checkNotNull(fArr2);
            snapTarget = fArr2[0];
        }
        return snapTarget;
    }

    private void onDown(MotionEvent event) {
        // The previous gesture's copy is recycled before it is replaced.
        if (this.downEvent != null) {
            this.downEvent.recycle();
        }
        // A copy is kept because the delivered event may be reused after dispatch, and its raw Y
        // is needed on every later move.
        this.downEvent = MotionEvent.obtain(event);
        if (this.flingAnimation != null) {
            DynamicAnimation animation = this.flingAnimation;
            Intrinsics.checkNotNull(animation);
            if (animation.isRunning()) {
                DynamicAnimation animation2 = this.flingAnimation;
                Intrinsics.checkNotNull(animation2);
                animation2.cancel();
            }
        }
        if (this.callback != null) {
            StepScrollCallback callback = this.callback;
            Intrinsics.checkNotNull(callback);
            callback.onTargetChanged(this.currentStep, 0.0f);
        }
        this.animating = false;
        // The first down after a settle or reset takes the step at stepIndex as the gesture's
        // start.
        if (!this.initialized) {
            float[] fArr = this.steps;
            Intrinsics.checkNotNull(fArr);
            this.currentStep = fArr[this.stepIndex];
            this.initialized = true;
        }
        this.dragOrigin = this.position;
    }

    private void onDragMove(MotionEvent event) {
        MotionEvent motionEvent = this.downEvent;
        Intrinsics.checkNotNull(motionEvent);
        // Raw Y is measured on the screen, so the view shifting under the finger does not change
        // the offset.
        float newPosition = deltaY(motionEvent, event) + this.dragOrigin;
        float oldPosition = this.position;
        float[] fArr = this.steps;
        Intrinsics.checkNotNull(fArr);
        int inRange = 0;
        float offset = oldPosition - fArr[0];
        float[] fArr2 = this.steps;
        Intrinsics.checkNotNull(fArr2);
        float f = fArr2[1];
        float[] fArr3 = this.steps;
        Intrinsics.checkNotNull(fArr3);
        // Fraction of the way from steps[0] to steps[1], taken from the position before this move:
        // with steps {0, -500} and position -250 it is 0.5.
        float abs = Math.abs(offset / (f - fArr3[0]));
        // The drag is followed only while it stays between the first two steps.
        if (this.stepIndex == 1) {
            float[] fArr4 = this.steps;
            Intrinsics.checkNotNull(fArr4);
            if (fArr4[0] >= newPosition) {
                float[] fArr5 = this.steps;
                Intrinsics.checkNotNull(fArr5);
                if (newPosition >= fArr5[1]) {
                    inRange = 1;
                }
            }
        } else {
            float[] fArr6 = this.steps;
            Intrinsics.checkNotNull(fArr6);
            if (fArr6[0] >= newPosition) {
                float[] fArr7 = this.steps;
                Intrinsics.checkNotNull(fArr7);
                if (newPosition >= fArr7[1]) {
                    inRange = 1;
                }
            }
        }
        // An out-of-range move is dropped whole, so position stays at the last in-range value
        // instead of being clamped to the edge.
        if (inRange != 0) {
            if (this.callback != null) {
                StepScrollCallback callback = this.callback;
                Intrinsics.checkNotNull(callback);
                callback.onPositionChanged(newPosition, abs);
            }
            this.position = newPosition;
        }
    }

    private void animateTo(final float stepTarget, float v, final boolean isSnapping) {
        // A fling still running toward another target is cancelled, so only the new one moves.
        if (this.flingAnimation != null && this.flingAnimation.isRunning()) {
            this.flingAnimation.cancel();
        }
        // Set after the cancel above, since cancelling runs the old fling's end listener, which
        // clears animating.
        this.animating = stepTarget != this.currentStep;
        FlingAnimation flingAnimation2 = new FlingAnimation(new FloatValueHolder(this.position));
        flingAnimation2.setStartVelocity(v);
        flingAnimation2.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public final void onAnimationUpdate(DynamicAnimation animation, float p, float v) {
                StepFlingController.this.position = p;
                if (StepFlingController.this.callback != null) {
                    StepScrollCallback callback = StepFlingController.this.callback;
                    Intrinsics.checkNotNull(callback);
                    callback.onPositionChanged(p, 0.0f);
                }
            }
        });
        DynamicAnimation animation = flingAnimation2;
        animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public final void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float v) {
                StepFlingController.this.animating = false;
                StepFlingController.this.position = value;
                if (StepFlingController.this.callback != null) {
                    StepScrollCallback callback = StepFlingController.this.callback;
                    Intrinsics.checkNotNull(callback);
                    callback.onPositionChanged(value, 0.0f);
                }
                // A cancelled fling, as from a new down or reset, reports no settle and keeps the
                // state the listener just wrote.
                if (!canceled) {
                    // A snap, or a fling that stopped exactly on the target, settles, and the
                    // callback receives the target rather than the value where it stopped.
                    if (isSnapping || value == stepTarget) {
                        StepFlingController.this.stepIndex = StepFlingController.this.flagStepChange(stepTarget);
                        StepFlingController.this.initialized = false;
                        if (StepFlingController.this.callback != null) {
                            StepScrollCallback callback2 = StepFlingController.this.callback;
                            Intrinsics.checkNotNull(callback2);
                            callback2.onPositionChanged(stepTarget, 1.0f);
                            StepScrollCallback callback3 = StepFlingController.this.callback;
                            Intrinsics.checkNotNull(callback3);
                            callback3.onSettled(stepTarget, 1.0f);
                            return;
                        }
                        return;
                    }
                    // A fling that stopped elsewhere is followed by a snapping fling from here to
                    // the same step.
                    StepFlingController.this.snapToValue(stepTarget);
                }
            }
        });
        this.flingAnimation = flingAnimation2;
        // Bounds span the start step, the target and the current position, so the fling cannot run
        // past any of them and ends when it reaches a bound or slows out.
        float minOfThree = minOfThree(this.currentStep, stepTarget, this.position);
        float maxOfThree = maxOfThree(this.currentStep, stepTarget, this.position);
        FlingAnimation flingAnimation = this.flingAnimation;
        Intrinsics.checkNotNull(flingAnimation);
        flingAnimation.setMinValue(minOfThree);
        flingAnimation.setMaxValue(maxOfThree);
        flingAnimation.setFriction(0.6f);
        Intrinsics.checkNotNullExpressionValue(flingAnimation, "flingAnimation!!.setMinV…e(_max).setFriction(0.6f)");
        flingAnimation.setMinimumVisibleChange(1.0f);
        DynamicAnimation flingAnimation3 = this.flingAnimation;
        Intrinsics.checkNotNull(flingAnimation3);
        flingAnimation3.start();
    }

    /**
     * The start velocity works out as four times the distance to the target: from -400 to 0 it is
     * +1600.
     */
    private void snapToStep(int index) {
        float[] fArr = this.steps;
        Intrinsics.checkNotNull(fArr);
        float target = fArr[index];
        float[] fArr2 = this.steps;
        Intrinsics.checkNotNull(fArr2);
        float f2 = fArr2[index];
        float current = this.position;
        float towardTarget = (f2 - current) * FLING_MULTIPLIER;
        float fromTarget = (current - target) * FLING_MULTIPLIER;
        animateTo(target, Math.abs(towardTarget) < Math.abs(fromTarget) ? Math.abs(fromTarget) * (fromTarget < 0.0f ? 1 : -1) : towardTarget, true);
    }

    /**
     * Positive when the finger has moved down the screen since the down event.
     */
    private float deltaY(MotionEvent from, MotionEvent to) {
        return to.getRawY() - from.getRawY();
    }

    private float pickTarget(boolean down, float velocity) {
        // Slow releases settle on the nearest step, fast ones follow the fling direction.
        if (Math.abs(velocity) < velocityThreshold) {
            return nearestStep();
        }
        float target;
        // A fast positive velocity, with the finger moving down, heads for steps[0], and a fast
        // negative one heads for steps[1].
        if (down) {
            float[] fArr = this.steps;
            Intrinsics.checkNotNull(fArr);
            target = fArr[0];
        } else {
            float[] fArr2 = this.steps;
            Intrinsics.checkNotNull(fArr2);
            target = fArr2[1];
        }
        return target;
    }

    /**
     * Maps a target to its step index, and any value other than steps[0] counts as 1.
     */
    private int flagStepChange(float stepTarget) {
        float[] fArr = this.steps;
        Intrinsics.checkNotNull(fArr);
        return stepTarget != fArr[0] ? 1 : 0;
    }

    private float maxOfThree(float a, float b, float c) {
        return Math.max(Math.max(a, b), c);
    }

    private float minOfThree(float a, float b, float c) {
        return Math.min(Math.min(a, b), c);
    }

    /**
     * Puts the controller at steps[0] with index 0 and recomputes the midpoint, and needs at least
     * two entries since steps[1] is read.
     */
    public final void setSteps(float[] steps) {
        Intrinsics.checkNotNullParameter(steps, "steps");
        this.steps = steps;
        this.stepIndex = 0;
        this.position = steps[0];
        this.currentStep = this.position;
        computeMidpoint();
    }

    public final StepScrollCallback getCallback() {
        return this.callback;
    }

    public final void setCallback(StepScrollCallback stepScrollCallback) {
        this.callback = stepScrollCallback;
    }

    private void computeMidpoint() {
        float[] fArr = this.steps;
        Intrinsics.checkNotNull(fArr);
        float first = fArr[0];
        float[] fArr2 = this.steps;
        Intrinsics.checkNotNull(fArr2);
        this.midpoint = (first + fArr2[1]) * this.snapRatio;
    }

    /**
     * Cancels any fling and jumps straight to the step at stepIndex, reporting it both as the
     * position and as settled with fraction 1; the next down takes that step as its start.
     */
    public final void reset() {
        if (this.flingAnimation != null) {
            DynamicAnimation flingAnimation = this.flingAnimation;
            Intrinsics.checkNotNull(flingAnimation);
            if (flingAnimation.isRunning()) {
                DynamicAnimation flingAnimation2 = this.flingAnimation;
                Intrinsics.checkNotNull(flingAnimation2);
                flingAnimation2.cancel();
            }
        }
        float[] fArr = this.steps;
        Intrinsics.checkNotNull(fArr);
        this.currentStep = fArr[this.stepIndex];
        this.position = this.currentStep;
        if (this.callback != null) {
            StepScrollCallback callback = this.callback;
            Intrinsics.checkNotNull(callback);
            callback.onPositionChanged(this.position, 1.0f);
            callback = this.callback;
            Intrinsics.checkNotNull(callback);
            callback.onSettled(this.position, 1.0f);
        }
        this.initialized = false;
    }

    /**
     * Returns to steps[0] with the same notifications as reset.
     */
    public final void resetSteps() {
        this.stepIndex = 0;
        reset();
    }

    /**
     * Tells the callback the last step's value as its target, then snaps to steps[0].
     */
    public final void goToFirst() {
        if (this.callback != null) {
            StepScrollCallback callback = this.callback;
            Intrinsics.checkNotNull(callback);
            float[] fArr = this.steps;
            Intrinsics.checkNotNull(fArr);
            float[] fArr2 = this.steps;
            Intrinsics.checkNotNull(fArr2);
            callback.onTargetChanged(fArr[fArr2.length - 1], 1.0f);
        }
        snapToStep(0);
    }

    /**
     * Snaps to the last entry of steps; the settle then records stepIndex 1 unless that entry
     * equals steps[0].
     */
    public final void goToLast() {
        if (this.callback != null) {
            StepScrollCallback callback = this.callback;
            Intrinsics.checkNotNull(callback);
            float[] fArr = this.steps;
            Intrinsics.checkNotNull(fArr);
            callback.onTargetChanged(fArr[0], 1.0f);
        }
        float[] fArr2 = this.steps;
        Intrinsics.checkNotNull(fArr2);
        snapToStep(fArr2.length - 1);
    }

    /**
     * With a callback, the answer is its isAtEdge(); without one, a controller past its first step
     * checks for the last step's value, and one at index 0 checks for a position of exactly 0.
     */
    public final boolean isSettled() {
        boolean isAtLastStep;
        if (this.callback == null) {
            if (hasPreviousStep()) {
                isAtLastStep = isAtLastStep();
            } else {
                // The comparison result is 0 only when position equals 0.0f.
                isAtLastStep = (this.position > 0.0f ? 1 : (this.position == 0.0f ? 0 : -1)) == 0;
            }
        } else {
            StepScrollCallback callback = this.callback;
            Intrinsics.checkNotNull(callback);
            isAtLastStep = callback.isAtEdge();
        }
        return isAtLastStep;
    }

    public final boolean isAtLastStep() {
        float f = this.position;
        float[] fArr = this.steps;
        Intrinsics.checkNotNull(fArr);
        float[] fArr2 = this.steps;
        Intrinsics.checkNotNull(fArr2);
        // Exact float equality with the last step's value.
        return f == fArr[fArr2.length - 1];
    }

    public final boolean hasPreviousStep() {
        return this.stepIndex > 0;
    }

    public final boolean isAnimating() {
        return this.animating;
    }

    public final void onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // The whole action is compared, so pointer-down and pointer-up events of extra fingers
        // carry index bits, fall to the default branch and are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                return;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onRelease();
                return;
            case MotionEvent.ACTION_MOVE:
                onDragMove(event);
                return;
            default:
                return;
        }
    }

    /**
     * Requires a callback, since the velocity comes from it; checkNotNull throws otherwise.
     */
    private void onRelease() {
        StepScrollCallback callback = this.callback;
        Intrinsics.checkNotNull(callback);
        float velocity = callback.getVelocity();
        float pickTarget = pickTarget(velocity > 0.0f, velocity);
        // With position -400, target -500 and velocity 100, distance is 400; 100 is smaller, so
        // the fling starts at -400, toward -500.
        float distance = (this.position - pickTarget) * FLING_MULTIPLIER;
        // A release slower than the distance to the target is given enough speed to reach it.
        animateTo(pickTarget, Math.abs(velocity) < Math.abs(distance) ? Math.abs(distance) * (distance < 0.0f ? 1 : -1) : velocity, false);
    }
}
