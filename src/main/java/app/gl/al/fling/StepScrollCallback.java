/*
 * Reports step positions, targets and settling, and supplies release velocity and edge state to
 * the controller.
 */
package app.gl.al.fling;

public interface StepScrollCallback {
    boolean isAtEdge();

    void onPositionChanged(float position, float fraction);

    void onSettled(float position, float fraction);

    void onTargetChanged(float target, float fraction);

    float getVelocity();
}
