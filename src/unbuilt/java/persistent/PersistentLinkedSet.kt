/*
 * Keeps an immutable set in insertion order by mapping each element to a LinkedNode that holds its
 * neighbours, with first and last marking the ends. add and remove build new instances over
 * updated persistent maps and leave this one unchanged.
 */
package persistent

import collections.BaseSet
import collect.PersistentSet
import maps.PersistentMap
import markers.Sentinel

/**
 * A minimal immutable linked set that maintains the insertion order of objects
 * added.
 */
internal class PersistentLinkedSet(
    private val first: Any?,
    private val last: Any?,
    private val nodes: PersistentMap<Any?, LinkedNode?>
) : BaseSet<Any?>(), PersistentSet<Any?> {


    override val size: Int
        get() = nodes.size

    override operator fun iterator(): Iterator<Any> = PersistentLinkedSetIterator(first, nodes)

    /**
     * Re-adding an existing element returns this, so its position does not move.
     */
    override fun add(element: Any?): PersistentSet<Any?> = when {
        nodes.containsKey(element) -> this
        isEmpty() -> PersistentLinkedSet(
            element,
            element,
            nodes.put(element, LinkedNode())
        )

        else -> {
            // The old last's node gets a link to the new element, and the new node points back to
            // it. The !! depends on last being a key whenever the set is non-empty.
            val newLast = last
            PersistentLinkedSet(
                first,
                element,
                nodes.get(newLast)!!
                    .withNext(element)
                    .let { nodes.put(newLast, it) }
                    .put(element, LinkedNode(newLast))
            )
        }
    }

    override operator fun contains(element: Any?): Boolean = nodes.containsKey(element)

    /**
     * Removing an element that is not present returns this.
     */
    override fun remove(element: Any?): PersistentSet<Any?> = when (val node = nodes.get(element)) {
        null -> this
        else -> {
            nodes.remove(element)
                .let {
                    when {
                        // The neighbours are bridged: the previous node now links past the removed
                        // one to its successor, and the successor links back.
                        node.hasPrev() -> it.put(
                            node.prev(),
                            it.get(node.prev())!!.withNext(node.next())
                        )

                        else -> it
                    }
                }
                .let {
                    when {
                        node.hasNext() -> it.put(
                            node.next(),
                            it.get(node.next())!!.withPrev(node.prev())
                        )

                        else -> it
                    }
                }
                .let { PersistentLinkedSet(if (!node.hasPrev()) node.next() else first, if (!node.hasNext()) node.prev() else last, it) }
        }
    }

    companion object {
        /**
         * The Sentinel ends are never read by add, because its isEmpty branch replaces both.
         */
        private val EMPTY = PersistentLinkedSet(
            Sentinel,
            Sentinel,
            PersistentMap.empty()
        )

        /**
         * Get the empty, shared instance of the set.
         *
         * @return an empty, singleton instance of a set
         */
        fun <T> empty(): PersistentSet<T?> = EMPTY as PersistentSet<T?>
    }
}
