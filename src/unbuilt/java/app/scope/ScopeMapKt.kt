package app.scope

import androidx.collection.MutableScatterMap
import androidx.collection.MutableScatterSet
import androidx.collection.mutableScatterMapOf

internal fun asScopeMap(map: MutableScatterMap<Any, Any> = mutableScatterMapOf()): MutableScatterMap<Any, Any> = map

internal fun MutableScatterMap<Any, Any>.put(key: Any, value: Any) {
    put(key, value)
}

internal fun MutableScatterMap<Any, Any>.clear() = clear()

/**
 * Keeps each value either a single scope or a MutableScatterSet of scopes. The same scope added
 * twice (by identity) stays a single value.
 */
internal fun MutableScatterMap<Any, Any>.addScope(key: Any, scope: Any) {
    // Find a slot in the table to either update the existing value, or insert
    // a new entry in the map
    val index = findInsertIndex(key)
    // A negative index means the key is absent. Its bitwise inverse is the free slot, so -6 gives
    // slot 5.
    var isNewKey = index < 0
    // Get the value at the current index (only valid if the index is >= 0),
    // will hold the previous value if set or the new value to set
    var value: Any? = if (isNewKey) null else values[index]
    value = value?.let {
        if (it is MutableScatterSet<*>) {
            @Suppress("UNCHECKED_CAST")
            (it as MutableScatterSet<Any>).add(scope)
            it
        } else {
            // A second, different scope turns the single value into a set holding both.
            if (it !== scope) {
                MutableScatterSet<Any>().also { set ->
                    set.add(it)
                    set.add(scope)
                }
            } else {
                it
            }
        }
    } ?: scope

    if (isNewKey) {
        // Insert a new key/value pair
        val offset = index.inv()
        keys[offset] = key
        values[offset] = value
    } else {
        values[index] = value
    }
}

/**
 * Counts keys, not scopes: a key holding a set of three scopes counts once.
 */
internal fun MutableScatterMap<Any, Any>.getScopeCount(): Int = size

internal fun MutableScatterMap<Any, Any>.containsScope(key: Any): Boolean = containsKey(key)

/**
 * Returns true only if the scope was found. The key is dropped once its last scope goes, so no key
 * keeps an empty set.
 */
internal fun MutableScatterMap<Any, Any>.removeScope(key: Any, value: Any): Boolean {
    val scopes = get(key) ?: return false // early return, nothing to remove
    if (scopes is MutableScatterSet<*>) {
        @Suppress("UNCHECKED_CAST")
        scopes as MutableScatterSet<Any>
        val removed = scopes.remove(value)
        if (removed && scopes.isEmpty()) {
            remove(key)
        }
        return removed
    } else if (scopes == value) {
        remove(key)
        return true
    }
    return false
}

internal fun MutableScatterMap<Any, Any>.removeScopesOf(scope: Any) {
    val m = metadata
    for (i in 0 until m.size - 1) {
        var slot = m[i]
        // Skip groups in which no slot is in use
        if (slot.inv() shl 7 and slot and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
            // The last group is checked with one slot less
            val max = 8 - ((i - (m.size - 2)).inv() ushr 31)
            for (j in 0 until max) {
                // Slots in use have the high bit cleared
                if ((slot and 0xFFL) < 128L) {
                    val index = (i shl 3) + j
                    val key = keys[index]
                    val value = values[index]
                    val remove = if (value is MutableScatterSet<*>) {
                        @Suppress("UNCHECKED_CAST")
                        value as MutableScatterSet<Any>
                        value.remove(scope)
                        value.isEmpty()
                    } else {
                        value === scope
                    }

                    // Keys whose set became empty are dropped with the single-scope keys, keeping
                    // the no-empty-set rule.
                    if (remove) {
                        removeValueAt(index)
                    }
                }
                slot = slot shr 8
            }
            // The last group has been processed
            if (max != 8) break
        }
    }
}
