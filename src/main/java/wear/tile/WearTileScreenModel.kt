/*
 * Builds the Wear tile's state for the pinned device. The pinned device's connection details,
 * fused battery info and the device model map are combined into a WearTileViewModel, or null when
 * there are no details. An init coroutine on the injected scope merges that with paired-device
 * availability into a TileScreenState, held in a MutableStateFlow that starts as TileScreenEmpty.
 * toggleConnection logs the event, reads the current details once and flips the connection on the
 * main dispatcher. Each view model's callbacks also flip the connection or schedule the phone's
 * main screen.
 */
package wear.tile

import app.analytics.UserEventLogger
import app.battery.FusedBatteryInfo
import app.battery.FusedBatteryProvider
import app.battery.scan.BatteryInfo
import app.chooser.ConnectionController
import app.chooser.PinnedDeviceController
import app.device.ConnectionDetails
import app.device.ConnectionState
import app.device.DeviceStateController
import app.device.DeviceModel
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import app.availability.Availability
import app.availability.PairedDeviceState
import app.navigation.PhoneNavigationIntentScheduler
import navigation.PhoneNavigationIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wear.main.MainUiState.WearTileViewModel

class WearTileScreenModel(
    private val scope: CoroutineScope,
    private val pinnedDevice: PinnedDeviceProvider,
    private val deviceStateController: DeviceStateController,
    private val toggleStateController: ConnectionController,
    private val userEventLogger: UserEventLogger,
    private val chooserModel: PinnedDeviceController,
    private val pairedDeviceState: PairedDeviceState,
    private val deviceModelHolder: DeviceModelStore,
    private val fusedBatteryInfoProvider: FusedBatteryProvider,
    private val navigationIntentScheduler: PhoneNavigationIntentScheduler,
) {

    /**
     * combine emits nothing until all three sources have emitted once, then emits again whenever
     * any of them changes; null details yield a null view model.
     */
    private val combinedState: Flow<WearTileViewModel?> =
        combine(
            deviceStateController.observeDeviceState(pinnedDevice.deviceFlow),
            fusedBatteryInfoProvider.state,
            deviceModelHolder.modelsFlow,
        ) { details, batteryInfo, models ->
            details?.let { details ->
                createDeviceInfo(details, batteryInfo, models)
            }
        }

    val state: Flow<WearTileViewModel?> = combinedState

    private val mutableState = MutableStateFlow<TileScreenState>(TileScreenEmpty)

    /**
     * The declaration order matters: combinedState, state and mutableState are initialized above
     * this block, so the launched coroutine can use them even if the scope runs it immediately.
     */
    init {
        scope.launch {
            combine(
                pairedDeviceState.availability,
                state,
            ) { availability, device ->
                createState(availability, device)
            }.collect {
                // Because mutableState is a StateFlow, a value equal to the current one does not
                // notify collectors.
                mutableState.emit(it)
            }
        }
    }

    private val exposedState: StateFlow<TileScreenState> = mutableState

    fun toggleConnection() {
        userEventLogger.logToggleByWearTile()
        scope.launch {
            // With no default device the coroutine ends without toggling, but the event has
            // already been logged.
            val device = pinnedDevice.getDefaultDevice() ?: return@launch
            // Subscribes afresh and suspends until the first non-null details arrive.
            val details = deviceStateController
                .observeDeviceState(pinnedDevice.deviceFlow)
                .filterNotNull()
                .first()
            // Any state other than CONNECTED counts as disconnected. For example, CONNECTED leads
            // to connectDevice(device, false).
            val connected = details.state == ConnectionState.CONNECTED
            // On the main thread, where the connection controller keeps its device states.
            withContext(Dispatchers.Main) { toggleStateController.connectDevice(device, !connected) }
        }
    }

    /**
     * Unavailability wins over a model: (NOT_AVAILABLE, model) gives TileScreenEmpty. Any other
     * availability with a null model also gives TileScreenEmpty.
     */
    private fun createState(
        availability: Availability,
        model: WearTileViewModel?,
    ): TileScreenState = when {
        availability == Availability.NOT_AVAILABLE -> TileScreenEmpty
        model == null -> TileScreenEmpty
        else -> TileScreenReady(model)
    }

    private fun createDeviceInfo(
        details: ConnectionDetails,
        battery: FusedBatteryInfo?,
        models: Map<String, DeviceModel>,
    ): WearTileViewModel {
        // The icon model is looked up by the device address; an unknown address leaves modelIcon
        // null.
        val model = models[details.device.address]
        // All three levels stay null when either the FusedBatteryInfo or its battery is null.
        val leftLevel: Float?
        val rightLevel: Float?
        val caseLevel: Float?
        when (val info = battery?.battery) {
            is BatteryInfo -> {
                leftLevel = info.left
                rightLevel = info.right
                caseLevel = info.case
            }
            null -> {
                leftLevel = null
                rightLevel = null
                caseLevel = null
            }
        }
        // This flag is captured when the view model is built, so onToggle flips relative to that
        // moment. A new view model replaces it on every upstream change.
        val connected = details.state == ConnectionState.CONNECTED
        // batteryPhone is always null on this path.
        return WearTileViewModel(
            modelIcon = model,
            title = details.device.name,
            batteryLeft = leftLevel,
            batteryRight = rightLevel,
            batteryCase = caseLevel,
            batteryPhone = null,
            connected = connected,
            statusText = TileStatus.statusText(details.state),
            onToggle = { toggleStateController.connectDevice(details.device, !connected) },
            onAppOpen = { navigationIntentScheduler.schedule(PhoneNavigationIntent.MAIN_SCREEN) },
        )
    }
}
