package app.viewmodel2

/**
 * [ViewModel] bundle of api to interact with [AutoCloseable] implementations.
 *
 * It can set, get and clear closeable resources.
 */
class CloseableStore {
    private val lock = SyncLock()
    // Two structures:
    // 1. Closeables which were added with a key and can be retrieved by this key
    // 2. Closeables which were added without a key, they can't be retrieved.
    private val keyedMap = mutableMapOf<String, AutoCloseable>()
    private val closeables = mutableSetOf<AutoCloseable>()
    // Once set, closeables passed to putCloseable are closed right away instead of being stored.
    @Volatile
    private var isCleared = false

    /**
     * Sets a flag that suppresses all future adds and closes all stored closeables.
     */
    fun clear() {
        // Once cleared, later calls do nothing.
        if (isCleared) return

        // Set before taking the lock, so a putCloseable that sees the flag closes its value
        // instead of storing it.
        isCleared = true
        synchronized(lock) {
            for (value in keyedMap.values) {
                closeQuietly(value)
            }
            for (value in closeables) {
                closeQuietly(value)
            }
            closeables.clear()
        }
    }

    /**
     * Returns the closeable with the given [key] or `null` if there is no such closeable.
     */
    fun getCloseable(key: String): AutoCloseable? {
        return synchronized(lock) { keyedMap[key] }
    }

    /**
     * A null closeable is a no-op. An exception from close() propagates wrapped in
     * RuntimeException.
     */
    private fun closeQuietly(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /**
     * Adds a closeable to the store with a key. The value
     * will stay in the map until it is replaced by a new value with the same [key],
     * which closes the previous value.
     *
     * @param key Key of the [value] for the later retrieval.
     * @param value  The object to be added.
     */
    fun putCloseable(key: String, value: AutoCloseable) {
        if (isCleared) {
            closeQuietly(value)
            return
        }
        val oldValue = synchronized(lock) {
            keyedMap.put(key, value)
        }
        // The replaced value is closed outside the lock, so its close() never runs while the lock
        // is held.
        closeQuietly(oldValue)
    }
}
