/*
 * Holds the header row. Its three image views go to a TriSlideAnimator, which is started once
 * during construction with this holder's lifecycle. Binding does nothing, and the adapter moves
 * the lifecycle between CREATED and RESUMED on attach and detach.
 */
package app.chooser2

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.valvivel.telriren.R
import app.chooser.ChooserItem
import app.chooser.TriSlideAnimator

class IconRowHolder(root: View) : ChooserViewHolder(root) {
  private val rootView: View = root
  private val lifecycleRegistry = LifecycleRegistry(this)

  override val lifecycle: Lifecycle get() = lifecycleRegistry

  init {
    // Set to CREATED before the lifecycle is handed to TriSlideAnimator below.
    lifecycleRegistry.currentState = Lifecycle.State.CREATED
    val leftView: AppCompatImageView = root.findViewById(R.id.slide_left)
    val centerView: AppCompatImageView = root.findViewById(R.id.slide_center)
    val rightView: AppCompatImageView = root.findViewById(R.id.slide_right)
    TriSlideAnimator(leftView, centerView, rightView, lifecycle).start()
  }

  override fun bind(item: ChooserItem) {}

  override fun resume() {
    lifecycleRegistry.currentState = Lifecycle.State.RESUMED
  }

  override fun pause() {
    lifecycleRegistry.currentState = Lifecycle.State.CREATED
  }
}
