package app.battery.notification

import app.device.ConnectionDetails
import scan.history.ScanResult

/**
 * One connection session: from its first connect event to end (null while it lasts).
 */
data class ChargeSession(
    val start: ConnectionDetails,
    val end: Long?,
) {
    val startTime: Long get() = start.eventTime

    fun filterScansInSession(scans: List<ScanResult>): List<ScanResult> =
        scans.filter { it.requestTime >= startTime && it.requestTime <= (end ?: Long.MAX_VALUE) }
}
