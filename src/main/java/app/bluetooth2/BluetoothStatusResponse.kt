/*
 * Serializable response reporting whether Bluetooth is enabled as a single flag.
 */
package app.bluetooth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BluetoothStatusResponse")
data class BluetoothStatusResponse(val enabled : Boolean) : Response
