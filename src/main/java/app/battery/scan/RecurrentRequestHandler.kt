/*
 * Polls a wearable for battery state in a coroutine loop. Each DeviceBatteryRequest carries the
 * latest known BatteryUpdate, and each decoded response is forwarded to results. lastResponse is
 * shared by every handle call on the same instance, so a new poll starts from the most recent
 * update. The loop ends when a send fails or after interruption.
 */
package app.battery.scan

import app.bluetooth2.DeviceBatteryRequest
import app.bluetooth2.DeviceBatteryResponse
import app.bluetooth2.RawRequest
import app.bluetooth2.Request
import app.bluetooth2.Response
import app.bluetooth2.WearRequestController
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class RecurrentRequestHandler(
    private val wearRequestController: WearRequestController,
    private val threadUtil: ThreadScopes
) : RequestHandler {
    /**
     * Written after each decoded response and read to seed the first request of every later handle
     * call.
     */
    private val lastResponse = AtomicReference<BatteryUpdate?>(null)

    override fun handle(payload: Payload, results: (BatteryUpdate) -> Unit): Interrupter {
        val wasInterrupted = AtomicBoolean(false)
        var job: Job? = null
        job = threadUtil.defaultScope.launch {
            // Null on the first send. After that it carries the remote uptime from the previous
            // response.
            var lastReceivedUptime: Long? = null
            var currentRequest: Request? = DeviceBatteryRequest(payload, lastResponse.get())
            while (currentRequest != null) {
                val response = wearRequestController.sendRequest(
                    RawRequest(
                        wearRequestController.generateUuid(),
                        wearRequestController.json.encodeToString(currentRequest),
                        lastReceivedUptime,
                        "1"
                    )
                ).getOrElse {
                    // A failed send ends the job. No error update is passed to results.
                    Logger.logError(it)
                    return@launch
                }
                lastReceivedUptime = response.remoteUptime

                // A response that cannot be decoded is logged and the same request is sent again
                runCatching {
                    wearRequestController.json.decodeFromString<Response>(response.payload)
                }.onSuccess { batteryResp ->
                    batteryResp as DeviceBatteryResponse
                    lastResponse.set(batteryResp.batteryRequestResult)

                    results(batteryResp.batteryRequestResult)
                    // The interrupt flag is checked after each delivered result. When it is set,
                    // currentRequest becomes null and the loop ends.
                    currentRequest = if (wasInterrupted.get()) null else
                        DeviceBatteryRequest(payload, batteryResp.batteryRequestResult)
                }.onFailure {
                    Logger.logError(it)
                }
            }
        }
        // The flag makes the loop stop after its next decoded response even if cancellation has
        // not yet stopped the coroutine. Clearing job means a second call does not cancel again.
        return Interrupter {
            wasInterrupted.set(true)
            job?.cancel()
            job = null
        }
    }
}
