/*
 * Serializable response holding a list of devices; the list may be empty but never null.
 */
package app.bluetooth2

import app.bluetooth.BtDevice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BoundedDevicesResponse")
data class BoundedDevicesResponse(val devices: List<BtDevice>) : Response
