/*
 * Implements DataStore with a Mutex guarding the caller's blocks, while reads go to a DataCache
 * built with 0.
 */
package datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileDataStore(private val filePath: String) : DataStore {

    private val mutex = Mutex()
    private val cache = DataCache(0)

    /**
     * Completes without emitting.
     */
    override val dataFlow: Flow<Any?> = flow { }

    // Passes whether the lock was acquired to the block; only unlocks if it was.
    override suspend fun runLocked(block: suspend (Boolean) -> Any?): Any? {
        // tryLock never suspends; it returns false when another holder has the lock.
        val locked = mutex.tryLock()
        return try {
            block(locked)
        } finally {
            if (locked) mutex.unlock()
        }
    }

    override suspend fun runExclusive(block: suspend () -> Any?): Any? {
        // withLock suspends until the lock is free and releases it even if block throws.
        mutex.withLock {
            return block()
        }
    }

    override suspend fun readData(): Int = cache.read()

    override suspend fun readSnapshot(): Int = cache.snapshot()
}
