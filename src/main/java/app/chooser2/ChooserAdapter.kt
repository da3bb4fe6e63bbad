/*
 * Feeds a RecyclerView with chooser rows taken from a ChooserScreenState and picks a layout and
 * holder for each row kind. updateItems diffs the new item list against the one held here and
 * dispatches only the changes. onBindViewHolder then hands each item to its holder. Holders are
 * resumed when their view attaches to the window and paused when it detaches, so LiveData
 * observers bound to a holder's lifecycle are active only while the row is attached.
 */
package app.chooser2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.chooser.ChooserDeviceItem
import app.chooser.ChooserDiffCallback
import app.chooser.ChooserHeaderItem
import app.chooser.ChooserItem
import app.chooser.ChooserScreenState
import app.chooser.PinnedDeviceController
import chooser.animation.ChooserStatePresenter
import scanning.ScanningAnimationState
import tile.TileIconMapper

// View types: 0 device row, 1 selected device row, 2 header row, 3 compose row.
class ChooserAdapter(
  private val chooserModel: PinnedDeviceController,
  private val context: Context,
  private val selectionState: PinnedDeviceTracker,
  private val iconResolver: TileIconMapper,
  private val toggleThumbAnimationState: ChooserStatePresenter,
  private val scanningAnimationState: ScanningAnimationState,
  private val layoutProvider: LayoutProvider,
) : RecyclerView.Adapter<ChooserViewHolder>() {

  private val items: MutableList<ChooserItem> = mutableListOf()

  /**
   * A selected device maps to 1 and an unselected one to 0, so selecting a device makes
   * RecyclerView rebind that row with the selected layout. Headers map to 2.
   */
  override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
    is ChooserDeviceItem -> if (item.isSelected) 1 else 0
    is ChooserHeaderItem -> 2
  }

  /**
   * Any view type not matched here, 0 included, gets the plain device layout.
   */
  private fun getLayoutResId(viewType: Int): Int = when (viewType) {
    2 -> layoutProvider.headerLayout()
    1 -> layoutProvider.selectedDeviceLayout()
    3 -> layoutProvider.composeLayout()
    else -> layoutProvider.deviceLayout()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChooserViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    val view = inflater.inflate(getLayoutResId(viewType), parent, false)
    // Types 0 and 1 share ChooserItemHolder and differ only in layout, so that holder treats
    // several of its views as optional.
    return when (viewType) {
      2 -> IconRowHolder(view)
      3 -> ComposeViewHolder(view)
      else -> ChooserItemHolder(
        context,
        view,
        selectionState,
        chooserModel,
        toggleThumbAnimationState,
        scanningAnimationState,
        iconResolver,
      )
    }
  }

  override fun onViewAttachedToWindow(holder: ChooserViewHolder) {
    holder.resume()
  }

  override fun onViewDetachedFromWindow(holder: ChooserViewHolder) {
    holder.pause()
  }

  /**
   * The diff is computed before items is replaced, because ChooserDiffCallback was given this same
   * list object. Dispatching afterwards lets RecyclerView read the new size and rows.
   */
  fun updateItems(state: ChooserScreenState) {
    val diffCallback = ChooserDiffCallback(items, state.items)
    val diffResult = DiffUtil.calculateDiff(diffCallback)

    items.clear()
    items.addAll(state.items)

    diffResult.dispatchUpdatesTo(this)
  }

  override fun getItemCount(): Int = items.size

  override fun onBindViewHolder(holder: ChooserViewHolder, position: Int) {
    holder.bind(items[position])
  }
}
