package pool

import androidx.core.util.Pools

/**
 * A fixed-size object pool.
 *
 * [release] stores an instance as long as the pool has room; [acquire] hands out the
 * most recently released instance, or `null` if the pool is empty.
 *
 * @param T The type of element that will be stored.
 */
open class ObjectPool<T : Any>(maxSize: Int) : Pools.Pool<T> {

    private val items: Array<Any?>
    private var size = 0

    /**
     * Creates the object pool to store a fixed number of elements.
     *
     * @param maxSize The maximum number of elements that may be stored in this pool.
     */
    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        items = arrayOfNulls(maxSize)
    }

    /**
     * Compares by identity, so an equal but distinct instance counts as a new entry. Each call
     * scans every filled slot.
     */
    private fun contains(instance: T): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) {
                return true
            }
        }
        return false
    }

    override fun release(instance: T): Boolean {
        if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }

        // When the pool is full the instance is not stored and false is returned, so the caller
        // still owns it.
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }

    override fun acquire(): T? {
        if (size > 0) {
            val lastPooledIndex = size - 1
            val instance = items[lastPooledIndex]

            // Clearing the slot means the pool no longer references an instance it has handed out.
            items[lastPooledIndex] = null
            size--
            @Suppress("UNCHECKED_CAST")
            return instance as T
        }
        return null
    }
}
