/*
 * Serializable reply pairing a Bluetooth device with its connected flag.
 */
package app.bluetooth2

import app.bluetooth.BtDevice
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionCheckResponse(
  val device: BtDevice,
  val connected: Boolean,
) : Response
