/*
 * Holds unread counts in memory, keyed by name; a missing key counts as zero, and resetBadge
 * removes it.
 */
package g.app.gl.home

import app.gl.drag.ItemInfo

/**
 * Unread counts by key: a package name, or a folder or page id whose count sums its apps.
 */
object BadgeStore {
    val whatsappPackage = "com.whatsapp"

    private val counts = HashMap<String, Int>()

    fun getBadgeCount(key: String): Int = counts[key] ?: 0

    fun setBadgeCount(key: String, count: Int) {
        counts[key] = count
    }

    fun resetBadge(key: String) {
        counts.remove(key)
    }

    /** A home or dock app's or folder's label with its unread count, as the drawer shows it; a folder sums its apps again. */
    fun countedLabel(item: ItemInfo): String? {
        when {
            item.className == AppSettings.folderPackage -> Hidden.getPageUnreadCount(item.packageName!!)
            // Items marked with plusMarker never show a count.
            item.className!!.startsWith(AppSettings.plusMarker) -> return item.iconName
        }
        // A count of zero or less leaves the label bare; three gives "Mail (3)".
        val count = getBadgeCount(item.packageName!!)
        return if (count > 0) "${item.iconName} ($count)" else item.iconName
    }
}
