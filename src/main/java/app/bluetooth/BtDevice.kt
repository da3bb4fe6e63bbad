package app.bluetooth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fixed serial name; data class equality lets sets drop duplicate devices.
 */
@Serializable
@SerialName("com.valvivel.telriren.bluetooth.BtDevice")
data class BtDevice(
    val name: String, // Name of Bluetooth Device
    val address: String, // MAC Address of Bluetooth Device
    val type: DeviceCategory, // Bluetooth Device type
)
