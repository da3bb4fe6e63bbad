/*
 * Turns fused battery readings and a pods-recharge status stream into two nullable alert states:
 * one for a low case battery and one for pods that stopped charging. Construction launches two
 * collectors on the default scope and registers for notification events. A dismissal event stores
 * the current time and clears the matching alert, and while that time is within the dismiss window
 * the alert is not raised again. Each reading is evaluated before it is forwarded to the optional
 * sink. While the low battery alert is set, the discharge alert is kept null.
 */
package app.battery.notification

import app.analytics.UserEventLogger
import app.battery.FusedBatteryInfo
import app.battery.FusedBatteryProvider
import app.battery.scan.BatteryInfo
import app.telriren.core.Clock
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import app.storage.TypedStorageEntry
import app.storage.KeyValueStorageProvider
import app.broadcast.BroadcastDispatcher
import app.broadcast.NotificationEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class BatteryNotificationController(
    private val fusedBatteryInfoProvider: FusedBatteryProvider,
    private val podsRechargeDetector: PodsRechargeDetector,
    keyValueStorageProvider: KeyValueStorageProvider,
    broadcastDispatcher: BroadcastDispatcher,
    private val threadUtil: ThreadScopes,
    private val userEventLogger: UserEventLogger,
    private val clock: Clock,
    private val batteryInfoSink: MutableSharedFlow<FusedBatteryInfo>? = null,
) {
    private val exceptionHandler = ExceptionHandler()
    /**
     * Holds the caseUpdateTime string of the last reading that raised a low battery alert, so the
     * same reading cannot raise it a second time.
     */
    private val lowBatteryUidStorage = TypedStorageEntry.create<String>("low_battery_notification_uid", keyValueStorageProvider)
    /**
     * Dismiss times are clock.now() values, compared against the dismiss window in
     * recentlyDismissed.
     */
    private val lowBatteryDismissTime = TypedStorageEntry.create<Long>("low_battery_dismiss_time", keyValueStorageProvider)
    private val lowBatteryState = MutableStateFlow<NotificationData?>(null)
    val lowBatteryAlert: Flow<NotificationData?> = lowBatteryState
    private val podsDischargeDismissTime = TypedStorageEntry.create<Long>("pods_discharge_dismiss_time", keyValueStorageProvider)
    private val podsDischargeState = MutableStateFlow<NotificationData?>(null)
    val podsDischargeAlert: Flow<NotificationData?> = podsDischargeState

    init {
        launchCollectors()
        // Dismissals arrive here from NotificationHelper's receiver through this dispatcher.
        broadcastDispatcher.register(::handleNotificationEvent)
    }

    private fun handleNotificationEvent(event: NotificationEvent) {
        when (event) {
            is NotificationEvent.Dismissed -> {
                // These ids must equal the ids NotificationHelper posts each alert with; any other
                // id is only logged.
                when (event.id) {
                    // low battery notification
                    2930 -> {
                        lowBatteryDismissTime.set(clock.now())
                        lowBatteryState.value = null
                    }
                    // pods discharge notification
                    3132 -> {
                        podsDischargeDismissTime.set(clock.now())
                        podsDischargeState.value = null
                    }
                    else -> logUnhandledNotificationId(event.id)
                }
            }
            // Events other than dismissals need no handling here.
            NotificationEvent.Other -> {}
        }
    }

    private fun logUnhandledNotificationId(id: Int) {
        Logger.log("Unhandled notification id: $id")
    }

    private suspend fun forwardBatteryInfo(fusedBatteryInfo: FusedBatteryInfo) {
        batteryInfoSink?.emit(fusedBatteryInfo)
    }

    private fun isSameNotificationUid(fusedBatteryInfo: FusedBatteryInfo): Boolean {
        return toUid(fusedBatteryInfo) == lowBatteryUidStorage.get()
    }

    private fun toUid(fusedBatteryInfo: FusedBatteryInfo): String {
        return fusedBatteryInfo.caseUpdateTime.toString()
    }

    private fun updateLowBatteryState(fusedBatteryInfo: FusedBatteryInfo) {
        // Readings whose battery is not a BatteryInfo return early and leave the current alert as
        // it is.
        val batteryInfo = fusedBatteryInfo.battery as? BatteryInfo ?: return

        if (recentlyDismissed(lowBatteryDismissTime.get())) return

        val batteryInfoAge = clock.now() - fusedBatteryInfo.caseUpdateTime

        // A reading with isCaseUpdated that is older than the update window also returns early, so
        // the current alert is left unchanged rather than cleared.
        if (
            (fusedBatteryInfo.isCaseUpdated
                    && batteryInfoAge > BatteryThresholds.caseUpdateWindowMs())
        ) {
            return
        }

        // A missing case level is treated as full, so it never counts as low. For example, 0.25
        // passes the 0.3 check and is shown as 25%.
        val currentLevel = batteryInfo.case ?: 1f
        val isLowEnough = currentLevel < 0.3f

        // A level that is not low, a charging case or a reading at least as old as the stale
        // window clears the alert.
        if (!isLowEnough
            || batteryInfo.caseCharging
            || batteryInfoAge >= BatteryThresholds.staleWindowMs()
        ) {
            lowBatteryState.value = null
            return
        }

        // The alert was already raised for this reading, so nothing changes, even if it has since
        // been dismissed and cleared.
        if (isSameNotificationUid(fusedBatteryInfo)) return

        // The uid is saved before the alert is published, so repeat emissions of the same reading
        // stop at the check above.
        lowBatteryUidStorage.set(toUid(fusedBatteryInfo))

        lowBatteryState.value = NotificationData(
            fusedBatteryInfo.device.name,
            "Case battery low: ${(currentLevel * 100).toInt()}%",
            fusedBatteryInfo.device
        )
        // A low battery alert replaces the discharge alert. The combine in
        // watchPodsStoppedCharging keeps the discharge alert null for as long as this one is set.
        podsDischargeState.value = null
    }

    private fun recentlyDismissed(lastDismissedTime: Long?): Boolean {
        // A null time means the alert was never dismissed. Otherwise a dismissal counts as recent
        // while its age is below the window.
        return lastDismissedTime != null &&
                (clock.now() - lastDismissedTime < BatteryThresholds.dismissWindowMs())
    }

    private fun launchCollectors() {
        // The handler logs uncaught failures, so an exception does not propagate out of the scope.
        threadUtil.defaultScope.launch(exceptionHandler) {
            fusedBatteryInfoProvider.state.filterNotNull()
                .collect { fusedBatteryInfo ->
                    updateLowBatteryState(fusedBatteryInfo)
                    forwardBatteryInfo(fusedBatteryInfo)
                }
        }
        threadUtil.defaultScope.launch(exceptionHandler) {
            watchPodsStoppedCharging()
        }
    }

    private suspend fun watchPodsStoppedCharging() {
        // Combine re-runs the checks whenever either the status or the low battery state changes.
        // Nothing is emitted until a first non-null status arrives.
        combine(podsRechargeDetector.statusFlow.filterNotNull(), lowBatteryState) { status, lowBattery ->
            status to (lowBattery != null)
        }.collect { (status, hasLowBattery) ->
            if (hasLowBattery) {
                podsDischargeState.value = null
                return@collect
            }

            if (status.isRejected) {
                podsDischargeState.value = null
                return@collect
            }

            // The dismiss check runs after the two checks above, so a recent dismissal still
            // leaves the alert cleared.
            val dismissedTime = podsDischargeDismissTime.get()
            if (recentlyDismissed(dismissedTime)) {
                podsDischargeState.value = null
                return@collect
            }

            // The detection is logged on every emission that passes all checks, even if the
            // resulting notification data is unchanged.
            userEventLogger.logDischargeDetected(status.reason)
            podsDischargeState.value = NotificationData(
                status.device.name,
                "Pods stopped charging after significant period of time. Is case charged?",
                status.device
            )
        }
    }

    /**
     * Acts as its own context key, so passing it to launch installs it as the coroutine's
     * exception handler.
     */
    private class ExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.log("Uncaught exception inside coroutine", exception)
        }
    }

}
