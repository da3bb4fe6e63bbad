/*
 * Holds timeout, retry and delay durations in milliseconds, with defaults.
 */
package app.telriren.core

class TimeoutConfig(
    val timeoutMs: Long = 500,
    val retryMs: Long = 2500,
    val delayMs: Long = 2000
) {
    companion object {
        private val ONE = TimeoutConfig(1, 1, 1)
    }
}
