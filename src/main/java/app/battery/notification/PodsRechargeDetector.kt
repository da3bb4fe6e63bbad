/*
 * Decides, for the pinned device, whether its pods look like they need recharging, and publishes
 * the answer as a RechargeStatus through statusFlow. Each CONNECTED state from the device state
 * controller cancels any running analysis and starts a new one, which combines the scan history
 * and the connection history flows. On every combined emission, evaluateSessions splits the
 * connection events into the latest and the previous session and trims the previous session to its
 * last battery sample. It then runs a fixed chain of checks, where the first failing check gives
 * the reason. describeRecharge instead blocks for one snapshot of both histories and returns a
 * text report.
 */
package app.battery.notification

import app.battery.scan.BatteryInfo
import app.battery.scan.BatteryUpdate
import app.telriren.core.LogSettings
import app.telriren.core.ThreadScopes
import app.bluetooth.BtDevice
import app.device.ConnectionDetails
import app.device.ConnectionState
import app.device.DeviceStateController
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import connection.ConnectHistoryRepository
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toCollection
import scan.history.ScanHistoryManager
import scan.history.ScanResult

/**
 * Detects when the pods should be recharged.
 *
 * Logic:
 *  - split the device connection events into connection sessions
 *  - take the scans of the previous and of the current session
 *  - the sessions should be separated by a significant time
 *  - the battery levels of both sessions together should only drop
 */
