/*
 * Keeps battery information for the pinned device current and decides when to scan for it. In
 * init, the pinned device's connection state, the known device models and the set of fast update
 * reasons are combined into a TrackingRequest, and updateTrackingState then starts or cancels a
 * scan through ScanController under one owner name. Scan results arrive separately from
 * ScanResultsCollector; the best result of each batch is logged with its history and published as
 * either a ScanError or a DeviceBatteryInfo. Each published battery value is also written to
 * BatteryInfoCache, which supplies a starting value whenever the tracked device changes.
 */
package app.battery

import app.analytics.UserEventLogger
import app.battery.scan.BatteryInfo
import app.battery.scan.BatteryState
import app.battery.scan.BatteryUpdate
import app.battery.scan.Payload.PowerMode
import app.battery.scan.ScanError
import app.bluetooth.BtDevice
import app.telriren.core.LogSettings
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import app.telriren.core.exhaustive
import app.device.ConnectionDetails
import app.device.ConnectionState
import app.device.DeviceStateController
import app.device.DeviceModel
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import app.scan.ClientRequest
import app.scan.ScanController
import app.scan.ScanRequestResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import scan.history.ScanResultsCollector

class BatteryInfoTracker(
    deviceModelHolder: DeviceModelStore,
    private val deviceStateController: DeviceStateController,
    private val pinnedDeviceProvider: PinnedDeviceProvider,
    private val batteryInfoStorage: BatteryInfoCache,
    private val logger: UserEventLogger,
    private val threadUtil: ThreadScopes,
    private val scanResultsCollector: ScanResultsCollector,
    private val batteryRequestsRegistry: ScanController,
) {

    /**
     * The last request passed to startScan; its device decides whether the running scan must be
     * stopped before a new request, and it is cleared after cancelTracking.
     */
    private var request: ClientRequest? = null

    private val scope = threadUtil.defaultScope

    /**
     * Tracking runs only while this set holds at least one reason; adding a reason already present
     * gives an equal set, so the flow does not emit again.
     */
    private val fastUpdateReasonsState = MutableStateFlow(setOf<FastUpdateReason>())

    private val batteryInfoState = MutableStateFlow<DeviceBatteryInfo?>(null)
    val batteryInfoFlow: StateFlow<DeviceBatteryInfo?> = batteryInfoState

    private val trackingEnabledState = MutableStateFlow(false)
    val trackingEnabledFlow: StateFlow<Boolean> = trackingEnabledState

    private val scanResultState = MutableStateFlow<ScanError?>(null)
    val scanResultFlow: StateFlow<ScanError?> = scanResultState

    init {
        scope.launch {
            // Every non-null battery value is saved to the cache, whether it came from a scan or
            // was loaded from the cache.
            batteryInfoState.filterNotNull().collect {
                batteryInfoStorage.update(it)
            }
        }

        scope.launch {
            var lastHistoryBattery: DeviceBatteryInfo? = null
            // Keeps the last value whose device changed or whose left, right or case level
            // changed; differs returns false unless both states are BatteryInfo.
            batteryInfoState.filterNotNull().collect { battery ->
                if (
                    lastHistoryBattery == null
                    || battery.device != lastHistoryBattery!!.device
                    || battery.battery.differs(lastHistoryBattery!!.battery)
                ) {
                    lastHistoryBattery = battery
                }
            }
        }

        scope.launch {
            // combine emits only after all three flows have produced a value; a device without a
            // stored model is tracked as DeviceModel.UNSPECIFIED.
            combine(
                deviceStateController.observeDeviceState(pinnedDeviceProvider.deviceFlow).filterNotNull(),
                deviceModelHolder.modelsFlow,
                fastUpdateReasonsState,
            ) { connection, deviceModels, fastUpdateReasons ->
                TrackingRequest(
                    connection,
                    deviceModels[connection.device.address] ?: DeviceModel.UNSPECIFIED,
                    fastUpdateReasons
                )
            }.collect {
                // collect handles one request at a time, so each start or cancel finishes before
                // the next combined value is processed.
                updateTrackingState(it.connection, it.model, it.fastUpdateReasons)
            }
        }

        collectScanResults()
    }

    fun addFastUpdateReason(reason: FastUpdateReason) {
        fastUpdateReasonsState.value = fastUpdateReasonsState.value + reason
    }

    fun removeFastUpdateReason(reason: FastUpdateReason) {
        fastUpdateReasonsState.value = fastUpdateReasonsState.value - reason
    }

    /**
     * The local helper picks the result to report from one batch of scan results.
     */
    private fun collectScanResults() {

        // Without a success, falls back to the result before the last one
        fun List<BatteryUpdate>.findLatestResult(): BatteryUpdate {
            // The last Success wins wherever it sits, e.g. [error A, success S, error B] gives S;
            // with no success, [A, B, C] gives B, [A] gives A, and an empty list gives NO_RESULTS.
            return findLast { it is BatteryUpdate.Success } ?: when (size) {
                0 -> BatteryUpdate.ScanError(ScanError.NO_RESULTS)
                1 -> single()
                else -> this[size - 2]
            }
        }

        threadUtil.defaultScope.launch {
            scanResultsCollector.channelFlow.collect { scanData ->
                val device = scanData.device
                val scanResults = scanData.scanResults
                val requestTime = scanData.requestTime
                val latest = scanResults.findLatestResult()

                // The log starts with "0: start" and lists the results in reverse list order, each
                // timed relative to the request, e.g. eventTime 1250 with requestTime 1000 gives
                // "250: …".
                val historyLog = buildList {
                    add("0: start")
                    addAll(scanResults.asReversed().map {
                        when (it) {
                            is BatteryUpdate.Success -> "${it.eventTime - requestTime}: ${it.battery}"
                            is BatteryUpdate.ScanError ->
                                "${it.eventTime - requestTime}: ${it.scanError}(${it.scanError.code})"
                        }
                    })
                }

                when (latest) {
                    is BatteryUpdate.ScanError -> {
                        logger.logBatteryUpdateFail(device.name, latest.scanError.code, historyLog)
                        // The battery flow keeps its previous value, so a failed scan leaves the
                        // last known battery visible beside the error.
                        scanResultState.value = latest.scanError
                    }

                    is BatteryUpdate.Success -> {
                        logger.logBatteryUpdateSuccess(
                            device.name,
                            latest.battery.toString(),
                            historyLog
                        )
                        // The error is cleared before the new battery value is set, which also
                        // triggers the cache write in init.
                        scanResultState.value = null
                        batteryInfoState.value = DeviceBatteryInfo(device, latest.battery)
                    }
                }.exhaustive
            }
        }
    }

    private fun BatteryState.differs(another: BatteryState): Boolean {
        return if (this is BatteryInfo && another is BatteryInfo) {
            left != another.left || right != another.right || case != another.case
        } else {
            false
        }
    }

    private suspend fun updateTrackingState(
        connection: ConnectionDetails,
        model: DeviceModel,
        fastUpdateReasons: Set<FastUpdateReason>
    ) {
        val device = connection.device
        // Tracking needs a CONNECTED device whose model is AirPods and at least one fast update
        // reason; anything else cancels the scan.
        val isAvailable = connection.state == ConnectionState.CONNECTED && model.isAirPods
        val isEnabled = fastUpdateReasons.isNotEmpty()

        if (isAvailable && isEnabled) {
            startTracking(device, model, fastUpdateReasons)
        } else {
            cancelTracking("trackingAvailable: $isAvailable trackingEnabled: $isEnabled")
        }

        // When the published device differs from the current one, the cached value is loaded; if
        // the cache has none, the previous value stays as it is.
        if (batteryInfoState.value?.device != device) {
            batteryInfoStorage.getBatteryInfo(device)?.let { info ->
                batteryInfoState.value = DeviceBatteryInfo(device, info)
            }
        }
    }

    private suspend fun startTracking(
        device: BtDevice,
        model: DeviceModel,
        fastUpdateReasons: Set<FastUpdateReason>
    ) {
        if (LogSettings.isEnabled) {
            val message = "Tracking started: ${device.name}"
            LogSettings.debugLogFor(REQUEST_OWNER, message)?.log(REQUEST_OWNER, message)
        }

        trackingEnabledState.value = true

        val newRequest = ClientRequest(
            device,
            model,
            REQUEST_OWNER,
            if (fastUpdateReasons.isEmpty()) PowerMode.LOW_POWER else PowerMode.BALANCED,
            "fast updates (${fastUpdateReasons.joinToString()})"
        )

        // With no earlier request, null differs from the device, so stopScan also runs before the
        // first start; for the same device the request is replaced without a stop.
        if (request?.device != device) {
            batteryRequestsRegistry.stopScan(
                REQUEST_OWNER,
                "device change + fast updates (${fastUpdateReasons.joinToString()})"
            )
        }

        request = newRequest

        // startScan may return null; that case and a declined request leave request set and the
        // tracking flag true.
        when (val result = batteryRequestsRegistry.startScan(newRequest)) {
            is ScanRequestResult.Failure -> {
                if (LogSettings.isEnabled) {
                    val message = "Tracking request declined. Reason: ${result.reason}"
                    LogSettings.debugLogFor(REQUEST_OWNER, message)?.log(REQUEST_OWNER, message)
                }
            }

            is ScanRequestResult.Success -> {
                // A positive delay is only logged; the request stays in place.
                if (result.delayMillis > 0) {
                    Logger.log("Quota exceeded. Received a delay: ${result.delayMillis}")
                }
            }

            null -> {}
        }
    }

    private suspend fun cancelTracking(reason: String) {
        // The flag is cleared before stopScan suspends, so observers see tracking off at once.
        trackingEnabledState.value = false
        if (LogSettings.isEnabled) {
            val message = "Battery tracking cancelled with reason '$reason''"
            LogSettings.debugLogFor(REQUEST_OWNER, message)?.log(REQUEST_OWNER, message)
        }
        // The stop finishes before the next tracking update starts, so it cannot stop a newer
        // scan. request is cleared only after stopScan returns.
        batteryRequestsRegistry.stopScan(REQUEST_OWNER, reason)
        request = null
    }

    /**
     * Carries one combined emission from init to updateTrackingState.
     */
    class TrackingRequest(
        val connection: ConnectionDetails,
        val model: DeviceModel,
        val fastUpdateReasons: Set<FastUpdateReason>
    )

    companion object {
        /**
         * Identifies this client to ScanController for both start and stop, and tags its debug log
         * lines.
         */
        private const val REQUEST_OWNER = "BatteryInfoTracker"
    }
}
