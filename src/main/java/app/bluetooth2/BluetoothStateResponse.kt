/*
 * Serializable response carrying one power state, which, unlike the request's field, cannot be
 * null.
 */
package app.bluetooth2

import app.bluetooth.PowerState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BluetoothStateResponse")
data class BluetoothStateResponse(val state: PowerState) : Response
