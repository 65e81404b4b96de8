/*
 * Restarts playback when a media player finishes, so the clip loops.
 */
package g.app.gl.home

import android.media.MediaPlayer

object VideoRestartListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }
}
