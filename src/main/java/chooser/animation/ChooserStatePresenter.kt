/*
 * Turns the connection state of the selected device into animation fractions for the view. A
 * coroutine collects PinnedDeviceController state, picks the selected ChooserDeviceItem and passes
 * its toggleState to applyState, which drives the connecting and error FractionAnimators and sets
 * isChecked. Each animator tick calls publish, which copies the current fractions into one shared
 * AnimatorsState and posts that same instance through LiveData. The locator animator starts, ends
 * and is cancelled along with the connecting animator, and close stops all three and drops their
 * listeners.
 */
package chooser.animation

import android.animation.Animator
import android.animation.ValueAnimator

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import app.telriren.core.bindToLifecycle
import app.telriren.core.checkReceiver
import app.chooser.ChooserDeviceItem
import app.chooser.PinnedDeviceController

import java.io.Closeable

import kotlinx.coroutines.launch

/**
 * Presenter controlling the selected device's state animations
 */
class ChooserStatePresenter(
    chooserModel: PinnedDeviceController,
    private val lifecycleOwner: LifecycleOwner
): Closeable {

    /**
     * A single instance is changed in place and reposted on each update, so observers always
     * receive the same object carrying its latest values.
     */
    private val stateHolder = AnimatorsState()
    private val liveData = MutableLiveData<AnimatorsState>(stateHolder)
    /**
     * Stays null until the first selected item arrives, so the first state can never be dropped by
     * the duplicate check in applyState.
     */
    private var state: app.chooser.ConnectionState? = null

    fun getStateLiveData(): LiveData<AnimatorsState> = liveData

    private val connectingAnimator:FractionAnimator

    private val errorAnimator:FractionAnimator

    private val locatorAnimator:ValueAnimator

    /**
     * Animator callbacks call this method. Outside CONNECTING, the connecting and locator
     * fractions are nulled, so a disconnect or an error hides them even while those animators are
     * still winding down.
     */
    private fun publish() {
        if(state== app.chooser.ConnectionState.CONNECTING) {
            stateHolder.connectingFraction = connectingAnimator.fraction
            stateHolder.locatorFraction = locatorAnimator.animatedFraction
        } else {
            stateHolder.connectingFraction = null
            stateHolder.locatorFraction = null
        }
        // errorAnimator only moves toward 1 in the two error states, so this fraction rises
        // only on an error.
        stateHolder.errorFraction = errorAnimator.fraction
        liveData.value = stateHolder
    }

    init {
        // Runs from 0 to 1. Once setRepeating(true) makes it infinite, REVERSE makes it bounce
        // back and forth, which gives a pulsing connecting fraction.
        connectingAnimator = FractionAnimator(ValueAnimator.ofFloat(0f,1f).apply {
                repeatMode = ValueAnimator.REVERSE
                bindToLifecycle(lifecycleOwner)
            }
        ) {
            publish()
        }

        // Fades the error fraction in or out over 500 ms.
        errorAnimator = FractionAnimator(ValueAnimator.ofFloat(0f,1f).apply {
            duration = 500
            bindToLifecycle(lifecycleOwner)
        }
        ) {
            publish()
        }

        // Sweeps from 0 to 1 every 2000 ms without end. The listener below only lets it run while
        // the connecting animator runs, because it starts, ends and cancels the locator along with
        // that animator.
        locatorAnimator = ValueAnimator.ofFloat(0f,1f).apply {
            addUpdateListener {
                publish()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {
                }
                override fun onAnimationEnd(a: Animator) {
                    publish()
                }
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {
                }
            })
            duration = 2000
            repeatCount = ValueAnimator.INFINITE
            connectingAnimator.animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {
                    start()
                }
                override fun onAnimationEnd(a: Animator) {
                    end()
                }
                override fun onAnimationCancel(a: Animator) {
                    cancel()
                }
                override fun onAnimationRepeat(a: Animator) {
                }
            })
            bindToLifecycle(lifecycleOwner)
        }
        // Collection stops when the owner is destroyed. If no item is selected, the emission is
        // ignored and the previous state stays.
        lifecycleOwner.lifecycleScope.launch {
            chooserModel.state
                .collect { newState ->
                    val item =  newState.items
                        .filterIsInstance<ChooserDeviceItem>()
                        .firstOrNull { it.isSelected }
                    if(item!=null) {
                        applyState(item.toggleState)
                    }
                }
        }
    }

    private fun showConnecting() {
        connectingAnimator.setRepeating(true)
        connectingAnimator.animateTo(FractionAnimator.Position.END)
    }

    private fun showError() {
        errorAnimator.animateTo(FractionAnimator.Position.END)
    }

    private fun hideConnecting() {
        connectingAnimator.setRepeating(false)
        connectingAnimator.animateTo(FractionAnimator.Position.START)
    }

    private fun hideError() {
        errorAnimator.animateTo(FractionAnimator.Position.START)
    }

    private fun applyState(
        newState: app.chooser.ConnectionState
    ) {
        // Repeated emissions of the same state return here, so running animations and isChecked
        // are left untouched.
        if(state == newState) {
            return // false update
        }
        state = newState
        // checked is true while connecting, connected or failing to disconnect. It is false while
        // disconnecting, disconnected or after a failed connect. Example: CONNECT_ERROR fades the
        // error in and unchecks the toggle.
        val checked = when(newState) {
            app.chooser.ConnectionState.CONNECTING -> {
                showConnecting()
                hideError()
                true
            }
            app.chooser.ConnectionState.CONNECTED -> {
                hideConnecting()
                hideError()
                true
            }
            app.chooser.ConnectionState.DISCONNECTING -> {
                // Snaps the connecting fraction to 0 instead of animating back. stop publishes
                // that 0, and its cancel also cancels the locator through the listener set in
                // init.
                connectingAnimator.setRepeating(false)
                connectingAnimator.stop(FractionAnimator.Position.START)
                hideError()
                false
            }
            app.chooser.ConnectionState.DISCONNECTED -> {
                connectingAnimator.setRepeating(false)
                connectingAnimator.stop(FractionAnimator.Position.START)
                hideError()
                false
            }
            app.chooser.ConnectionState.DISCONNECT_ERROR -> {
                showError()
                true
            }
            app.chooser.ConnectionState.CONNECT_ERROR -> {
                showError()
                false
            }
        }
        Unit.checkReceiver()
        // isChecked changes without any animator tick, so the holder is posted here directly.
        stateHolder.isChecked = checked
        liveData.value = stateHolder
    }

    /**
     * Cancelling connectingAnimator first still reaches the locator through its listener. Every
     * listener is then removed, so no later tick calls publish.
     */
    override fun close() {
        connectingAnimator.animator.run {
            cancel()
            removeAllListeners()
            removeAllUpdateListeners()
        }
        errorAnimator.animator.run {
            cancel()
            removeAllListeners()
            removeAllUpdateListeners()
        }
        locatorAnimator.run {
            cancel()
            removeAllListeners()
            removeAllUpdateListeners()
        }
    }
}
