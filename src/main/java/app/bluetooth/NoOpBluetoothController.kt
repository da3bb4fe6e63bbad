/*
 * Implements DeviceConnector for when Bluetooth cannot be used. Every query reports UNSET, false
 * or an empty set, and connect and disconnect call back false at once.
 */
package app.bluetooth

import app.device.ConnectionState

class NoOpBluetoothController : DeviceConnector {
    override fun getConnectionState(device: BtDevice, callback: (ConnectionState) -> Unit) {
        callback.invoke(ConnectionState.UNSET)
    }

    override fun addListener(observer: StateListener) {
        // do nothing
    }

    override fun connect(device: BtDevice, callback: (Boolean) -> Unit) {
        callback.invoke(false)
    }

    override fun disconnect(device: BtDevice, callback: (Boolean) -> Unit) {
        callback.invoke(false)
    }

    override fun checkConnected(device: BtDevice, callback: (Boolean) -> Unit) {
        callback.invoke(false)
    }

    override suspend fun isBluetoothEnabled() = false

    /**
     * The listener is not stored; it is called once, immediately, with OFF.
     */
    override fun addPowerStateListener(observer: (PowerState) -> Unit) {
        observer.invoke(PowerState.OFF)
    }

    override suspend fun readBondedDevices(): Set<BtDevice> = emptySet()
}
