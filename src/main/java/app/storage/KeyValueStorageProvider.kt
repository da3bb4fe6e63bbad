package app.storage

import android.content.Context

/**
 * Opens named key-value storages; each name is its own SharedPreferences file, kept across
 * restarts.
 */
class KeyValueStorageProvider(private val context: Context) {
    fun getStorage(name: String): KeyValueStorage =
        KeyValueStorage(context.getSharedPreferences(name, Context.MODE_PRIVATE))
}
