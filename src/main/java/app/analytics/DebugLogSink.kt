/*
 * Writes every emitted string into the storage entry, replacing the value held before.
 */
package app.analytics

import app.storage.TypedStorageEntry
import kotlinx.coroutines.flow.FlowCollector

class DebugLogSink(private val storage: TypedStorageEntry<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        storage.set(value)
    }
}
