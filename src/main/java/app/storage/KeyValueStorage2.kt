package app.storage

/**
 * One value under one key of a storage; set(null) removes it.
 */
class KeyValueStorage2<T : Any>(
    private val key: String,
    private val storage: KeyValueStorage,
    private val decode: (String) -> T?,
) {
    fun get(): T? = storage[key]?.let(decode)

    fun set(value: T?) {
        if (value == null) storage.remove(key) else storage.putAll(mapOf(key to value.toString()))
    }

    companion object {
        fun create(key: String, storage: KeyValueStorage): KeyValueStorage2<String> =
            KeyValueStorage2(key, storage) { it }

        /**
         * A value in its own storage named by the key; Long values are parsed back from text.
         */
        inline fun <reified T : Any> create(key: String, provider: KeyValueStorageProvider): KeyValueStorage2<T> =
            KeyValueStorage2(key, provider.getStorage(key)) { raw ->
                (if (T::class == Long::class) raw.toLongOrNull() else raw) as T?
            }
    }
}
