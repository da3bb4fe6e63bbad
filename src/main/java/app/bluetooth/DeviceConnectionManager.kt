/*
 * Connects or disconnects a BtDevice by first updating DeviceStateController, then asking the
 * DeviceConnector to act. The connector's boolean outcome goes to UserEventLogger under the
 * device's name. The state controller is updated before the connector call, so it changes whether
 * or not the connector ever calls back.
 */
package app.bluetooth

import app.analytics.UserEventLogger
import app.device.DeviceStateController

class DeviceConnectionManager(
    private val deviceStateController: DeviceStateController,
    private val bluetoothController: DeviceConnector,
    private val logger: UserEventLogger
) {

    fun connect(device: BtDevice) {
        deviceStateController.connectDevice(device)
        bluetoothController.connect(device) { connected -> logConnectResult(device, connected) }
    }

    fun disconnect(device: BtDevice) {
        deviceStateController.disconnectDevice(device)
        bluetoothController.disconnect(device) { disconnected -> logDisconnectResult(device, disconnected) }
    }

    private fun logConnectResult(device: BtDevice, connected: Boolean) {
        logger.logConnect(device.name, connected)
    }

    private fun logDisconnectResult(device: BtDevice, disconnected: Boolean) {
        logger.logDisconnect(device.name, disconnected)
    }
}
