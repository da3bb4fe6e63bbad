/*
 * Serializable reply pairing a Bluetooth device with a success flag.
 */
package app.bluetooth2

import app.bluetooth.BtDevice
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionResponse(
  val device: BtDevice,
  val success: Boolean,
) : Response
