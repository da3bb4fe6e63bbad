package app.domain

import app.telriren.core.TimeoutConfig
import permissions.PermissionController

/**
 * What the mock Bluetooth controller reads from the app core: its timings and the permission
 * events after which held-back notifications are sent.
 */
interface BluetoothDomain {
    fun timeoutConfig(): TimeoutConfig

    fun events(): PermissionController
}
