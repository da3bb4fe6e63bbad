package app.battery.notification

import app.bluetooth.BtDevice

/**
 * The recharge status of a device: isConnected is true when the check rejected the alert, and
 * address holds the reason text.
 */
data class ConnectionEvent(
    val device: BtDevice,
    val isConnected: Boolean,
    val address: String,
)
