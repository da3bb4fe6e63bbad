/*
 * Rate-limits actions on a coroutine scope. A post more than delayMillis after the last run is
 * launched at once; otherwise the action is deferred as a PendingAction. Later posts replace the
 * deferred action but keep its deadline, and runAndReset clears the pending slot and restarts the
 * timer once the action runs.
 */
package app.telriren.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Debouncer(
    private val scope: CoroutineScope,
    private val delayMillis: Long = 250
) {
    private var pending: PendingAction? = null
    private var lastRunTime: Long = 0L

    fun cancel() {
        val existing = pending
        if (existing != null) {
            pending = null
            existing.cancel()
        }
    }

    fun post(action: () -> Unit) {
        if (System.currentTimeMillis() - lastRunTime > delayMillis) {
            lastRunTime = System.currentTimeMillis()
            scope.launch { action.invoke() }
            return
        }
        val existing = pending
        if (existing == null) {
            PendingAction(delayMillis, action).also { pending = it }.schedule()
            return
        }
        existing.cancel()
        // Keeps the first deadline. With a delay of 250 and a run at t=0, a post at t=100 is due
        // at t=350. A post at t=200 cancels it, gets a remaining delay of 150 and still fires at
        // t=350, with the newer action.
        PendingAction(existing.remainingDelay, action).also { pending = it }.schedule()
    }

    private fun runAndReset(action: () -> Unit) {
        action.invoke()
        pending = null
        lastRunTime = System.currentTimeMillis()
    }

    private inner class PendingAction(
        private val delayMillis: Long,
        action: () -> Unit
    ) {
        private val startedAt = System.currentTimeMillis()
        private val runnable = Runnable { runAndReset(action) }
        var remainingDelay: Long = delayMillis
            private set
        private var job: Job? = null

        fun cancel() {
            // Clamped at zero, so an overdue action is rescheduled to run immediately.
            remainingDelay = (delayMillis - (System.currentTimeMillis() - startedAt))
                .coerceAtLeast(0)
            job?.cancel()
            job = null
        }

        fun schedule() {
            if (delayMillis > 0) {
                job = scope.launch {
                    delay(delayMillis)
                    runnable.run()
                }
                return
            }
            job = scope.launch { runnable.run() }
        }
    }
}
