/*
 * Routes published connection details into per-device history stores and hands out each device's
 * observable history. A coroutine started at construction on the IO scope collects the channel's
 * flow and appends every item to the store for its device. fetchDetails resolves the same store
 * from that scope and returns its state flow, so readers and the collector share one list per
 * device.
 */
package connection

import app.bluetooth.BtDevice
import app.telriren.core.ThreadScopes
import app.storage.KeyValueStorageProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.device.ConnectionDetails
import kotlin.coroutines.resume

open class ConnectHistoryRepository(
        private val collector: ConnectionDetailsChannel,
        private val storageProvider: KeyValueStorageProvider,
        private val threadUtil: ThreadScopes
) {

    private val scope = threadUtil.ioScope

    private val history = storageProvider.getStorage("connect_history")

    // One storage per device address, created on first use
    private val cache = mutableMapOf<String, ConnectHistoryStorage>()

    init {
        scope.launch {
            collector.detailsFlow.collect { details ->
                val store = storeForDevice(details.device)
                store.addDetails(details)
            }

        }
    }

    /**
     * Suspends until a coroutine on the IO scope has found or created the store, then resumes with
     * its live flow; the value may still be empty until the stored history has loaded.
     */
    open suspend fun fetchDetails(device: BtDevice): MutableStateFlow<List<ConnectionDetails>> {
        return suspendCancellableCoroutine { continuation ->
            scope.launch {
                val store = storeForDevice(device)

                continuation.resume(store.details)
            }
        }
    }

    /**
     * Keyed by address, so two device objects with the same address share one store and one
     * storage entry.
     */
    private fun storeForDevice(device: BtDevice) = cache.getOrPut(device.address) {
        ConnectHistoryStorage(device, history, scope)
    }

    companion object

}
