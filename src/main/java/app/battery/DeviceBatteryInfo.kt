/*
 * Pairs a device with one battery reading, as the tracker emits and the cache stores.
 */
package app.battery

import app.battery.scan.BatteryState
import app.bluetooth.BtDevice

data class DeviceBatteryInfo(val device: BtDevice, val battery: BatteryState)
