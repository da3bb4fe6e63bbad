/*
 * Base for chooser rows: each binds an item and owns a lifecycle that the adapter resumes and
 * pauses.
 */
package app.chooser2

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.chooser.ChooserItem

abstract class ChooserViewHolder(root: View) : RecyclerView.ViewHolder(root), LifecycleOwner {
  abstract fun bind(item: ChooserItem)
  abstract fun resume()
  abstract fun pause()
}
