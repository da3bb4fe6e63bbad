/*
 * Offers a way into the debug screen: with both debug flags off it listens for a tap pattern on
 * the debugTapArea view, and otherwise it shows the overlay button at once. Both paths end in
 * addOverlayButton, which puts a floating button on the window's decor view. Tapping that button
 * logs an event, swaps the activity's content for DebugScreen's layout and hides the button.
 */
package app.debug

import com.valvivel.telriren.R.dimen as ResDimen
import com.valvivel.telriren.R.id as ResId
import com.valvivel.telriren.R.drawable as ResDrawable
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import com.valvivel.telriren.AppComponent

/**
 * This class provides:
 * 1. Some kind of hidden way to get into the debug screen
 * 2. A Call to `createDebugLayout()` within the activity
 */
class DebugOverlay(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner
) {

    init {
        // With the flags off and no debugTapArea view in the activity, nothing is set up at all.
        if(!AppComponent.component.env.debugEnv && !AppComponent.component.env.debugPanel) {
            activity.findViewById<View>(ResId.debugTapArea)?.apply {
                SosTapDetector(this)
            }
        }else {
            addOverlayButton(activity.window.decorView as FrameLayout)
        }
    }

    private fun addOverlayButton(activityRootLayout: FrameLayout) {
        activityRootLayout.clipChildren = false
        val button = ImageButton(activity).apply {
            setBackgroundResource(ResDrawable.overlayButtonBackground)
            setImageResource(ResDrawable.overlayButtonIcon)
            foreground = RippleDrawable(ColorStateList.valueOf(Color.RED), null, null)
            elevation = activity.resources.getDimension(ResDimen.overlayButtonElevation)
            clipToOutline = false
            setOnClickListener {
                AppComponent.component.userEventLogger.logDebugPanelOpened()
                val layout = DebugScreen(activity, lifecycleOwner).createDebugLayout()
                // setContentView replaces only the content area, so the button, a direct child of
                // the decor view, stays on screen until it is hidden below.
                activity.setContentView(layout)
                // Remove the button after activating the Debug-Screen
                visibility = View.GONE
            }
        }

        val size = activity.resources.getDimension(ResDimen.buttonSize).toInt()
        // A square of buttonSize on each side, placed on the bottom edge.
        val params = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM).apply {
            /**
             * Start and end are auto swapped to left and right for RTL languages.
             * So we don't need to check layout direction here.
             */
            marginEnd = activity.resources.getDimension(ResDimen.overlayButtonMarginHorizontal).toInt()
            marginStart = activity.resources.getDimension(ResDimen.overlayButtonMarginHorizontal).toInt()
            bottomMargin = activity.resources.getDimension(ResDimen.overlayButtonMarginBottom).toInt()
        }
        activityRootLayout.addView(button, params)
    }

    private inner class SosTapDetector(rootView: View) {
        /**
         * Never cleared: a short press appends a dot and a long press appends a dash.
         */
        private var sequence = ""
        init {
            rootView.apply {
                // Hidden sos signal to enable
                isClickable = true
                setOnClickListener {
                    sequence += "."
                    checkSequence()
                }
                setOnLongClickListener {
                    sequence += "-"
                    checkSequence()
                    // Consuming the long press keeps it from also counting as a short press.
                    true
                }
            }
        }
        private fun checkSequence() {
            // The whole string is compared, so only the first nine presses count: three short,
            // three long, three short. Later presses make the string longer, so the button is
            // added only once.
            if (sequence == "...---...") {
                val rootLayout = this@DebugOverlay.activity.window.decorView as FrameLayout
                addOverlayButton(rootLayout)
            }
        }

    }
}
