package app.bluetooth

import app.device.ConnectionState

/**
 * Reads suspend; the other operations report their outcome through
 * onResult.
 */
interface DeviceConnector {
  suspend fun readBondedDevices(): Set<BtDevice>

  suspend fun isBluetoothEnabled(): Boolean

  fun addPowerStateListener(onResult: (PowerState) -> Unit)

  fun getConnectionState(device: BtDevice, onResult: (ConnectionState) -> Unit)

  fun checkConnected(device: BtDevice, onResult: (Boolean) -> Unit)

  fun addListener(listener: StateListener)

  // Without a callback the result is ignored.
  fun connect(device: BtDevice, onResult: (Boolean) -> Unit = {})

  fun disconnect(device: BtDevice, onResult: (Boolean) -> Unit)
}
