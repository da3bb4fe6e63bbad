/*
 * Persists one pinned Bluetooth device as three string entries in a named key-value storage,
 * caches it in memory and exposes it as a StateFlow. The constructor must open the storage before
 * it reads the stored device, and the flow is seeded from that read. Later changes go through
 * setDefaultDevice, which updates the cache and the flow before it writes or clears the stored
 * entries.
 */
package app.device

import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import app.storage.KeyValueStorage
import app.storage.KeyValueStorageProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides access to the default device stored in persistent storage.
 */
class PinnedDeviceProvider(
    keyValueStorageProvider: KeyValueStorageProvider
) {
    private var defaultDevice: BtDevice? = null
    val deviceFlow: StateFlow<BtDevice?>
    private val mutableDeviceFlow: MutableStateFlow<BtDevice?>
    private val storage: KeyValueStorage

    init {
        storage = keyValueStorageProvider.getStorage(PINS_STORAGE_KEY)
        defaultDevice = getDefaultDeviceInternal()
        mutableDeviceFlow = MutableStateFlow(getDefaultDevice())
        deviceFlow = mutableDeviceFlow
    }

    /**
     * Gets the default device from persistent storage.
     */
    private fun getDefaultDeviceInternal(): BtDevice? {
        // The device is rebuilt only when all three entries are present; if any one is missing,
        // the result is null.
        val storedDevice = storage.get(STORED_DEFAULT_DEVICE_NAME)
        val deviceAddress = storage.get(STORED_DEFAULT_DEVICE_ADDRESS)
        val deviceType = storage.get(STORED_DEFAULT_DEVICE_TYPE)
        return if (storedDevice != null && deviceAddress != null && deviceType != null) {
            // A stored type name that matches no DeviceCategory constant falls back to
            // UNCATEGORIZED rather than failing.
            BtDevice(storedDevice, deviceAddress,
                DeviceCategory.values().find { it.name == deviceType }
                    ?: DeviceCategory.UNCATEGORIZED
            )
        } else null
    }

    fun getDefaultDevice(): BtDevice? = defaultDevice

    /**
     * Sets the default device in persistent storage.
     */
    fun setDefaultDevice(device: BtDevice?) {
        defaultDevice = device
        // A cleared pin is emitted too, so observers learn that no device is pinned.
        mutableDeviceFlow.value = device
        // A non-null device overwrites all three entries. Null removes them, so the next read
        // returns null.
        storage.apply {
            if (device != null) {
                putAll(mapOf(
                    STORED_DEFAULT_DEVICE_NAME to device.name,
                    STORED_DEFAULT_DEVICE_ADDRESS to device.address,
                    STORED_DEFAULT_DEVICE_TYPE to device.type.name
                ))
            } else {
                remove(STORED_DEFAULT_DEVICE_NAME,
                    STORED_DEFAULT_DEVICE_ADDRESS,
                    STORED_DEFAULT_DEVICE_TYPE)
            }
        }
    }

    companion object {
        private const val PINS_STORAGE_KEY = "pins"
        private const val STORED_DEFAULT_DEVICE_NAME = "default_device_name"
        private const val STORED_DEFAULT_DEVICE_ADDRESS = "default_device_address"
        private const val STORED_DEFAULT_DEVICE_TYPE = "default_device_type"
    }
}
