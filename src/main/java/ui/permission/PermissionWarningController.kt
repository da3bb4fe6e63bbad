/*
 * Builds a permission checklist for a device whose model supports tracking and publishes it as a
 * flow for the UI. showWarning stores a WarningState for that device, and createWarning reads the
 * current grant states into ActionPoints. Each entry's action requests its permission, and the
 * callback rebuilds the list or clears it. Only one device's warning is held at a time, so
 * clearWarning must run before another device can be shown.
 */
package ui.permission

import app.bluetooth.BtDevice
import app.telriren.core.Logger
import app.telriren.core.StringResources
import app.device.DeviceModelStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import permissions.Permission
import permissions.PermissionController

class PermissionWarningController(
    private val permissionController: PermissionController,
    private val deviceModelHolder: DeviceModelStore,
    private val textResources: StringResources
) {

    /**
     * Null means no warning. Otherwise it pins the device whose entries are current, which
     * showWarning compares against.
     */
    private val warningState = MutableStateFlow<WarningState?>(null)
    /**
     * Exposes only the entries, emitting null both after clearWarning and when the device's model
     * does not support tracking.
     */
    val warning: Flow<ActionPoints?> = warningState.map { it?.warning }

    /**
     * Returns null for models without tracking, and updateWarning stores that null as a cleared
     * state.
     */
    private fun createWarning(device: BtDevice): ActionPoints? {
        // early return if check not needed
        if (!deviceModelHolder.getModel(device).supportsTracking()) {
            Logger.log("Warning model supports only warnings about devices with tracking")
            return null
        }

        val isFineLocationGranted = permissionController.isPermissionGranted(Permission.FINE_LOCATION)

        val isBackgroundLocationGranted = permissionController.isPermissionGranted(Permission.BACKGROUND_LOCATION)

        // Entries keep this order: fine location, background location, then notifications. An
        // entry is enabled only while its permission is not granted, so granted entries stay
        // listed but inactive.
        val points = buildList {
            // add fine location permission warning
            add(
                PermissionEntry.Permission(
                    title = textResources.fineLocationTitle(),
                    description = textResources.fineLocationDescription(),
                    enabled = !isFineLocationGranted,
                    granted = isFineLocationGranted,
                    action = {
                        requestFineLocation(device)
                    }
                )
            )

            // add background location permission warning
            add(
                PermissionEntry.Permission(
                    title = textResources.backgroundLocationTitle(),
                    description = textResources.backgroundLocationDescription(),
                    enabled = !isBackgroundLocationGranted,
                    granted = isBackgroundLocationGranted,
                    action = {
                        requestBackgroundLocation(device)
                    }
                )
            )

            // add notification permission warning if supported
            if (permissionController.isPermissionSupported(Permission.POST_NOTIFICATION)) {
                // Checked only where the notification permission is supported, so other platforms
                // get two entries instead of three.
                val isPostNotificationGranted = permissionController.isPermissionGranted(Permission.POST_NOTIFICATION)
                add(
                    PermissionEntry.Permission(
                        title = textResources.postNotificationTitle(),
                        description = textResources.postNotificationDescription(),
                        enabled = !isPostNotificationGranted,
                        granted = isPostNotificationGranted,
                        action = {
                            requestPostNotification(device)
                        }
                    )
                )
            }
        }

        return ActionPoints(actionPoints = points)
    }

    /**
     * The device is captured so the result callback rebuilds the warning for the same device.
     */
    private fun requestFineLocation(device: BtDevice) {
        permissionController.requestPermissions(
            Permission.FINE_LOCATION
        ) { result ->
            onFineLocationResult(device, result)
        }
    }

    /**
     * The result list is not read; updateWarning queries the grant states again instead.
     */
    private fun onFineLocationResult(device: BtDevice, result: List<*>) {
        updateWarning(device, afterActionExecuted = true)
    }

    private fun requestBackgroundLocation(device: BtDevice) {
        permissionController.requestPermissions(
            Permission.BACKGROUND_LOCATION
        ) { result ->
            onBackgroundLocationResult(device, result)
        }
    }

    private fun onBackgroundLocationResult(device: BtDevice, result: List<*>) {
        updateWarning(device, afterActionExecuted = true)
    }

    private fun requestPostNotification(device: BtDevice) {
        permissionController.requestPermissions(
            Permission.POST_NOTIFICATION
        ) { result ->
            onPostNotificationResult(device, result)
        }
    }

    private fun onPostNotificationResult(device: BtDevice, result: List<*>) {
        updateWarning(device, afterActionExecuted = true)
    }

    fun clearWarning() {
        warningState.value = null
    }

    /**
     * After an action, the warning is cleared once fine and background location are both granted,
     * whatever the notification state. Otherwise the entries are rebuilt from fresh grant states.
     * Example: fine granted and background denied gives an entry list with only background
     * enabled.
     */
    private fun updateWarning(
        device: BtDevice,
        afterActionExecuted: Boolean = false
    ) {
        if (afterActionExecuted && permissionController.isPermissionGranted(Permission.BACKGROUND_LOCATION) && permissionController.isPermissionGranted(Permission.FINE_LOCATION)) {
            clearWarning()
        } else {
            warningState.value = createWarning(device)?.let {
                WarningState(
                    device = device,
                    warning = it
                )
            }
        }
    }

    /**
     * A warning held for another device makes this call log and return. With no warning held, or
     * one for the same device, the warning is rebuilt.
     */
    fun showWarning(device: BtDevice) {
        warningState.value?.let {
            if (it.device != device) {
                Logger.log("Another warning already shown! Cancelling.")
                return
            }
        }
        updateWarning(device)
    }

    class WarningState(
        val device: BtDevice,
        val warning: ActionPoints
    )
}
