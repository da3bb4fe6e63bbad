/*
 * Starts two coroutines on the shared default scope as soon as it is constructed, and both read
 * the view model's device-set flow. The first pins the first AirPods device seen when nothing is
 * pinned, then ends itself. The second assigns a model to every AirPods device that has none, and
 * it keeps running. Wrapper flows turn each emitted set into a list holding only the AirPods
 * before either collector sees it. The two jobs share only the pinned-device provider and the
 * model store.
 */
package app.chooser

import app.analytics.UserEventLogger
import app.bluetooth.BluetoothViewModel
import app.bluetooth.BtDevice
import app.telriren.core.LogSettings
import app.telriren.core.ThreadScopes
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class AutoConfigSelector(
    private val bluetoothStateController: BluetoothViewModel,
    private val pinnedDevice: PinnedDeviceProvider,
    private val deviceModelHolder: DeviceModelStore,
    private val threadUtil: ThreadScopes,
    private val logger: UserEventLogger
) {

    /**
     * Each emission is a list of AirPods. Empty lists return before the cancel, so collecting goes
     * on until a non-empty list arrives. For example, emissions [] then [A, B] skip the first, pin
     * A on the second and stop.
     */
    private inner class PinFirstDeviceCollector(private val scope: CoroutineScope) : FlowCollector<List<BtDevice>> {
        override suspend fun emit(value: List<BtDevice>) {
            val devices = value
            // The candidate is whichever AirPods came first in the source set's iteration order.
            val defaultDevice = devices.firstOrNull()
            if (defaultDevice == null) {
                return
            }
            // The pinned device is read again here because the check in pinFirstDevice ran before
            // collecting began, possibly many emissions earlier. If a device is pinned by now,
            // nothing is pinned, but collection still stops below.
            if (pinnedDevice.getDefaultDevice() == null) {
                LogSettings.apply {
                    if (isEnabled) {
                        val message =
                            "Automatically pinning: $defaultDevice (existing pinned device: ${pinnedDevice.getDefaultDevice()})!"
                        debugLogFor("AutomaticConfigSelector", message)?.log("AutomaticConfigSelector", message)
                    }
                }
                // Gathers the names of every AirPods candidate, not only the one that gets pinned,
                // for the analytics event.
                val names = let {
                    val collection = ArrayList<String>(devices.size)
                    val iterator = devices.iterator()
                    while (true) {
                        if (!iterator.hasNext()) break
                        val element = iterator.next()
                        val name = element.name
                        collection.add(name)
                    }
                    collection
                }
                logger.logAutoPinDevice(
                    defaultDevice.name,
                    names
                )
                pinnedDevice.setDefaultDevice(defaultDevice)
            }
            // Pinning happens once; stop collecting afterwards.
            scope.cancel()
        }
    }

    /**
     * Runs on every emission without stopping, so a device that appears later still gets a model.
     */
    private inner class ModelPickCollector : FlowCollector<List<BtDevice>> {
        override suspend fun emit(value: List<BtDevice>) {
            val devices = value
            for (device in devices) {

                // A model already stored for a device is never overwritten; only devices with no
                // model get one.
                val existingModel = deviceModelHolder.findModel(device)
                run {
                    LogSettings.apply {
                        if (isEnabled) {
                            val message =
                                "Trying to pick model for '${device.name}' (existing model: '${existingModel}')!"
                            debugLogFor("AutomaticConfigSelector", message)?.log("AutomaticConfigSelector", message)
                        }
                    }
                }
                if (existingModel == null) {
                    val model = findAirPodsModel(device = device)
                    // Devices that resolveAirPodsModel rejects are skipped without logging or
                    // storing anything.
                    if (model == null) {
                        continue
                    }
                    logger.logAutoSelectModel(device.name, model.name)
                    deviceModelHolder.setModel(device, model)
                }
            }
        }
    }

    /**
     * This job is never cancelled here, so it lives as long as the default scope does.
     */
    private fun pickModelsForDevices() {
        threadUtil.defaultScope.launch {
            FilteredDeviceFlow(source =bluetoothStateController.devices).collect(ModelPickCollector())
        }
    }

    /**
     * No-op if a device is already pinned when the coroutine runs.
     */
    private fun pinFirstDevice() {
        threadUtil.defaultScope.launch {
            val defaultDevice = pinnedDevice.getDefaultDevice()
            if (defaultDevice != null) {
                return@launch
            }
            LogSettings.apply {
                if (isEnabled) {
                    val message = "No pinned device found! Trying to pick one!"
                    debugLogFor("AutomaticConfigSelector", message)?.log("AutomaticConfigSelector", message)
                }
            }
            // The argument `this` is the launched coroutine's own scope. The collector's cancel
            // therefore ends only this pinning job, not the shared default scope or the
            // model-picking job.
            PinnedDeviceFlow(bluetoothStateController.devices)
                .collect(PinFirstDeviceCollector(this))
        }
    }

    /**
     * There is no separate start call; creating the object begins both jobs.
     */
    init {
        pinFirstDevice()
        pickModelsForDevices()
    }

    // Maps each emitted device set to the list of AirPods it contains.
    private class PinnedDeviceFlow(private val source: Flow<Set<BtDevice>>) : Flow<List<BtDevice>> {
        /**
         * Each collect subscribes to the source anew, so this wrapper is cold and does no work
         * until collected. Its filtering behaves the same as FilteredDeviceFlow's.
         */
        override suspend fun collect(collector: FlowCollector<List<BtDevice>>) {
            source.collect(PinnedAirPodsFilterCollector(collector))
        }

        private class PinnedAirPodsFilterCollector(private val downstream: FlowCollector<List<BtDevice>>) : FlowCollector<Set<BtDevice>> {
                /**
                 * Emits even when the result is empty, so the downstream collector decides what an
                 * empty list means.
                 */
                override suspend fun emit(value: Set<BtDevice>) {
                    val airPods = let {
                        val collection = ArrayList<BtDevice>()
                        val iterator = value.iterator()
                        while (iterator.hasNext()) {
                            val element = iterator.next()
                            if (isAirPods(device = element)) {
                                collection.add(element)
                            }
                        }
                        collection
                    }
                    downstream.emit(airPods)
                }
            }

    }

    // Maps each emitted device set to the list of AirPods it contains.
    private class FilteredDeviceFlow(private val source: Flow<Set<BtDevice>>) : Flow<List<BtDevice>> {
        /**
         * Subscribes to the source again on every collect; the model-picking job is its only
         * consumer here.
         */
        override suspend fun collect(collector: FlowCollector<List<BtDevice>>) {
            source.collect(AirPodsFilterCollector(collector))
        }

        private class AirPodsFilterCollector(private val downstream: FlowCollector<List<BtDevice>>) : FlowCollector<Set<BtDevice>> {
            /**
             * A new list is built for every set, keeping the set's iteration order and dropping
             * devices that fail isAirPods.
             */
            override suspend fun emit(value: Set<BtDevice>) {
                val airPods = let {
                    val collection = ArrayList<BtDevice>()
                    val iterator = value.iterator()
                    while (iterator.hasNext()) {
                        val element = iterator.next()
                        if (isAirPods(device = element)) {
                            collection.add(element)
                        }
                    }
                    collection
                }
                downstream.emit(airPods)
            }
        }
    }
}
