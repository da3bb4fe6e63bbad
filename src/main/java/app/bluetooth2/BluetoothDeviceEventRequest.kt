/*
 * Serializable request that carries the last device event the sender saw, or null when none.
 */
package app.bluetooth2

import app.bluetooth.BluetoothDeviceEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BluetoothDeviceEventRequest")
data class BluetoothDeviceEventRequest(val lastSeenEvent: BluetoothDeviceEvent?) : Request
