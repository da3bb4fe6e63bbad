/*
 * Decides whether a Bluetooth device is AirPods: its category must be audio/video and its
 * lowercased name must contain "airpods". It then picks a model from that name. The public
 * functions only delegate to the private ones, so both paths apply the same category and name
 * check.
 */
package app.chooser

import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import app.device.DeviceModel

fun isAirPods(device: BtDevice): Boolean {
    return isAirPodsType(device)
}

fun findAirPodsModel(device: BtDevice): DeviceModel? {
    return resolveAirPodsModel(device)
}

private fun isAirPodsType(device: BtDevice): Boolean {
    if (device.type != DeviceCategory.AUDIO_VIDEO) {
        return false
    }
    val name = device.name
    val lowercase = name.lowercase()
    return lowercase.contains("airpods")
}

private fun resolveAirPodsModel(device: BtDevice): DeviceModel? {
    if (!isAirPodsType(device)) {
        return null
    }
    val name = device.name
    val lowercase = name.lowercase()
    // The order of the branches matters. A name holding both "pro" and "3" resolves to
    // AIRPODS_PRO, and any other AirPods name falls through to AIRPODS_1_2.
    return when {
        lowercase.contains("pro") -> DeviceModel.AIRPODS_PRO
        device.name.lowercase().contains("3") -> DeviceModel.AIRPODS_3
        else -> DeviceModel.AIRPODS_1_2
    }
}
