/*
 * Serializable record pairing a Bluetooth device with its connection state and event time, under a
 * fixed serial name.
 */
package app.bluetooth

import app.device.ConnectionState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.valvivel.telriren.bluetooth.BluetoothDeviceEvent")
data class BluetoothDeviceEvent(
    val device: BtDevice,
    val state: ConnectionState,
    val eventTime: Long,
)
