/*
 * Fakes permission state: a permission reads as granted only after grantPermission adds it, and
 * only until cleanup empties the set. Each read or write of the plain mutable set runs through
 * runBlocking on the supplied dispatcher. The caller's thread blocks until that access finishes,
 * and a single-threaded dispatcher runs the accesses one at a time.
 */
package com.valvivel.telriren.permissions

import androidx.annotation.Keep
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import permissions.Permission
import permissions.PermissionStateProvider

class MockPermissionStateProvider(private val dispatcher: CoroutineDispatcher) : PermissionStateProvider {
    private val grantedPermissions = mutableSetOf<Permission>()

    /**
     * Always reports supported; only isPermissionGranted consults the granted set.
     */
    override fun isPermissionSupported(permission: Permission): Boolean = true

    override fun isPermissionGranted(permission: Permission): Boolean = runBlocking(dispatcher) {
        return@runBlocking grantedPermissions.contains(permission)
    }

    @Keep
    fun cleanup() = runBlocking(dispatcher) {
        grantedPermissions.clear()
    }

    /**
     * Returns the result of Set.add, so it is false when the permission was already granted.
     */
    fun grantPermission(permission: Permission): Boolean = runBlocking(dispatcher) {
        grantedPermissions.add(permission)
    }
}
