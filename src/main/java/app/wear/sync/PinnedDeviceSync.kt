/*
 * Applies pinned-device updates from the phone on this side. Each non-null state from
 * PhonePinnedDeviceProvider makes its device the default in PinnedDeviceProvider and records its
 * model in DeviceModelStore. Collection starts on construction and runs in the given scope until
 * that scope is cancelled.
 */
package app.wear.sync

import app.telriren.core.LogSettings
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class PinnedDeviceSync(
    private val pinnedDeviceProvider: PinnedDeviceProvider,
    private val deviceModelHolder: DeviceModelStore,
    private val phonePinnedDeviceProvider: PhonePinnedDeviceProvider,
    private val scope: CoroutineScope,
) {

    init {
        scope.launch {
            phonePinnedDeviceProvider.state
                .filterNotNull()
                .collect(PinnedDeviceCollector())
        }
    }

    private inner class PinnedDeviceCollector : FlowCollector<PinnedDeviceOnPhone> {
        override suspend fun emit(value: PinnedDeviceOnPhone) {
            handlePinnedDevice(value)
        }

        fun handlePinnedDevice(value: PinnedDeviceOnPhone) {
            // The message is built only when logging is enabled, and it is written only when
            // debugLogFor returns a logger for this tag.
            if (LogSettings.isEnabled) {
                val message = "Received pinned device update: ${value.device} / ${value.model}"
                LogSettings.debugLogFor("WearPinnedDeviceSync", message)
                    ?.log("WearPinnedDeviceSync", message)
            }
            pinnedDeviceProvider.setDefaultDevice(value.device)
            deviceModelHolder.setModel(value.device, value.model)
        }
    }

}
