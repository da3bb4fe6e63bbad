/*
 * Pairs a Permission with whether it was granted.
 */
package permissions

class PermissionResult(val permission: Permission, val granted: Boolean)
