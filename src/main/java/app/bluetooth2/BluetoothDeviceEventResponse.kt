/*
 * Serializable response wrapping one device event, which, unlike the request's field, cannot be
 * null.
 */
package app.bluetooth2

import app.bluetooth.BluetoothDeviceEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BluetoothDeviceEventResponse")
data class BluetoothDeviceEventResponse(val event: BluetoothDeviceEvent) : Response
