package app.battery.scan

import app.bluetooth.BtDevice
import app.device.DeviceModel
import kotlinx.serialization.Serializable

/**
 * What to scan for: the device, its model and the scan's power mode.
 */
@Serializable
data class Payload(
    val device: BtDevice,
    val model: DeviceModel,
    val powerMode: PowerMode,
) {
    @Serializable
    enum class PowerMode { LOW_POWER, BALANCED, LOW_LATENCY }
}
