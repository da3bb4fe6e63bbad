/*
 * Holds one device's scan history as a StateFlow, backed by a JSON string in key-value storage
 * under the device address. Construction launches a restore from storage. addResult launches an
 * append that trims the list to the newest 500, writes it to storage, and only then publishes it.
 * Both run on the supplied scope, so whether the restore comes before the first append depends on
 * that scope's dispatch.
 */
package scan.history

import app.bluetooth.BtDevice
import app.telriren.core.Logger
import app.storage.KeyValueStorage
import app.storage.TypedStorageEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class ScanHistoryStore(
    device: BtDevice,
    storage: KeyValueStorage,
    private val scope: CoroutineScope,
) {
    private val json: Json = Json {
        configureJson(this)
    }
    private val storage =
        TypedStorageEntry.create(
            device.address,
            storage,
        )

    val scans = MutableStateFlow(emptyList<ScanResult>())

    init {
        scope.launch {
            // If an addResult coroutine ran first, its entries are already in scans, and the
            // assignment below replaces them with the stored list.
            if (scans.value.isNotEmpty()) {
                Logger.log("Data is not empty at restore-time! Looks like launch order is broken!")
            }
            // restore the persisted history
            scans.value = loadHistory()
        }
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.serializersModule = ScanSerializers.module
    }

    private fun loadHistory(): List<ScanResult> {
        // A missing entry gives an empty history, and so does a stored string that fails to decode
        // (after logging).
        val stored: String = storage.get() ?: return emptyList()
        try {
            return json.decodeFromString(
                ListSerializer(ScanResult.serializer()),
                string = stored,
            )
        } catch (
            e: SerializationException,
        ) {
            Logger.logError(e)

            return emptyList()
        }
    }

    fun addResult(result: ScanResult) {
        scope.launch {
            var limit: List<ScanResult> = scans.value + result
            // Example: 500 stored plus 1 new gives 501, so subList(1, 501) drops the single oldest
            // entry.
            if (limit.size > 500) {
                // keep only the newest 500 entries
                limit = limit.subList(limit.size - 500, limit.size)
            }

            // If encoding fails, storage is not written and the flow keeps its previous list, so
            // the new result is lost.
            if (saveScans(limit)) {
                scans.value = limit
            }
        }
    }

    fun saveScans(scans: List<ScanResult>): Boolean {
        try {
            val encoded = json.encodeToString(
                ListSerializer(ScanResult.serializer()),
                value = scans,
            )
            storage.set(encoded)
            return true
        } catch (e: SerializationException) {
            Logger.log("Store failed, skipping data emittion", e = e)
            return false
        }
    }
}
