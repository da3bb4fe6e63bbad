/*
 * Tells RecyclerView's DiffUtil how the old and new chooser lists relate. Device rows are the same
 * item when their Bluetooth addresses match, and any header matches any other header. For content,
 * device rows use ChooserDeviceItem equality while headers always count as unchanged. Any other
 * ChooserItem type throws NoWhenBranchMatchedException.
 */
package app.chooser

import androidx.recyclerview.widget.DiffUtil

class ChooserDiffCallback(
    private val oldItems: List<ChooserItem>,
    private val newItems: List<ChooserItem>
) : DiffUtil.Callback() {
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Content is compared only between rows that count as the same item, so rows with
        // different addresses are never compared this way.
        if (!areItemsTheSame(oldItemPosition, newItemPosition)) {
            return false
        }
        val oldItem = oldItems.get(index = oldItemPosition)
        val newItem = newItems.get(index = newItemPosition)
        return when (oldItem) {
            is ChooserHeaderItem -> {
                // Headers carry no compared state, so a matched header pair never triggers a
                // rebind.
                true
            }
            is ChooserDeviceItem -> {
                if (newItem !is ChooserDeviceItem) {
                    return false
                }
                // Uses the all-field equals, so a battery or toggle change alone marks the row for
                // rebinding.
                oldItem == newItem
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        if (oldItem is ChooserDeviceItem) {
            if (newItem is ChooserDeviceItem) {
                // Matching on address lets a device whose state changed be updated in place rather
                // than removed and inserted again.
                return oldItem.device.address == newItem.device.address
            }
            return false
        } else if (oldItem is ChooserHeaderItem) {
            return newItem is ChooserHeaderItem
        } else {
            throw NoWhenBranchMatchedException()
        }
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun getOldListSize(): Int {
        return oldItems.size
    }
}
