/*
 * Turns app actions into named analytics events with parameter maps and sends each event to every
 * logger in the list, in list order. Each public method fixes an event name and its parameter
 * keys. The screen open and close methods share the screen_opened and screen_closed events, each
 * with a screen_name parameter. Every public method is open, so subclasses may override any of
 * them.
 */
package app.analytics

import app.bluetooth.BtDevice
import app.device.DeviceModel

open class UserEventLogger(private val loggers: List<EventLogger>) {

    private fun logScreenClosed(screenName: String) {
        dispatch("screen_closed", mapOf("screen_name" to screenName))
    }

    private fun logScreenOpened(screenName: String) {
        // FirebaseEventLogger sends this event under the name screen_view.
        dispatch("screen_opened", mapOf("screen_name" to screenName))
    }

    /**
     * Loggers run one after another on the caller's thread, so an exception from one stops the
     * rest from getting the event.
     */
    private fun dispatch(event: String, params: Map<String, Any>? = null) {
        for (logger in loggers) {
            logger.log(event, params)
        }
    }

    open fun logNotificationScheduled(text: String, notificationsEnabled: Boolean, notificationChannelEnabled: Boolean) {
        dispatch("notification_scheduled", mapOf("notifications_enabled" to notificationsEnabled, "notification_channel_enabled" to notificationChannelEnabled))
    }

    open fun logDischargeDetected(details: String) {
        dispatch("discharge_detected", mapOf("details" to details))
    }

    open fun logRateUsError(stage: String, error: Exception?) {
        // A null error is replaced so the event always carries an exception object; loggers that
        // convert values to strings print its toString.
        var exception = error
        if (exception == null) {
            exception = RuntimeException("No details provided!")
        }
        dispatch("rate_us_error", mapOf("exception" to exception))
    }

    open fun logRateUsReviewLaunched(method: String) {
        dispatch("rate_us_review_launched", mapOf("method" to method))
    }

    open fun logRateUsStarClick() {
        dispatch("rate_us_star_click")
    }

    open fun logRateUsStarShow() {
        dispatch("rate_us_star_show")
    }

    open fun logBatteryScanStart(requestedBy: String, details: String) {
        dispatch("battery_scan_start", mapOf("source" to requestedBy, "details" to details))
    }

    open fun logBatteryScanStop(requestedBy: String, duration: Long, responseCount: Int, details: String) {
        // Duration gets an ms suffix, so 1500 is sent as "1500ms", while the response count stays
        // an Int.
        dispatch("battery_scan_stop", mapOf("source" to requestedBy, "details" to details, "duration" to "${duration}ms", "response_count" to responseCount))
    }

    open fun logTileActive() {
        dispatch("tile_active")
    }

    open fun logTileAdded() {
        dispatch("tile_added")
    }

    open fun logTileInactive() {
        dispatch("tile_inactive")
    }

    open fun logTileRemoved() {
        dispatch("tile_removed")
    }

    open fun logTileNotResponding(stackTrace: String) {
        dispatch("tile_not_responding", mapOf("MAIN_THREAD_STACK" to stackTrace))
    }

    open fun logWarningSignClick(warning: String) {
        dispatch("warning_sign_click", mapOf("warning_name" to warning))
    }

    open fun logToggleByWearTile() {
        dispatch("toggle_by_wear_tile")
    }

    open fun logAboutScreenOpened() {
        logScreenOpened("about")
    }

    open fun logAutoPinDevice(
        deviceName: String,
        candidates: List<String>
    ) {
        // Candidates are joined with the default comma-and-space separator, so ["A", "B"] becomes
        // "A, B".
        dispatch("auto_pin_device", mapOf("device_name" to deviceName, "candidates" to candidates.joinToString()))
    }

    open fun logAutoSelectModel(deviceName: String, modelName: String) {
        dispatch("auto_select_model", mapOf("device_name" to deviceName, "suggested_model" to modelName))
    }

    open fun logBackgroundJob(success: Boolean, durationSec: Long, message: String) {
        // For success true and 90 seconds this sends background_job_success with result true and
        // duration "90s".
        val name: String = if (success) "background_job_success" else "background_job_failure"
        dispatch(name, mapOf("result" to success, "duration" to "${durationSec}s", "details" to message))
    }

    open fun logBatteryUpdateFail(deviceName: String, errorCode: Int, scanDetails: List<*>) {
        // The scan details list is passed as the list object itself; FirebaseEventLogger stores
        // its toString text.
        dispatch("battery_update_fail", mapOf("device_name" to deviceName, "error_code" to errorCode, "details" to scanDetails))
    }

    open fun logBatteryUpdateSuccess(deviceName: String, batteryData: String, scanDetails: List<*>) {
        dispatch("battery_update_success", mapOf("device_name" to deviceName, "battery_info" to batteryData, "details" to scanDetails))
    }

    open fun logBluetoothDisabled() {
        dispatch("bluetooth_disabled")
    }

    open fun logBluetoothSettingsOpened() {
        logScreenOpened("bluetooth_settings")
    }

    open fun logChooserScreenClosed() {
        logScreenClosed("chooser")
    }

    open fun logChooserScreenOpened() {
        logScreenOpened("chooser")
    }

    open fun logConnectionPermission(isAlreadyPermitted: Boolean, context: String) {
        // The flag picks the granted or denied event name, and the context string goes under the
        // source key.
        dispatch((if (isAlreadyPermitted) "connection_permission_granted" else "connection_permission_denied"), mapOf("source" to context))
    }

    open fun logConnectRequest(source: ConnectionSource) {
        // The event name is taken from the connection source, and no parameters are sent.
        dispatch(source.connectEvent)
    }

    open fun logConnectRequestDetails(payload: Map<String, Any>) {
        // Takes the flat map built by BluetoothEventTracker.Session.report for connect sessions.
        dispatch("connect_request_details", payload)
    }

    open fun logConnect(deviceName: String, isConnected: Boolean) {
        // Sends connect_success or connect_fail without parameters.
        if (isConnected) {
            dispatch("connect_success")
        } else {
            dispatch("connect_fail")
        }
    }

    open fun logDebugPanelOpened() {
        dispatch("debug_panel_opened")
    }

    open fun logItemSelected(device: BtDevice) {
        // FirebaseEventLogger renames this event to select_item; the device type is sent as its
        // toString text.
        dispatch("item_selected", mapOf("item_name" to device.name, "item_category" to device.type.toString()))
    }

    open fun logDisconnectRequest(source: ConnectionSource) {
        dispatch(source.disconnectEvent)
    }

    open fun logDisconnectRequestDetails(payload: Map<String, Any>) {
        // Receives the report map from disconnect sessions.
        dispatch("disconnect_request_details", payload)
    }

    open fun logDisconnect(deviceName: String, isConnected: Boolean) {
        if (isConnected) {
            dispatch("disconnect_success")
        } else {
            dispatch("disconnect_fail")
        }
    }

    open fun logModelSelected(device: BtDevice, model: DeviceModel) {
        // The device name goes under item_id and the model name under item_name.
        dispatch("model_selected", mapOf("item_id" to device.name, "item_name" to model.name, "item_category" to device.type.toString()))
    }

    open fun logNavigationByWear(screenName: String) {
        dispatch("navigation_by_wear", mapOf("screen_name" to screenName))
    }

    open fun logNoPairedDevices() {
        dispatch("no_paired_devices")
    }

    open fun logNotificationDismissed() {
        dispatch("notification_disissed")
    }

    open fun logNotificationOpened() {
        dispatch("notification_opened")
    }
}
