/*
 * Keeps one persisted scan history per Bluetooth device address. On construction it collects every
 * result from the collector's flow and appends each one to its device's store, creating stores
 * lazily in cacheFor. fetchResult hands out a device's live history flow, and toJson dumps every
 * stored history.
 */
package scan.history

import app.bluetooth.BtDevice
import app.telriren.core.ThreadScopes
import app.storage.KeyValueStorageProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

open class ScanHistoryManager(
    private val resultsCollector: ScanResultsCollector,
    private val storageProvider: KeyValueStorageProvider,
    private val threadUtil: ThreadScopes,
) {
    private val scope = threadUtil.ioScope

    private val storage = storageProvider.getStorage("scans_history")

    private val caches = mutableMapOf<String, ScanHistoryStore>()

    init {
        scope.launch {
            resultsCollector.channelFlow
                .collect { scanResult ->
                    cacheFor(scanResult.device)
                        .addResult(scanResult)
                }
        }
    }

    open suspend fun fetchResult(device: BtDevice): MutableStateFlow<List<ScanResult>> {
        return suspendCancellableCoroutine { cont ->
            scope.launch {
                // The store's init restores saved history in a separate launched coroutine, so the
                // returned flow can briefly hold an empty list before that restore lands.
                cont.resumeWith(Result.success(cacheFor(device).scans))
            }
        }
    }

    private fun cacheFor(device: BtDevice): ScanHistoryStore {
        // Stores are keyed by address alone, so two BtDevice values with the same address share
        // one history.
        return caches.getOrPut(device.address) {
            ScanHistoryStore(
                device,
                storage,
                scope,
            )
        }
    }

    /**
     * Every stored history as one JSON object keyed by device address.
     */
    fun toJson(): String =
        JsonObject(storage.getAll().mapValues { Json.parseToJsonElement(it.value) }).toString()

    companion object
}
