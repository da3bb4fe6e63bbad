/*
 * Renders scans and connection events as text: a count line for each list, then one line per entry
 * headed by its time as a Date.
 */
package app.battery.notification

import app.device.ConnectionDetails
import java.util.Date
import scan.history.ScanResult

/**
 * A readable dump of the data the recharge detector works on.
 */
class RechargeReport(
    private val scans: List<ScanResult>,
    private val events: List<ConnectionDetails>,
) {
    fun describe(): String = buildString {
        appendLine("Scans: ${scans.size}")
        // Entries print in list order, unsorted.
        scans.forEach { appendLine("${Date(it.requestTime)}: ${it.scanResults}") }
        appendLine("Connection events: ${events.size}")
        events.forEach { appendLine("${Date(it.eventTime)}: ${it.state}") }
    }
}
