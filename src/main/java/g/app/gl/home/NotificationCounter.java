/*
 * Keeps per-package badge counts in BadgeStore up to date from broadcast intents, then asks the
 * home screen to redraw its badges. One package singled out by BadgeStore is not counted; its
 * events are passed to the home screen.
 */
package g.app.gl.home;

import android.content.Intent;

import java.util.Objects;

public final class NotificationCounter {

    private void increment(String packageName) {
        // A null package extra throws NullPointerException here, before any count changes.
        Objects.requireNonNull(packageName);
        if (forwardIfWhatsApp(packageName)) {
            return;
        }

        // The count is read and rewritten, so a stored 3 becomes 4.
        BadgeStore.INSTANCE.setBadgeCount(packageName, BadgeStore.INSTANCE.getBadgeCount(packageName) + 1);
    }

    private boolean forwardIfWhatsApp(String packageName) {
        // Objects.equals makes the comparison null-tolerant on both sides. A match sends a
        // single-element event array to the home screen and skips counting.
        if (Objects.equals(packageName, BadgeStore.INSTANCE.getWhatsappPackage())) {
            HomeCallbacks homeScreen = AppSettings.INSTANCE.getHomeScreen();
            Objects.requireNonNull(homeScreen);
            homeScreen.onNotificationEvent(new String[]{"whatsapp"});
            return true;
        }
        return false;
    }

    private void decrement(String packageName) {
        Objects.requireNonNull(packageName);

        if (forwardIfWhatsApp(packageName)) {
            return;
        }

        int count = BadgeStore.INSTANCE.getBadgeCount(packageName);
        // The count never goes below zero: 3 becomes 2, while 0 is left unchanged.
        if (count < 1)
            return;

        BadgeStore.INSTANCE.setBadgeCount(packageName, --count);
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // With no home screen registered the intent is dropped, so the later refresh and
        // forwarding calls never see null here.
        if (AppSettings.INSTANCE.getHomeScreen() == null) {
            return;
        }

        String action = intent.getAction();
        // The hash test is only a quick pre-check; equals confirms the match. Any other action,
        // including a null one, is treated as a decrement.
        if (action != null && action.hashCode() == 717140553 && action.equals("g.app.gl.al.NOTIFICATION_COUNT")) {
            increment(intent.getStringExtra("package"));
        } else {
            decrement(intent.getStringExtra("package"));
        }
        // Badges are refreshed after every intent that reaches this point, including one that left
        // the count unchanged.
        AppSettings.INSTANCE.getHomeScreen().refreshBadges();
    }
}
