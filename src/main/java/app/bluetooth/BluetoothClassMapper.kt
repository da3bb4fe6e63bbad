/*
 * Maps a BluetoothClass's major device class to the app's DeviceCategory, one branch per platform
 * major constant. The capturedName argument is used only in the log line for a class that no
 * branch matches.
 */
package app.bluetooth

import android.bluetooth.BluetoothClass
import app.telriren.core.Logger

fun BluetoothClass.toDeviceType(capturedName: String): DeviceCategory {
    return when (majorDeviceClass) {
        BluetoothClass.Device.Major.MISC -> DeviceCategory.MISC
        BluetoothClass.Device.Major.COMPUTER -> DeviceCategory.COMPUTER
        BluetoothClass.Device.Major.IMAGING -> DeviceCategory.IMAGING
        BluetoothClass.Device.Major.PHONE -> DeviceCategory.PHONE
        BluetoothClass.Device.Major.NETWORKING -> DeviceCategory.NETWORKING
        BluetoothClass.Device.Major.AUDIO_VIDEO -> DeviceCategory.AUDIO_VIDEO
        BluetoothClass.Device.Major.PERIPHERAL -> DeviceCategory.PERIPHERAL
        BluetoothClass.Device.Major.HEALTH -> DeviceCategory.HEALTH
        BluetoothClass.Device.Major.TOY -> DeviceCategory.TOY
        BluetoothClass.Device.Major.WEARABLE -> DeviceCategory.WEARABLE
        // The raw major value 4352 is also mapped to AUDIO_VIDEO.
        4352 -> DeviceCategory.AUDIO_VIDEO
        BluetoothClass.Device.Major.UNCATEGORIZED -> DeviceCategory.UNCATEGORIZED
        else -> {
            // Any major class not matched above is logged and falls back to UNCATEGORIZED.
            Logger.log("Unexpected device '$capturedName' class: $majorDeviceClass")
            DeviceCategory.UNCATEGORIZED
        }
    }
}
