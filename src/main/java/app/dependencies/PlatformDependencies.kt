/*
 * Declares the factory the app core calls to obtain each platform service; which concrete class
 * each getter returns is left to the implementing platform.
 */
package app.dependencies

import app.battery.scan.RequestHandler
import app.bluetooth.DeviceConnector
import app.brivaza.PlatformApi
import app.status.NotificationsHelper
import app.status.NetworkStatus
import app.telriren.core.StringResources
import app.telriren.core.ThreadScopes
import kotlinx.coroutines.CoroutineScope
import permissions.PermissionController
import permissions.PermissionStateProvider

/**
 * The platform's parts the app core is built on.
 */
interface PlatformDependencies {
    fun getCoroutineScope(): CoroutineScope
    /**
     * Takes the thread scopes it runs on, as the connector getter does.
     */
    fun getPermissionStateProvider(threadUtil: ThreadScopes): PermissionStateProvider
    /**
     * The permission controller must exist before the connector is requested.
     */
    fun getDeviceConnector(threadUtil: ThreadScopes, permissionController: PermissionController): DeviceConnector
    fun getRequestHandler(): RequestHandler
    fun getNotificationsHelper(): NotificationsHelper
    fun getNetworkStatus(): NetworkStatus
    fun getStringResources(): StringResources
    fun getWearablePlatformApi(): PlatformApi
}
