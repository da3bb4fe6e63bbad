/*
 * Serializable request naming a Bluetooth device for a connection check.
 */
package app.bluetooth2

import app.bluetooth.BtDevice
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionCheckRequest(
  val device: BtDevice,
): Request
