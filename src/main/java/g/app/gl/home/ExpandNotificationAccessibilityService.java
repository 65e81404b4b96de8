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
            // Event type 64 carries the requested global action code
            if (accessibilityEvent != null && accessibilityEvent.getEventType() == 64) {
                int action = accessibilityEvent.getAction();
                InstallerInfo installerInfo = InstallerInfo.INSTANCE;
                if (action == installerInfo.getNotificationsAction()) {
                    performGlobalAction(4);
                } else if (action == installerInfo.getQuickSettingsAction()) {
                    performGlobalAction(5);
                } else if (action == installerInfo.getRecentsAction()) {
                    performGlobalAction(3);
                } else if (action == installerInfo.getLockScreenAction() && Build.VERSION.SDK_INT >= 28) {
                    performGlobalAction(8);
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
