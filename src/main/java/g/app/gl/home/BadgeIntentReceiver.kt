/*
 * Ignores intents without a package extra, stores the count (0 if absent), then has the home
 * screen redraw its badges if one exists.
 */
package g.app.gl.home

import android.content.Intent

/**
 * Takes the count that an app announces with BADGE_COUNT_UPDATE and has the home screen redrawn.
 */
class BadgeIntentReceiver {
    fun handleBadgeIntent(intent: Intent) {
        val packageName = intent.getStringExtra("badge_count_package_name") ?: return
        BadgeStore.setBadgeCount(packageName, intent.getIntExtra("badge_count", 0))
        AppSettings.getHomeScreen()?.refreshBadges()
    }
}
