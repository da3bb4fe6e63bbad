/*
 * Keeps the model set for each Bluetooth address in memory and in the "models" storage, and
 * publishes that map as a StateFlow. Creation loads the stored labels; setModel then writes
 * changes through and notifies listeners, one of which republishes the flow.
 */
package app.device

import app.bluetooth.BtDevice
import app.storage.KeyValueStorage
import app.storage.KeyValueStorageProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

open class DeviceModelStore(
    keyValueStorageProvider: KeyValueStorageProvider,
) {
    private val store: KeyValueStorage = keyValueStorageProvider.getStorage("models")
    private val devices = mutableMapOf<String, DeviceModel>()
    private val listeners = mutableSetOf<() -> Unit>()
    private val stateFlow = MutableStateFlow<Map<String, DeviceModel>>(emptyMap())

    open val modelsFlow: StateFlow<Map<String, DeviceModel>> = stateFlow

    init {
        this.store.getAll().forEach { (key, value) ->
            val model = DeviceModel.values().firstOrNull { it.label == value }
            // A stored label that matches no DeviceModel is skipped, so that address reads as
            // unspecified.
            if (model != null) {
                devices[key] = model
            }
        }
        publishState()
        addListener {
            publishState()
        }
    }

    private fun publishState() {
        // mapValues builds a new map, so the flow never holds the mutable one.
        stateFlow.value = devices.mapValues { it.value }
    }

    open fun setModel(device: BtDevice, model: DeviceModel): Boolean {
        // put returns the previous model, so setting the same model again writes nothing and
        // returns false.
        if (devices.put(device.address, model) != model) {
            store.putAll(mapOf(device.address to model.label))
            listeners.forEach { it() }
            return true
        }
        return false
    }

    open fun getModel(device: BtDevice): DeviceModel =
        devices[device.address] ?: DeviceModel.UNSPECIFIED

    /**
     * Unlike getModel, gives null when no model was set.
     */
    open fun findModel(device: BtDevice): DeviceModel? =
        devices[device.address]

    open fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }
}
