package app.telriren.core

import android.os.Looper
import app.analytics.UserEventLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StuckTileDetector(
    private val threadUtil: ThreadScopes,
    private val userEventLogger: UserEventLogger,
) {

    private fun startCheck() {
        val startTime = System.currentTimeMillis()

        // Each call starts its own check, so overlapping state changes run independent timers.
        threadUtil.defaultScope.launch {
            // Reports after 500 ms unless the main thread cancels it first
            val activeCheck = launch {
                delay(500)

                // Guards against a cancel that lands after the delay has already resumed.
                if (isActive) {
                    reportStuck()
                }
            }

            // This block starts only when the main thread is free, so the time until it runs is
            // how long that thread was blocked. A check that already reported is not repeated.
            withContext(threadUtil.mainDispatcher) {
                val reported = activeCheck.isCompleted
                activeCheck.cancel()
                if (!reported && System.currentTimeMillis() - startTime > 500) {
                    reportStuck()
                }
            }
        }
    }

    private fun reportStuck() {
        if (LogSettings.isEnabled) {
            LogSettings.logger.log(tag = "StuckTileDetector", message = "ui thread not responding")
            LogSettings.debugLog?.log(tag = "StuckTileDetector", message = "ui thread not responding")
        }

        // The main thread's stack is read only from another thread; from the main thread an empty
        // trace is sent.
        val stackTrace = if (Looper.myLooper() != Looper.getMainLooper()) {
            Looper
                .getMainLooper()
                .thread
                .run { stackTrace.joinToString("\n") }
        } else {
            ""
        }
        userEventLogger.logTileNotResponding(stackTrace)
    }

    fun onStateActive() {
        startCheck()
    }

    fun onStateUnavailable() {
        startCheck()
    }

    fun onStateInactive() {
        startCheck()
    }

}
