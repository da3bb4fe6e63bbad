package tile

import app.analytics.ConnectionSource
import app.analytics.UserEventLogger
import app.bluetooth.DeviceConnector
import app.telriren.core.LogSettings
import app.telriren.core.ThreadScopes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import permissions.Permission
import permissions.PermissionController

/**
 * Quick Settings tile controller.
 *
 * Click flow:
 * 1) If [TileStateModel.isPinnedDeviceUnavailable] holds, check the Bluetooth state and permission,
 *    falling back to the main activity.
 * 2) Otherwise ask the model about the pinned device and disconnect or connect depending on the answer.
 */
class TileController(
    private val controller: DeviceConnector,
    private val scope: CoroutineScope,
    private val tileView: TileTarget,
    private val tileModel: TileStateModel,
    private val intentLauncher: TileIntentLauncher,
    private val logger: UserEventLogger,
    private val threadUtil: ThreadScopes,
    private val animatedRenderer: TileIconBinder,
    private val permissionController: PermissionController,
) {

    init {
        animatedRenderer.attach(tileView)
        // View updates run on threadUtil.dispatcher; null model states are skipped.
        scope.launch(threadUtil.dispatcher) {
            tileModel.state.filterNotNull().collect { state ->
                tileView.setText(state.title, state.subtitle, state.tileViewState)
                tileView.setIconResource(state.icon)
            }
        }
    }

    private suspend fun requestBluetoothIfOff(): Boolean {
        // Returns false without launching anything, which makes the caller fall back to the main
        // activity.
        if (controller.isBluetoothEnabled()) return false

        // With BLUETOOTH_CONNECT granted the enable-Bluetooth intent opens; otherwise the main
        // activity does.
        if (permissionController.isPermissionGranted(Permission.BLUETOOTH_CONNECT)) {
            intentLauncher.requestBluetoothEnable()
        } else {
            intentLauncher.openMainActivity()
        }

        return true
    }

    private fun launchFallback() {
        intentLauncher.openMainActivity()
    }

    fun onTileClick() {
        if (LogSettings.isEnabled) {
            val message = "Tile click detected! Tile($tileView)"
            LogSettings.debugLogFor(TAG, message)?.log(TAG, message)
        }

        val unavailable = tileModel.isPinnedDeviceUnavailable()
        if (unavailable) {
            // Blocks the calling thread until requestBluetoothIfOff finishes. A true result means an
            // activity was already launched.
            if (runBlocking { requestBluetoothIfOff() }) return
            launchFallback()
        } else {
            // The animation starts before the asynchronous check; its result arrives through
            // handleClickResult.
            animatedRenderer.animateClick()
            tileModel.checkConnection(::handleClickResult)
        }
    }

    private fun handleClickResult(connected: Boolean) {
        if (connected) {
            logger.logDisconnectRequest(ConnectionSource.TILE)
            tileModel.onDisconnectClick()
        } else {
            // onConnectClick runs whatever requestBluetoothIfOff returns.
            scope.launch {
                logger.logConnectRequest(ConnectionSource.TILE)
                requestBluetoothIfOff()
                tileModel.onConnectClick()
            }
        }
    }

    companion object {
        private const val TAG = "TileStateController"
    }
}
