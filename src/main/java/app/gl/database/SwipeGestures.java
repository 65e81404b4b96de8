/*
 * Classifies a fling between two touch events into a direction string and holds the gesture keys
 * and thresholds used for it. The thresholds start as fixed pixel values and become density-scaled
 * once updateThresholds is called with the current resources. detectSwipe and getMinFlingDistance
 * read whatever values are set at the time.
 */
package app.gl.database;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

import g.app.gl.home.ErrorLogger;

public final class SwipeGestures {
    private static final String HOME_SWIPE = "swipe_on_home";
    private static final String HOME_SWIPE_MENU = "swipe_on_home_menu";
    private static final String UNSPECIFIED = "unspecified";
    private static final String CHANGE_USER = "change_user";
    private static final String SWIPE_UP = "swipeup";
    private static final String SWIPE_UP_FOR_APPS = "swipeupforapps";
    private static final String SWIPE_DOWN = "swipedown";
    private static final String SWIPE_LEFT = "swipeleft";
    private static final String SWIPE_RIGHT = "swiperight";
    private static final String NO_GESTURE = "noges";
    private static final String SWIPE_UP2 = "swipeup2";
    private static final String SWIPE_DOWN2 = "swipedown2";
    private static final String SWIPE_LEFT2 = "swipeleft2";
    private static final String SWIPE_RIGHT2 = "swiperight2";
    private static final String DOUBLE_TAP = "doubletap";

    /**
     * Defaults in pixels until updateThresholds replaces them.
     */
    private static float MIN_SWIPE_DISTANCE = 5.0f;
    private static float MIN_SWIPE_VELOCITY = 400.0f;
    private static float MIN_FLING_DISTANCE = 200.0f;

    public static final SwipeGestures INSTANCE = new SwipeGestures();

    private SwipeGestures() {
    }

    private static float toPixels(Resources res, int i) {
        // Rounding up keeps small values from shrinking, e.g. 2 dp at density 1.5 becomes 3 px.
        return (float) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, res.getDisplayMetrics()));
    }

    public static String getChangeUser() {
        return CHANGE_USER;
    }

    public static String getDoubleTap() {
        return DOUBLE_TAP;
    }

    public static String getNoGesture() {
        return NO_GESTURE;
    }

    public static String getSwipeDown() {
        return SWIPE_DOWN;
    }

    public static String getSwipeDown2() {
        return SWIPE_DOWN2;
    }

    public static String getSwipeLeft() {
        return SWIPE_LEFT;
    }

    public static String getSwipeLeft2() {
        return SWIPE_LEFT2;
    }

    public static String getHomeSwipe() {
        return HOME_SWIPE;
    }

    public static String getHomeSwipeMenu() {
        return HOME_SWIPE_MENU;
    }

    public static String getSwipeRight() {
        return SWIPE_RIGHT;
    }

    public static String getSwipeRight2() {
        return SWIPE_RIGHT2;
    }

    public static String getSwipeUp() {
        return SWIPE_UP;
    }

    public static String getSwipeUp2() {
        return SWIPE_UP2;
    }

    public static String getSwipeUpForApps() {
        return SWIPE_UP_FOR_APPS;
    }

    /**
     * The axis with the larger absolute movement wins, and ties go vertical. On that axis both
     * speed and distance must strictly exceed their thresholds, or the result is "unspecified".
     * E.g. with the defaults, a move from x 300 to 150 at velocity 900 with 40 px of vertical
     * drift gives "swipeleft".
     */
    public static String detectSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        String str;
        try {
            float dX = Math.abs(e1.getX() - e2.getX());
            float dY = Math.abs(e1.getY() - e2.getY());
            float vX = Math.abs(velocityX);
            float vY = Math.abs(velocityY);
            float displacementY = Math.abs(e2.getY() - e1.getY());

            if (Math.abs(e2.getX() - e1.getX()) > displacementY) {
                if (vX <= MIN_SWIPE_VELOCITY || dX <= MIN_SWIPE_DISTANCE) {
                    return UNSPECIFIED;
                }
                if (e1.getX() > e2.getX()) {
                    str = SWIPE_LEFT;
                } else {
                    str = SWIPE_RIGHT;
                }

            } else if (vY <= MIN_SWIPE_VELOCITY || dY <= MIN_SWIPE_DISTANCE) {
                return UNSPECIFIED;
            } else {
                // Screen y grows downward, so a larger end y means a downward swipe.
                if (e1.getY() < e2.getY()) {
                    str = SWIPE_DOWN;
                } else {
                    str = SWIPE_UP;
                }
            }

            return str;
        } catch (Exception e) {
            // Any exception, such as a null event, is logged and reported as unspecified.
            ErrorLogger.INSTANCE.logException(e);
        }
        return UNSPECIFIED;
    }

    public static float getMinFlingDistance() {
        return MIN_FLING_DISTANCE;
    }

    public static String getUnspecified() {
        return UNSPECIFIED;
    }

    /**
     * Converts dp to pixels: at density 2.0 this gives a 4 px distance, a velocity threshold of
     * 400 and a 200 px fling distance.
     */
    public static void updateThresholds(Resources res) {
        MIN_SWIPE_DISTANCE = toPixels(res, 2);
        MIN_SWIPE_VELOCITY = toPixels(res, 200);
        MIN_FLING_DISTANCE = toPixels(res, 100);
    }
}
