/*
 * Exposes the Bluetooth power state and the set of bonded devices as read-only state flows.
 * Construction registers permission and power-state callbacks on the injected controllers and
 * starts the first reads. Each read runs as a coroutine on the default scope, so values change
 * asynchronously after the calls that trigger them.
 */
package app.bluetooth

import app.telriren.core.ThreadScopes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import permissions.Permission
import permissions.PermissionController
import permissions.PermissionResult

class BluetoothViewModel(
    private val bluetoothController: DeviceConnector,
    private val threadUtil: ThreadScopes,
    private val permissionController: PermissionController,
) {

    /**
     * Reads OFF until the asynchronous isBluetoothEnabled in init completes.
     */
    private val mutableStatus = MutableStateFlow(PowerState.OFF)
    val status: StateFlow<PowerState> = mutableStatus

    private val mutableDevices = MutableStateFlow(setOf<BtDevice>())
    val devices: StateFlow<Set<BtDevice>> = mutableDevices

    init {
        threadUtil.defaultScope.launch {
            // Any result other than true leaves the status OFF.
            mutableStatus.value = when(bluetoothController.isBluetoothEnabled()) {
                true -> PowerState.ON
                else -> PowerState.OFF
            }
        }

        permissionController.addResultObserver(this::onPermissionsChanged)

        bluetoothController.addPowerStateListener(this::onStatusChanged)

        // This read is launched separately from the power check, so devices may arrive before or
        // after the status.
        refreshDevices()
    }

    /**
     * Called when bluetooth permission changes
     */
    private fun onPermissionsChanged(permissions: List<PermissionResult>) {
        // Re-reads only while the set is empty, so a grant after an empty first read fills it. The
        // permission results themselves are not inspected.
        if (devices.value.isEmpty()) refreshDevices()
    }

    /**
     * Called when the bluetooth state updates
     */
    private fun onStatusChanged(state: PowerState) {
        mutableStatus.value = state
        refreshDevices()
    }

    fun hasBluetoothConnectPermission(): Boolean = permissionController.isPermissionGranted(Permission.BLUETOOTH_CONNECT)

    fun onResume() {
        refreshDevices()
    }

    fun onRefreshRequest() {
        refreshDevices()
    }

    /**
     * Each call launches an independent read. Overlapping reads may finish in any order, and the
     * last one to complete sets the value.
     */
    private fun refreshDevices() { threadUtil.defaultScope.launch {
        mutableDevices.value = bluetoothController.readBondedDevices()
    }}
}
