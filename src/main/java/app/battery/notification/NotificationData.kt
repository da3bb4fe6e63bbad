/*
 * Holds the title, subtitle and target device for a single alert notification.
 */
package app.battery.notification

import app.bluetooth.BtDevice

data class NotificationData(
    val title: String,
    val subtitle: String,
    val device: BtDevice
) {
    override fun toString(): String = "Notification(title=$title, subtitle=$subtitle, device=$device)"
}
