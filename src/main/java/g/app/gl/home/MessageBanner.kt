/*
 * One banner view is reused for every message. show adds infoLayout at the bottom of host only
 * while it has no parent and fades it in. A single hide Runnable on a main-thread handler is
 * reposted on each call. When it runs, it fades the view out and passes host and infoLayout to
 * RemoveViewOnAnimationEnd for the end of the fade.
 */
package g.app.gl.home

import android.app.Activity
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import app.gl.database.InstallerInfo

/**
 * Shows a message in infoLayout (the info_alert_dialog layout) at the bottom of host, fading it in
 * and, a few seconds later, out again. Must be used on the main thread.
 */
class MessageBanner(private val activity: Activity, private val host: RelativeLayout, private val infoLayout: ViewGroup) {

    private val handler = InstallerInfo.createMainHandler()
    private val hide = Runnable {
        val fade = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out)
        fade.setAnimationListener(RemoveViewOnAnimationEnd(host, infoLayout))
        infoLayout.startAnimation(fade)
    }

    /**
     * A message shown while another is still up replaces its text and restarts the timer.
     */
    fun show(msg: String) {
        // Removing the pending hide before reposting it keeps at most one hide queued.
        handler.removeCallbacks(hide)
        infoLayout.findViewById<TextView>(R.id.info_alert_msg).text = msg
        // Stops a fade still running on the view, such as a fade-out that has begun.
        infoLayout.clearAnimation()
        // No parent means the banner is not currently in host, so it is added and faded in.
        // Otherwise only its text changes.
        if (infoLayout.parent == null) {
            val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            host.addView(infoLayout, lp)
            infoLayout.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in))
        }
        // The banner stays up for 3000 ms after the latest call.
        handler.postDelayed(hide, 3000L)
    }
}
