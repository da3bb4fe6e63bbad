/*
 * Tracks the pinned device and raises pendingUpdate whenever it changes, except for the first pin
 * from none to a device; the flag stays set until clearPendingUpdate is called.
 */
package app.chooser2

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asLiveData
import app.bluetooth.BtDevice
import app.device.PinnedDeviceProvider

class PinnedDeviceTracker(lifecycleOwner: LifecycleOwner, pinnedDeviceProvider: PinnedDeviceProvider) {
    var pendingUpdate = false
        private set

    private var pinnedDevice: BtDevice?

    init {
        val pinnedDeviceData = pinnedDeviceProvider.deviceFlow.asLiveData()
        pinnedDevice = pinnedDeviceData.value
        pinnedDeviceData.observe(lifecycleOwner) { applyDevice(it) }
    }

    private fun applyDevice(newDevice: BtDevice?) {
        // For example, null to A leaves the flag alone, while A to B, A to null or null to null
        // set it.
        val isFirstPin = pinnedDevice == null && newDevice != null
        pinnedDevice = newDevice
        if (isFirstPin) {
            return
        }
        pendingUpdate = true
    }

    fun clearPendingUpdate() {
        pendingUpdate = false
    }
}
