/*
 * Fetches one fresh battery reading for the pinned device, bounded by a timeout.
 * requestWithTimeout suspends the caller and launches two coroutines on the default scope. One
 * waits for the device to connect, starts a low-power scan and waits for a newer battery reading.
 * The other sleeps out the timeout, stops the scan and picks a fallback state from the current
 * connection. Both resume the same continuation, and each stopScan call uses the same request
 * label that startScan was given.
 */
package com.valvivel.telriren.battery.background

import app.battery.BatteryInfoTracker
import app.battery.scan.BatteryInfo
import app.battery.scan.Payload
import app.telriren.core.Logger
import app.telriren.core.select
import app.telriren.core.ThreadScopes
import app.device.ConnectionState
import app.device.DeviceStateController
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import app.scan.ClientRequest
import app.scan.ScanController
import app.scan.ScanRequestResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

public class BackgroundBatteryRequester(
    private val batteryInfoTracker: BatteryInfoTracker,
    private val threadUtil: ThreadScopes,
    private val batteryRequestsRegistry: ScanController,
    private val modelHolder: DeviceModelStore,
    private val pinnedDeviceProvider: PinnedDeviceProvider,
    private val deviceStateController: DeviceStateController,
) {
    /**
     * timeout is in milliseconds, as passed to delay; the default is 130 seconds.
     */
    public suspend fun requestWithTimeout(timeout: Long = 130_000L): BatteryState {
        // The tracking job and the timeout job race; whichever finishes first resumes the
        // continuation and cancels the other. Cancelling the caller cancels both.
        return suspendCancellableCoroutine { continuation ->
            val trackingJob = threadUtil.defaultScope.launch {
                requestBackgroundTracking(continuation)
            }

            val timeoutJob = threadUtil.defaultScope.launch {
                delay(timeout)
                // The tracking job is cancelled before the scan is stopped, so it stops waiting on
                // its flows once the timeout has fired.
                trackingJob.cancel()
                batteryRequestsRegistry.stopScan(
                    "background battery request",
                    "background job timed out. Connected devices: ${deviceStateController.describeDevices()}"
                )
                // The current device state is read once, and an empty flow or a null state counts
                // as not connected. select then chooses between Unavailable and Idle based on
                // whether that state is CONNECTED.
                val result: BatteryState = deviceStateController.observeDeviceState(pinnedDeviceProvider.deviceFlow)
                    .take(1)
                    .toList()
                    .lastOrNull()
                    .let { connDetail ->
                        select(
                            when (connDetail?.state) {
                                ConnectionState.CONNECTED -> true
                                else -> false
                            },
                            BatteryState.BatteryStateUnavailable,
                            BatteryState.BatteryStateIdle,
                        )
                    }
                // Both jobs call resume; the isActive check, made under the continuation's lock,
                // lets only the first one finish the call.
                synchronized(continuation) { if (continuation.isActive) continuation.resume(result) }
            }
            // A null cause means the tracking job finished normally, so the pending timeout is
            // dropped. If the timeout job itself cancelled the tracking job, the cause is non-null
            // and the timeout job is left to resume.
            trackingJob.invokeOnCompletion { if (it == null) timeoutJob.cancel() }
            continuation.invokeOnCancellation { trackingJob.cancel(); timeoutJob.cancel() }
        }
    }

    private suspend fun requestBackgroundTracking(continuation: CancellableContinuation<BatteryState>) {
        // The start time is captured before the scan, so only readings updated strictly after this
        // moment are accepted.
        val currentTime = System.currentTimeMillis()
        // Suspends until the pinned device reports CONNECTED. The filter only passes non-null
        // items, so the !! cannot fail.
        val device = deviceStateController.observeDeviceState(pinnedDeviceProvider.deviceFlow)
            .conflate()
            .filter { it?.state == ConnectionState.CONNECTED }
            .take(1)
            .toList()
            .last()!!.device
        val model = modelHolder.getModel(device)
        // A declined scan is only logged. The method still waits for a fresh reading, so unless
        // one reaches the tracker, the call ends through the timeout.
        when (val result = batteryRequestsRegistry.startScan(
            ClientRequest(
                device,
                model,
                "background battery request",
                Payload.PowerMode.LOW_POWER
            )
        )) {
            is ScanRequestResult.Failure -> Logger.log("Background battery tracking of '${device}' declined with reason: ${result.reason}")
            is ScanRequestResult.Success -> {
                if (result.delayMillis > 0) {
                    Logger.log("Background battery tracking of '${device}' delayed by ${result.delayMillis}ms")
                }
            }
        }

        val deviceBattery = batteryInfoTracker.batteryInfoFlow.filterNotNull()
            .conflate()
            .filter {
                // Readings whose battery is not a BatteryInfo, or whose updatedAt is null, are
                // rejected. For example, with currentTime 1000, updatedAt 1000 fails and 1001
                // passes.
                it.device == device && (it.battery as? BatteryInfo)?.updatedAt?.let { timestamp ->
                    timestamp > currentTime
                } ?: false
            }
            .take(1)
            .toList()
            .last()
        batteryRequestsRegistry.stopScan("background battery request", "background job complete")
        synchronized(continuation) {
            if (continuation.isActive) continuation.resume(BatteryState.BatteryStateAvailable(deviceBattery))
        }
    }
}
