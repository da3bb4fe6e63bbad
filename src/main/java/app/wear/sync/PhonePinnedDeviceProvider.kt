/*
 * Runs a request loop to the phone through WearRequestController and publishes the pinned device
 * it reports as a flow. Each pass encodes a PinnedDeviceStateRequest carrying the last state
 * received and the previous response's uptime, sends it, decodes the reply and emits its state.
 * The loop starts on construction in the default scope, and state stays null until the first
 * readable reply.
 */
package app.wear.sync

import app.bluetooth2.PinnedDeviceStateRequest
import app.bluetooth2.PinnedDeviceStateResponse
import app.bluetooth2.RawRequest
import app.bluetooth2.Request
import app.bluetooth2.Response
import app.bluetooth2.WearRequestController
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhonePinnedDeviceProvider(
    private val wearRequestController: WearRequestController,
    private val threadUtil: ThreadScopes,
) {

    private val mutableState = MutableStateFlow<PinnedDeviceOnPhone?>(null)
    val state: Flow<PinnedDeviceOnPhone?> = mutableState

    init {
        threadUtil.defaultScope.launch {
            var nextRequest: Request = PinnedDeviceStateRequest(null)
            var remoteUptime: Long? = null
            while (true) {
                val nextRawRequest = RawRequest(
                    requestId = wearRequestController.generateUuid(),
                    payload = wearRequestController.json.encodeToString(Request.serializer(), nextRequest),
                    previousResponseUptime = remoteUptime,
                    protocolVersion = "1"
                )
                val response = wearRequestController.sendRequest(nextRawRequest)
                    .getOrElse { error ->
                        Logger.logError(error)
                        // A failed send logs the error and ends the whole coroutine, so no more
                        // requests are made and state keeps its last value.
                        return@launch
                    }
                // Stored before decoding so that the retry after an unreadable payload still
                // reports this uptime.
                remoteUptime = response.remoteUptime
                val interpretedResponse = runCatching {
                    wearRequestController.json.decodeFromString(Response.serializer(), response.payload)
                }.onFailure {
                    Logger.logError(it)
                }.getOrNull()
                // An unreadable response resends the same request with the new uptime
                if (interpretedResponse == null) continue
                val stateResponse = interpretedResponse as PinnedDeviceStateResponse
                mutableState.emit(stateResponse.state)
                // The next request echoes the state that was just emitted.
                nextRequest = PinnedDeviceStateRequest(stateResponse.state)
            }
        }
    }
}