class PodsRechargeDetector(
        private val statsProvider: ScanHistoryManager,
        private val connectStatsProvider: ConnectHistoryRepository,
        private val pinnedDeviceProvider: PinnedDeviceProvider,
        private val threadUtil: ThreadScopes,
        private val deviceModelHolder: DeviceModelStore,
        private val deviceStateController: DeviceStateController
) {

    /**
     * Gates the detector's own debug output together with LogSettings.isEnabled; it can be read
     * through isLoggingEnabled.
     */
    private var loggingEnabled = false

    /**
     * Holds null until the first evaluation publishes a status; after that it keeps the last
     * published value.
     */
    private val mutableStatus = MutableStateFlow<RechargeStatus?>(null)
    val statusFlow = mutableStatus.asStateFlow()

    init {
        // Runs for the lifetime of defaultScope and follows the pinned device as
        // pinnedDeviceProvider.deviceFlow changes.
        threadUtil.defaultScope.launch {
            // At most one analysis runs at a time: any new state, including DISCONNECTED, cancels
            // the previous job before the when below runs.
            var recalculateJob: Job? = null
            // Null states are dropped, so they neither cancel nor start an analysis.
            deviceStateController.observeDeviceState(pinnedDeviceProvider.deviceFlow).filterNotNull()
                    .collect { connectionState ->
                        recalculateJob?.cancel()
                        recalculateJob = null

                        when (connectionState.state) {
                            ConnectionState.CONNECTED -> {
                                // The job is a child of the collecting coroutine, so cancelling
                                // defaultScope also stops it.
                                recalculateJob = launch {
                                    analyzeRecharge(connectionState.device)
                                }
                            }
                            // The job has already been cancelled above, so nothing is recomputed
                            // until the next CONNECTED, and statusFlow keeps its last value.
                            ConnectionState.DISCONNECTED -> {
                                // device disconnected, pause detection
                            }
                            else -> {
                                // do nothing
                            }
                        }
                    }
        }
    }

    val isLoggingEnabled: Boolean
        get() = loggingEnabled

    /**
     * Returns true only when the folded levels fall at least once and never rise on either pod.
     * For example, left 0.8, 0.7, 0.7 and right 0.9, 0.9, 0.8 give true, while left 0.7 then 0.8
     * gives false at the first rise.
     */
    private fun isConstantlyDischarging(scans: List<ScanResult>): Boolean {
        if (isLoggingEnabled && LogSettings.isEnabled) {
            LogSettings.debugLogFor("PodsRechargeDetector", "folding scans(${scans.size}): ${scans.map { "\n${Date(it.requestTime)}: $it" }}")?.log("PodsRechargeDetector", "folding scans(${scans.size}): ${scans.map { "\n${Date(it.requestTime)}: $it" }}")
        }

        // Flattens every scan, in list order, into the BatteryInfo values of its successful
        // updates; other update kinds and other battery types are skipped.
        val batteryInfo = mutableListOf<BatteryInfo>()
        scans.forEach { scan ->
            val infoFromScan = scan.scanResults.asSequence()
                    .filterIsInstance<BatteryUpdate.Success>()
                    .map { it.battery }
                    .filterIsInstance<BatteryInfo>()
            batteryInfo.addAll(infoFromScan)
        }

        if (isLoggingEnabled && LogSettings.isEnabled) {
            LogSettings.debugLogFor("PodsRechargeDetector", ">>> folded to (${batteryInfo.size}): ${batteryInfo.map { "\n${Date(it.updatedAt)}: $it" }}")?.log("PodsRechargeDetector", ">>> folded to (${batteryInfo.size}): ${batteryInfo.map { "\n${Date(it.updatedAt)}: $it" }}")
        }

        // No battery data counts as not discharging.
        if (batteryInfo.isEmpty()) return false

        // The first sample is its own baseline, so the first iteration always compares equal.
        var prevLeftLevel = batteryInfo.first().left
        var prevRightLevel = batteryInfo.first().right
        var drop = false
        batteryInfo.forEach { info ->

            val newLeftLevel = info.left
            // A missing baseline adopts the current level, so the first non-null level on each
            // side becomes the reference; a null new level leaves the baseline untouched through
            // compareLevels.
            if (prevLeftLevel == null) prevLeftLevel = newLeftLevel

            val newRightLevel = info.right
            if (prevRightLevel == null) prevRightLevel = newRightLevel

            // The left pod is checked before the right one, and a rise on either side ends the
            // fold with false at once.
            when (compareLevels(prevLeftLevel, newLeftLevel)) {
                ChargeTrend.DROP -> {
                    logTransition("Dropping(left): $prevLeftLevel -> $newLeftLevel (time: ${info.updatedAt})", info)
                    drop = true
                    // The baseline moves only on a drop, so later samples are compared with the
                    // lowest level seen so far.
                    prevLeftLevel = newLeftLevel
                }
                ChargeTrend.NO_CHANGE -> { /* do nothing */
                }
                ChargeTrend.CHARGE -> {
                    logTransition("Charged(left): $prevLeftLevel -> $newLeftLevel (time: ${info.updatedAt})", info)
                    return false
                }
            }

            when (compareLevels(prevRightLevel, newRightLevel)) {
                ChargeTrend.DROP -> {
                    logTransition("Dropping(right): $prevRightLevel -> $newRightLevel (time: ${info.updatedAt})", info)
                    drop = true
                    prevRightLevel = newRightLevel
                }
                ChargeTrend.NO_CHANGE -> { /* do nothing  */
                }
                ChargeTrend.CHARGE -> {
                    logTransition("Charged(right): $prevRightLevel -> $newRightLevel (time: ${info.updatedAt})", info)
                    return false
                }
            }
        }

        // A sequence that never changes returns false.
        return drop // should be true to show scans had discharging at all
    }

    /**
     * @return true if both the last scan of the previous session and the first scan
     * of the current session show only high levels on both pods
     */
    private fun startsWithSameHighLevel(prevScans: List<ScanResult>, currentScans: List<ScanResult>): Boolean =
            isHighLevelScan(prevScans.last()) && isHighLevelScan(currentScans.first())

    /**
     * Counts the successful BatteryInfo entries where both pods are at or above 0.9 and requires
     * that count to equal all entries of the scan. Any failed update, other battery type or
     * missing pod therefore makes it false, while a scan with no entries gives 0 == 0 and counts
     * as high.
     */
    private fun isHighLevelScan(scan: ScanResult): Boolean {
        val highLevels = scan.scanResults
                .filterIsInstance<BatteryUpdate.Success>()
                .map { it.battery }
                .filterIsInstance<BatteryInfo>()
                .filter { info ->
                    val left = info.left
                    val right = info.right
                    left != null && right != null && left >= 0.9f && right >= 0.9f
                }
        return highLevels.size == scan.scanResults.size
    }

    private fun logTransition(s: String, info: BatteryInfo) {
        if (isLoggingEnabled && LogSettings.isEnabled) {
            LogSettings.debugLogFor("PodsRechargeDetector", "time: ${Date(info.updatedAt)} $s(info: $info)")?.log("PodsRechargeDetector", "time: ${Date(info.updatedAt)} $s(info: $info)")
        }
    }

    private fun isDeviceSwitched(): Boolean {
        // device switch detection is not implemented
        return false
    }

    /**
     * Either level being null yields NO_CHANGE. Otherwise the floats are compared exactly: for
     * example, 0.8 to 0.7 is DROP, and 0.7 to 0.8 is CHARGE.
     */
    private fun compareLevels(prevLevel: Float?, newLevel: Float?): ChargeTrend {
        if (prevLevel == null) return ChargeTrend.NO_CHANGE
        if (newLevel == null) return ChargeTrend.NO_CHANGE

        return when {
            prevLevel == newLevel -> ChargeTrend.NO_CHANGE
            prevLevel > newLevel -> ChargeTrend.DROP
            else -> ChargeTrend.CHARGE
        }
    }

    /**
     * @param events - list from earliest to latest
     */
    private fun findLastSession(events: List<ConnectionDetails>): ChargeSession? {
        // No events means no session.
        if (events.isEmpty()) return null

        // The end is the first DISCONNECTED after the found session's start. It is null while the
        // session lasts.
        fun disconnectionEvent(start: ConnectionDetails) =
            events.firstOrNull { it.state == ConnectionState.DISCONNECTED && it.eventTime >= start.eventTime }

        // While walking backwards, holds the oldest CONNECTED event found so far in the latest
        // cluster of connections. For example, with CONNECTED at 10:00, 12:00 and 12:30, the walk
        // keeps 12:30, then 12:00 because the gap is 30 minutes, and returns at 10:00 because that
        // gap is 120 minutes, giving a session that starts at 12:00.
        var lastDetectedConnection: ConnectionDetails? = null
        events.reversed().forEach { state ->

            // skip all non connection events
            if (state.state == ConnectionState.CONNECTED) {
                val nextConnection = lastDetectedConnection
                // find first gap
                if (nextConnection != null && nextConnection.eventTime - state.eventTime > SESSION_GAP_MS) {
                    // gap detected! Session ended
                    return ChargeSession(nextConnection, disconnectionEvent(nextConnection)?.eventTime)
                }
                lastDetectedConnection = state
            }
        }

        // single detected session of connection
        lastDetectedConnection?.let { connection ->
            return ChargeSession(connection, disconnectionEvent(connection)?.eventTime)
        }

        // Reached only when the list holds no CONNECTED event.
        return null
    }

    /**
     * @return the battery info of the latest scan in the given list
     */
    private fun findLatestSample(scansInSession: List<ScanResult>): BatteryInfo? {
        // Looks only at the last scan of the list and at its first successful BatteryInfo; if that
        // scan has none, the result is null even when earlier scans had data.
        val latest = scansInSession.lastOrNull()
        return latest?.scanResults?.asSequence()
                ?.filterIsInstance<BatteryUpdate.Success>()
                ?.map { it.battery }
                ?.filterIsInstance<BatteryInfo>()
                ?.firstOrNull()
    }

    /**
     * Rejections carry true together with the reason; the accepted result at the end of
     * evaluateSessions carries false.
     */
    private fun rejectWith(pinnedDevice: BtDevice, check: String) =
            RechargeStatus(pinnedDevice, true, check)

    private fun evaluateSessions(pinnedDevice: BtDevice, sampledScans: List<ScanResult>,
                                 scanEvents: List<ConnectionDetails>): RechargeStatus {
        // The checks run in a fixed order, and the first one that fails decides the reason in the
        // returned status.
        val modelInfo = deviceModelHolder.getModel(pinnedDevice)
        if (!modelInfo.isAirPods) return rejectWith(pinnedDevice, "model not supports tracking")
        if (sampledScans.isEmpty()) return rejectWith(pinnedDevice, "no battery scans available")

        var currentSession = findLastSession(scanEvents) ?: return rejectWith(pinnedDevice, "current session not exists")
        // The previous session is searched only among the events SessionSplitter.splitBefore
        // returns for the current session.
        val eventsBeforeSession = SessionSplitter.splitBefore(scanEvents, currentSession)
        var previousSession = findLastSession(eventsBeforeSession)
                ?: return rejectWith(pinnedDevice, "prev session not exists")

        // but we should detect when previous session really ended, by it's latest scan result
        val splittedPrevSession = previousSession.copy(end = currentSession.startTime - 1)
        // The previous session is made to end one millisecond before the current session starts,
        // so its scan window stops before the current session.
        val sampledPrevSessionScans = splittedPrevSession.filterScansInSession(sampledScans)
        val lastSampleInPrevSession = findLatestSample(sampledPrevSessionScans)
                ?: return rejectWith(pinnedDevice, "Prev session has no scans")

        // Only exact 1.0f on both pods rejects here; for example, 0.99 and 1.0 continue.
        if (lastSampleInPrevSession.left == 1.0f && lastSampleInPrevSession.right == 1.0f) {
            return rejectWith(pinnedDevice, "Prev session ended fully charged!")
        }

        // and actual session end should be replaced by found last scan
        val shortedPrevSession = splittedPrevSession.copy(end = lastSampleInPrevSession.updatedAt)

        // then we could filter scans for current session
        val sampledCurrentSessionScans = currentSession.filterScansInSession(sampledScans)

        // The logging branch also runs the discharge fold, but only for its log output; the result
        // is discarded.
        if (isLoggingEnabled) {
            if (LogSettings.isEnabled) {
                LogSettings.debugLogFor("PodsRechargeDetector", """
                 Analysed sessions:
                 1. [${Date(shortedPrevSession.startTime)}..${Date(shortedPrevSession.end ?: 0)}] scans: ${sampledPrevSessionScans.size} (timestamps: [${shortedPrevSession.startTime}..${shortedPrevSession.end}])
                 2. [${Date(currentSession.startTime)}..${Date(currentSession.end ?: 0)}] scans: ${sampledCurrentSessionScans.size} (timestamps: [${currentSession.startTime}..${currentSession.end}])
                """.trimIndent())?.log("PodsRechargeDetector", """
                 Analysed sessions:
                 1. [${Date(shortedPrevSession.startTime)}..${Date(shortedPrevSession.end ?: 0)}] scans: ${sampledPrevSessionScans.size} (timestamps: [${shortedPrevSession.startTime}..${shortedPrevSession.end}])
                 2. [${Date(currentSession.startTime)}..${Date(currentSession.end ?: 0)}] scans: ${sampledCurrentSessionScans.size} (timestamps: [${currentSession.startTime}..${currentSession.end}])
                """.trimIndent())
            }

            // logs the folded levels of both sessions
            isConstantlyDischarging(sampledPrevSessionScans + sampledCurrentSessionScans)
        }

        // analyze existed sessions
        return if (sampledPrevSessionScans.isNotEmpty() && sampledCurrentSessionScans.isNotEmpty()) {

            // The gap runs from the last sample of the previous session to the start of the
            // current one. For example, a last sample at 09:00 and a start at 11:30 give 150
            // minutes. The end value was set from that sample above, so the ?: 0 fallback is not
            // taken here.
            val gapTimeMs = currentSession.startTime - (shortedPrevSession.end ?: 0)

            // Both sample lists are known to be non-empty here, which startsWithSameHighLevel
            // needs for last() and first(). The minutes in the message are truncated, so 90 000 ms
            // shows as 1min.
            if (SessionSplitter.minGapMs() > gapTimeMs) {
                // sessions has touched time!
                rejectWith(pinnedDevice, "Time between sessions insignificant! (${gapTimeMs / 60000}min)")
            } else if (startsWithSameHighLevel(sampledPrevSessionScans, sampledCurrentSessionScans)) {
                rejectWith(pinnedDevice, "Second session starts with same high level!")
            } else {
                // The two lists are folded as one sequence, so a rise across the boundary between
                // the sessions also rejects.
                val constantlyDischarging = isConstantlyDischarging(sampledPrevSessionScans + sampledCurrentSessionScans)
                if (constantlyDischarging.not()) {
                    rejectWith(pinnedDevice, "pods not discharging constantly")
                } else if (isDeviceSwitched()) {
                    rejectWith(pinnedDevice, "battery drop looks like device switch")
                } else {
                    // Accepted only after the gap, the high-level start and the discharge checks
                    // have all passed.
                    RechargeStatus(pinnedDevice, false, "pods are constantly discharging during significant time")
                }
            }
        } else {
            rejectWith(pinnedDevice, "One of sessions has no scans yet!")
        }
    }

    /**
     * combine emits only after both histories have produced a value, then again on each later
     * emission of either one. collect suspends until the job is cancelled by the next state
     * change.
     */
    private suspend fun analyzeRecharge(pinnedDevice: BtDevice) {
        statsProvider.fetchResult(pinnedDevice)
                .combine(connectStatsProvider.fetchDetails(pinnedDevice)) { sampledScans, scanEvents ->
                    sampledScans to scanEvents
                }.collect { (sampledScans, scanEvents) ->
                    if (isLoggingEnabled && LogSettings.isEnabled) {
                        LogSettings.debugLogFor("PodsRechargeDetector", "Scan results: ${sampledScans.size} connection events: ${scanEvents.size}")?.log("PodsRechargeDetector", "Scan results: ${sampledScans.size} connection events: ${scanEvents.size}")
                    }

                    val currentStatus = mutableStatus.value
                    // Every emission is re-evaluated in full from the complete histories.
                    val newStatus = evaluateSessions(pinnedDevice, sampledScans, scanEvents)
                    // The status is only written and logged when it differs by RechargeStatus
                    // equality, or when none has been published yet.
                    if (newStatus != currentStatus || mutableStatus.value == null) {
                        // This log line depends only on LogSettings, not on the detector's own
                        // flag.
                        if (LogSettings.isEnabled) {
                            LogSettings.debugLogFor("PodsRechargeDetector", "Status : $currentStatus -> $newStatus")?.log("PodsRechargeDetector", "Status : $currentStatus -> $newStatus")
                        }
                        mutableStatus.value = newStatus
                    }
                }
    }

    /**
     * Blocks the calling thread until each history flow yields its first emission.
     * toCollection(...).first() then throws if a flow completes without emitting.
     */
    fun describeRecharge(): String {
        val defaultDevice = pinnedDeviceProvider.getDefaultDevice()
                ?: return "No pinned device - no data!"

        return runBlocking {
            val sampledScans = statsProvider.fetchResult(defaultDevice).take(1).toCollection(ArrayList()).first()
            val logOfOperations = connectStatsProvider.fetchDetails(defaultDevice).take(1).toCollection(ArrayList()).first()

            with(RechargeReport(sampledScans, logOfOperations)) {
                describe()
            }
        }
    }

    /**
     * Result of comparing two levels: lower is DROP and higher is CHARGE.
     */
    private enum class ChargeTrend { DROP, NO_CHANGE, CHARGE }

    companion object {
        /**
         * Consecutive CONNECTED events more than 60 minutes apart belong to different sessions.
         */
        private val SESSION_GAP_MS = TimeUnit.MINUTES.toMillis(60)
    }
}
