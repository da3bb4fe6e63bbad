/*
 * Packs integer records into one flat IntArray that grows as needed, and can sort them in place as
 * three-int entries. Writers append with push or pushRange, and readers use getValue by flat index
 * or pop from the end. Sort orders entries by their first int, then their second, with a quicksort
 * over entry start indices.
 */
package app.buffer

import app.checks.Checks

internal class IntTripleBuffer(capacity: Int) {
    private var data = IntArray(capacity)
    var size: Int = 0
        private set

    fun push(first: Int, second: Int, third: Int, uptime: Int) {
        val newSize = size + 4
        // The array doubles once its capacity is reached. For example, at size 6 with capacity 8,
        // pushing four ints needs 10 slots, so the array grows to 16.
        val d = if (newSize >= data.size) grow(data) else data
        val idx = size
        d[idx] = first
        d[idx + 1] = second
        d[idx + 2] = third
        d[idx + 3] = uptime
        size = newSize
    }

    fun pushRange(first: Int, second: Int, uptime: Int) {
        val newSize = size + 3
        val d = if (newSize >= data.size) grow(data) else data
        val idx = size
        // First and second are offset by uptime. For example, 5 and 7 at uptime 100 are stored as
        // 105, 107, 100.
        d[idx] = first + uptime
        d[idx + 1] = second + uptime
        d[idx + 2] = uptime
        size = newSize
    }

    fun pop() = data[--size]

    fun getValue(i: Int): Int = data[i]

    fun isNotEmpty() = size != 0

    fun sort() {
        if (size % 3 != 0) {
            Checks.fail("Array size not a multiple of 3")
        }
        if (size > 3) {
            sortRange(0, size - 3, 3)
        }
    }

    private fun sortRange(startIndex: Int, endIndex: Int, step: Int) {
        if (startIndex < endIndex) {
            val i = partition(startIndex, endIndex, step)

            sortRange(startIndex, i - step, step)
            sortRange(i + step, endIndex, step)
        }
    }

    private fun partition(startIndex: Int, endIndex: Int, step: Int): Int {
        var i = startIndex - step
        // The entry at endIndex is the pivot. Entries ordering at or before it move forward, then
        // the pivot is placed just after them and its index is returned.
        for (j in startIndex until endIndex step step) {
            if (compareAt(j, endIndex)) {
                i += step
                swapEntries(i, j)
            }
        }
        val l = i + step
        swapEntries(l, endIndex)
        return l
    }

    private fun compareAt(i: Int, j: Int): Boolean {
        val d = data
        return d[i] < d[j] || d[i] == d[j] && d[i + 1] <= d[j + 1]
    }

    private fun swapEntries(first: Int, second: Int) {
        IntArrays.swap(data, first, second)
        IntArrays.swap(data, first + 1, second + 1)
        IntArrays.swap(data, first + 2, second + 2)
    }

    private fun grow(array: IntArray): IntArray {
        return array.copyOf(array.size * 2).also { data = it }
    }
}
