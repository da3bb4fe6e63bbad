/*
 * Turns each finished scan into a ScanResult and sends it out two ways. One is a shared flow that
 * replays up to 1000 past results to new collectors. The other is a state map that holds the
 * latest result per device. Both emissions are launched, so publish returns before either lands.
 */
package scan.history

import app.battery.scan.BatteryUpdate
import app.bluetooth.BtDevice
import app.device.DeviceModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

open class ScanResultsCollector(
    private val emitScope: CoroutineScope,
    private val emitSerialScope: CoroutineScope,
) {
    private val channel = MutableSharedFlow<ScanResult>(
        replay = 1000,
        extraBufferCapacity = 0,
    )
    open val channelFlow: Flow<ScanResult> = channel

    private val state = MutableStateFlow(mapOf<BtDevice, ScanResult>())
    open val stateFlow: Flow<Map<BtDevice, ScanResult>> = state

    open fun publish(
        device: BtDevice,
        model: DeviceModel,
        requestTime: Long,
        scanResults: List<BatteryUpdate>,
    ) {
        val result = ScanResult(
            device = device,
            model = model,
            requestTime = requestTime,
            scanDuration = System.currentTimeMillis() - requestTime,
            scanResults = scanResults
                .toList(), //defensive copy of the caller's list
        )
        emitScope.launch {
            channel.emit(result)
        }
        emitSerialScope.launch {
            // Emits a fresh copy of the map, so previously emitted maps stay unchanged, and any
            // earlier result for this device is replaced.
            state.emit(
                state.value.toMutableMap()
                    .apply {
                        this[device] = result
                    }
            )
        }
    }
}
