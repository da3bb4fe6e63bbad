/*
 * Animates three image views. The side views fade and slide inward in an intro, then rock in and
 * out in an endless loop, while the center view cross-fades between two images on a repeating
 * timer. start installs the cross-fade drawable and, only when the system animator scale is above
 * zero, starts the cross-fade and the intro; the intro's end starts the loop. Lifecycle observers
 * pause and resume the animators and, at destroy, stop the loop and the cross-fade callbacks.
 */
package app.chooser

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Handler
import android.provider.Settings
import android.view.animation.OvershootInterpolator
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.telriren.core.dpToPx
import com.valvivel.telriren.R

internal class TriSlideAnimator(
  private val leftView: AppCompatImageView,
  private val centerView: AppCompatImageView,
  private val rightView: AppCompatImageView,
  private val lifecycle: Lifecycle,
) {

  private val resources = centerView.resources
  private val context = centerView.context

  /**
   * Inward offset reached at the end of the intro; the loop starts from the same offset, so there
   * is no jump.
   */
  private val edgeSlidePx = dpToPx(8f, context)
  /**
   * Extra travel in the loop: left moves from 8 to 12 dp and back, taking 3 s each way, and right
   * mirrors it.
   */
  private val loopSlidePx = dpToPx(4f, context)

  private val loopAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
    duration = 3000L
    repeatCount = ValueAnimator.INFINITE
    repeatMode = ValueAnimator.REVERSE
    addUpdateListener {
      leftView.translationX = edgeSlidePx + loopSlidePx * animatedFraction
      rightView.translationX = -edgeSlidePx - loopSlidePx * animatedFraction
    }

    // This is registered when the animator is built, so pause and resume follow the lifecycle for
    // the whole life of this object. At destroy the loop and the reposting cross-fade end for good.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
      override fun onResume(owner: LifecycleOwner) {
        resume()
      }

      override fun onPause(owner: LifecycleOwner) {
        pause()
      }

      override fun onDestroy(owner: LifecycleOwner) {
        cancel()
        // A null token removes every posted callback, which breaks the self-reposting cross-fade
        // chain.
        handler.removeCallbacksAndMessages(null)
      }
    })
  }

  /**
   * Both images are first turned into bitmaps; the !! throws while this object is built if either
   * drawable can't be loaded.
   */
  private val transDrawable =
    TransitionDrawable(arrayOf(createDrawable(R.drawable.transition_first), createDrawable(R.drawable.transition_second)))
  /**
   * Each fade lasts 4.5 s and the next is posted 4.5 s after the previous one starts, so the
   * center fades forward and back without a pause.
   */
  private val transDuration = 4500
  private val transInterval = 4500L

  /**
   * Uses the looper of the thread that builds this object.
   */
  private val handler = Handler()

  private fun startIntroAnimation() {
    // Runs 0.8 s after a 0.25 s delay; the overshoot pushes the fraction briefly above 1, so the
    // side views slide past the 8 dp offset before settling.
    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 800L
      interpolator = OvershootInterpolator()
      startDelay = 250L
      addUpdateListener {
        updateIntro(this)
      }
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
          loopAnimator.start()
        }

        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
      })
    }
    // Put the side views at the first frame while the start delay runs
    updateIntro(animator)
    animator.start()
    // Pauses and resumes the intro with the lifecycle; the loop has its own observer.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
      override fun onResume(owner: LifecycleOwner) {
        animator.resume()
      }

      override fun onPause(owner: LifecycleOwner) {
        animator.pause()
      }
    })
  }

  /**
   * Fraction 0 hides the side views at rest; fraction 1 shows them fully, moved 8 dp inward.
   */
  private fun updateIntro(animator: ValueAnimator) {
    leftView.alpha = animator.animatedFraction
    rightView.alpha = animator.animatedFraction

    leftView.translationX = edgeSlidePx * animator.animatedFraction
    rightView.translationX = -edgeSlidePx * animator.animatedFraction
  }

  /**
   * One call fades forward, waits the interval, fades back and reposts itself, so the cycle runs
   * until the handler is cleared.
   */
  private val crossFadeRunnable = object : Runnable {
    override fun run() {
      // 处理过渡动画效果，并在结束后跳转到下一个
      transDrawable.startTransition(transDuration)
      // 延迟“执行”下一个动画（reverse the animation after the transition has finished）
      // 添加handler Callback
      handler.postDelayed({
        transDrawable.reverseTransition(transDuration)
        handler.postDelayed(this, transInterval)
      }, transInterval)
    }
  }

  private fun createDrawable(@DrawableRes id: Int) =
    BitmapDrawable(
      resources,
      ContextCompat.getDrawable(context, id)!!.toBitmap()
    )

  fun start() {
    transDrawable.apply {
      isCrossFadeEnabled = true
    }
    centerView.setImageDrawable(transDrawable)

    // With animations off only the first image shows, and no timer or animator runs.
    if (isAnimatorEnabled()) {
      crossFadeRunnable.run()
      startIntroAnimation()
    }
  }

  /**
   * Uses 1 when the value can't be read, so animations run unless the scale is set to zero.
   */
  private fun isAnimatorEnabled() = Settings.System.getFloat(
    context.contentResolver,
    Settings.Global.ANIMATOR_DURATION_SCALE,
    1.0f
  ) > 0f
}
