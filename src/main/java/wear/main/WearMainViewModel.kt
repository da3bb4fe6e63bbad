/*
 * Turns four live sources into one MainUiState that the watch screen collects from uiState: the
 * phone link's availability, the chooser's state, the device pinned on the phone and the tile
 * model. Collection starts in the constructor and runs on the supplied scope. Each combined
 * emission is mapped by computeUiState and written into a state flow that starts as a placeholder
 * list. Actions on the produced lists either schedule a navigation intent on the phone or ask the
 * paired-device state to reconnect, and the outcome of a reconnect returns through the
 * availability flow.
 */
package wear.main

import app.telriren.core.StringResources
import app.chooser.ChooserScreenState
import app.chooser.PinnedDeviceController
import app.availability.Availability
import app.availability.PairedDeviceState
import navigation.PhoneNavigationIntent
import app.navigation.PhoneNavigationIntentScheduler
import app.wear.sync.PinnedDeviceOnPhone
import app.wear.sync.PhonePinnedDeviceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import wear.tile.WearTileScreenModel

class WearMainViewModel(
    private val chooserModel: PinnedDeviceController,
    private val scope: CoroutineScope,
    private val textResources: StringResources,
    private val phoneNavigationIntentScheduler: PhoneNavigationIntentScheduler,
    private val pairedDeviceState: PairedDeviceState,
    private val tileScreenModel: WearTileScreenModel,
    private val phonePinnedDeviceProvider: PhonePinnedDeviceProvider
) {
    /**
     * The screen shows this placeholder until all four sources have emitted at least once, because
     * combine waits for a first value from each.
     */
    private val mutableUiState = MutableStateFlow<MainUiState>(
        MainUiState.ActionList(
            title = "...",
            description = "...",
            actions = emptyList(),
            nameForReporting = "initial"
        )
    )

    /**
     * Backed by a state flow, so a late collector gets the latest state at once, and a value equal
     * to the current one is not re-emitted. For tiles, that means a change to statusText or the
     * callbacks alone does not reach the screen.
     */
    val uiState: Flow<MainUiState> = mutableUiState

    /**
     * Runs after mutableUiState is initialised, because property initialisers and init blocks run
     * in declaration order. Moving this block above the field could let collection write to a
     * property that is not yet set.
     */
    init {
        startObserving()
    }

    /**
     * The only action opens the phone app. The reporting name embeds the reason, so a null reason
     * yields "empty items (null)".
     */
    private fun buildEmptyState(state: ChooserScreenState): MainUiState.ActionList =
        MainUiState.ActionList(
            title = textResources.emptyItemsTitle(),
            description = textResources.emptyItemsDescription(),
            actions = listOf(
                MainUiState.ActionList.Action(
                    "open phone app",
                    onAction = ::openMainScreen
                )
            ),
            nameForReporting = "empty items (${state.emptyItemsReason})"
        )

    private fun openMainScreen() {
        phoneNavigationIntentScheduler.schedule(PhoneNavigationIntent.MAIN_SCREEN)
    }

    private fun startObserving() {
        scope.launch {
            // The launched job is not kept, so it ends only when the scope is cancelled. Every
            // later emission from any source recomputes the whole state.
            combine(
                pairedDeviceState.availability,
                chooserModel.state,
                phonePinnedDeviceProvider.state,
                tileScreenModel.state
            ){ connectionState,state,pinnedDevice,tileModel ->

                computeUiState(connectionState,state, pinnedDevice, tileModel)
            }
                .collect {
                    mutableUiState.value = it
                }
        }

    }

    /**
     * Checks run in priority order. A missing phone link wins over everything. Next, a missing
     * pinned device or tile model gives the empty state whatever the reason. Only then does the
     * chooser's reason pick the screen. Example: availability NOT_AVAILABLE with a tile ready
     * still shows the connect-wait list.
     */
    private fun computeUiState(
        connectionState: Availability,
        state: ChooserScreenState,
        pinnedDevice: PinnedDeviceOnPhone?,
        tileModel: MainUiState.WearTileViewModel?
    ): MainUiState =
        when {
            connectionState == Availability.NOT_AVAILABLE -> MainUiState.ActionList(
                title = textResources.connectWaitTitle(),
                description = textResources.connectWaitDescription(),
                actions = listOf(
                    MainUiState.ActionList.Action(
                        title = textResources.connectActionTitle(),
                        onAction = ::retryConnection
                    )
                ),
                nameForReporting = "wear connect wait"
            )

            // Also taken when a pinned entry exists but its device is null.
            pinnedDevice?.device == null -> buildEmptyState(state)
            tileModel == null -> buildEmptyState(state)
            else -> when (state.emptyItemsReason) {
                ChooserScreenState.EmptyItemsReason.BLUETOOTH_DISABLED -> MainUiState.ActionList(
                    title = textResources.bluetoothDisabledTitle(),
                    description = textResources.bluetoothDisabledDescription(),
                    actions = listOf(
                        MainUiState.ActionList.Action(
                            title = textResources.enableBluetoothTitle(),
                            onAction = ::openBluetoothEnable
                        )
                    ),
                    nameForReporting = "empty items (${state.emptyItemsReason})"
                )

                ChooserScreenState.EmptyItemsReason.NO_PAIRED_DEVICES -> MainUiState.ActionList(
                    title = textResources.noPairedDevicesTitle(),
                    description = textResources.noPairedDevicesDescription(),
                    actions = listOf(
                        MainUiState.ActionList.Action(
                            title = "Open Devices",
                            onAction = ::openBluetoothSettings
                        )
                    ),
                    nameForReporting = "empty items (${state.emptyItemsReason})"
                )

                // A missing permission and an unknown reason both show the tile itself. This when
                // is used as a value, so any new reason needs its own branch here.
                ChooserScreenState.EmptyItemsReason.NO_PERMISSION_GRANTED -> tileModel
                null -> tileModel // don't know the reason why there are no items
            }
        }

    private fun openBluetoothEnable() {
        phoneNavigationIntentScheduler.schedule(PhoneNavigationIntent.BLUETOOTH_ENABLE)
    }

    private fun openBluetoothSettings() {
        phoneNavigationIntentScheduler.schedule(PhoneNavigationIntent.BLUETOOTH_SETTINGS)
    }

    /**
     * Does not touch the UI state directly; a changed availability comes back through the combined
     * flow.
     */
    private fun retryConnection() {
        pairedDeviceState.reconnect()
    }
}
