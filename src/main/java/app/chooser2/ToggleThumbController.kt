/*
 * Draws a switch thumb whose look follows animation state from a ChooserStatePresenter. Each
 * emitted state is pushed into the inner drawable, which recolors its track and invalidates
 * itself. Draw then paints, in order, a gradient wedge that shows as a ring, the base circle, a
 * connecting fill growing from the center and an error fill growing from the center.
 */
package app.chooser2

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import app.telriren.core.Logger
import app.telriren.core.dpToPx
import app.chooser.ChooserDeviceItem
import app.context.ColorResources
import chooser.animation.AnimatorsState
import chooser.animation.ChooserStatePresenter

class ToggleThumbController(
    private val toggleThumbAnimationState: ChooserStatePresenter,
    private val context: Context,
    private val itemData: LiveData<ChooserDeviceItem>,
    lifecycleOwner: LifecycleOwner
) {
    private inner class ThumbDrawable : Drawable() {

        /**
         * Default state until the presenter's first emission.
         */
        private var state = AnimatorsState()
        private val gradientStartColor = context.getColor(ColorResources.gradientStartColor)
        private val gradientEndColor = context.getColor(ColorResources.gradientEndColor)
        private val inactiveColor = context.getColor(ColorResources.inactiveColor)
        private val onThumbColor = context.getColor(ColorResources.onThumbColor)
        private val offThumbColor = context.getColor(ColorResources.offThumbColor)
        private val activeColor = context.getColor(ColorResources.activeColor)

        private val ringPaint = Paint().apply {
            style = Paint.Style.FILL
            color = onThumbColor
        }
        private val offThumbPaint = Paint().apply {
            style = Paint.Style.FILL
            color = offThumbColor
        }
        private val trackPaint = Paint().apply {
            style = Paint.Style.FILL
            color = inactiveColor
        }
        private val shaderPaint = Paint()

        private val boundsRect = Rect()
        private val arcRect = RectF()

        private var lastCenterX = 0f
        private var lastCenterY = 0f

        /**
         * Width of the gradient ring left visible around the base circle.
         */
        private val insetPx = dpToPx(8f, context)

        fun updateTrackColor(isChecked: Boolean) {
            if (isChecked) {
                trackPaint.color = activeColor
                return
            }
            trackPaint.color = inactiveColor
        }

        /**
         * Updates the track color and swaps in the new state before invalidateSelf, so the next
         * draw sees both.
         */
        fun updateState(state: AnimatorsState) {
            updateTrackColor(state.isChecked)
            this.state = state
            invalidateSelf()
        }

        override fun draw(canvas: Canvas) {
            copyBounds(boundsRect)

            // gradient arc around the bounds, swept by the locator fraction
            state.locatorFraction?.let { fraction ->
                arcRect.set(boundsRect)
                // expandBy moves edges outward for positive values. The arc therefore extends
                // insetPx past the bounds and shows as a ring around the base circle.
                arcRect.expandBy(insetPx)
                // The SweepGradient is built only when the arc's center moves and is reused
                // otherwise; with null positions its two colors are spread evenly around the
                // circle.
                if (arcRect.centerX() != lastCenterX || arcRect.centerY() != lastCenterY) {
                    lastCenterX = arcRect.centerX()
                    lastCenterY = arcRect.centerY()
                    shaderPaint.shader = SweepGradient(
                        lastCenterX,
                        lastCenterY,
                        intArrayOf(gradientStartColor, gradientEndColor),
                        null
                    )
                }
                // Sweeps clockwise from the 3 o'clock position with useCenter true, so fraction
                // 0.25 gives a 90-degree wedge; the base circle drawn next covers its middle,
                // leaving only the outer insetPx band.
                canvas.drawArc(
                    arcRect,
                    0f,
                    360f * fraction,
                    true,
                    shaderPaint
                )
            }

            // base circle in the track color
            arcRect.set(boundsRect)
            canvas.drawOval(arcRect, trackPaint)

            // ringPaint is recolored on each draw: inactiveColor fills the whole circle first,
            // then onThumbColor fills the growing inner circle.
            state.connectingFraction?.let { fraction ->
                ringPaint.color = inactiveColor
                canvas.drawOval(arcRect, ringPaint)

                // circle growing from the center with the fraction
                arcRect.set(boundsRect)
                // Shrinking by half the width collapses the rect to its center; integer division
                // means a 41 px width gives 20.
                val connectingInsetAmount = -boundsRect.width() / 2
                arcRect.expandBy(connectingInsetAmount)

                // Regrowing by fraction times half the width sets the circle's radius: with a 40
                // px width and fraction 0.5 it is 10 px. Both axes use the width, so the result is
                // a circle only on square bounds.
                val connectingInsetSize = boundsRect.width() / 2
                arcRect.expandBy((connectingInsetSize * fraction).toInt())

                ringPaint.color = onThumbColor
                canvas.drawOval(arcRect, ringPaint)
            }

            // circle growing from the center with the error fraction
            arcRect.set(boundsRect)
            // Drawn on every frame: errorFraction 0 leaves a zero-size oval, and 1 covers the
            // whole thumb in offThumbColor over the other layers.
            arcRect.expandBy(-boundsRect.width() / 2)

            val errorInsetSize = boundsRect.width() / 2
            arcRect.expandBy((errorInsetSize * state.errorFraction).toInt())
            canvas.drawOval(arcRect, offThumbPaint)
        }

        override fun setAlpha(alpha: Int) = Logger.log("Not yet implemented")

        override fun setColorFilter(colorFilter: ColorFilter?) = Logger.log("Not yet implemented")

        /**
         * Translucent because the corners outside the ovals stay transparent.
         */
        override fun getOpacity() = PixelFormat.TRANSLUCENT

        override fun getIntrinsicWidth() = dpToPx(18f, context)

        override fun getIntrinsicHeight() = dpToPx(18f, context)
    }

    private val thumbDrawable = ThumbDrawable()

    /**
     * Exposed only as a plain Drawable, so callers can't push state into it directly.
     */
    val drawable: Drawable
        get() = thumbDrawable

    init {
        toggleThumbAnimationState.getStateLiveData().observe(lifecycleOwner) {
            // Expects non-null states; a null emission throws.
            thumbDrawable.updateState(it!!)
        }
    }
}
