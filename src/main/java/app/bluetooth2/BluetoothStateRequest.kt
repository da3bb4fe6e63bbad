/*
 * Serializable request that carries the last power state the sender saw, or null when none.
 */
package app.bluetooth2

import app.bluetooth.PowerState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BluetoothStateRequest")
data class BluetoothStateRequest(val lastSeenState: PowerState?) : Request
