/*
 * Forwards each AppMessage from eventSource to the paired wearable at dispatchPath, one event at a
 * time. The collector started in init suspends on each event until the platform API reports
 * delivery, so later events queue behind it in arrival order. A false send result parks the loop
 * until the paired device reports AVAILABLE, and then the same event is resent.
 */
package app.brivaza

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

import app.telriren.core.LogSettings
import app.telriren.core.Logger

import app.events.AppMessage

import app.availability.Availability
import app.availability.PairedDeviceState

class BrivaZaDispatcher(
    private val eventSource: Flow<AppMessage>,
    private val dispatchPath: String,
    private val scope: CoroutineScope,
    private val pairedDeviceState: PairedDeviceState,
    private val wearablePlatformApi: PlatformApi,
) {
    /**
     * Collection starts at construction and runs until scope is cancelled.
     */
    init {
        scope.launch {
            eventSource.collect { event -> dispatchWhenAvailable(event) }
        }
    }

    // Suspends until the event has been delivered; the retry loop itself runs in [scope].
    private suspend fun dispatchWhenAvailable(event: AppMessage) = suspendCancellableCoroutine<Unit> { continuation ->
        scope.launch {
            while (true) {
                val result = wearablePlatformApi.sendMessage(event, dispatchPath)
                // A failed Result is logged and the send is repeated at once, without waiting on
                // availability.
                if (result.isFailure) {
                    Logger.log("Event dispatching failed!", result.exceptionOrNull())
                    continue
                }
                // Only true counts as delivered; false or null falls through to the availability
                // wait below.
                if (result.getOrNull() == true) {
                    if (LogSettings.isEnabled) {
                        val message = "Dispatched: $event to '$dispatchPath' successfully!"
                        LogSettings.debugLogFor(LOG_TAG, message)?.log(LOG_TAG, message)
                    }
                    // Resuming releases the collector so it can take the next event.
                    continuation.resumeWith(Result.success(Unit))
                    return@launch
                }
                if (LogSettings.isEnabled) {
                    LogSettings.debugLogFor(LOG_TAG, "Waiting wearable is available!")
                        ?.log(LOG_TAG, "Waiting wearable is available!")
                }
                // first suspends until availability emits AVAILABLE, after which the loop resends
                // the same event.
                pairedDeviceState.availability.first { it == Availability.AVAILABLE }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "BrivaZaDispatcher"
    }
}
