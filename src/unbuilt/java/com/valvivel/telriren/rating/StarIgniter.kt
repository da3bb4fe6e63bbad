/*
 * Fades, spins and shrinks a star view into place or out again as the model's enabled flow
 * changes, and turns a tap on the star into an in-app review request. setupStarView collects
 * model.enabledFlow through ReviewEnabledCollector, which plays one shared animator forward or in
 * reverse. The animator's end listener then sets the final visibility and enabled state from the
 * star's alpha. A tap logs the event, records it in the model and requests a review flow. On
 * success the flow is launched and checked for an activity pause, and a snackbar with a link to
 * the rating page follows 500 ms after every request.
 */
package com.valvivel.telriren.rating

import analytics.UserEventLogger
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.valvivel.telriren.R
import com.valvivel.telriren.util.bindAnimatorToLifecycle
import common.ErrorReporter
import common.IntentProvider
import common.choose
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import model.RatingModel
import snackbar.SnackbarHolder
import snackbar.SnackbarMessage

class StarIgniter(
    private val activity: AppCompatActivity,
    private val starView: View,
    private val model: RatingModel,
    private val lifecycleOwner: LifecycleOwner,
    private val userEventLogger: UserEventLogger,
    private val snackbarHolder: SnackbarHolder,
    private val intentProvider: IntentProvider,
    private val reviewManagerProvider: () -> ReviewManager,
) {

    /**
     * One animator serves both directions: start() plays 0 to 1 over 1250 ms to show the star, and
     * reverse() plays back toward 0 to hide it.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        bindAnimatorToLifecycle(lifecycleOwner)
        interpolator = OvershootInterpolator(0.35f)
        duration = 1250
        addUpdateListener {
            updateStarFrame(it)
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Alpha equals the animated fraction, so it ends at 1 after a forward run and at 0
                // after a reverse run; that tells which direction just finished.
                val nowVisible = starView.alpha == 1f
                // The collector disables the star before each run, so it becomes clickable again
                // only once it is fully shown.
                starView.isEnabled = nowVisible
                starView.visibility = choose(nowVisible, View.VISIBLE, View.GONE)

                if (nowVisible) {
                    userEventLogger.logRatingVisible()
                    model.recordShown()
                }
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    init {
        setupStarView()
        starView.clipToOutline = false
    }

    /**
     * After a review launch, expects the activity to pause within 1000 ms; if no onPause arrives
     * by then, the observer is removed and an error is logged.
     */
    private fun checkReviewFlowLaunched() {
        var pauseTime: Long? = null

        val pauseTimeCatcher = object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                pauseTime = System.currentTimeMillis()
                activity.lifecycle.removeObserver(this)
            }
        }

        activity.lifecycle.addObserver(pauseTimeCatcher)

        activity.lifecycleScope.launch {
            delay(1000L)
            // pauseTime is captured by both closures, so any onPause before the delay ends counts
            // as a launched flow.
            if (pauseTime == null) {
                activity.lifecycle.removeObserver(pauseTimeCatcher)
                userEventLogger.logError("launch", RuntimeException("Activity pause not happened after review launch!"))
            }
        }
    }

    private fun updateStarFrame(animator: ValueAnimator): Unit =
        animator.run {
            starView.alpha = animatedFraction

            // The star makes 12 full turns over the animation; for example, fraction 0.125 leaves
            // 0.0417 after the modulo, giving local fraction 0.5 and rotation 180 degrees.
            val oneTurnFraction = 1f/12f
            val localAngle = animatedFraction % oneTurnFraction
            val localFraction = localAngle / oneTurnFraction
            starView.rotation = 360f * localFraction
            // Scale starts at 61 at fraction 0 and falls to 1 at fraction 1, so the star appears
            // to drop in from large to normal size.
            val scale = 1f + 60f * (1f - animatedFraction)
            starView.scaleX = scale
            starView.scaleY = scale
        }

    private fun showRatingSnackbar() {
        snackbarHolder.show(
            SnackbarMessage(
                message = activity.getString(R.string.rating_snackbar_message),
                actionText = activity.getString(R.string.rating_snackbar_action),
                durationMs = 10_000,
                action = SnackbarAction(activity, userEventLogger, intentProvider),
                level = SnackbarMessage.Level.INFO
            )
        )
    }

    /**
     * The snackbar is launched on its own timer and is shown whether or not the review request
     * succeeds.
     */
    private fun requestReviewFlow() {
        val manager = reviewManagerProvider()
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener {
            onReviewRequestComplete(manager, this@StarIgniter, it)
        }
        activity.lifecycleScope.launch {
            delay(500L)
            showRatingSnackbar()
        }
    }

    /**
     * On success, launches the review flow and starts the pause check; on failure, reports the
     * exception if there is one and logs the failed request.
     */
    private fun onReviewRequestComplete(
        manager: ReviewManager,
        igniter: StarIgniter,
        task: Task<ReviewInfo>
    ) {
        if (task.isSuccessful) {
            // During review flow, activity is paused.
            val reviewInfo = task.result
            val flow = manager.launchReviewFlow(igniter.activity, reviewInfo)
            igniter.checkReviewFlowLaunched()

            flow.addOnCompleteListener { onReviewFlowComplete(igniter, it) }
        } else {
            task.exception?.let {
                ErrorReporter.report(it)
            }
            igniter.userEventLogger.logError("request", task.exception)
        }
    }

    /**
     * Logs the outcome of a launched review flow as either a launch event or an error.
     */
    private fun onReviewFlowComplete(igniter: StarIgniter, task: Task<Void>) {
        if (task.isSuccessful) {
            igniter.userEventLogger.logReviewLaunched("in-app review")
        } else {
            task.exception?.let {
                ErrorReporter.report(it)
            }
            igniter.userEventLogger.logError("launch", task.exception)
        }
    }

    private fun setupStarView() {
        lifecycleOwner.lifecycleScope.launch {
            model.enabledFlow.collect(
                ReviewEnabledCollector(this@StarIgniter)
            )
        }
        // A ripple with no content and no mask, tinted with the star ripple color, gives tap
        // feedback.
        starView.background = RippleDrawable(
            ColorStateList.valueOf(activity.getColor(R.color.star_ripple)),
            null,
            null
        )
        starView.elevation = activity.resources.getDimension(R.dimen.star_elevation)

        starView.clipToOutline = false
        starView.setOnClickListener {
            onStarClicked(this@StarIgniter, it)
        }
    }

    private fun onStarClicked(igniter: StarIgniter, view: View?) {
        igniter.userEventLogger.logStarTapped()
        igniter.model.recordTap()
        igniter.requestReviewFlow()
    }

    /**
     * Used as the snackbar's action. The activity is held through a WeakReference, so once it has
     * been collected, tapping the action does nothing.
     */
    class SnackbarAction(
        activity: AppCompatActivity,
        private val logger: UserEventLogger,
        private val intentProvider: IntentProvider
    ) : () -> Unit {
        private val activityRef = WeakReference(activity)

        fun openRatingPage() {
            activityRef.get()?.run {
                logger.logReviewLaunched("snackbar")
                startActivity(intentProvider.reviewPageIntent())
            }
        }

        override fun invoke() = openRatingPage()
    }

    private class ReviewEnabledCollector(private val igniter: StarIgniter) :
        FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            onEnabledChanged(value)
        }

        fun onEnabledChanged(enabled: Boolean) {
            // Every emission disables the star first; only onAnimationEnd after a forward run
            // enables it again.
            igniter.starView.isEnabled = false
            if (enabled) {
                igniter.starView.visibility = View.VISIBLE
                // Applies the animator's current fraction to the view before start, so the star's
                // transform matches the animator when it begins.
                igniter.updateStarFrame(igniter.animator)
                igniter.animator.start()
            } else {
                // Reversing runs back to fraction 0; onAnimationEnd then finds alpha 0 and sets
                // the view to GONE.
                igniter.animator.reverse()
            }
        }
    }
}
