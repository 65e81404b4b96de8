/*
 * Checks the first-run tutorial and the help topics opened from settings. On first run home starts
 * StartHelper, whose tutorial button is shown after the clock has advanced. The tour plays four
 * videos in turn, then lists the trial notice followed by the basics text, and Done finishes it. A
 * second first-run start after reset must start nothing. The topics test clicks every row: the
 * first five open Help with a video and its own text array, and the rest open the basics list with
 * their row scrolled into view.
 */
package g.app.gl.home

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Before
    fun setUp() = HomeTestSupport.reset()

    @Test
    fun theFirstRunShowsTheTutorialOnce() {
        val home = HomeTestSupport.startHome(firstRun = true)
        // StartHelper is built from the intent home started, which is how home handed over to the
        // tutorial.
        val helper = Robolectric.buildActivity(StartHelper::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
        // Advances the main looper clock by five seconds, so delayed posts run before the button
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(helper.findViewById<View>(R.id.goTutorial).isShown)
        tap(helper, R.string.la_take_tour)
        for (video in listOf(R.raw.appdrawer, R.raw.gesture, R.raw.contact, R.raw.homedrawer)) {
            assertEquals("android.resource://${helper.packageName}/$video", shadowOf(helper.findViewById<VideoView>(R.id.video)).videoURIString)
            tap(helper, R.string.la_next)
        }
        // the basics, after the trial notice
        assertEquals(helper.getString(R.string.notify_trial), texts(helper).first())
        assertEquals(helper.resources.getStringArray(R.array.basics_help).toList(), texts(helper).drop(1))
        tap(helper, R.string.la_done)
        assertTrue(helper.isFinishing)

        // Home is destroyed before the reset; the new home, again on first run, must start no
        // activity because the tutorial was already shown.
        home.pause().stop().destroy()
        HomeTestSupport.reset()
        assertNull(shadowOf(HomeTestSupport.startHome(firstRun = true).get()).nextStartedActivity)
    }

    @Test
    fun eachHelpTopicOpensItsPage() {
        val topics = HomeTestSupport.openSettingsRow(HomeTestSupport.startHome().get(), R.string.settings_help)
        val list = topics.findViewById<ListView>(R.id.list_view)
        // The first five rows each pair a video with its text array, in list order.
        val videos = listOf(R.raw.appdrawer to R.array.open_app_drawer_help, R.raw.gesture to R.array.how_to_use_gestue_help,
            R.raw.contact to R.array.contact_search_help, R.raw.homedrawer to R.array.home_menu_help, R.raw.homedrawer to R.array.home_menu_help)
        // the basics row each later topic scrolls to and highlights
        val rows = listOf(0, 4, 5, 6, 8, 9, 10)
        // Five video rows and seven basics rows make twelve.
        assertEquals(videos.size + rows.size, list.count)
        for (topic in 0 until list.count) {
            list.performItemClick(null, topic, 0)
            val help = Robolectric.buildActivity(Help::class.java, shadowOf(topics).nextStartedActivity).setup().get()
            // 300 ms of clock lets Help finish scrolling the basics list before visibility is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            if (topic < videos.size) {
                assertEquals("android.resource://${help.packageName}/${videos[topic].first}", shadowOf(help.findViewById<VideoView>(R.id.video)).videoURIString)
                assertEquals(help.resources.getStringArray(videos[topic].second).toList(), texts(help))
            } else {
                assertEquals(help.resources.getStringArray(R.array.basics_help).toList(), texts(help))
                val basics = help.findViewById<ListView>(R.id.help_list_view)
                // Row index is topic minus five: topic 7, for example, must have basics row 5
                // between the first and last visible positions.
                assertTrue(rows[topic - videos.size] in basics.firstVisiblePosition..basics.lastVisiblePosition)
            }
        }
    }

    private fun texts(activity: Activity): List<String> {
        val list = activity.findViewById<ListView>(R.id.help_list_view)
        // Builds every item's view through getView with no view to reuse, so all items are read,
        // not only those laid out on screen.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.textView).text.toString() }
    }

    private fun tap(activity: Activity, text: Int) {
        HomeTestSupport.findText(activity.window.decorView, activity.getString(text))!!.performClick()
        HomeTestSupport.idle()
    }
}
