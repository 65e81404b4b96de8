package g.app.gl.home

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
}
