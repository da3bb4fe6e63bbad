/*
 * Keeps its own copy of the permission entries and binds each one, by position, to a row inflated
 * from the action item layout.
 */
package app.chooser

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valvivel.telriren.R
import ui.permission.PermissionEntry

internal class ActionAdapter : RecyclerView.Adapter<ActionViewHolder>() {

  private val items = mutableListOf<PermissionEntry>()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
    return ActionViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.action_item, parent, false)
    )
  }

  fun setItems(items: List<PermissionEntry>) {
    // Copies the caller's entries, so later changes to that list don't reach the rows until
    // setItems is called again; every row is then redrawn.
    this.items.clear()
    this.items.addAll(items)
    notifyDataSetChanged()
  }

  override fun getItemCount() = items.size

  override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
    holder.bind(items[position])
  }
}
