package app.telriren.core

import android.util.Log

/**
 * The one switch for debug logging: when enabled, lines go to [logger] (logcat) and to the
 * optional in-app [debugLog].
 */
object LogSettings {
    var isEnabled: Boolean = false
    var logger: DebugLog = object : DebugLog {
        override fun log(tag: String, message: String) {
            Log.d(tag, message)
        }
    }
    var debugLog: DebugLog? = null

    /**
     * Writes the line to [logger] and returns [debugLog], for the caller to write it there too.
     */
    fun debugLogFor(tag: String, message: String): DebugLog? {
        logger.log(tag, message)
        return debugLog
    }
}
