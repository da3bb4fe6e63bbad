/*
 * Serializable pairing of a BtDevice with its DeviceModel, as the phone reports its pinned device.
 */
package app.wear.sync

import app.bluetooth.BtDevice
import app.device.DeviceModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.valvivel.telriren.wear.sync.PinnedDeviceOnPhone")
data class PinnedDeviceOnPhone(
    val device: BtDevice,
    val model: DeviceModel,
)
