package app.viewmodel

/**
 * A [CreationExtras] whose entries can be set after it has been created.
 */
class MutableCreationExtras(initialExtras: Map<CreationExtras.Key, Any?>) : CreationExtras() {

    init {
        extras.putAll(initialExtras)
    }

    override fun get(key: CreationExtras.Key): Any? {
        return extras[key]
    }

    operator fun set(key: CreationExtras.Key, value: Any?) {
        extras[key] = value
    }

    /**
     * Copies the given entries into this instance's own map, so later set calls never change the
     * source extras.
     */
    constructor(initialExtras: CreationExtras = CreationExtras.Empty) : this(initialExtras.extras)
}
