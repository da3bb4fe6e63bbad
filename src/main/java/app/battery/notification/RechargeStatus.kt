package app.battery.notification

import app.bluetooth.BtDevice

/**
 * The recharge status of a device: isRejected is true when the check rejected the alert, and
 * reason holds the reason text.
 */
data class RechargeStatus(
    val device: BtDevice,
    val isRejected: Boolean,
    val reason: String,
)
