/*
 * Switches a device row between a checkbox and a connect toggle, driven by the row's LiveData item
 * observed with the given lifecycle owner. An unselected row shows the checkbox. A selected row
 * runs the cross-fade when the tracker reports a pending update, which is then cleared, and
 * otherwise shows the toggle at once. One animator fraction moves both views.
 */
package app.chooser2

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import app.ResDimen
import app.telriren.core.bindToLifecycle
import app.chooser.ChooserDeviceItem

internal class SwitchRowBinder(
  itemData: LiveData<ChooserDeviceItem>,
  private val lifecycleOwner: LifecycleOwner,
  private val checkbox: AppCompatRadioButton,
  private val connectToggle: SwitchCompat,
  private val selectionState: PinnedDeviceTracker,
) {
  // Cross-fades the checkbox out and the connect toggle in.
  private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
    // Both views hold still for 250 ms after start before the fade begins.
    startDelay = 250L
    addUpdateListener { applyAnimationFraction(animatedFraction) }
    addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) = Unit
      override fun onAnimationCancel(animation: Animator) = Unit
      override fun onAnimationRepeat(animation: Animator) = Unit

      // Android also calls this after cancel, so a cancelled run still lands on the toggle-shown
      // state.
      override fun onAnimationEnd(animation: Animator) {
        applyAnimationFraction(1f)
      }
    })
  }
  /**
   * Pixel offset by which the checkbox slides out and the toggle slides in.
   */
  private val travelDistance = checkbox.resources.getDimensionPixelSize(ResDimen.toggle_slide_offset)

  init {
    animator.bindToLifecycle(lifecycleOwner)
    itemData.observe(lifecycleOwner) { item ->
      bindState(item)
    }
  }

  private fun bindState(item: ChooserDeviceItem) {
    if (!item.isSelected) {
      // A finished cross-fade left the checkbox faded out and slid aside.
      checkbox.alpha = 1f
      checkbox.translationX = 0f
      checkbox.visibility = View.VISIBLE
      connectToggle.visibility = View.INVISIBLE
      return
    }
    // Clearing the flag after starting means later emissions for the same selection show the final
    // state without animating again.
    if (selectionState.pendingUpdate) {
      restartAnimation()
      selectionState.clearPendingUpdate()
      return
    }
    applyStateVisibility(item)
  }

  private fun applyAnimationFraction(fraction: Float) {
    checkbox.alpha = 1f - fraction
    // With a travel of 40 px and a fraction of 0.25, the checkbox sits at alpha 0.75 and -10 px,
    // and the toggle at alpha 0.25 and +30 px.
    checkbox.translationX = -travelDistance * fraction
    connectToggle.alpha = fraction
    connectToggle.translationX = travelDistance * (1f - fraction)
    updateVisibility(checkbox)
    updateVisibility(connectToggle)
  }

  private fun updateVisibility(view: View) {
    // Only an alpha of exactly 0 hides a view, which happens at fraction 1 for the checkbox and
    // fraction 0 for the toggle.
    view.visibility =
      if (view.alpha == 0f) View.INVISIBLE else View.VISIBLE
  }

  private fun applyStateVisibility(item: ChooserDeviceItem) {
    if (item.isSelected) {
      checkbox.visibility = View.INVISIBLE
      connectToggle.visibility = View.VISIBLE
      connectToggle.alpha = 1f
      return
    }
    checkbox.alpha = 1f
    checkbox.visibility = View.VISIBLE
    connectToggle.visibility = View.INVISIBLE
  }

  private fun restartAnimation() {
    // cancel can fire onAnimationEnd and jump to fraction 1, and start does not update during the
    // start delay. Applying 0 afterwards shows the checkbox and hides the toggle until the fade
    // begins.
    animator.cancel()
    animator.start()
    applyAnimationFraction(0f)
  }
}
