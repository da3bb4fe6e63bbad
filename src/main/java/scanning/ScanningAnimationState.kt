/*
 * Runs two ValueAnimators, a looping scan sweep and a one-shot ripple, whose progress fractions
 * live in shared fields read by every ScanDrawable made by createDrawable. Each animator's update
 * listener stores its fraction and invalidates all registered drawables, so they redraw a gradient
 * wedge and a pulsing dot. setScanEnabled and setRippleEnabled start or stop the animators only
 * when their flag changes. close cancels both and removes their listeners.
 */
package scanning

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import androidx.lifecycle.LifecycleOwner
import theme.ColorResources
import app.telriren.core.Logger
import app.telriren.core.bindToLifecycle
import app.chooser2.expandBy
import java.io.Closeable

class ScanningAnimationState(private val context: Context, private val lifecycleOwner: LifecycleOwner) : Closeable {

    private var scanProgress: Float = 0f
    /**
     * One sweep per 1000 ms, looping without end and restarting from 0 each cycle.
     */
    private val scanAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        repeatMode = ValueAnimator.RESTART
        repeatCount = ValueAnimator.INFINITE
        duration = 1000
        bindToLifecycle(lifecycleOwner)
        // drawables is declared further down, but this lambda only runs after construction, when
        // the list already exists.
        addUpdateListener { anim ->
            scanProgress = anim.animatedFraction
            drawables.forEach { it.invalidateSelf() }
        }
    }
    private var rippleProgress = 0f
    /**
     * Holds fractions of the drawable's width and height, each in [0, 1), not pixels.
     */
    private var ripplePosition = PointF()
    private var rippleEnabled = false
    private val rippleAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        bindToLifecycle(lifecycleOwner)
        duration = 750
        addUpdateListener { anim ->
            rippleProgress = anim.animatedFraction
            drawables.forEach { it.invalidateSelf() }
        }

    }

    private fun randomPoint() =
        PointF(Math.random().toFloat(), Math.random().toFloat())


    /**
     * Enabling starts a ripple only if none is running. The end listener sets the flag back to
     * false, so while callers keep passing true, the next call after a ripple ends starts a new
     * one at a fresh random spot. Disabling only clears the flag and lets a running ripple finish.
     */
    fun setRippleEnabled(enabled: Boolean) {
        if (rippleEnabled != enabled) {
            rippleEnabled = enabled
            if (enabled && !rippleAnimator.isStarted) {
                rippleAnimator.start()
                ripplePosition = randomPoint()
                // The end listener of the previous ripple goes first, so only one is ever attached.
                rippleAnimator.removeAllListeners()
                rippleAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        setRippleEnabled(false)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }

                })
            }
        }
    }

    override fun close() {
        scanAnimator.cancel()
        scanAnimator.removeAllListeners()
        scanAnimator.removeAllUpdateListeners()
        rippleAnimator.cancel()
        rippleAnimator.removeAllListeners()
        rippleAnimator.removeAllUpdateListeners()
    }

    private val drawables = mutableListOf<Drawable>()

    /**
     * Each call makes a new drawable and adds it to the list that both animators invalidate.
     */
    fun createDrawable(): Drawable = ScanDrawable().also {
        drawables.add(it)
    }


    inner class ScanDrawable : Drawable() {


        /**
         * The last centre is kept so that the SweepGradient shader is rebuilt only when the
         * bounds' centre moves.
         */
        private var lastCenterX = 0f
        private var lastCenterY = 0f
        private val gradientStartColor = context.getColor(ColorResources.gradientStart)
        private val gradientEndColor = context.getColor(ColorResources.gradientEnd)
        private val dotColor = context.getColor(ColorResources.dot)
        private val dotPaint = Paint().apply {
            style = Paint.Style.FILL
            color = dotColor
        }
        private val arcPaint = Paint()
        private val bounds = Rect()
        private val arcBounds = RectF()
        override fun draw(canvas: Canvas) {

            copyBounds(bounds)
            arcBounds.set(bounds)

            if (arcBounds.centerX() != lastCenterX || arcBounds.centerY() != lastCenterY) {
                lastCenterX = arcBounds.centerX()
                lastCenterY = arcBounds.centerY()
                arcPaint.shader = SweepGradient(
                    lastCenterX,
                    lastCenterY,
                    intArrayOf(gradientStartColor, gradientEndColor),
                    null
                )
            }
            // Example: a scanProgress of 0.25 gives a 90° pie wedge starting at 0°, the positive x
            // axis.
            val sweepAngle = 0f + 360f * scanProgress
            canvas.drawArc(arcBounds, 0f, sweepAngle, true, arcPaint)

            // This is a triangle ramp used to scale the dot's radius. rippleProgress 0.25 gives
            // 0.5, 0.5 gives 1, 0.75 gives 0.5 and 1 gives 0.
            val alpha = when {
                rippleProgress > .5f -> 1f - ((rippleProgress - .5f) / .5f)
                else -> (rippleProgress / .5f)
            }
            // Example: a width of 100 gives a radius of 20, so the dot centre is clamped to [20,
            // 80], measured from 0 rather than from the bounds' left or top.
            val radius = bounds.width() / 5f
            arcBounds.set(bounds)
            arcBounds.left = (ripplePosition.x * bounds.width()).coerceIn(radius, bounds.width() - radius)
            arcBounds.top = (ripplePosition.y * bounds.height()).coerceIn(radius, bounds.height() - radius)
            // The rectangle collapses to a single point before expandBy receives the radius scaled
            // by alpha and truncated to Int.
            arcBounds.right = arcBounds.left
            arcBounds.bottom = arcBounds.top
            arcBounds.expandBy((radius * alpha).toInt())
            dotPaint.color = dotColor
            canvas.drawOval(arcBounds, dotPaint)
        }

        /**
         * Returning -1 means the drawable has no intrinsic size and takes whatever bounds its host
         * gives it.
         */
        override fun getIntrinsicHeight(): Int = -1

        override fun getIntrinsicWidth(): Int = -1

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun setAlpha(alpha: Int) {
            Logger.log("Not yet implemented")
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            Logger.log("Not yet implemented")
        }

    }

    fun setScanEnabled(enabled: Boolean) {
        if (scanEnabled == enabled) return
        scanEnabled = enabled
        when {
            enabled -> {
                scanAnimator.start()
            }

            else -> {
                scanAnimator.cancel()
            }
        }

    }

    /**
     * This is declared after setScanEnabled but is set to false during construction, before any
     * call can read it.
     */
    private var scanEnabled = false

}
