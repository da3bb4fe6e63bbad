package app.ratereview

import app.storage.KeyValueStorageProvider

/**
 * Counts chooser sessions and keeps the count in storage.
 */
open class UserSessionTracker(
    keyValueStorageProvider: KeyValueStorageProvider
) {
    private val sessionStorage = keyValueStorageProvider.getStorage("user_sessions")
    private var lastShownTime = 0L
    private var lastResumeTime = 0L

    /**
     * The count is loaded once at construction, and a missing entry starts it at 0.
     */
    var sessionCount: Int = sessionStorage["chooser_sessions_count"]?.toInt() ?: 0
        private set

    private fun saveSessionCount(count: Int) {
        sessionCount = count
        // The count is stored as a decimal string under the same key it is read from.
        sessionStorage.putAll(mapOf("chooser_sessions_count" to count.toString()))
    }

    private fun recordChooserSession() {
        lastShownTime = System.currentTimeMillis()
        saveSessionCount(sessionCount + 1)
    }

    fun onChooserStopped() {
        // lastResumeTime starts at 0, so a stop with no earlier resume gives a huge interval and
        // passes the 7-second check.
        val resumeIntervalMillis = System.currentTimeMillis() - lastResumeTime
        val chooserShownIntervalMillis = System.currentTimeMillis() - lastShownTime
        // Count a session only when enough time passed since the last resume and the last counted session
        if (resumeIntervalMillis > 7_000
            && chooserShownIntervalMillis > SessionLimits.minIntervalMillis) {
            recordChooserSession()
        }
    }

    fun onChooserResumed() {
        lastResumeTime = System.currentTimeMillis()
    }
}
