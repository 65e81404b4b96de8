package app.gesture;

import android.view.MotionEvent;

/**
 * Receives actions keyed by swipe id, some paired with their event.
 */
public interface GestureActionSink {
    void performAction(String swipeId);

    boolean hasPendingAction();

    void onActionSelected(String swipeId);

    void onActionWithEvent(String swipeId, MotionEvent e);

    void onPairAction(String swipeIdUp, String swipeIdDown);
}
