/*
 * Turns notification-state accessibility events into global system actions. The event's action
 * code is compared with codes from InstallerInfo to open notifications, quick settings or recents,
 * or to lock the screen. Codes that match nothing are ignored, and any exception is swallowed so
 * that one bad event never stops the service.
 */
package g.app.gl.home;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import app.gl.database.InstallerInfo;

public final class ExpandNotificationAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        try {
            // A notification-state event carries the requested global action code
            if (accessibilityEvent != null && accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                // Dispatch reads only getAction. If two InstallerInfo codes were equal, the
                // earlier branch would win.
                int action = accessibilityEvent.getAction();
                InstallerInfo installerInfo = InstallerInfo.INSTANCE;
                if (action == installerInfo.getNotificationsAction()) {
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                } else if (action == installerInfo.getQuickSettingsAction()) {
                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                } else if (action == installerInfo.getRecentsAction()) {
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                } else if (action == installerInfo.getLockScreenAction() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
