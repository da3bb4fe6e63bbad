/*
 * Drives the rate-us star view by animating it in or out whenever the model's prompt flow changes.
 * On a click it asks the Play in-app review API for a review flow and offers a store link in a
 * snackbar half a second later. The end of each animation decides visibility and reports a show
 * back to the model. Review outcomes and a missing activity pause after launch are logged, and all
 * coroutines run in the owner's lifecycle scope.
 */
package app.ratereview

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.analytics.UserEventLogger
import app.telriren.core.IntentFactory
import app.telriren.core.Logger
import app.telriren.core.bindToLifecycle
import app.resources.ColorResources
import app.resources.ResDimen
import app.resources.StringResources
import app.snackbar.SnackbarHolder
import app.snackbar.SnackbarData
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class RateUsStarController(
    private val activity: Activity,
    private val starView: View,
    private val model: RateUsModel,
    private val lifecycleOwner: LifecycleOwner,
    private val userEventLogger: UserEventLogger,
    private val snackbarHolder: SnackbarHolder,
    private val intentProvider: IntentFactory,
    private val reviewManagerProvider: () -> ReviewManager
) {
    /**
     * A single 0-to-1 animator serves both directions: start() brings the star in and reverse()
     * takes it out.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).also {
        it.bindToLifecycle(lifecycleOwner)
        it.interpolator = OvershootInterpolator(0.35f)
        it.duration = 1_250
        it.addUpdateListener(::onAnimatorUpdate)
        it.addListener(object: Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) = Unit
            override fun onAnimationEnd(animation: Animator) {
                // Alpha equals the animated fraction, so it ends at 1 after start() and at 0 after
                // reverse(); that is what tells the two directions apart here.
                val visible = starView.alpha == 1f
                starView.isEnabled = visible
                starView.visibility = if (visible) View.VISIBLE else View.GONE
                if (visible) {
                    userEventLogger.logRateUsStarShow()
                    model.onStarShown()
                }
            }
            override fun onAnimationRepeat(animation: Animator) = Unit
            override fun onAnimationStart(animation: Animator) = Unit
        })
    }

    private fun onAnimatorUpdate(anim: ValueAnimator) {
        applyAnimationFrame(anim)
    }

    private fun applyAnimationFrame(animator: ValueAnimator) {
        starView.alpha = animator.animatedFraction
        // The fraction is split into 12 slices and each slice turns the star once: at fraction
        // 0.125 the slice progress is 0.5, giving 180 degrees, so the star spins 12 times in all.
        val degreeInterval = 1f / 12f
        val onDegreeAnimationProgress = animator.animatedFraction % degreeInterval /
            degreeInterval
        starView.rotation = onDegreeAnimationProgress * 360f
        // Scale shrinks linearly from 61 at fraction 0 to 1 at fraction 1; at 0.5 it is 31.
        val scale = 1f + (1f - animator.animatedFraction) * 60f
        starView.scaleX = scale
        starView.scaleY = scale
    }

    private class FeedbackSnackbarAction(
        activity: Context,
        private val logger: UserEventLogger,
        private val intentProvider: IntentFactory
    ) : () -> Unit {
        /**
         * Held weakly so the snackbar's action does not keep the activity reachable; if it is
         * gone, tapping does nothing.
         */
        private val activityRef = WeakReference(activity)
        override fun invoke() {
            activityRef.get()?.let { context ->
                logger.logRateUsReviewLaunched("snackbar")
                context.startActivity(intentProvider.playStoreIntent())
            }
        }
    }

    private fun showFeedbackSnackbar() {
        snackbarHolder.show(
            SnackbarData(
                message = activity.getString(StringResources.feedbackTitle),
                actionText = activity.getString(StringResources.feedbackAction),
                duration = 10_000,
                action = FeedbackSnackbarAction(activity, userEventLogger, intentProvider),
                level = SnackbarData.Level.INFO
            )
        )
    }

    private fun requestAndLaunchReview() {
        val reviewManager = reviewManagerProvider()
        val task = reviewManager.requestReviewFlow()
        task.addOnCompleteListener { onReviewFlowRequested(reviewManager, it) }
        // Runs independently of the review request, so the snackbar appears after 500 ms whether
        // or not the review flow succeeds.
        lifecycleOwner.lifecycleScope.launch {
            delay(500)
            showFeedbackSnackbar()
        }
    }

    private fun onReviewFlowRequested(reviewManager: ReviewManager, task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            val reviewInfo = task.result
            val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
            // The pause watch starts right after launching, since the review UI covering the
            // activity is expected to pause it.
            observeLifecycleForReviewLaunch()
            flow.addOnCompleteListener(::onReviewFlowLaunched)
        } else {
            task.exception?.let { Logger.logError(it) }
            userEventLogger.logRateUsError("request", task.exception)
        }
    }

    private fun onReviewFlowLaunched(task: Task<Void>) {
        if (task.isSuccessful) {
            userEventLogger.logRateUsReviewLaunched("in-app review")
        } else {
            task.exception?.let { Logger.logError(it) }
            userEventLogger.logRateUsError("launch", task.exception)
        }
    }

    private fun observeLifecycleForReviewLaunch() {
        var pauseTime: Long? = null
        val observer = object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                pauseTime = System.currentTimeMillis()
                // The observer removes itself on the first pause, so only one pause is recorded
                // per launch.
                lifecycleOwner.lifecycle.removeObserver(this)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        lifecycleOwner.lifecycleScope.launch {
            delay(1_000)
            // No pause within one second is treated as a failed launch; the observer is removed
            // here as well, so it never outlives this check.
            if (pauseTime == null) {
                // pause/resume didn't happen -> maybe something went wrong
                lifecycleOwner.lifecycle.removeObserver(observer)
                userEventLogger.logRateUsError("launch", RuntimeException(
                    "Activity pause not happened after review launch!"
                ))
            }
        }
    }

    init {
        lifecycleOwner.lifecycleScope.launch {
            // StateFlow delivers its current value on collection, so the star animates in at once
            // if the model starts with true.
            model.promptFlow.collect { visible ->
                starView.isEnabled = false
                if (visible) {
                    starView.visibility = View.VISIBLE
                    // Applies the current fraction before starting so the first drawn frame
                    // matches the animation rather than the view's previous state.
                    applyAnimationFrame(animator)
                    animator.start()
                } else {
                    animator.reverse()
                }
            }
        }
        starView.background = RippleDrawable(
            ColorStateList.valueOf(activity.getColor(ColorResources.ripple)),
            null,
            null
        )
        starView.elevation = activity.resources.getDimension(ResDimen.elevation)
        starView.clipToOutline = false
        starView.setOnClickListener(::onStarClicked)
        starView.clipToOutline = false
    }

    private fun onStarClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        userEventLogger.logRateUsStarClick()
        // Updating the model first makes the flow emit false, which reverses the star away while
        // the review request runs.
        model.onStarClicked()
        requestAndLaunchReview()
    }
}
