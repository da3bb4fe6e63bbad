package app.bluetooth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Asks whether Bluetooth is on; it carries nothing.
 */
@Serializable
@SerialName("BluetoothStatusRequest")
object BluetoothStatusRequest : Request
