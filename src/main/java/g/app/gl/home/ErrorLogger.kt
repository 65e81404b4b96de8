/*
 * Sends a caught exception to logcat, then appends the current date and its stack trace to
 * error_log.txt in the app's external files directory. An exception from that file write is
 * dropped, so the caller carries on.
 */
package g.app.gl.home

import android.util.Log
import java.io.File
import java.util.Date

/**
 * Logs caught exceptions and appends them to the log file that FeedbackDialog attaches to a
 * crash report.
 */
object ErrorLogger {
    const val logFileName = "error_log.txt"

    @JvmStatic
    fun logException(e: Throwable) {
        Log.e("ErrorLogger", e.toString(), e)
        try {
            val dir = AppSettings.getLauncherRepo().context.getExternalFilesDir(null)
            File(dir, logFileName).appendText("${Date()}\n${Log.getStackTraceString(e)}\n")
        } catch (ignored: Exception) {
        }
    }
}
