/*
 * Tracks one running scan: its request, start time and update count. On stop it interrupts the
 * handler and logs the duration, attempts and reason.
 */
package app.scan

import app.analytics.UserEventLogger
import app.battery.scan.Interrupter

internal class ScanSession(
    val request: ClientRequest,
    private val interrupter: Interrupter,
    private val eventLogger: UserEventLogger,
) {
    private val startTime = System.currentTimeMillis()
    private var attempts = 0

    /**
     * Measured from when the session was constructed, in milliseconds.
     */
    val elapsedTime get () = System.currentTimeMillis() - startTime

    fun incrementAttempts()
    {
        attempts++
    }

    fun stop(reason: String)
    {
        interrupter.interrupt()

        eventLogger.logBatteryScanStop(
            request.requestId,
            elapsedTime,
            attempts,
            "stopReason: $reason request: ${request.description}"
        )
    }
}
