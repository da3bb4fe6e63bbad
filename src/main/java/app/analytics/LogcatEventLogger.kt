/*
 * Writes each event as "event: params" to Logcat and, when logging is enabled, also to the
 * configured logger and any debug log.
 */
package app.analytics

import android.util.Log
import app.telriren.core.LogSettings

class LogcatEventLogger : EventLogger {
    private fun logMessage(message: String) {
        Log.i("telriren", message)
        if (LogSettings.isEnabled) {
            LogSettings.logger.log("telriren", message)
            LogSettings.debugLog?.log("telriren", message)
        }
    }

    override fun log(
        event: String,
        params: Map<String, @JvmSuppressWildcards Any>?
    ) {
        // A null map prints as "null", for example "tile_added: null".
        val message = "${event}: ${params}"
        logMessage(message)
    }
}
