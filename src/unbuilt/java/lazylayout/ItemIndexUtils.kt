/*
 * Merges newItems with those entries of items whose index falls inside the inclusive range and
 * returns the result sorted by index. If items is empty, the result is empty even when newItems is
 * not. Example: items with indices 1, 5 and 9, range 2..9 and newItems [3] give [3, 5, 9].
 * Duplicates are kept.
 */
package lazylayout

private val IndexComparator = Comparator<BluetoothDeviceInfo> { indexA, indexB ->
    indexA.index compareTo indexB.index
}

fun filterByIndex(
    startIndex: Int,
    endIndex: Int,
    items: List<BluetoothDeviceInfo>,
    newItems: List<BluetoothDeviceInfo>
): List<BluetoothDeviceInfo> {
    if (items.isEmpty()) return emptyList()
    val itemsCopy = newItems.toMutableList()
    items.forEach { info ->
        val deviceIndex = info.index
        if (deviceIndex in startIndex..endIndex) {
            itemsCopy.add(info)
        }
    }
    // The sort is stable, so entries with equal index keep their order, new items first.
    itemsCopy.sortWith(IndexComparator)
    return itemsCopy
}
