/*
 * Checks that NotificationCounter turns post and removal broadcasts into a per-package unread
 * count in BadgeStore. The count rises with each post and falls with each removal. The home screen
 * is started first, and the count is read back from BadgeStore after each step.
 */
package g.app.gl.home

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedClassesTest {
    @Before
    fun setUp() = HomeTestSupport.reset()

    @Test
    fun unreadCountsRiseFallAndStopAtZero() {
        HomeTestSupport.startHome()
        val counter = NotificationCounter()
        val post = Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", "com.example.mail")
        val removed = Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED").putExtra("package", "com.example.mail")
        counter.handleIntent(post)
        counter.handleIntent(post)
        counter.handleIntent(removed)
        assertEquals(1, BadgeStore.getBadgeCount("com.example.mail"))
        // Two posts then three removals go 2, 1, 0, 0: the third removal must leave the count at
        // zero, not -1.
        counter.handleIntent(removed)
        counter.handleIntent(removed)
        assertEquals(0, BadgeStore.getBadgeCount("com.example.mail"))
    }
}
