/*
 * Builds the chooser screen state by combining four flows: pinned-device connection and battery
 * state, Bluetooth power, a refresh/warning signal, and per-device connection toggles. Each
 * emission from any of them rebuilds the whole screen in buildDeviceList. That call returns one of
 * three prebuilt empty states or a list sorted with the pinned device first. triggerFlow is a
 * manual refresh channel: setDeviceModel and startFastUpdate write fresh strings into it so the
 * combine reruns even when no other input changed. startFastUpdate and cancelUpdates share
 * updateJob, which owns the periodic refresh loop.
 */
package app.chooser

import app.analytics.UserEventLogger
import app.battery.BatteryInfoTracker
import app.battery.FusedBatteryInfo
import app.battery.FusedBatteryProvider
import app.battery.scan.ScanError
import app.battery.scan.BatteryInfo
import app.bluetooth.BluetoothViewModel
import app.bluetooth.BtDevice
import app.bluetooth.PowerState
import app.telriren.core.StringResources
import app.telriren.core.ThreadScopes
import app.device.ConnectionDetails
import app.device.ConnectionState as ConnectionStatus
import app.device.DeviceStateController
import app.device.DeviceModel
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import app.environment.Environment
import app.environment.FormFactor
import app.navigation.Navigation
import tiles.TileAction
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PinnedDeviceController(
    private val pinnedDevice: PinnedDeviceProvider,
    private val deviceStateController: DeviceStateController,
    private val toggleStateController: ConnectionController,
    private val bluetoothStateController: BluetoothViewModel,
    private val deviceModelHolder: DeviceModelStore,
    private val fusedBatteryInfoProvider: FusedBatteryProvider,
    private val batteryInfoTracker: BatteryInfoTracker,
    private val logger: UserEventLogger,
    private val textResources: StringResources,
    private val itemWarningController: ChooserWarnings,
    private val threadUtil: ThreadScopes,
    private val navigation: Navigation,
    private val environment: Environment
) {

    /**
     * Built once at construction, so buildDeviceList returns the same instances with the text read
     * from textResources at that time.
     */
    private val noBluetoothState = ChooserScreenState(
        title = textResources.titleNoDevice(),
        description = textResources.descriptionNoDevice(),
        items = listOf(),
        emptyItemsReason = ChooserScreenState.EmptyItemsReason.BLUETOOTH_DISABLED
    )

    private val noPairedDevicesState = ChooserScreenState(
        title = textResources.titleNoDevice(),
        description = textResources.descriptionNoDevice(),
        items = listOf(),
        emptyItemsReason = ChooserScreenState.EmptyItemsReason.NO_PAIRED_DEVICES
    )

    private val noPermissionState = ChooserScreenState(
        title = textResources.titleNoPermission(),
        description = textResources.descriptionNoPermission(),
        items = listOf(),
        emptyItemsReason = ChooserScreenState.EmptyItemsReason.NO_PERMISSION_GRANTED
    )

    /**
     * Read once when the controller is created; comparePinnedFirst compares against this captured
     * value, while isPinned in buildDeviceList follows the device carried by
     * pinnedDevice.deviceFlow.
     */
    private val pinnedDeviceId = pinnedDevice.getDefaultDevice()

    // The pinned device sorts before all others
    private val sortComparator = Comparator { a: ChooserDeviceItem, b: ChooserDeviceItem ->
        comparePinnedFirst(a, b)
    }

    /**
     * Starts with a value so the merged warning flow emits at once; combine produces nothing until
     * every input has emitted at least once.
     */
    private val triggerFlow = MutableStateFlow("init")
    /**
     * Null until startFastUpdate runs; cancelUpdates cancels whatever job it holds.
     */
    private var updateJob: Job? = null
    /**
     * The lambda receives values in argument order and passes them to buildDeviceList reordered as
     * power, list, warning, pinned state.
     */
    private val combinedState = combine(
        createDeviceFlow(),
        bluetoothStateController.status,
        createWarningFlow(),
        createToggleFlow()
    ) { pinnedState, power, warning, list ->
        buildDeviceList(power, list, warning, pinnedState)
    }

    private val stateFlow = combinedState
    val state: Flow<ChooserScreenState>
        get() = stateFlow

    fun setDeviceModel(device: BtDevice, model: DeviceModel) {
        val valueChanged = deviceModelHolder.setModel(device, model)
        // setModel reports whether the stored model changed; when it did not, warning handling,
        // logging and the refresh are all skipped.
        if (!valueChanged) return
        itemWarningController.handleDevice(device, model)
        logger.logModelSelected(device, model)
        // Each change gets its own value: a StateFlow drops a value equal to its current one.
        triggerFlow.value = "model change: $model at ${System.currentTimeMillis()}"
    }

    fun pinDevice(device: BtDevice) {
        logger.logItemSelected(device)
        // No trigger is written here; the new choice reaches the list through what
        // pinnedDevice.deviceFlow emits into createDeviceFlow.
        pinnedDevice.setDefaultDevice(device)
    }

    fun cancelUpdates() {
        // Safe to call before startFastUpdate because of the null check; the cancelled job stays
        // referenced until the next start.
        updateJob?.cancel()
    }

    fun setToggle(device: BtDevice, toggle: Boolean) {
        toggleStateController.connectDevice(device, toggle)
    }

    fun handleWarning(device: BtDevice, warning: WarningType) {
        itemWarningController.handleWarning(device, warning)
    }

    fun openDeviceDetails(device: BtDevice) {
        val scope = threadUtil.defaultScope
        // Navigation runs in a coroutine on the default scope, so this method returns before
        // navigate completes.
        scope.launch {
            navigation.navigate(TileAction.Open(device))
        }
    }

    fun startFastUpdate() {
        val updateScope = threadUtil.defaultScope
        // A second call cancels the job of the first, so only one update loop runs.
        updateJob?.cancel()
        // The loop sleeps first, so periodic refreshes land at 15_000 ms, 30_000 ms and so on
        // after the call.
        updateJob = updateScope.launch {
            while (isActive) {
                delay(15_000)
                triggerFlow.value = "fast update: ${System.currentTimeMillis()}"
            }
        }
        // Gives an immediate refresh instead of waiting for the first delay; a repeated call with
        // no timestamp written in between writes an equal value, which the StateFlow drops.
        triggerFlow.value = "instant fast update"
    }

    private fun createUnknownHeader(): ChooserItem {
        return ChooserHeaderItem(textResources.unknownDeviceHeader())
    }

    private fun createToggleFlow(): Flow<List<DeviceToggleItem>> {
        // One item per device in the devices set, in set iteration order; a device with no entry
        // in the state map is shown as DISCONNECTED.
        return combine(
            bluetoothStateController.devices,
            toggleStateController.connectionStates
        ) { devices: Set<BtDevice>, stateMap: Map<BtDevice, ConnectionState> ->
            devices.map { device: BtDevice ->
                DeviceToggleItem(
                    device = device,
                    toggle = stateMap[device] ?: ConnectionState.DISCONNECTED
                )
            }
        }
    }

    private fun getBatteryInfo(device: BtDevice, state: DeviceConnectionState?): FusedBatteryInfo? {
        // Only the row whose device matches the pinned state gets battery info; every other row
        // gets null.
        if (state == null) return null
        if (device != state.device) return null
        return state.batteryInfo
    }

    private fun getConnectionState(device: BtDevice, state: DeviceConnectionState?): ConnectionStatus {
        // Same matching as getBatteryInfo: rows other than the pinned device always read as
        // DISCONNECTED.
        if (state == null) return ConnectionStatus.DISCONNECTED
        if (device != state.device) return ConnectionStatus.DISCONNECTED
        return state.connectionState
    }

    private fun getStatusText(device: BtDevice, state: DeviceConnectionState?): String {
        val model = deviceModelHolder.getModel(device)
        // Checks run in priority order: an unspecified model wins over any connection state, then
        // any non-pinned row shows the disconnected text.
        return if (model == DeviceModel.UNSPECIFIED) {
            textResources.unknownModelStatus()
        } else if (state == null || state.device != device) {
            textResources.disconnectedText()
        } else {
            val scanErrorCode = state.scanError
            // A missing scan permission gets its own text; any other error shows the prefix plus
            // its code, for example code 3 gives "(code: 3)" after the prefix.
            val errorText = scanErrorCode?.let { errorCode ->
                return@let if (errorCode == ScanError.NO_SCAN_PERMISSION) {
                    textResources.noScanPermissionText()
                } else {
                    "${textResources.scanErrorPrefix()}(code: ${errorCode.code})"
                }
            }
            val connectionState = state.connectionState
            batteryInfoTracker.scanResultFlow
            val fusedInfo = state.batteryInfo
            // Without battery data a connected device shows the scan error in parentheses if there
            // is one, otherwise the connected text.
            return if (fusedInfo == null) {
                if (connectionState == ConnectionStatus.CONNECTED) {
                    errorText?.let { "($it)" } ?: textResources.connectedText()
                } else {
                    textResources.disconnectedText()
                }
            } else when (val batteryInfo = fusedInfo.battery) {
                is BatteryInfo -> {
                    // An AirPods-style reading with a scan error shows the error instead of the
                    // reading's age; otherwise the age from formatElapsed is placed into
                    // elapsedFormat and wrapped in parentheses.
                    if (batteryInfo.isAirPodsBatteryInfo() && errorText != null) "($errorText)" else {
                        val time = formatElapsed(batteryInfo)
                        val text =
                            String.format(Locale.US, textResources.elapsedFormat(), time)
                        "($text)"
                    }
                }
            }
        }
    }

    private fun getWarning(device: BtDevice?, model: DeviceModel): WarningType? {
        if (device == null) return null
        val warning = itemWarningController.checkWarning(device, model)
        val formFactor = environment.formFactor
        // On a watch form factor the missing scan permission warning is dropped; every other
        // warning passes through unchanged.
        if (formFactor == FormFactor.WEAR && warning == WarningType.SCAN_PERMISSION_MISSING) return null
        return warning
    }

    private fun createDeviceFlow(): Flow<DeviceConnectionState?> {
        // The same pinnedDevice.deviceFlow feeds both the device slot and observeDeviceState, so
        // both describe the currently pinned device.
        return combine(
            pinnedDevice.deviceFlow,
            fusedBatteryInfoProvider.state,
            batteryInfoTracker.trackingEnabledFlow,
            batteryInfoTracker.scanResultFlow,
            deviceStateController.observeDeviceState(pinnedDevice.deviceFlow)
        ) { device, fusedInfo, isTracked, error, state ->
            val safeDevice = device ?: return@combine null
            // Battery info belonging to a different device than the pinned one is discarded, so it
            // never shows on the wrong row.
            val safeTracked = if (fusedInfo?.device != device) null else fusedInfo
            DeviceConnectionState(safeDevice, safeTracked, isTracked, error, state)
        }
    }

    private fun createWarningFlow(): Flow<String> {
        val warnings = itemWarningController.getState()
        // Each warning-state emission becomes the same constant string; combine reacts to every
        // emission, not to changed content, so the value itself does not matter.
        val flow = object : Flow<String> {
            override suspend fun collect(collector: FlowCollector<String>) {
                warnings.collect { collector.emit("warning sign") }
            }
        }
        return merge(triggerFlow, flow)
    }

    private fun getWarningText(device: BtDevice?, warning: WarningType?): String {
        // With no pinned device the description text is shown; with no warning the screen still
        // shows the connect-unavailable text.
        if (device == null) return textResources.descriptionNoDevice()
        return when (warning) {
            null -> textResources.connectUnavailable()
            WarningType.CONNECT_NOT_SUPPORTED -> textResources.connectUnavailable()
            WarningType.SCAN_PERMISSION_MISSING -> textResources.connectUnavailable() + "\n" + textResources.scanPermissionHint()
        }
    }

    private fun comparePinnedFirst(a: ChooserDeviceItem, b: ChooserDeviceItem): Int {
        // The pinned device maps to 0 and all others to 1; sortedWith is stable, so for rows A, P,
        // B with P pinned the result is P, A, B.
        val aVal = if (a.device != pinnedDeviceId) 1 else 0
        val bVal = if (b.device != pinnedDeviceId) 1 else 0
        return aVal.compareTo(bVal)
    }

    private fun getTitle(): String {
        // Read live on each rebuild, unlike pinnedDeviceId.
        val device = pinnedDevice.getDefaultDevice()
        return if (device == null) textResources.titleNoDevice() else textResources.pinnedTitle()
    }

    private fun buildDeviceList(
        power: PowerState?,
        list: List<DeviceToggleItem>,
        warningSign: String?,
        state: DeviceConnectionState?
    ): ChooserScreenState {
        // Power is checked first, and a null power state also counts as off, so an empty device
        // list is only reported while Bluetooth is ON.
        if (power != PowerState.ON) return noBluetoothState
        if (list.isEmpty()) {
            // An empty list is split by the connect permission into the no-paired-devices or the
            // no-permission screen.
            val hasPermission = bluetoothStateController.hasBluetoothConnectPermission()
            return if (hasPermission) {
                noPairedDevicesState
            } else {
                noPermissionState
            }
        }
        val mapped: List<ChooserItem> = list.map { deviceToggleItem: DeviceToggleItem ->
            val device = deviceToggleItem.device
            val connectionState = getConnectionState(device, state)
            val isToggleOn = deviceToggleItem.toggle
            val deviceModel = deviceModelHolder.getModel(device)
            val isPinned = device == state?.device
            // state.isTracked holds the trackingEnabledFlow value, so only the pinned row can show
            // scanning, and only while tracking is enabled.
            val isScanning = isPinned && state != null && state.isTracked
            val batteryInfo = getBatteryInfo(device, state)
            // The ripple needs both an active scan on the pinned row and battery data where the
            // left, right or case reading came with the latest update.
            val isSignalLocated = isScanning && batteryInfo.isSignalLocated()
            val status = getStatusText(device, state)
            // Only the pinned row carries a warning; the same warning also feeds the screen
            // description below.
            val warning = if (isPinned) getWarning(device, deviceModel) else null
            ChooserDeviceItem(
                device = device,
                model = deviceModel,
                isSelected = isPinned,
                connectionState = connectionState,
                toggleState = isToggleOn,
                batteryInfo = batteryInfo,
                isRefreshing = isScanning,
                isSignalLocated = isSignalLocated,
                hint = status,
                warning = warning
            )
        }.sortedWith(sortComparator)

        // On a watch the unknown-device header is prepended ahead of the already sorted rows.
        val withUnknownHeader = if (environment.formFactor == FormFactor.WEAR) {
            listOf(createUnknownHeader()) + mapped
        } else {
            mapped
        }

        // This local shadows the pinnedDevice field and comes from the combined state, so it is
        // null when nothing is pinned.
        val pinnedDevice = state?.device
        val deviceModel = pinnedDevice?.let { deviceModelHolder.getModel(it) } ?: DeviceModel.UNSPECIFIED
        val warning = getWarning(pinnedDevice, deviceModel)
        val title = getTitle()
        val text = getWarningText(pinnedDevice, warning)
        // A populated list has no empty-items reason.
        return ChooserScreenState(title, text, withUnknownHeader, null)
    }

    private fun formatElapsed(batteryInfo: BatteryInfo): String {
        val now = System.currentTimeMillis()
        var elapsed = now - batteryInfo.updatedAt
        // Buckets: negative age gives unknown, under 10 s gives just now, under 60 s gives
        // seconds, under 30 min gives minutes, and anything older gives unknown again.
        if (elapsed < 0) return textResources.unknownTime()
        if (elapsed < 10_000) return textResources.justNow()
        if (elapsed < 60_000) {
            // Integer division truncates, so an age of 42_500 ms is shown as 42 seconds.
            val seconds = (elapsed / 1000).toInt()
            val format = textResources.secondsAgoFormat()
            return String.format(Locale.US, format, seconds.toString())
        }
        if (elapsed < 30 * 60_000) {
            // An age of 125_000 ms truncates to 2 minutes.
            val minutes = (elapsed / 60_000).toInt()
            val format = textResources.minutesAgoFormat()
            return String.format(Locale.US, format, minutes.toString())
        }
        return textResources.unknownTime()
    }

    /**
     * Pairs a device with its toggle state from ConnectionController, before it is turned into a
     * screen row.
     */
    class DeviceToggleItem(
        val device: BtDevice,
        val toggle: ConnectionState,
    )

    /**
     * A snapshot for the pinned device only; rows for other devices are recognised by comparing
     * against device.
     */
    class DeviceConnectionState(
        val device: BtDevice,
        val batteryInfo: FusedBatteryInfo?,
        val isTracked: Boolean,
        val scanError: ScanError?,
        val details: ConnectionDetails?
    ) {
        /**
         * Derived once when the snapshot is built; missing details count as DISCONNECTED.
         */
        val connectionState: ConnectionStatus = details?.state ?: ConnectionStatus.DISCONNECTED
    }
}

/**
 * The scanning ripple shows when a part of the pinned device's battery came with the latest reading.
 */
private fun FusedBatteryInfo?.isSignalLocated(): Boolean =
    this != null && (isLeftUpdated || isRightUpdated || isCaseUpdated)
