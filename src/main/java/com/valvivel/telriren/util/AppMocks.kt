/*
 * Test hook that holds one MockPermissionStateProvider, backed by its own single-thread executor.
 * Its methods either grant both Bluetooth permissions or clear every grant. Each then asks the
 * given BluetoothViewModel to refresh so it reads the new state. @Keep stops code shrinking from
 * removing the class and these methods.
 */
package com.valvivel.telriren.util

import androidx.annotation.Keep
import app.bluetooth.BluetoothViewModel
import com.valvivel.telriren.permissions.MockPermissionStateProvider
import permissions.Permission
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

@Keep
class AppMocks {
    val permissionStateProvider = run {
        // The executor has one thread, so every access the provider makes to its set runs one at a
        // time.
        val executor = Executors.newSingleThreadExecutor()
        val coroutineDispatcher = executor.asCoroutineDispatcher()
        MockPermissionStateProvider(coroutineDispatcher)
    }

    @Keep
    fun forceGrantBtPermissions(bluetoothStateController: BluetoothViewModel) {
        permissionStateProvider.grantPermission(Permission.BLUETOOTH_CONNECT)
        permissionStateProvider.grantPermission(Permission.BLUETOOTH_SCAN)
        bluetoothStateController.onRefreshRequest()
    }

    @Keep
    fun cleanupPermissions(bluetoothStateController: BluetoothViewModel) {
        permissionStateProvider.cleanup()
        bluetoothStateController.onRefreshRequest()
    }
}
