package permissions

/**
 * Asks for permissions; the callback gets one result for each permission answered.
 */
interface PermissionRequester {
    fun requestPermissions(vararg permissions: Permission, callback: (List<PermissionResult>) -> Unit)
}
