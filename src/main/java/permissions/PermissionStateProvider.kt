package permissions

/**
 * Answers whether a permission exists on this OS and whether it is granted.
 */
interface PermissionStateProvider {
    fun isPermissionSupported(p: Permission): Boolean

    fun isPermissionGranted(p: Permission): Boolean
}
