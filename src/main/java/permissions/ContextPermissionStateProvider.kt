/*
 * Answers permission queries through the context: a Permission with no manifest string on this OS
 * level counts as unsupported yet granted, and otherwise checkSelfPermission decides.
 */
package permissions

import android.content.Context
import android.content.pm.PackageManager

class ContextPermissionStateProvider(private val context: Context) : PermissionStateProvider {
    override fun isPermissionSupported(permission: Permission): Boolean {
        return permission.toManifestString() != null
    }

    override fun isPermissionGranted(permission: Permission): Boolean {
        val permissionString = permission.toManifestString() ?: return true

        return context.checkSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED
    }
}
