/*
 * Bridges Permission values to the Activity runtime-permission API. requestPermissions turns each
 * Permission into its manifest string, stores the callback under a fresh request code and asks the
 * activity. The host activity must forward its own result callback to onRequestPermissionsResult,
 * which finds the callback by that code, maps the returned names back to Permission values and
 * reports their granted flags.
 */
package permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import app.telriren.core.Logger

class ActivityPermissionRequester(private val activity: Activity) : PermissionRequester {
    /**
     * Grows by one per forwarded request, so codes 0, 1, 2 and so on key the callbacks map, and a
     * code is never handed out twice.
     */
    private var nextRequestCode = 0
    private val callbacks = hashMapOf<Int, (List<PermissionResult>) -> Unit>()

    private fun parsePermission(permission: String): Permission? {
        return when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> Permission.FINE_LOCATION
            Manifest.permission.BLUETOOTH_SCAN -> Permission.BLUETOOTH_SCAN
            Manifest.permission.BLUETOOTH_CONNECT -> Permission.BLUETOOTH_CONNECT
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> Permission.BACKGROUND_LOCATION
            Manifest.permission.POST_NOTIFICATIONS -> Permission.POST_NOTIFICATION
            else -> {
                Logger.log("Unsupported permission: '$permission'")
                null
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        // The callback is removed rather than read, so a second result for the same code is logged
        // and ignored.
        val callback = callbacks.remove(requestCode)
        if (callback == null) {
            Logger.log("Unsupported request permission code: $requestCode")
            return
        }

        val list = ArrayList<PermissionResult>()

        // Index is advanced on every path, including skipped null or unmapped names, so it stays
        // aligned with grantResults.
        var index = 0
        for (permission in permissions) {
            if (permission == null) {
                Logger.log("Got null instead of permission name at $index! Permissions: ${permissions.toList()} Results: ${grantResults.toList()}")
                index++
                continue
            }

            val p = parsePermission(permission)
            if (p != null) {
                list.add(PermissionResult(p, grantResults[index] == PackageManager.PERMISSION_GRANTED))
            }

            index++
        }

        callback(list)
    }

    override fun requestPermissions(
        vararg permissions: Permission,
        callback: (List<PermissionResult>) -> Unit
    ) {
        val permissionStrings = ArrayList<String>()

        for (permission in permissions) {
            val string = permission.toManifestString()
            if (string != null) {
                permissionStrings.add(string)
            }
        }

        // If none of the requested permissions exists on this OS level, nothing is asked and every
        // requested Permission is reported granted. Otherwise, permissions with no manifest name
        // are left out of the request and of the result.
        if (permissionStrings.isEmpty()) {
            Logger.log("Requesting permissions(${permissions.toList()}) that is not supported under this OS(${Build.VERSION.SDK_INT})")
            callback(permissions.map { PermissionResult(it, true) })
            return
        }

        callbacks[nextRequestCode] = callback
        activity.requestPermissions(permissionStrings.toTypedArray(), nextRequestCode)
        nextRequestCode++
    }
}
