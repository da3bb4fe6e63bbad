/*
 * Answers requests from a wear client by turning each request type into a response, either
 * straight from the Bluetooth connector or by waiting for a newer value. Listeners and collectors
 * registered at construction stamp each connection event, power state and pinned-device state with
 * the clock and store it in a state flow. Long-poll requests then wait in awaitFlowValue until
 * that flow holds a value no older than the caller's since time and different from what the caller
 * last saw. Callback-based connector calls are bridged to suspension with
 * suspendCancellableCoroutine, and all background work runs in the injected scope.
 */
package app.bluetooth2

import app.analytics.UserEventLogger
import app.battery.scan.BatteryUpdate
import app.bluetooth.BluetoothDeviceEvent
import app.bluetooth.DeviceConnector
import app.bluetooth.PowerState
import app.bluetooth.StateListener
import app.telriren.core.Clock
import app.telriren.core.Logger
import app.device.ConnectionState
import app.device.DeviceModel
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import app.intents.IntentTarget
import app.navigation.Navigation
import navigation.PhoneNavigationIntent
import app.wear.sync.PinnedDeviceOnPhone
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import scan.history.ScanResultsCollector
import tiles.TileAction

class WearRequestProcessor(
        private val bluetoothController: DeviceConnector,
        private val pinnedDeviceProvider: PinnedDeviceProvider,
        private val scanResultsCollector: ScanResultsCollector,
        private val deviceModelHolder: DeviceModelStore,
        private val scope: CoroutineScope,
        private val clock: Clock,
        private val navigation: Navigation,
        private val userEventLogger: UserEventLogger) {
    /**
     * Holds only the latest stamped event, since a MutableStateFlow keeps one value, so an event
     * replaced before a waiter reads it is not delivered. The initial null is dropped by
     * filterNotNull in awaitFlowValue, so a waiter that starts before any event suspends until the
     * first one arrives.
     */
    private val connectionState: MutableStateFlow<TimedEvent<BluetoothDeviceEvent?>?> =
            MutableStateFlow(null)
    private val powerState: MutableStateFlow<TimedEvent<PowerState?>?> = MutableStateFlow(null)
    private val pinnedState: MutableStateFlow<TimedEvent<PinnedDeviceOnPhone?>?> =
        MutableStateFlow(null)

    /**
     * Registration happens at construction, so events are recorded from the moment the processor
     * exists rather than from the first request.
     */
    init {
        bluetoothController.addListener(object : StateListener {
            override fun onEvent(event: BluetoothDeviceEvent) {
                scope.launch {
                    // The emit is launched because onEvent is not a suspend function, and
                    // clock.now() is read inside the coroutine, so the stamp is the time the
                    // coroutine runs.
                    connectionState.emit(TimedEvent(event, clock.now()))
                }
            }
        })
        // Power state changes feed powerState, which BluetoothStateRequest waits on.
        bluetoothController.addPowerStateListener {
            onPowerStateChanged(it)
        }
        observePinnedDevices()
    }

    private fun onPowerStateChanged(state: PowerState) {
        scope.launch {
            powerState.emit(TimedEvent(state, clock.now()))
        }
    }

    /**
     * The since parameter is a clock time from the caller; only the long-poll branches use it,
     * passing it to awaitFlowValue so that events stamped earlier are skipped.
     */
    suspend fun dispatchAction(request: Request, since: Long?) = when (request) {
        is BluetoothStatusRequest -> {
            BluetoothStatusResponse(enabled = bluetoothController.isBluetoothEnabled())
        }

        is BoundedDevicesRequest -> {
            val devices = bluetoothController.readBondedDevices()
            BoundedDevicesResponse(devices.toList())
        }

        is BluetoothDeviceEventRequest -> {
            val event = awaitFlowValue(connectionState, request.lastSeenEvent, since)
            BluetoothDeviceEventResponse(event as BluetoothDeviceEvent)
        }

        is BluetoothStateRequest -> {
            val event = awaitFlowValue(powerState, request.lastSeenState, since)
            BluetoothStateResponse(event as PowerState)
        }

        is ConnectionRequest -> {
            // The coroutine suspends until the connector invokes its callback, and the boolean
            // from that callback becomes the success flag.
            val connected = suspendCancellableCoroutine<Boolean> {
                if (request.doConnect) {
                    bluetoothController.connect(request.device) { connecting ->
                        it.resume(connecting)
                    }
                } else {
                    bluetoothController.disconnect(request.device) { disconnecting ->
                        it.resume(disconnecting)
                    }
                }
            }
            ConnectionResponse(device = request.device, success = connected)
        }

        is ConnectionCheckRequest -> {
            val connected = suspendCancellableCoroutine<Boolean> {
                bluetoothController.checkConnected(request.device) { connected ->
                    it.resume(connected)
                }
            }
            ConnectionCheckResponse(device = request.device, connected = connected)
        }

        is DeviceStateRequest -> {
            val state = suspendCancellableCoroutine<ConnectionState> {
                bluetoothController.getConnectionState(request.device) { state ->
                    it.resume(state)
                }
            }
            DeviceStateResponse(state = state)
        }

        is DeviceBatteryRequest -> {
            // Battery results have no state flow of their own. Each Success result in the
            // collector's scan map for the requested device is re-emitted, stamped with its own
            // eventTime rather than the clock.
            suspendCancellableCoroutine<DeviceBatteryResponse> { continuation ->
                val job = scope.launch {
                    val flow = flow {
                        scanResultsCollector.stateFlow.mapNotNull { map ->
                            map[request.payload.device]?.scanResults?.filterIsInstance<BatteryUpdate.Success>()
                        }.collect { results ->
                            results.forEach {
                                emit(TimedEvent(it, it.eventTime))
                            }
                        }
                    }
                    // A mismatch is only logged, and the request still proceeds for the requested
                    // device.
                    val actualDevice = pinnedDeviceProvider.getDefaultDevice()
                    if(actualDevice != request.payload.device) {
                        Logger.log(
                            "Requests to non-pinned devices are not supported yet!\n" +
                                "Expected: $actualDevice Got: ${request.payload.device}"
                        )
                    }
                    // For example, if the last-seen battery is a Success with eventTime 500 and
                    // since is 300, actualSince is 500, so only a differing result stamped 500 or
                    // later qualifies. If the last-seen value is not a Success, since is used
                    // unchanged.
                    val actualSince = (request.lastSeenBattery as? BatteryUpdate.Success)?.eventTime ?: since
                    val battery = awaitFlowValue(flow, request.lastSeenBattery, actualSince)
                    continuation.resume(DeviceBatteryResponse(battery as BatteryUpdate))
                }
                // Cancelling the request cancels the launched collector, so it stops watching the
                // scan map.
                continuation.invokeOnCancellation { job.cancel() }
            }
        }

        is PinnedDeviceStateRequest -> {
            suspendCancellableCoroutine<PinnedDeviceStateResponse> { continuation ->
                val job = scope.launch {
                    val value = awaitFlowValue(pinnedState, request.lastSeenState, since)
                    continuation.resume(PinnedDeviceStateResponse(state = value as PinnedDeviceOnPhone))
                }
                continuation.invokeOnCancellation { job.cancel() }
            }
        }

        is NavigationIntentRequest -> {
            // Because this when is used as a value and has no else branch, any new
            // PhoneNavigationIntent value must be mapped here before the code compiles.
            val screen = when (request.navigationIntent) {
                PhoneNavigationIntent.MAIN_SCREEN -> IntentTarget.APP_MAIN_SCREEN
                PhoneNavigationIntent.BLUETOOTH_ENABLE -> IntentTarget.BLUETOOTH_ENABLE
                PhoneNavigationIntent.BLUETOOTH_SETTINGS -> IntentTarget.BLUETOOTH_SETTINGS
            }
            userEventLogger.logNavigationByWear(request.navigationIntent.name)
            navigation.navigate(TileAction.Navigate(screen))
            // The response reports success without checking anything returned by navigate.
            NavigationIntentResponse(success = true)
        }
    }

    /**
     * Long-poll helper: suspends until the flow holds a non-null event stamped at or after
     * sinceTime whose data differs from the caller's last-seen value. With no last-seen value, any
     * event that is not older than sinceTime is returned. With neither, the current value is
     * returned at once. Cancelling the caller stops the wait.
     */
    private suspend fun awaitFlowValue(flow: Flow<TimedEvent<*>?>, lastSeenValue: Any?, sinceTime: Long?): Any? =
        suspendCancellableCoroutine { continuation ->
            val job = scope.launch {
                val result = flow
                    .distinctUntilChanged()
                    .filterNotNull()
                    .first {
                        // For example, with sinceTime 1000, an event stamped 900 is rejected. An
                        // event stamped 1000 is accepted when lastSeenValue is null. If its data
                        // equals lastSeenValue, it is rejected and the wait continues until the
                        // data changes.
                        if (sinceTime != null && it.time < sinceTime) {
                            false
                        } else if (lastSeenValue == null) {
                            true
                        } else {
                            it.data != lastSeenValue
                        }
                    }
                // Only the unwrapped data is returned, and each caller casts it to the type its
                // flow carries.
                continuation.resume(result.data)
            }
            continuation.invokeOnCancellation { job.cancel() }
        }

    private fun observePinnedDevices() {
        scope.launch {
            // combine emits only after both a non-null pinned device and a models map have
            // appeared, then again whenever either changes. A device whose address has no entry in
            // the map gets DeviceModel.UNSPECIFIED.
            pinnedDeviceProvider.deviceFlow
                .filterNotNull()
                .combine(deviceModelHolder.modelsFlow) { device, deviceModels ->
                    PinnedDeviceOnPhone(
                        device,
                        deviceModels[device.address] ?: DeviceModel.UNSPECIFIED
                    )
                }.collect {
                    // Each combined value is emitted in its own coroutine and stamped with the
                    // time that coroutine runs.
                    scope.launch {
                        pinnedState.emit(TimedEvent(it, clock.now()))
                    }
                }
        }
    }
}

