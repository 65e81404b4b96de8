/*
 * Checks how swipes are classified and how the handler turns flings into gesture ids.
 * SwipeGestures.detectSwipe is tested directly on start and end events plus velocities. The
 * GestureHandler built in setUp reports each recognised swipe through its callback into actions,
 * so the second test checks the whole ordered list at the end. setUp fixes the status bar height
 * pref at 60 before the handler exists.
 */
package app.gesture

import android.view.MotionEvent
import app.gl.database.SwipeGestures
import g.app.gl.home.AppSettings
import g.app.gl.home.HomeTestSupport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GestureHandlerTest {
    /**
     * Swipe ids in the order onAction delivered them; a fling that yields no swipe adds no entry.
     */
    private val actions = ArrayList<String>()
    private lateinit var handler: GestureHandler

    @Before
    fun setUp() {
        HomeTestSupport.reset()
        AppSettings.initPrefs(RuntimeEnvironment.getApplication())
        // commit writes synchronously, so the height of 60 is stored before the handler below is
        // created.
        AppSettings.prefs.edit().putInt("STATUSHEIGHT", 60).commit()
        // The last argument, 1500, lies between the start heights 1700 and 1000 used in the
        // bottom-bar case. The assertions show that this splits them into swipe up for apps and
        // plain swipe up.
        handler = GestureHandler(RuntimeEnvironment.getApplication(), object : GestureCallback {
            override fun onDoubleTap() {}
            override fun onAction(swipeId: String) { actions.add(swipeId) }
            override fun onSingleTapConfirmed(e: MotionEvent) {}
            override fun onLongPress() {}
        }, 1500)
    }

    /**
     * A single-pointer move event at (x, y) with zero times and meta state; only its coordinates
     * matter here.
     */
    private fun at(x: Float, y: Float) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)

    @Test
    fun detectSwipeNeedsSpeedAndDistanceAndPrefersVerticalOnTies() {
        // Worked cases: dx -200 outweighs dy -50 at x speed -900, giving left; next, dx 200 and dy
        // -200 tie, and up wins; then a 300 px drop at speed 900 gives down.
        assertEquals(SwipeGestures.getSwipeLeft(), SwipeGestures.detectSwipe(at(300f, 500f), at(100f, 450f), -900f, 0f))
        assertEquals(SwipeGestures.getSwipeUp(), SwipeGestures.detectSwipe(at(100f, 500f), at(300f, 300f), 0f, -900f))
        assertEquals(SwipeGestures.getSwipeDown(), SwipeGestures.detectSwipe(at(100f, 100f), at(100f, 400f), 0f, 900f))
        // Distance alone is not enough: 300 px at speed 100 is unspecified, and so is 2 px at
        // speed 900.
        assertEquals(SwipeGestures.getUnspecified(), SwipeGestures.detectSwipe(at(100f, 100f), at(100f, 400f), 0f, 100f))
        assertEquals(SwipeGestures.getUnspecified(), SwipeGestures.detectSwipe(at(100f, 100f), at(102f, 100f), 900f, 0f))
    }

    @Test
    fun statusBarBottomBarAndTwoFingerRules() {
        handler.setHasBottomBar(true)
        // A pull from inside the status bar is left to the system.
        handler.onFling(at(100f, 40f), at(100f, 600f), 0f, 900f)
        handler.onFling(at(100f, 200f), at(100f, 600f), 0f, 900f)
        // Below bottomY a swipe up opens the apps, above it it is a plain swipe up.
        handler.onFling(at(100f, 1700f), at(100f, 900f), 0f, -900f)
        handler.onFling(at(100f, 1000f), at(100f, 400f), 0f, -900f)
        val two = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 }),
            arrayOf(MotionEvent.PointerCoords(), MotionEvent.PointerCoords()), 0, 0, 1f, 1f, 0, 0, 0, 0)
        // A two-pointer event makes the next fling count as a two-finger swipe, so the left fling
        // is reported as SwipeLeft2.
        handler.handleTouch(two)
        handler.onFling(at(500f, 500f), at(100f, 500f), -900f, 0f)
        // The two-finger state ends with that fling.
        handler.onFling(at(500f, 500f), at(100f, 500f), -900f, 0f)
        assertEquals(listOf(SwipeGestures.getSwipeDown(), SwipeGestures.getSwipeUpForApps(), SwipeGestures.getSwipeUp(),
            SwipeGestures.getSwipeLeft2(), SwipeGestures.getSwipeLeft()), actions)
    }
}
