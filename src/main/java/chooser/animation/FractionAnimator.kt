/*
 * Drives a ValueAnimator toward a fraction of 0 or 1 from wherever it currently stands and reports
 * each new fraction through the callback. animateTo plays forward or in reverse, stop jumps
 * straight to an end, and setRepeating switches between one run and endless repeats.
 */
package chooser.animation

import android.animation.ValueAnimator

/**
 * Allows to control [ValueAnimator] by setting start, end, repeat
 */
class FractionAnimator(
    val animator: ValueAnimator,
    private val callback: (fraction: Float) -> Unit
) {
    val fraction: Float
        get() = currentFraction

    /**
     * Each assignment, whether from the update listener or from stop, invokes the callback.
     */
    private var currentFraction: Float = 0f
        private set(value) {
            field = value
            callback(field)
        }

    private var repeating:Boolean = false

    private val updateListener = ValueAnimator.AnimatorUpdateListener {
        currentFraction = it.animatedFraction
    }

    private fun attachUpdateListener() {
        // Detached first, so a second animateTo does not add the listener twice.
        detachUpdateListener()
        animator.addUpdateListener(updateListener)
    }

    private fun detachUpdateListener() {
        animator.removeUpdateListener(updateListener)
    }

    enum class Position {
        START,
        END
    }

    fun animateTo(position: Position) {
        // setCurrentFraction moves playback to the last reported fraction, so the run continues
        // from there instead of jumping to an end. If the fraction is already 0, nothing happens.
        if (position == Position.START && currentFraction != 0f) {
            animator.reverse()
            animator.setCurrentFraction(currentFraction)
            attachUpdateListener()
        }
        if (position == Position.END && currentFraction != 1f) {
            animator.start()
            animator.setCurrentFraction(currentFraction)
            attachUpdateListener()
        }
    }

    /**
     * Stop animation, move to position
     */
    fun stop(position: Position) {
        // Detached first so that no later update overwrites the forced 0 or 1.
        detachUpdateListener()
        if (position == Position.START) {
            currentFraction = 0f
            animator.cancel()
        }
        if (position == Position.END) {
            currentFraction = 1f
            animator.cancel()
        }
    }

    fun setRepeating(value:Boolean) {
        repeating = value
        if(value==true) {
            animator.repeatCount = ValueAnimator.INFINITE
        } else {
            animator.repeatCount = 0
        }
    }
}
