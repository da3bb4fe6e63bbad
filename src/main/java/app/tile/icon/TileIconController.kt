/*
 * Turns battery info, tile data, an activity flag and a start time into a phase input, maps that
 * input to one of four icon phases, and passes the current frame, the previous frame and a
 * transition fraction to the combiner callback. Phase changes go through a debouncer on the main
 * scope. The debounced step records the old phase, switches to the new one, redraws, and starts a
 * 250 ms transition animator whose updates redraw again. A looping progress animator drives the
 * progress renderer while the phase is IN_PROGRESS or a transition is running. Init starts
 * collection and the animators, and stop runs when collection ends.
 */
package app.tile.icon

import android.animation.Animator
import android.animation.ValueAnimator
import app.battery.FusedBatteryInfo
import app.telriren.core.Debouncer
import app.telriren.core.LogSettings
import app.telriren.core.ThreadScopes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tile.TileData
import tile.TileState

/**
 * Coordinates the interplay between various rendering strategies for accurately rendering the tile icon.
 */
class TileIconController(private val scope: CoroutineScope,
                         private val threadUtil: ThreadScopes,
                         private val frames: TileRenderer,
                         private val batteryData: Flow<FusedBatteryInfo?>,
                         private val tileData: StateFlow<TileData?>) {

  /**
   * Holds whichever pending job clears the activity flag; both start and markActivity store into
   * it, so a newer call cancels the older delay.
   */
  private var refreshJob: Job? = null
  private var lastState: RenderState? = null
  /**
   * Phase from before the last debounced change; it stays null until the first change, so refresh
   * draws no previous frame until then.
   */
  private var previousPhase: IconPhase? = null

  private var phase: IconPhase = IconPhase.INITIAL
  private val tag = "IconStateController@${hashCode()}"

  /**
   * Phase changes are posted through this; stop cancels it so that no queued change runs after
   * collection ends.
   */
  private val throttle = Debouncer(threadUtil.mainScope, 500L)

  private val updateListener =
      ValueAnimator.AnimatorUpdateListener {
        refresh()
      }

  /**
   * Runs from 0 to 1 over 250 ms after a phase change. Its animated fraction goes to the combiner
   * along with both frames.
   */
  private val transitionAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
    duration = 250L
  }
  private val progressAnimator = ValueAnimator
      .ofFloat(0f, 1f)
      .apply {
        addUpdateListener { animator ->
          frames
              .progressRenderer
              .setProgress(animator.animatedFraction)

          /* Redraws while the current or the previous phase is in progress,
           * so the progress frame follows the animation.
           */
          if (phase == IconPhase.IN_PROGRESS ||
              previousPhase == IconPhase.IN_PROGRESS) {
            refresh()
          }
        }

        // Rechecks on start and on end whether the loop should run, using the same rule as after
        // each phase change.
        addListener(object : Animator.AnimatorListener {
          override fun onAnimationCancel(animation: Animator) {}

          override fun onAnimationEnd(animation: Animator) {
            updateProgressAnimation()
          }

          override fun onAnimationRepeat(animation: Animator) {}

          override fun onAnimationStart(animation: Animator) {
            updateProgressAnimation()
          }
        })

        // With REVERSE and INFINITE, the fraction sweeps 0→1 then 1→0, each leg taking 750 ms, so
        // the progress frame keeps moving until the animator is paused.
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
        duration = 750L
      }

  /**
   * The default does nothing, so no frame reaches a caller until this callback is assigned.
   */
  var combiner: (LabeledBitmap, LabeledBitmap?, Float) -> Unit = {_, _, _ -> }
  private val activityState = MutableStateFlow(false)

  private val timeState = MutableStateFlow(0L)

  init {
    // combine emits only after every source has emitted once, and filterNotNull holds back all
    // output until tile data is non-null. A missing battery gives hasSnapshot false and timestamp
    // 0.
    val collectJob = scope.launch {
      combine(
          batteryData,
          tileData.filterNotNull(),
          activityState,
          timeState,
          { battery, tile, hasActivity, time ->
            IconPhaseInput(tileViewState = tile.tileViewState,
                hasActivity = hasActivity, hasSnapshot = battery != null,
                timestamp = battery?.battery?.updatedAt ?: 0L,
                time
            )
          }
      ).collect {
        onTileStateChanged(it)
      }
    }

    start()
    // stop runs when collection finishes, for example when the scope is cancelled, and it pauses
    // both animators.
    collectJob.invokeOnCompletion { stop() }
  }

  /**
   * Raises the activity flag and clears it again after 500 ms.
   */
  fun markActivity() {
    activityState.value = true
    // Cancelling first means that with repeated calls only the last one's 500 ms delay clears the
    // flag.
    refreshJob?.cancel()
    refreshJob = threadUtil.mainScope.launch {
      delay(500L)
      activityState.value = false
    }
  }

  private fun start() {
    transitionAnimator.resume()
    transitionAnimator.addUpdateListener(updateListener)
    updateProgressAnimation()

    // Seeds the time input with the start moment; combine includes this value in every phase
    // input.
    timeState.value = System.currentTimeMillis()

    // Both children clear the flag after 250 ms. They sit under one parent job, so cancelling
    // refreshJob in stop or markActivity cancels both.
    refreshJob = threadUtil.mainScope.launch {
      launch {
        delay(250L)
        activityState.value = false
      }

      launch {
        delay(250L)
        activityState.value = false
      }
    }
  }

  private fun stop() {
    transitionAnimator.pause()
    transitionAnimator.removeUpdateListener(updateListener)
    updateProgressAnimation()
    throttle.cancel()

    refreshJob?.cancel()
    refreshJob = null
  }

  private fun refresh() {
    val current = frameProviderFor(phase).frame()

    val previous =
        previousPhase
            ?.let { frameProviderFor(it) }
            ?.frame()

    val state = RenderState(
        currentLabel = current.id,
        previousLabel = previous?.id,
        transitionFraction = transitionAnimator.animatedFraction
    )

    // Skips both the log and the combiner call when the new render state matches the last one
    // drawn.
    if (state.matches(lastState)) {
      return
    }

    if (LogSettings.isEnabled) {
      "Tile render update: $lastState -> $state".apply {
        LogSettings.logger.log(tag, this)
        LogSettings.debugLog?.log(tag, this)
      }
    }

    lastState = state
    // lastState is updated before the callback, so a redraw triggered again with the same labels
    // and fraction is skipped.
    this.combiner(current, previous, transitionAnimator.animatedFraction)
  }

  private fun onTileStateChanged(input: IconPhaseInput) {
    val newPhase = mapPhase(input)

    // If the phase is unchanged, only BATTERY_STATUS redraws, which lets fresh battery data reach
    // the renderer. Other unchanged phases return without any work.
    if (this@TileIconController.phase == newPhase) {
      if (this@TileIconController.phase == IconPhase.BATTERY_STATUS) {
        refresh()
      }

      return
    }

    throttle.post {
      previousPhase = this@TileIconController.phase
      this@TileIconController.phase = newPhase
      refresh()

      // The first INITIAL→DEFAULT change gets no transition animation. Both phases use the app
      // icon renderer, so the frame is the same.
      if (previousPhase != IconPhase.INITIAL ||
          this@TileIconController.phase != IconPhase.DEFAULT) {
        if (LogSettings.isEnabled) {
          "Starting transition animator: $previousPhase -> ${this@TileIconController.phase}"
              .apply {
                LogSettings.logger.log(tag, this)
                LogSettings.debugLog?.log(tag, this)
              }
        }

        transitionAnimator.start()
      }

      updateProgressAnimation()
    }
  }

  private fun updateProgressAnimation() {
    // For example, with phase DEFAULT and a transition still running, the loop keeps going until
    // the transition ends, and onAnimationEnd then rechecks.
    val shouldRun = phase == IconPhase.IN_PROGRESS || transitionAnimator.isRunning
    val canRun = scope.isActive

    if (!shouldRun || !canRun) {
      if (progressAnimator.isRunning) {
        if (LogSettings.isEnabled) {
          "Stopping progress animator! Can run: $canRun Should run: $shouldRun"
              .apply {
                LogSettings.logger.log(tag, this)
                LogSettings.debugLog?.log(tag, this)
              }
        }
        // Pausing keeps the animator started, so the isStarted branch below does not restart it.
        progressAnimator.pause()
      }
    } else if (!progressAnimator.isStarted) {
      if (LogSettings.isEnabled) {
        LogSettings.logger.log(tag, "Starting progress animator!")
        LogSettings.debugLog?.log(tag, "Starting progress animator!")
      }

      progressAnimator.start()
    } else if (LogSettings.isEnabled) {
      LogSettings.logger.log(tag, "Progress animator already started!")
      LogSettings.debugLog?.log(tag, "Progress animator already started!")
    }
  }

  /**
   * For example, tile ACTIVE, hasActivity true and a snapshot inside the window gives
   * BATTERY_STATUS, which overrides the activity flag. A tile in IN_PROGRESS never yields
   * BATTERY_STATUS.
   */
  private fun mapPhase(input: IconPhaseInput): IconPhase {
    val default =
      when (input.tileViewState) {
        TileState.IN_PROGRESS -> IconPhase.IN_PROGRESS
        else -> IconPhase.DEFAULT
      }

    val phase = input.hasActivity
        .let {
          if (it) {
            IconPhase.IN_PROGRESS
          } else {
            default
          }
        }

    return if (input.hasSnapshot && input.isRecentlyActive() && default != IconPhase.IN_PROGRESS) {
      IconPhase.BATTERY_STATUS
    } else {
      phase
    }
  }

  private fun IconPhaseInput.isRecentlyActive(): Boolean {
    val isActive = tileViewState == TileState.ACTIVE
    // Elapsed time is measured against the wall clock when mapping runs, not when the input was
    // built.
    val elapsed = System.currentTimeMillis() - timestamp
    return elapsed < ActivityTiming.windowMillis && isActive
  }

  private fun frameProviderFor(phase: IconPhase): FrameProvider =
      when (phase) {
        // INITIAL and DEFAULT share the app icon renderer and differ only in how the first
        // transition is handled.
        IconPhase.INITIAL,
        IconPhase.DEFAULT -> frames.appIconRenderer
        IconPhase.IN_PROGRESS -> frames.progressRenderer
        IconPhase.BATTERY_STATUS -> frames.batteryRenderer
      }
}
