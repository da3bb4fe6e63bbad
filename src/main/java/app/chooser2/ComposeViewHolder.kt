/*
 * Holds a row whose root view must be a ComposeView, and the cast throws if it is not. Binding
 * does nothing. Its own lifecycle starts at CREATED and moves to RESUMED and back as the adapter
 * resumes and pauses the holder.
 */
package app.chooser2

import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.chooser.ChooserItem

class ComposeViewHolder(root: View) : ChooserViewHolder(root) {
  private val rootView: View = root
  private val composeView: ComposeView = root as ComposeView
  private val lifecycleRegistry = LifecycleRegistry(this)

  override val lifecycle: Lifecycle get() = lifecycleRegistry

  init {
    lifecycleRegistry.currentState = Lifecycle.State.CREATED
  }

  override fun bind(item: ChooserItem) {}

  override fun resume() {
    lifecycleRegistry.currentState = Lifecycle.State.RESUMED
  }

  override fun pause() {
    lifecycleRegistry.currentState = Lifecycle.State.CREATED
  }
}
