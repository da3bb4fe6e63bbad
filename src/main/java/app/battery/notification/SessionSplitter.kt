package app.battery.notification

import app.device.ConnectionDetails
import java.util.concurrent.TimeUnit

object SessionSplitter {
    /** Two sessions closer than this count as one use. */
    private val MIN_GAP_MS = TimeUnit.HOURS.toMillis(2)

    fun minGapMs(): Long = MIN_GAP_MS

    /** The events before the session started. */
    fun splitBefore(events: List<ConnectionDetails>, session: ChargeSession): List<ConnectionDetails> =
        events.filter { it.eventTime < session.startTime }
}
