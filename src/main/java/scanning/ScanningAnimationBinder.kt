/*
 * Links a ScanningAnimationState to an optional view: the state's drawable becomes its background
 * once, and each update passes on visibility and both flags.
 */
package scanning

import android.view.View

class ScanningAnimationBinder(
    private val state: ScanningAnimationState,
    private val view: View?
) {

    init {
        view?.apply {
            background = state.createDrawable()
        }
    }

    fun update(enabled: Boolean, detected: Boolean) {
        view?.apply {
            visibility = enabled.toVisibility()
            // All three steps sit inside view?.apply, so with a null view the state is never told
            // anything.
            state.setRippleEnabled(detected)
            state.setScanEnabled(enabled)
        }
    }
}

/**
 * The scanning view keeps its place in the row while hidden.
 */
private fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.INVISIBLE
