package permissions

/**
 * Answers whether a permission exists on this OS and whether it is granted.
 */
interface PermissionStateProvider {
    fun isPermissionSupported(permission: Permission): Boolean

    fun isPermissionGranted(permission: Permission): Boolean
}
