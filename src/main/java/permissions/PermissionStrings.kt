/*
 * Maps each Permission to its Android manifest name, or to null when the running SDK lacks it.
 * Bluetooth scan and connect need S, background location needs Q, notifications need TIRAMISU, and
 * fine location always maps.
 */
package permissions

import android.Manifest
import android.os.Build

/**
 * The state provider treats a null result as not applicable on this device and reports such a
 * permission as granted.
 */
fun Permission.toManifestString(): String? {
    return when(this) {
        Permission.FINE_LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
        Permission.BLUETOOTH_SCAN -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            null
        }
        Permission.BLUETOOTH_CONNECT -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            null
        }
        Permission.BACKGROUND_LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        } else {
            null
        }
        Permission.POST_NOTIFICATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.POST_NOTIFICATIONS
        } else {
            null
        }
    }
}
