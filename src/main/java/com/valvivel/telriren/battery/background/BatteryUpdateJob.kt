/*
 * Runs as a periodic WorkManager job that asks for fresh battery data through a
 * BackgroundBatteryRequester and reports the outcome. doWork blocks its worker thread until
 * requestWithTimeout returns a BatteryState. It then logs the elapsed seconds with the previous
 * and new readings and maps the state to a job result. schedule registers the job once under a
 * unique name.
 */
package com.valvivel.telriren.battery.background

import android.content.Context
import android.os.Looper
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.Worker
import com.valvivel.telriren.AppComponent
import app.telriren.core.LogSettings
import app.telriren.core.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

class BatteryUpdateJob(
    appContext: Context, workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    override fun doWork(): ListenableWorker.Result {
        if (LogSettings.isEnabled) {
            LogSettings.logger.log("BatteryUpdateJob", "Starting job!")
            LogSettings.debugLog?.log("BatteryUpdateJob", "Starting job!")
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // The job is not expected to run on the main thread
            Logger.log("")
        }
        val start = System.currentTimeMillis()
        // Read before the request, so the logged message can show the value held before this run
        // next to the new one.
        val batteryInfo = AppComponent.component.batteryInfoTracker.batteryInfoFlow.value
        // Blocks the worker thread until the requester returns or gives up at its timeout; Worker
        // runs doWork off the main thread, which the check above logs against.
        val batteryState = runBlocking {
            BackgroundBatteryRequester(
                AppComponent.component.batteryInfoTracker,
                AppComponent.component.threadScopes,
                AppComponent.component.core.scanController(),
                AppComponent.component.core.deviceModelStore(),
                AppComponent.component.pinnedDeviceProvider,
                AppComponent.component.core.deviceStateController()
            ).requestWithTimeout()
        }
        // Whole seconds by integer division: 2999 ms gives 2.
        val timeSpent = (System.currentTimeMillis() - start) / 1000
        when (batteryState) {
            // Idle reports success without logging anything.
            BatteryState.BatteryStateIdle -> {}
            is BatteryState.BatteryStateAvailable -> {
                AppComponent.component.userEventLogger.logBackgroundJob(
                    success = true,
                    durationSec = timeSpent,
                    message = "${batteryInfo?.battery} -> ${batteryState.battery}"
                )
            }
            BatteryState.BatteryStateUnavailable -> {
                AppComponent.component.userEventLogger.logBackgroundJob(
                    success = false,
                    durationSec = timeSpent,
                    message = "${batteryInfo?.battery} -> null"
                )
                // Only the unavailable case fails the run; idle and available both reach success
                // below.
                return ListenableWorker.Result.failure()
            }
        }
        return ListenableWorker.Result.success()
    }

    companion object {
        /** The shortest period WorkManager allows. */
        private const val PERIOD_MINUTES = 15L

        /**
         * Runs the job periodically, the first time one period from now; a schedule already in
         * place is kept.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "battery_update",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<BatteryUpdateJob>(PERIOD_MINUTES, TimeUnit.MINUTES)
                    .setInitialDelay(PERIOD_MINUTES, TimeUnit.MINUTES).build()
            )
        }
    }
}
