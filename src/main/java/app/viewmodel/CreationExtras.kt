package app.viewmodel

/**
 * A [Key] to value map that is passed to a view model factory when a view model is created.
 *
 * [Empty] is a [CreationExtras] without any data.
 */
abstract class CreationExtras internal constructor() {
    internal val extras = mutableMapOf<Key, Any?>()

    /**
     * Key for an element of [CreationExtras]
     *
     * A typical way to create keys is:
     * ```kotlin
     * val BAR_EXTRA_KEY = object : CreationExtras.Key {}
     * ```
     */
    interface Key

    /**
     * Operator get for Keys. Allows getting values of Keys with the syntax
     * extras[KEY]
     */
    abstract operator fun get(key: Key): Any?

    /** A [CreationExtras] that contains no data */
    object Empty : CreationExtras() {
        // Empty holds no entries, so every lookup returns null.
        override fun get(key: Key): Any? = null
    }

    /**
     * Equality and hashing use only the entry map, so a MutableCreationExtras and any other
     * CreationExtras with equal entries are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is CreationExtras && extras == other.extras
    }

    override fun hashCode(): Int {
        return extras.hashCode()
    }

    override fun toString(): String {
        return "CreationExtras(extras=$extras)"
    }

    companion object
}
