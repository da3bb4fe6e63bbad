package app.storage

/**
 * One value under one key of a storage; set(null) removes it.
 */
class TypedStorageEntry<T : Any>(
    private val key: String,
    private val storage: KeyValueStorage,
    private val decode: (String) -> T?,
) {
    fun get(): T? = storage[key]?.let(decode)

    fun set(value: T?) {
        if (value == null) storage.remove(key) else storage.putAll(mapOf(key to value.toString()))
    }

    companion object {
        fun create(key: String, storage: KeyValueStorage): TypedStorageEntry<String> =
            TypedStorageEntry(key, storage) { it }

        /**
         * A value in its own storage named by the key; Long values are parsed back from text.
         */
        inline fun <reified T : Any> create(key: String, provider: KeyValueStorageProvider): TypedStorageEntry<T> =
            TypedStorageEntry(key, provider.getStorage(key)) { raw ->
                (if (T::class == Long::class) raw.toLongOrNull() else raw) as T?
            }
    }
}
