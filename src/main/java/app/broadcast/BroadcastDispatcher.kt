package app.broadcast

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each notification event to every registered listener.
 */
class BroadcastDispatcher {
    private val listeners = CopyOnWriteArrayList<(NotificationEvent) -> Unit>()

    fun register(listener: (NotificationEvent) -> Unit) {
        listeners.add(listener)
    }

    fun dispatch(event: NotificationEvent) {
        listeners.forEach { it(event) }
    }
}
