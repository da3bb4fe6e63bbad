/*
 * Serializable record of one completed scan: device, model, request time, how long the scan took,
 * and the battery updates it produced.
 */
package scan.history

import app.battery.scan.BatteryUpdate
import app.bluetooth.BtDevice
import app.device.DeviceModel
import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val device: BtDevice,
    val model: DeviceModel,
    val requestTime: Long, //epoch time
    val scanDuration: Long,
    val scanResults: List<BatteryUpdate>,
)
