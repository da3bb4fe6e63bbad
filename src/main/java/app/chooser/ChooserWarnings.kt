/*
 * Decides whether a paired device gets a warning and acts on it. checkWarning returns a
 * missing-permission warning for AirPods without both location permissions, and otherwise a
 * not-supported warning for device categories outside an allow-list. handleDevice and
 * handleWarning turn a warning into either the warning model's prompt or a critical snackbar, and
 * handleWarning also logs the click. A permission-change listener registered at construction
 * updates a state flow so that observers re-run the check.
 */
package app.chooser

import app.device.DeviceModel

import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import app.telriren.core.StringResources
import app.telriren.core.checkReceiver
import app.analytics.UserEventLogger
import app.snackbar.SnackbarHolder
import app.snackbar.SnackbarData
import permissions.Permission
import permissions.PermissionController
import ui.permission.PermissionWarningController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChooserWarnings(
    private val textResources: StringResources,
    private val permissionController: PermissionController,
    private val snackbarHolder: SnackbarHolder,
    private val userEventLogger: UserEventLogger,
    private val warningModel: PermissionWarningController
) {
    // Gets a fresh value whenever permissions change, so collectors re-evaluate warnings.
    private val innerState: MutableStateFlow<Any> = MutableStateFlow(Unit)
    private val state: StateFlow<Any> = innerState

    init {
        permissionController.addChangeListener {
            notifyChanged()
        }
    }

    private fun notifyChanged() {
        // A new Any() never equals the previous value, so the StateFlow emits on every change;
        // assigning Unit again would be dropped as a duplicate.
        innerState.value = Any()
    }

    /**
     * Acts as an allow-list: MISC, AUDIO_VIDEO, WEARABLE, TOY and HEALTH pass. Because the when
     * over the enum is exhaustive, any new category fails to compile until it is given a decision
     * here.
     */
    private fun isSupportedCategory(category: DeviceCategory): Boolean {
        return when (category) {
            DeviceCategory.MISC -> true
            DeviceCategory.COMPUTER -> false
            DeviceCategory.PHONE -> false
            DeviceCategory.NETWORKING -> false
            DeviceCategory.AUDIO_VIDEO -> true
            DeviceCategory.PERIPHERAL -> false
            DeviceCategory.IMAGING -> false
            DeviceCategory.WEARABLE -> true
            DeviceCategory.TOY -> true
            DeviceCategory.HEALTH -> true
            DeviceCategory.UNCATEGORIZED -> false
        }
    }

    /**
     * Reports only the first gap it finds. Without FINE_LOCATION it returns FINE_LOCATION even if
     * background location is also missing, and null means both are granted.
     */
    private fun findMissingLocationPermission(): Permission? {
        val hasLocationPermission = permissionController.isPermissionGranted(
            Permission.FINE_LOCATION
        )

        if (!hasLocationPermission) {
            return Permission.FINE_LOCATION
        }

        val hasBackgroundPermission = permissionController.isPermissionGranted(
            Permission.BACKGROUND_LOCATION
        )

        if (!hasBackgroundPermission) {
            return Permission.BACKGROUND_LOCATION
        }

        return null
    }

    fun handleDevice(device: BtDevice, model: DeviceModel) {
        val warnings = checkWarning(device, model)

        // SCAN_PERMISSION_MISSING does nothing on this path; only an unsupported category shows
        // the snackbar, and its Boolean result is ignored.
        when (warnings) {
            WarningType.SCAN_PERMISSION_MISSING -> {

            }

            WarningType.CONNECT_NOT_SUPPORTED -> showSnackbar()
            null -> {}
        }
    }

    fun checkWarning(device: BtDevice, model: DeviceModel): WarningType? {
        // The permission check runs before the category check, so AirPods in an unsupported
        // category that also lack FINE_LOCATION yield SCAN_PERMISSION_MISSING.
        if (model.isAirPods && findMissingLocationPermission() != null) {
            return WarningType.SCAN_PERMISSION_MISSING
        }

        if (!isSupportedCategory(device.type)) {
            return WarningType.CONNECT_NOT_SUPPORTED
        }

        return null
    }

    fun handleWarning(device: BtDevice, warning: WarningType) {
        userEventLogger.logWarningSignClick(warning.toString())

        // This when is used as an expression, so each branch must yield a value; the snackbar
        // branch gives Unit explicitly and discards the Boolean.
        val result = when (warning) {
            WarningType.SCAN_PERMISSION_MISSING -> {
                warningModel.showWarning(device)
            }

            WarningType.CONNECT_NOT_SUPPORTED -> {
                showSnackbar()
                Unit
            }
        }

        result.checkReceiver()
    }

    private fun showSnackbar(): Boolean {
        // Returns whatever SnackbarHolder.show reports; both callers in this class ignore it.
        return snackbarHolder.show(
            SnackbarData(
                textResources.deviceNotSupportedWarning(),
                duration = 7000,
                level = SnackbarData.Level.CRITICAL_WARNING,
            )
        )
    }

    /**
     * Exposes the read-only view; its values carry no data, only the signal that permissions
     * changed.
     */
    fun getState(): StateFlow<Any> {
        return state
    }
}
