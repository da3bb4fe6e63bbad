/*
 * Runs every release and acquire of the base pool under one private lock.
 */
package pool

open class SynchronizedObjectPool<T : Any>(maxSize: Int) : ObjectPool<T>(maxSize) {
    private val lock: Any = Any()

    override fun release(instance: T): Boolean =
        synchronized(lock) { super.release(instance) }

    override fun acquire(): T? =
        synchronized(lock) { super.acquire() }
}
