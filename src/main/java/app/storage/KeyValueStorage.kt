/*
 * Reads one string value at a time, writes or removes keys in one editor batch per call using the
 * asynchronous apply(), and getAll turns every stored value into text with toString(), whatever
 * type it was saved as.
 */
package app.storage

import android.content.SharedPreferences

/**
 * String keys to string values, backed by SharedPreferences.
 */
class KeyValueStorage(private val prefs: SharedPreferences) {
    operator fun get(key: String): String? = prefs.getString(key, null)

    fun getAll(): Map<String, String> = prefs.all.mapValues { it.value.toString() }

    fun putAll(values: Map<String, String>) {
        prefs.edit().apply { values.forEach { (key, value) -> putString(key, value) } }.apply()
    }

    fun remove(vararg keys: String) {
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
    }
}
