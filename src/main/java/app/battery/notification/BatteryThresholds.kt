/*
 * Holds three fixed time windows in milliseconds (five minutes, one hour and twelve hours) and
 * hands each out through its own getter.
 */
package app.battery.notification

import java.util.concurrent.TimeUnit

object BatteryThresholds {
    private val CASE_UPDATE_WINDOW_MS = TimeUnit.MINUTES.toMillis(5)
    private val STALE_WINDOW_MS = TimeUnit.HOURS.toMillis(1)
    private val DISMISS_WINDOW_MS = TimeUnit.HOURS.toMillis(12)

    /**
     * Each getter returns a value computed once, when the object is first used.
     */
    fun caseUpdateWindowMs(): Long = CASE_UPDATE_WINDOW_MS
    fun staleWindowMs(): Long = STALE_WINDOW_MS
    fun dismissWindowMs(): Long = DISMISS_WINDOW_MS
}
