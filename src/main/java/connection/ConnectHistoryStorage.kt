/*
 * Keeps one device's connection history as a state flow mirrored to a JSON string in key-value
 * storage. Construction launches a restore that replaces the flow's value with the decoded stored
 * list. addDetails then appends in a later coroutine on the same scope, trims to the newest 500,
 * writes, and publishes only after the write succeeds. Because the restore overwrites whatever the
 * flow already holds, it logs a warning if the list is non-empty at that point.
 */
package connection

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
import app.device.ConnectionDetails
import scan.history.ScanSerializers

class ConnectHistoryStorage(
        device: BtDevice,
        storage: KeyValueStorage,
        private val scope: CoroutineScope
) {

    private val json = Json { serializersModule = ScanSerializers.module }

    /**
     * The entry key is the device address, within the storage passed in.
     */
    private val storage = TypedStorageEntry.create(device.address, storage)

    val details = MutableStateFlow<List<ConnectionDetails>>(listOf())

    init {
        scope.launch {
            if (details.value.isNotEmpty()) {
                Logger.log("Data is not empty at restore-time! Looks like launch order is broken!")
            }

            details.value = readStoredDetails()
        }
    }

    fun addDetails(result: ConnectionDetails) {
        scope.launch {
            var list = details.value + result

            /*
             * Keep only the latest 500 entries.
             */
            if (list.size > 500) {
                // For example, 501 entries become indexes 1 to 500, dropping the oldest.
                list = list.subList(list.size - 500, list.size)
            }

            val success = saveDetails(list)

            // A serialization failure leaves the flow unchanged, and the new entry is dropped.
            if (success) {
                details.value = list
            }
        }
    }

    fun saveDetails(details: List<ConnectionDetails>): Boolean {
        return try {
            this.storage.set(json.encodeToString(ListSerializer(ConnectionDetails.serializer()), details))
            true
        } catch (exception: SerializationException) {
            Logger.log("Store failed, skipping data emittion", exception)
            false
        }
    }

    /**
     * A missing entry and an undecodable entry both yield an empty list, so a corrupt entry is
     * replaced by the next successful save.
     */
    private fun readStoredDetails(): List<ConnectionDetails> {
        val raw = storage.get()

        if (raw == null) {
            return listOf()
        } else {
            return try {
                json.decodeFromString(ListSerializer(ConnectionDetails.serializer()), raw)
            } catch (exception: SerializationException) {
                Logger.logError(exception)
                listOf()
            }
        }
    }

}
