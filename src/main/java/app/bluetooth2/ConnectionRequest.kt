/*
 * Serializable request pairing a Bluetooth device with a doConnect flag.
 */
package app.bluetooth2

import app.bluetooth.BtDevice
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionRequest(
  val device: BtDevice,
  val doConnect: Boolean,
) : Request
