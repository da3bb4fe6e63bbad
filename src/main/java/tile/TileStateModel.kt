/*
 * Turns the pinned device's connection state, battery payloads and the Bluetooth power state into
 * the TileData that the tile shows. One coroutine started in init combines the three flows and, on
 * each emission, recomputes the state through updateWithPayload or updateFromConnection. The click
 * handlers and that collector both write to stateFlow, so an immediate progress state from a click
 * lasts only until the next combined emission. The subtitle field is shared state: payload updates
 * write it and the CONNECTED branch reads it.
 */
package tile

import app.battery.BatteryInfoTracker
import app.battery.scan.BatteryInfo
import app.battery.scan.BatteryState
import app.bluetooth.BluetoothViewModel
import app.bluetooth.BtDevice
import app.bluetooth.DeviceConnectionManager
import app.bluetooth.DeviceConnector
import app.bluetooth.PowerState
import app.telriren.core.StringResources
import app.telriren.core.ThreadScopes
import app.telriren.core.checkReceiver
import app.device.ConnectionState
import app.device.DeviceStateController
import app.device.PinnedDeviceProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Reduces Bluetooth + battery updates into display models for the tile layer.
 *
 * State fallback order:
 * 1) Battery payload when available for the current device.
 * 2) Connection-only state otherwise.
 */
class TileStateModel(
    private val textResources: StringResources,
    private val userConnectIntention: DeviceConnectionManager,
    private val controller: DeviceConnector,
    private val pinnedDevice: PinnedDeviceProvider,
    private val btState: BluetoothViewModel,
    private val deviceStateController: DeviceStateController,
    private val batteryTracker: BatteryInfoTracker,
    private val iconResolver: TileIconMapper,
    private val threadUtil: ThreadScopes,
) {

    /**
     * Starts as null, but init writes a value at once, so collectors only see null before
     * construction ends.
     */
    private val stateFlow = MutableStateFlow<TileData?>(null)
    val state: StateFlow<TileData?> = stateFlow.asStateFlow()

    /**
     * Survives between emissions, so CONNECTED can still show the last known battery levels when a
     * later emission has no usable payload.
     */
    private var subtitle: String? = null

    init {
        setState(textResources.disconnected(), TileState.INACTIVE)

        // combine emits only once all three flows have each emitted at least once; until then the
        // initial disconnected state set just above stays visible.
        threadUtil.defaultScope.launch(threadUtil.mainDispatcher) {
            val deviceState = deviceStateController.observeDeviceState(pinnedDevice.deviceFlow).filterNotNull()

            // A battery payload for a different device becomes null here, so the tile falls back
            // to connection-only state instead of showing another device's levels. Each power
            // change recomputes the state too.
            combine(deviceState, batteryTracker.batteryInfoFlow, btState.status) { state, payload, _ ->
                state to payload?.takeIf { it.device == state.device }
            }.collect { (state, payload) ->
                if (payload != null) {
                    updateWithPayload(state.device, state.state, payload.battery)
                } else {
                    updateFromConnection(state.device, state.state)
                }
            }
        }
    }

    /**
     * Emits a null subtitle without clearing the subtitle field, so a later CONNECTED state can
     * still show the stored levels.
     */
    private fun setState(title: String, tileState: TileState) {
        stateFlow.value = TileData(title, null, tileState, iconResolver.iconRes)
    }

    private fun updateFromConnection(device: BtDevice, state: ConnectionState) {
        // Reads the current power value directly instead of taking it from the combined tuple,
        // where it is ignored.
        when (btState.status.value) {
            PowerState.OFF -> setState(textResources.bluetoothOff(), TileState.INACTIVE)
            PowerState.TURNING_OFF -> setState(textResources.bluetoothOff(), TileState.IN_PROGRESS)
            PowerState.TURNING_ON ->
                setState(textResources.bluetoothTurningOn(), TileState.IN_PROGRESS)

            PowerState.ON -> {
                when (state) {
                    ConnectionState.UNSET -> {
                        // An UNSET state with no pinned device shows a separate message, because
                        // there is nothing to tap-connect to.
                        val message = if (pinnedDevice.getDefaultDevice() == null) {
                            textResources.noPinnedDevice()
                        } else {
                            textResources.tapToConnect()
                        }
                        setState(message, TileState.INACTIVE)
                    }

                    ConnectionState.CONNECTING -> setState(textResources.connecting(), TileState.IN_PROGRESS)
                    ConnectionState.CONNECTED -> {
                        stateFlow.value = TileData(device.name, subtitle, TileState.ACTIVE, iconResolver.iconRes)
                    }

                    ConnectionState.DISCONNECTING -> setState(textResources.disconnecting(), TileState.IN_PROGRESS)
                    ConnectionState.DISCONNECTED -> setState(textResources.disconnected(), TileState.INACTIVE)
                }
            }
        }
    }

    private fun updateWithPayload(device: BtDevice, state: ConnectionState, battery: BatteryState) {
        // Any battery state that is not BatteryInfo leaves all three levels null, which keeps the
        // previous subtitle.
        val info = battery as? BatteryInfo
        val left = info?.left
        val right = info?.right
        val case = info?.case

        // Order is left, case, right. With left 0.8, case 0.5 and right 0.6, this gives
        // "80%|50%|60%". Without a case level it gives "80%|60%". If either earbud level is
        // missing, the old subtitle stays.
        subtitle = if (left != null && right != null && case != null) {
            "${formatPercent(left)}|${formatPercent(case)}|${formatPercent(right)}"
        } else if (left != null && right != null) {
            "${formatPercent(left)}|${formatPercent(right)}"
        } else {
            subtitle
        }

        updateFromConnection(device, state).checkReceiver()
    }

    /**
     * toInt truncates, so 0.735 becomes 73.5 and then "73%".
     */
    private fun formatPercent(percent: Float): String {
        return "${(percent * 100).toInt()}%"
    }

    fun onConnectClick() {
        setState(textResources.connecting(), TileState.IN_PROGRESS)
        // With no pinned device no connect call is made, and the connecting state stays until the
        // next combined emission replaces it.
        pinnedDevice.getDefaultDevice()?.let { userConnectIntention.connect(it) }
    }

    fun onDisconnectClick() {
        setState(textResources.disconnecting(), TileState.IN_PROGRESS)
        pinnedDevice.getDefaultDevice()?.let { userConnectIntention.disconnect(it) }
    }

    /**
     * When no device is pinned, the callback runs synchronously with false. Otherwise it runs
     * whenever checkConnected reports.
     */
    fun checkConnection(callback: (Boolean) -> Unit) {
        val device = pinnedDevice.getDefaultDevice()
        if (device == null) {
            callback.invoke(false)
        } else {
            controller.checkConnected(device) { callback.invoke(it) }
        }
    }

    /**
     * Returns false when nothing is pinned. Returns true when the pinned address is absent from
     * btState.devices, for example a pinned device whose address matches no entry in that list.
     */
    fun isPinnedDeviceUnavailable(): Boolean {
        val device = pinnedDevice.getDefaultDevice() ?: return false
        return btState.devices.value.none { device.address == it.address }
    }
}
