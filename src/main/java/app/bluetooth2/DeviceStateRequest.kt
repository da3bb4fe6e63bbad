/*
 * Serializable Request that wraps one BtDevice, encodable through kotlinx.serialization.
 */
package app.bluetooth2

import app.bluetooth.BtDevice
import kotlinx.serialization.Serializable

@Serializable
data class DeviceStateRequest(
    val device: BtDevice
) : Request
