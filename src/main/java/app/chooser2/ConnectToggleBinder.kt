/*
 * Keeps a connection switch in step with a device item in both directions. Each LiveData emission
 * maps the item's toggleState onto the switch without firing the listener, while user taps go
 * through checkedListener to chooserModel.setToggle. Row and thumb visuals are handed to
 * SwitchRowBinder and ToggleThumbController, which observe the same item.
 */
package app.chooser2

import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import app.telriren.core.checkReceiver
import app.chooser.ChooserDeviceItem
import app.chooser.ConnectionState
import app.chooser.PinnedDeviceController
import chooser.animation.ChooserStatePresenter

class ConnectToggleBinder(
    private val toggleThumbAnimationState: ChooserStatePresenter,
    private val chooserModel: PinnedDeviceController,
    private val selectionState: PinnedDeviceTracker,
    private val connectToggle: SwitchCompat,
    private val checkbox: AppCompatRadioButton,
    itemData: LiveData<ChooserDeviceItem>,
    lifecycleOwner: LifecycleOwner
) {
    /**
     * Reads the latest item on each tap; if no item has been emitted yet, the tap is ignored and
     * the model is not told.
     */
    private val checkedListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        val device = itemData.value?.device ?: return@OnCheckedChangeListener
        chooserModel.setToggle(device, isChecked)
    }
    private val itemBinder = SwitchRowBinder(
        itemData,
        lifecycleOwner,
        checkbox,
        connectToggle,
        selectionState
    )
    private val thumbController =
        ToggleThumbController(toggleThumbAnimationState, connectToggle.context, itemData, lifecycleOwner)

    init {
        itemData.observe(lifecycleOwner) {
            connectToggle.setOnCheckedChangeListener(checkedListener)
            when (it.toggleState) {
                    ConnectionState.DISCONNECTING,
                    ConnectionState.DISCONNECTED,
                    ConnectionState.CONNECT_ERROR ->
                        setCheckedSilently(false)
                    // Error states keep the switch on the side of the last stable state: a failed
                    // disconnect stays on, a failed connect stays off.
                    ConnectionState.CONNECTING,
                    ConnectionState.CONNECTED,
                    ConnectionState.DISCONNECT_ERROR ->
                        setCheckedSilently(true)
                }.checkReceiver()
        }
        connectToggle.setThumbDrawable(thumbController.drawable)
    }

    private fun setCheckedSilently(isChecked: Boolean) {
        // Detaching first keeps this programmatic change from reaching chooserModel.setToggle as
        // if the user had tapped.
        connectToggle.setOnCheckedChangeListener(null)
        connectToggle.isChecked = isChecked
        connectToggle.setOnCheckedChangeListener(checkedListener)
    }
}
