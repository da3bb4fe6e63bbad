package permissions

import android.content.Context
import android.content.pm.PackageManager

class ContextPermissionStateProvider(private val context: Context) : PermissionStateProvider {
    override fun isPermissionSupported(p: Permission): Boolean {
        return p.toManifestString() != null
    }

    override fun isPermissionGranted(p: Permission): Boolean {
        // A permission this OS version lacks needs no grant, so it always reports granted.
        val permissionString = p.toManifestString() ?: return true

        return context.checkSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED
    }
}
